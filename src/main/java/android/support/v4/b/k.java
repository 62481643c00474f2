package android.support.v4.b;

import android.content.Context;
import android.os.Process;
import android.support.v4.app.AppOpsManagerCompat;

/**
 * Permission check that also honours the permission's app op, so a granted permission can still
 * report -2.
 */
public final class k {
    // Returns 0 if granted, -1 if the permission is denied, -2 if its app op is denied.
    public static int a(Context context, String permission, int pid, int uid, String packageName) {
        int mode = -1;
        if (context.checkPermission(permission, pid, uid) == -1) {
            return -1;
        }
        String op = AppOpsManagerCompat.permissionToOp(permission);
        if (op == null) {
            return 0;
        }
        // With no package given, the first package of the uid is used; a uid with no packages
        // counts as denied.
        if (packageName == null) {
            String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
            if (packageNames == null || packageNames.length <= 0) {
                return -1;
            }
            packageName = packageNames[0];
        }
        // noteProxyOp records the op as used; any non-zero mode becomes -2.
        if (AppOpsManagerCompat.noteProxyOp(context, op, packageName) != 0) {
            mode = -2;
        } else {
            mode = 0;
        }
        return mode;
    }

    public static int a(Context context, String permission) {
        return a(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
    }
}
