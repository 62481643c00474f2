package lanvitra.mobi.ringingflashlight.prefs;

import android.content.Context;

public class PackageUtils {
    /**
     * True for an installed package that the launcher can open.
     */
    public static boolean isAvailable(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }
}
