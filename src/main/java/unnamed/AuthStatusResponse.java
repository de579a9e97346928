/*
 * Event carrying an authentication status, stored under the attribute key auth_status and read
 * back with a cast.
 */
package unnamed;

import me.everything.mole.ui.activities.registration.AuthenticationStatus;

public class AuthStatusResponse extends EventBase {
    public AuthStatusResponse(Object sender, AuthenticationStatus status) {
        super(sender);
        setAttribute("auth_status", status);
    }

    public AuthenticationStatus getAuthStatus() {
        return (AuthenticationStatus) getAttribute("auth_status");
    }
}
