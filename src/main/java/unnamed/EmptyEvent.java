package unnamed;

/**
 * A generic class for events that don't have any shared data.
 */
public class EmptyEvent extends EventBase {

    /**
     * Carries only the source. A null source throws in the base constructor.
     */
    public EmptyEvent (Object source) {
        super(source);
    }
}
