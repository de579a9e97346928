package unnamed;

import android.content.Context;
import android.os.Build;

/**
 * Picks one implementation from the running SDK level when the class loads, and every static call
 * delegates to it.
 */
public class PermissionCompat {
    /**
     * Below API 23, getSystemValue always returns null and checkPermission always returns 1,
     * whatever arguments it gets.
     */
    static class LegacyImpl {
        private LegacyImpl() {}

        public String getSystemValue(String accessorName) {
            return null;
        }

        public int checkPermission(Context context, String permissionName, String accessorName) {
            return 1;
        }
    }

    static class ApiLevel23Impl extends LegacyImpl {
        private ApiLevel23Impl() {
            super();
        }

        @Override
        public String getSystemValue(String accessorName) {
            return AppOps.toOpName(accessorName);
        }

        @Override
        public int checkPermission(Context context, String permissionName, String accessorName) {
            return AppOps.checkProxyOp(context, permissionName, accessorName);
        }
    }

    private static LegacyImpl impl;
    static {
        // This runs once per class load, so the chosen implementation never changes afterwards.
        if (Build.VERSION.SDK_INT >= 23) {
            impl = new ApiLevel23Impl();
        } else {
            impl = new LegacyImpl();
        }
    }

    public static String getSystemValue(String accessorName) {
        return impl.getSystemValue(accessorName);
    }

    public static int checkPermission(Context context, String permissionName, String accessorName) {
        return impl.checkPermission(context, permissionName, accessorName);
    }
}
