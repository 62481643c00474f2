/*
 * Robolectric tests that feed the app's event sources and check which "CallSMS" events come out.
 * The sources are phone-state broadcasts, an outgoing-call broadcast, an SMS broadcast and the
 * notification listener service, and the two ringing tests also check that MyService is started
 * and blinks the torch. sentEvents reads the recorded broadcasts and then clears them, so each
 * assertion sees only the events sent since the previous one, and the tests depend on that order
 * of calls.
 */
package lanvitra.mobi.ringingflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import lanvitra.mobi.ringingflashlight.c.AppRepository;
import lanvitra.mobi.ringingflashlight.prefs.PrefKeys;
import lanvitra.mobi.ringingflashlight.service.MyService;
import lanvitra.mobi.ringingflashlight.service.notificationchange;

public class EventSourcesTest extends AppTestBase {

    /** The CallSMS events sent since the last call, in order. */
    private List<String> sentEvents() {
        // Events are collected in broadcast order, so a repeated or missing event shows up as a
        // mismatch against the expected list.
        List<String> events = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            Bundle data = intent.getBundleExtra("data");
            // Only broadcasts with the "CallSMS" action aimed at the app's own package count. The
            // bundle is read before this check but only used inside it, so other intents without
            // one do no harm.
            if ("CallSMS".equals(intent.getAction()) && app.getPackageName().equals(intent.getPackage())) {
                events.add(data.getString("event"));
            }
        }
        // Clearing here is what makes each call return only the events since the last call.
        shadowOf(app).clearBroadcastIntents();
        return events;
    }

    @Test
    public void ringingReachesTheServiceAndTheTorch() throws Exception {
        // On and off lengths of 40 keep each blink short, so at least two torch-ons fit into the
        // 1000 window counted below.
        prefs().putInt(PrefKeys.onLengthCallKey, 40);
        prefs().putInt(PrefKeys.offLengthCallKey, 40);
        // The service is created first, and the started services are cleared afterwards. That way
        // the next started service is the one the ringing state triggers.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();
        shadowOf(app).clearStartedServices();

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        assertTrue(torchOnCount(service.get(), 1000) >= 2);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // Going off-hook after ringing must leave the service's flashThread null, which means the
        // blinking has stopped.
        assertNull(ReflectionHelpers.getField(service.get(), "flashThread"));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        service.destroy();
    }

    @Test
    public void ringingStartsAStoppedServiceWithTheCall() throws Exception {
        prefs().putInt(PrefKeys.onLengthCallKey, 40);
        prefs().putInt(PrefKeys.offLengthCallKey, 40);
        shadowOf(app).clearStartedServices();

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);

        Intent start;
        // Started services without a "data" bundle are skipped until the one that carries the call
        // event turns up.
        do {
            start = shadowOf(app).getNextStartedService();
        } while (start != null && start.getBundleExtra("data") == null);
        assertNotNull(start);
        // The service is built from the found intent and startCommand delivers it, so the blinking
        // here comes from that intent's event.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, start).create().startCommand(0, 1);
        assertTrue(torchOnCount(service.get(), 1000) >= 2);
        service.destroy();
    }

    @Test
    public void callStatesBecomeTheirEvents() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        // A second RINGING in a row adds no event: the expected list has only one
        // onIncomingCallReceived.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        // OFFHOOK after RINGING maps to answered, and IDLE after that maps to ended.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(List.of("onIncomingCallReceived", "onIncomingCallAnswered", "onIncomingCallEnded"), sentEvents());

        // RINGING followed straight by IDLE, with no OFFHOOK in between, maps to onMissedCall
        // instead of ended.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(List.of("onIncomingCallReceived", "onMissedCall"), sentEvents());

        // An outgoing call followed by OFFHOOK and IDLE must produce no event at all.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550199"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(List.of(), sentEvents());
    }

    @Test
    public void smsBecomesAnIncomingTextEvent() {
        // The SMS broadcast carries no extras and still yields exactly one onIncomingText event.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        idle();
        assertEquals(List.of("onIncomingText"), sentEvents());
    }

    @Test
    public void notificationsOfSwitchedOnAppsBecomeEvents() {
        notificationchange listener = Robolectric.buildService(notificationchange.class).create().get();
        new AppRepository.AppDao().insert("com.example.chat", "Chat", 1);
        new AppRepository.AppDao().insert("com.example.news", "News", 2);
        // Clears any broadcasts sent during setup so that the first check starts empty.
        shadowOf(app).clearBroadcastIntents();

        listener.onNotificationPosted(posted("com.example.chat"));
        // The "notification" switch is not set yet, so a posted notification sends nothing.
        assertEquals(List.of(), sentEvents());

        prefs().putBoolean("notification", true);
        listener.onNotificationPosted(posted("com.example.chat"));
        listener.onNotificationPosted(posted("com.example.news"));
        // With the switch on, only the app inserted with 1 yields an event. The one inserted with
        // 2 yields none.
        assertEquals(List.of("notification"), sentEvents());

        listener.onNotificationRemoved(posted("com.example.chat"));
        listener.onNotificationRemoved(posted("com.example.news"));
        listener.onNotificationRemoved(posted("com.android.phone"));
        // Removing the inserted app with 1 yields "unnotification", and removing
        // "com.android.phone" yields "phone" even though that package was never inserted.
        assertEquals(List.of("unnotification", "phone"), sentEvents());
    }
}
