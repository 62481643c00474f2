/*
 * Plain holder for an app's icon, label and package name plus an enabled flag. The flag is the
 * only value that can change after construction. AppListListener delivers lists of these.
 */
package lanvitra.mobi.ringingflashlight.model;

import android.graphics.drawable.Drawable;

public class AppInfo {
    Drawable icon;
    String label, packageName;
    boolean enabled;

    public AppInfo(Drawable icon, String label, String packageName, boolean enabled) {
        this.icon = icon;
        this.label = label;
        this.packageName = packageName;
        this.enabled = enabled;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getPackageName() {
        return packageName;
    }
}
