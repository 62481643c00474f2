/*
 * Callback that receives a list of AppInfo entries once loaded.
 */
package lanvitra.mobi.ringingflashlight.listener;

import java.util.ArrayList;

import lanvitra.mobi.ringingflashlight.model.AppInfo;

public interface AppListListener {
    void onAppsLoaded(ArrayList<AppInfo> appInfoArrayList);
}
