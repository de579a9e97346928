package unnamed;

/**
 * Build-time switches.
 */
public class DebugFlags {

    /**
     * Pauses and resumes the cloud animation instead of cancelling and restarting it.
     */
    public static final boolean pauseAnimations = true;

    /**
     * Runtime-permission phones must grant contacts access before the sync can read them, so the
     * entry screen shows the permissions screen first and the sync starts from its result.
     */
    public static final boolean skipSync = true;
}
