package unnamed;

import android.animation.AnimatorSet;

/**
 * Subclasses build animator. Once release has run, play and pause must not be called.
 */
public abstract class CloudAnimation{
    protected AnimatorSet animator;
    public abstract void play();

    public abstract void pause();

    public abstract void release();
}
