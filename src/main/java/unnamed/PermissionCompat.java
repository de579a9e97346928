/*
 * Chooses once, when the class loads, between an API 23 implementation that delegates to AppOps
 * and the legacy one with fixed results. Both static methods go through that choice. Callers get
 * the same two methods on every Android version, whatever the device level.
 */
package unnamed;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

public class PermissionCompat {
    /**
     * Below API 23, toOpName always returns null and checkProxyOp always returns MODE_IGNORED,
     * whatever arguments it gets.
     */
    static class LegacyImpl {
        private LegacyImpl() {}

        public String toOpName(String permission) {
            return null;
        }

        public int checkProxyOp(Context context, String opName, String proxiedPackageName) {
            return AppOpsManager.MODE_IGNORED;
        }
    }

    /**
     * Both constructors are private, so only the outer class's static initializer creates an
     * implementation.
     */
    static class ApiLevel23Impl extends LegacyImpl {
        private ApiLevel23Impl() {
            super();
        }

        @Override
        public String toOpName(String permission) {
            return AppOps.toOpName(permission);
        }

        @Override
        public int checkProxyOp(Context context, String opName, String proxiedPackageName) {
            return AppOps.checkProxyOp(context, opName, proxiedPackageName);
        }
    }

    private static LegacyImpl impl;
    static {
        // Build.VERSION_CODES.M is API level 23. The choice is made once here, so impl does not
        // change for the life of the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            impl = new ApiLevel23Impl();
        } else {
            impl = new LegacyImpl();
        }
    }

    public static String toOpName(String permission) {
        return impl.toOpName(permission);
    }

    public static int checkProxyOp(Context context, String opName, String proxiedPackageName) {
        return impl.checkProxyOp(context, opName, proxiedPackageName);
    }
}
