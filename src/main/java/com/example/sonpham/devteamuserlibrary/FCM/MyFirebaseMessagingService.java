/*
 * Turns incoming data messages into notifications that open an activity whose class name is read
 * from PrefsStore, then wakes the screen if it is off. The message's "type" picks the case: "open"
 * always notifies, while "install" notifies only when the advertised package has no launcher entry
 * and this app is the first launcher-visible entry in the campaign's comma-separated package list.
 * The campaign id serves as both the PendingIntent request code and the notification id, and each
 * shown notification is counted through CampaignTracker. Sound is added only outside the 22:00 to
 * 05:59 quiet window.
 */
package com.example.sonpham.devteamuserlibrary.FCM;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.example.sonpham.devteamuserlibrary.AppResources;
import com.example.sonpham.devteamuserlibrary.storage.PrefsStore;
import com.example.sonpham.devteamuserlibrary.tracking.CampaignTracker;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Static and overwritten on every message; showNotification builds its intents from it, so it
     * must be assigned before that call.
     */
    public static Class<?> activityClass;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.e("MyFirebaseMsgService", "From: " + message.getFrom());
        try {
            // Resolved before showNotification because both intent cases need this class; if the
            // stored name doesn't resolve, neither the notification nor the screen wake-up
            // happens.
            activityClass = Class.forName(PrefsStore.getOpenClass(getApplicationContext()));
            showNotification(message.getData());
            wakeScreen();
        } catch (ClassNotFoundException e) {
            Log.e("Alex", "Error: " + e.toString());
            e.printStackTrace();
        }
    }

    private void wakeScreen() {
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isScreenOn()) { //to check if screen is ON or OFF

            // Both locks are acquired with a 10-second timeout, so the system releases each one
            // after that time without an explicit release call.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "MyLock");
            wakeLock.acquire(10000);//this is to wake up screen

            PowerManager.WakeLock cpuLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
            cpuLock.acquire(10000);// this is to start cpu
        }
    }

    private void showNotification(Map<String, String> data) {
        if (getApplicationContext() == null) return;
        String type = data.get("type");
        if (type == null) return;
        // Stays null only on paths that return, so the code after the switch always has an intent
        // to fill.
        Intent intent = null;
        switch (type) {

            case "open":
                intent = new Intent(this, activityClass);
                break;

            case "install":
                String packageName = data.get("package");
                intent = new Intent(this, activityClass);
                intent.putExtra("link", data.get("link"));
                intent.putExtra("package", packageName);
                // Only a true result breaks out to build the notification; false, meaning the
                // advertised package is already present or this app isn't first in line, drops the
                // message.
                if (isFirstTargetInstalled(packageName, splitToList(data.get("packageOfCampaign"))))
                    break;
                return;

            default:
                // a campaign type this version does not know is not shown
                return;
        }

        intent.putExtra("type", type);
        intent.putExtra("sign", data.get("sign"));
        intent.putExtra("id_campaign", data.get("id_campaign"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The campaign id is the request code, as it is the notification id. FLAG_CANCEL_CURRENT
        // cancels a repeat's previous PendingIntent so the newest extras are delivered.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), Integer.parseInt(data.get("id_campaign")), intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(this)
                .setSmallIcon(AppResources.DrawableResources.ic_launcher)
                .setContentTitle(getString(AppResources.StringResources.app_name))
                .setContentText(data.get("body"))
                .setContentIntent(pendingIntent)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        if (!isQuietHours()) {
            Log.e("Alex", "That right! :D");
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        int id_camp = Integer.parseInt(data.get("id_campaign"));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id_camp /* ID of notification */, builder.build());

        CampaignTracker.getInstance().trackCount(id_camp + ""); //only if notification is shown
    }

    /**
     * Splits on commas without trimming, so "a, b" yields "a" and " b", and the second entry will
     * not match a package name.
     */
    private ArrayList<String> splitToList(String packagesOfCampaign) {
        return new ArrayList<>(Arrays.asList(packagesOfCampaign.split(",")));
    }

    /**
     * Both checks run against apps with a launcher activity, not every installed package. Returns
     * false when curPackage is among them; otherwise drops campaign entries not found and returns
     * true only if the first survivor equals this app's package. Example: list "x,<this app>,y"
     * with x absent becomes "<this app>,y" and yields true.
     */
    private boolean isFirstTargetInstalled(String curPackage, ArrayList<String> packageOfCampaign) {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(mainIntent, 0);

        // Check Installed
        for (int i = 0; i < pkgAppsList.size(); i++) {
            if (curPackage.equalsIgnoreCase(pkgAppsList.get(i).activityInfo.applicationInfo.packageName.toString())) {
                Log.e("Alex", "Installed");
                return false;
            }
        }

        // Check Installed Packages
        for (int i = 0; i < packageOfCampaign.size(); i++) {
            boolean isInstalled = false;
            String targetPackage = packageOfCampaign.get(i);
            for (int j = 0; j < pkgAppsList.size(); j++) {
                ResolveInfo res = pkgAppsList.get(j);
                String packageName = res.activityInfo.applicationInfo.packageName.toString();
                if (targetPackage.equalsIgnoreCase(packageName)) {
                    isInstalled = true;
                    break;
                }
            }
            if (!isInstalled) {
                // The decrement keeps i on the element that shifted into the removed slot, so no
                // entry is skipped.
                packageOfCampaign.remove(i);
                i--;
            }
        }

        // Compare
        if (!packageOfCampaign.isEmpty() && packageOfCampaign.get(0).equalsIgnoreCase(getApplicationContext().getPackageName())) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isQuietHours() {
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);

        Log.d("Alex", "check silent: " + hour + "h");

        // Quiet covers 22:00 through 05:59: hour 23 or 5 returns true, hour 6 or 21 returns false.
        if (hour < 6 || hour >= 22) return true;
        return false;
    }
}
