/*
 * Lets an animation report its end to the code that started it.
 */
package unnamed;

/**
 * Called once an animation has run to its end.
 */
public interface AnimationCallback {
    void onFinished();
}
