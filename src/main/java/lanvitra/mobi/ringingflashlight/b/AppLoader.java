/*
 * Loads a list of apps on a background thread and hands it to listener on the UI thread.
 * doInBackground takes a Context as its first argument and calls loadApps. If the apps table has
 * any rows, loadApps builds the list from those rows. Otherwise it scans the installed packages
 * and writes the result into the table, so later runs read from the table. The AppRepository
 * database must be open before execute, and listener must be set before the task finishes.
 */
package lanvitra.mobi.ringingflashlight.b;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import lanvitra.mobi.ringingflashlight.c.AppRepository;
import lanvitra.mobi.ringingflashlight.listener.AppListListener;
import lanvitra.mobi.ringingflashlight.model.AppInfo;
import lanvitra.mobi.ringingflashlight.prefs.PackageUtils;

public class AppLoader extends AsyncTask{
    public AppListListener listener;

    /**
     * Set by loadApps and then read by both loaders for package lookups.
     */
    Context mContext;

    public AppLoader(){}

    /**
     * Runs on the UI thread with the value doInBackground returned, which is the ArrayList built
     * by loadApps.
     */
    protected void onPostExecute(Object apps) {
        deliverApps((ArrayList<AppInfo>) apps);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Only the first argument is used, as the Context.
        return loadApps((Context) params[0]);
    }

    /**
     * Only param[0] is read. This first cursor only tests whether the table has any row;
     * loadSavedApps opens its own query.
     */
    protected ArrayList<AppInfo> loadApps(Context... param) {
        mContext = param[0];
        ArrayList<AppInfo> appList = new ArrayList<>();

        // apps already saved to db are loaded from there, otherwise the installed apps are scanned
        AppRepository.AppDao appDao = new AppRepository.AppDao();
        Cursor cursor = appDao.queryAll();

        if (cursor.moveToNext()) {
            try {
                appList = loadSavedApps();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            appList = loadInstalledApps();
        }
        cursor.close();
        return appList;
    }

    private ArrayList<AppInfo> loadInstalledApps() {
        ArrayList<AppInfo> appList = new ArrayList<>();

        PackageManager packageManager = mContext.getPackageManager();
        List<ApplicationInfo> allAppList = packageManager.getInstalledApplications(0);
        for (ApplicationInfo appInfo : allAppList) {
            String packageName = appInfo.packageName;
            // User apps are kept unless they are this app itself or PackageUtils.isAvailable
            // rejects them; system apps are kept only for the three package names checked below.
            boolean isUserApp = isUserApp(appInfo);
            if (isUserApp) {
                if (!packageName.equals(mContext.getPackageName()) && PackageUtils.isAvailable(mContext, packageName)) {
                    String appName = packageManager.getApplicationLabel(appInfo).toString();
                    Drawable icon = packageManager.getApplicationIcon(appInfo);
                    // New entries start with the last flag false, which insertAll stores as 2.
                    AppInfo aAppInfo = new AppInfo(icon, appName, packageName, false);
                    appList.add(aAppInfo);
                } else {
                    continue;
                }
            } else {
                boolean isListedSystemApp = packageName.equals("com.google.android.gm") || packageName.equals("com.google.android.talk") || packageName.equals("com.google.android.deskclock");
                if (isListedSystemApp) {
                    String appName = packageManager.getApplicationLabel(appInfo).toString();
                    Drawable icon = packageManager.getApplicationIcon(appInfo);
                    AppInfo aAppInfo = new AppInfo(icon, appName, packageName, false);
                    appList.add(aAppInfo);
                } else {
                    continue;
                }
            }
        }
        // save apps to db
        AppRepository.AppDao appDao = new AppRepository.AppDao();
        // The scan is stored so later loadApps calls take the saved-rows path. loadApps reaches
        // this only when the table is empty, and insert adds rows without checking for existing
        // ones.
        appDao.insertAll(appList);

        return appList;
    }

    private ArrayList<AppInfo> loadSavedApps() throws PackageManager.NameNotFoundException {
        ArrayList<AppInfo> appList = new ArrayList<>();
        AppRepository.AppDao appDao = new AppRepository.AppDao();
        Cursor cursor = appDao.queryAll();
        if (cursor.moveToNext()) {
            do {
                // Columns are found by name, so they must match the apps table made by
                // AppRepository.createSchema.
                String packageName = cursor.getString(cursor.getColumnIndex("packageName"));
                String appName = cursor.getString(cursor.getColumnIndex("name"));
                // A stored 1 means on; the 2 written for off reads as false here.
                boolean isNotification = cursor.getInt(cursor.getColumnIndex("isNotification")) == 1;
                // Looking up the icon by package name throws if the package is gone. That package
                // is left out and keeps its row, in case it comes back.
                Drawable icon;
                try {
                    icon = mContext.getPackageManager().getApplicationIcon(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
                AppInfo aApp = new AppInfo(icon, appName, packageName, isNotification);
                appList.add(aApp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return appList;
    }

    /**
     * Example: an app with FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP set gives a nonzero AND and
     * returns false; an app with neither flag returns true.
     */
    private boolean isUserApp(ApplicationInfo appInfo) {
        int mask = ApplicationInfo.FLAG_SYSTEM |
                ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        return ((appInfo.flags & mask) == 0);
    }

    /**
     * super.onPostExecute is the empty AsyncTask default; listener must be non-null here.
     */
    protected void deliverApps(ArrayList<AppInfo> apps) {
        super.onPostExecute(apps);
        listener.onAppsLoaded(apps);
    }

}
