package unnamed;

import android.app.AppOpsManager;
import android.content.Context;

public class AppOps {

    /**
     * Returns null when the permission has no matching app operation.
     */
    public static String toOpName(String appPermission) {
        return AppOpsManager.permissionToOp(appPermission);
    }

    /**
     * Result is an AppOpsManager mode such as MODE_ALLOWED. Requires API 23.
     */
    public static int checkProxyOp(Context context, String opName, String proxiedPackageName) {
        return context.getSystemService(AppOpsManager.class)
                .noteProxyOp(opName, proxiedPackageName);
    }
}
