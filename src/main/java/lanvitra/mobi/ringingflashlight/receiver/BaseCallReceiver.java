/*
 * Turns phone-state broadcasts into six call events. onReceive maps the EXTRA_STATE string to a
 * TelephonyManager state and passes it to onCallStateChanged. That method compares it with
 * lastState to choose the event, using the saved number, the start time and the incoming flag
 * carried over from earlier broadcasts. An outgoing-call broadcast only records the dialled number
 * for the OFFHOOK that follows.
 */
package lanvitra.mobi.ringingflashlight.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Follows the call state across PHONE_STATE and NEW_OUTGOING_CALL broadcasts and reports each
 * change. The state is static, because every broadcast gets a new receiver.
 */
public abstract class BaseCallReceiver extends BroadcastReceiver {
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            // The dialled number arrives before OFFHOOK and is kept for the outgoing events.
            // Returning matters because this broadcast has no EXTRA_STATE, which would otherwise
            // be read as IDLE.
            savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            return;
        }
        String extraState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Any state string other than RINGING or OFFHOOK, a missing one included, counts as IDLE.
        int state = TelephonyManager.CALL_STATE_IDLE;
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(extraState)) {
            state = TelephonyManager.CALL_STATE_RINGING;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extraState)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        }
        onCallStateChanged(context, state, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
    }

    private void onCallStateChanged(Context context, int state, String number) {
        // The same state can be broadcast more than once; only changes count.
        if (lastState == state) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                // Replaces any number left from an earlier outgoing call.
                savedNumber = number;
                onIncomingCallReceived(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                callStartTime = new Date();
                // RINGING followed by OFFHOOK is an answered call. OFFHOOK straight from IDLE is a
                // call this device placed.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = true;
                    onIncomingCallAnswered(context, savedNumber, callStartTime);
                } else {
                    isIncoming = false;
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // Example: RINGING then IDLE is a missed call. RINGING, OFFHOOK, IDLE ends an
                // incoming call, and its start time is the moment it was answered.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onMissedCall(context, savedNumber, callStartTime);
                } else if (isIncoming) {
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }
        // Set only after the switch, because every branch above reads the previous state.
        lastState = state;
    }

    protected abstract void onIncomingCallReceived(Context context, String number, Date start);

    protected abstract void onIncomingCallAnswered(Context context, String number, Date start);

    protected abstract void onIncomingCallEnded(Context context, String number, Date start, Date end);

    protected abstract void onOutgoingCallStarted(Context context, String number, Date start);

    protected abstract void onOutgoingCallEnded(Context context, String number, Date start, Date end);

    protected abstract void onMissedCall(Context context, String number, Date start);
}
