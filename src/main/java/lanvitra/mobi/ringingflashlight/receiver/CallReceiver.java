/*
 * Turns call-state callbacks from BaseCallReceiver into "CallSMS" broadcasts limited to this app's
 * package. Each broadcast carries a "data" bundle whose "event" string names the callback.
 * MyService reads that string: a received call starts endless flashing, an answered or ended call
 * stops it, and a missed call starts the missed-call bursts. Outgoing calls are only logged. For a
 * received call it first makes sure the service is running, and when it was not, it also delivers
 * the event as a start intent.
 */
package lanvitra.mobi.ringingflashlight.receiver;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;

import lanvitra.mobi.ringingflashlight.service.MyService;

public class CallReceiver extends BaseCallReceiver {
    @Override
    protected void onIncomingCallReceived(Context context, String number, Date start) {
        int flag = 0;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Checks whether the flash service is running. Only a running service has registered the
        // receiver for the broadcast below; a stopped one gets the event with its start.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ((MyService.class.getName()).equals(service.service.getClassName())) {
                flag = 1;
            }
        }
        if (flag == 0) {
            Log.e("Duy", "service stop");
            context.startService(new Intent(context, MyService.class));
        }
        context.startService(new Intent(context, MyService.class));
        Log.e("QKD", "onIncomingCallReceived");
        // The action, package and "event" key form the contract MyService checks; an intent
        // without this package or bundle is ignored there.
        Intent intent = new Intent();
        intent.setAction("CallSMS");
        intent.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putString("event", "onIncomingCallReceived");
        intent.putExtra("data", bundle);

        if (flag == 0) {
            // The copy keeps action, package and bundle and adds the service as target, so
            // onStartCommand can pass it straight to the service's receiver.
            context.startService(new Intent(intent).setClass(context, MyService.class));
        }
        context.sendBroadcast(intent);
    }

    @Override
    protected void onIncomingCallAnswered(Context context, String number, Date start) {
        Log.e("QKD", "onIncomingCallAnswered");
        Intent intent = new Intent();
        intent.setAction("CallSMS");
        intent.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putString("event", "onIncomingCallAnswered");
        intent.putExtra("data", bundle);

        context.sendBroadcast(intent);
    }

    @Override
    protected void onIncomingCallEnded(Context context, String number, Date start, Date end) {
        Log.e("QKD", "onIncomingCallEnded");
        Intent intent = new Intent();
        intent.setAction("CallSMS");
        intent.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putString("event", "onIncomingCallEnded");
        intent.putExtra("data", bundle);

        context.sendBroadcast(intent);
    }

    @Override
    protected void onOutgoingCallStarted(Context context, String number, Date start) {
        Log.e("QKD", "onOutgoingCallStarted");
    }

    @Override
    protected void onOutgoingCallEnded(Context context, String number, Date start, Date end) {
        Log.e("QKD", "onOutgoingCallEnded");
    }

    @Override
    protected void onMissedCall(Context context, String number, Date start) {
        Log.e("QKD", "onMissedCall");
        Intent intent = new Intent();
        intent.setAction("CallSMS");
        intent.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putString("event", "onMissedCall");
        intent.putExtra("data", bundle);

        context.sendBroadcast(intent);
    }
}
