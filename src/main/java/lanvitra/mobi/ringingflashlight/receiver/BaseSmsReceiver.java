/*
 * Filters broadcasts down to the SMS_RECEIVED action and passes on only the context, so subclasses
 * react to an arrival without reading the message.
 */
package lanvitra.mobi.ringingflashlight.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reports each incoming SMS to onSmsReceived.
 */
public abstract class BaseSmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            onSmsReceived(context);
        }
    }

    protected abstract void onSmsReceived(Context context);
}
