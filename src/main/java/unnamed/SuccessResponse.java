/*
 * Event carrying a success flag under the attribute key success.
 */
package unnamed;

public class SuccessResponse extends EventBase {

    public SuccessResponse(Object sender, boolean isSuccess) {
        super(sender);
        setAttribute("success", isSuccess);
    }
}
