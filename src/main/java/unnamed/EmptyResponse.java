package unnamed;

/**
 * Carries only the sender; no attributes are set here.
 */
public class EmptyResponse extends ResponseData {

    public EmptyResponse(Object sender) {
        super(sender);
    }
}
