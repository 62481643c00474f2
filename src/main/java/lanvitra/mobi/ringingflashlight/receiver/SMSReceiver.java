/*
 * Forwards each SMS reported by BaseSmsReceiver to MyService as an "onIncomingText" CallSMS
 * broadcast for this package; a service that is not running does not receive it.
 */
package lanvitra.mobi.ringingflashlight.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class SMSReceiver extends BaseSmsReceiver {
    @Override
    protected void onSmsReceived(Context context) {
        Log.e("Duy", "SMS");
        Intent intent = new Intent();
        intent.setAction("CallSMS");
        intent.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putString("event", "onIncomingText");
        intent.putExtra("data", bundle);
        context.sendBroadcast(intent);
    }
}
