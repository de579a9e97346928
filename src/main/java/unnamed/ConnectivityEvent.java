/*
 * Reports network state by storing connectivity and Wi-Fi flags as attributes; isConnected unboxes
 * the stored connectivity flag.
 */
package unnamed;

public class ConnectivityEvent extends EventBase {

    public ConnectivityEvent (Object source, boolean isConnected, boolean isWifi) {
        super(source);
        setAttribute("is_connected", isConnected);
        setAttribute("wifi", isWifi);
    }

    public boolean isConnected () {
        return (Boolean) getAttribute("is_connected");
    }
}
