/*
 * Carries one camera-facing flag, stored under "isFront" and unboxed by isFront.
 */
package unnamed;

public class FrontCameraEvent extends EventBase {

    public FrontCameraEvent (Object source, boolean isFront) {
        super(source);
        setAttribute("isFront", isFront);
    }

    public boolean isFront () {
        return (Boolean) getAttribute("isFront");
    }

}
