/*
 * Event that carries only its sender and sets no attributes.
 */
package unnamed;

public class EmptyResponse extends EventBase {

    public EmptyResponse(Object sender) {
        super(sender);
    }
}
