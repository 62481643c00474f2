/*
 * Notification listener that relays posted and removed notifications to MyService as CallSMS
 * broadcasts for this package. Nothing is sent unless the stored notification toggle is true, and
 * it is false when unset. Posts from apps that AppRepository.AppDao reports enabled become
 * "notification" events, and their removals become "unnotification". Removal of a notification
 * whose package name contains the phone app's name becomes "phone", which stops any flash and
 * replay.
 */
package lanvitra.mobi.ringingflashlight.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import lanvitra.mobi.ringingflashlight.c.AppRepository;
import lanvitra.mobi.ringingflashlight.prefs.PrefsManager;

public class notificationchange extends NotificationListenerService {
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);

        String packageName = sbn.getPackageName();
        boolean enableNotification = PrefsManager.getInstance().getBoolean("notification");
        // && short-circuits, so the per-app lookup runs only when the toggle is on.
        if (enableNotification && new AppRepository.AppDao().isNotificationEnabled(packageName)) {
            Log.e("DUYDUY---------", packageName);
            Intent intent = new Intent();
            intent.setAction("CallSMS");
            intent.setPackage(getPackageName());
            Bundle bundle = new Bundle();
            bundle.putString("event", "notification");
            intent.putExtra("data", bundle);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);

        String packageName = sbn.getPackageName();
        // Both removal branches depend on the same toggle as posting.
        if (PrefsManager.getInstance().getBoolean("notification")) {
            if (new AppRepository.AppDao().isNotificationEnabled(packageName)) {
                Intent intent = new Intent();
                intent.setAction("CallSMS");
                intent.setPackage(getPackageName());
                Bundle bundle = new Bundle();
                bundle.putString("event", "unnotification");
                intent.putExtra("data", bundle);
                sendBroadcast(intent);
            }
            else if (packageName.contains("com.android.phone")) {
                Log.e("DUYDUY=*********: ", packageName);
                Intent intent = new Intent();
                intent.setAction("CallSMS");
                intent.setPackage(getPackageName());
                Bundle bundle = new Bundle();
                bundle.putString("event", "phone");
                intent.putExtra("data", bundle);
                sendBroadcast(intent);
            }
        }
    }
}
