/*
 * Event that stores its success flag under the same success attribute key as SuccessResponse.
 */
package unnamed;

public class SuccessStatusResponse extends EventBase {
    public SuccessStatusResponse(Object sender, boolean isSuccess) {
        super(sender);
        setAttribute("success", isSuccess);
    }

}
