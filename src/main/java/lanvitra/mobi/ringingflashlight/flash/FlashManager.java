package lanvitra.mobi.ringingflashlight.flash;

import android.content.Context;
import android.content.Intent;

import lanvitra.mobi.ringingflashlight.service.MyService;

/**
 * Keeps the torch's service running. init() starts MyService, which turns the CallSMS broadcasts
 * into flashes, so it runs from the app's start whatever started the process.
 */
public class FlashManager {
    private Context context;

    public FlashManager(Context context) {
        this.context = context;
    }

    public void init() {
        context.startService(new Intent(context, MyService.class));
    }
}
