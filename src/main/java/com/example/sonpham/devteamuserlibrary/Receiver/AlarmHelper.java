/*
 * Broadcast receiver that turns the "body" extra of an incoming intent into a notification.
 * onReceive reads the extra and hands it to showNotification. That method builds a notification
 * that opens TestNotiActivity. It adds the default notification sound only when isSilentHour
 * reports a normal hour, then posts the notification under a fixed id.
 */
package com.example.sonpham.devteamuserlibrary.Receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.example.sonpham.devteamuserlibrary.AppResources;
import com.example.sonpham.devteamuserlibrary.TestNotiActivity;

import java.util.Calendar;

public class AlarmHelper extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("UserLibrary", "------ Recieve Alarm Update ------");
        String body = intent.getStringExtra("body");
        showNotification(context, body);
    }

    private void showNotification(Context context, String body) {
        Intent intent = new Intent(context, TestNotiActivity.class);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same
        // request code and replaces it with this one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(AppResources.DrawableResources.ic_launcher)
                .setContentTitle(context.getString(AppResources.StringResources.app_name))
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (!isSilentHour()) {
            Log.e("UserLibrary", "That right! :D");
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 means each new alarm replaces the notification this receiver posted
        // before, rather than stacking.
        notificationManager.notify(1, notificationBuilder.build());
    }

    private boolean isSilentHour() {
        Calendar currentCalendar = Calendar.getInstance();
        int curHour = currentCalendar.get(Calendar.HOUR_OF_DAY);
        Log.d("UserLibrary", "check silent: " + curHour + "h");
        // The silent window runs from 22:00 through 05:59 local time: hour 23 or 5 gives true, and
        // hour 6 or 21 gives false, so sound plays.
        return curHour < 6 || curHour >= 22;
    }
}
