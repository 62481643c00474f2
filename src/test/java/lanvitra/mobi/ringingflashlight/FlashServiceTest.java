/*
 * Robolectric tests of MyService, the service that turns "CallSMS" events into torch flashing.
 * Each test creates a fresh service and sends broadcasts carrying an event name in a "data"
 * bundle, addressed to the app's package. It then reads private state by reflection: flashThread,
 * timer, timerTask, flashActive, scheduler and the static flashCount. The tests cover which events
 * start or stop flashing, how a burst of flashes is replayed, and how the switches, the battery
 * level, the phone app coming to the front and service destruction end it. Teardown nulls
 * flashThread and cancels any replay timer before destroying the service, so no flashing carries
 * over into the next test.
 */
package lanvitra.mobi.ringingflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;
import java.util.concurrent.ExecutorService;

import lanvitra.mobi.ringingflashlight.prefs.PrefKeys;
import lanvitra.mobi.ringingflashlight.service.MyService;
import lanvitra.mobi.ringingflashlight.service.notificationchange;

public class FlashServiceTest extends AppTestBase {

    private ServiceController<MyService> controller;
    private MyService service;

    @Before
    public void createService() {
        controller = Robolectric.buildService(MyService.class).create();
        service = controller.get();
    }

    @After
    public void stopFlashing() {
        // Nulls the field that flashing() reads, and cancels the timer so no pending replay
        // outlives the test.
        ReflectionHelpers.setField(service, "flashThread", null);
        Timer timer = ReflectionHelpers.getField(service, "timer");
        if (timer != null) {
            timer.cancel();
        }
        controller.destroy();
    }

    /**
     * Builds the broadcast shape the service listens for. Passing a null package gives an intent
     * that is not addressed to the app.
     */
    static Intent event(String packageName, String event) {
        Bundle data = new Bundle();
        data.putString("event", event);
        return new Intent("CallSMS").setPackage(packageName).putExtra("data", data);
    }

    private void send(String event) {
        app.sendBroadcast(event(app.getPackageName(), event));
        // Pending work is run so the broadcast has been handled before anything is asserted.
        idle();
    }

    private boolean flashing() {
        return ReflectionHelpers.getField(service, "flashThread") != null;
    }

    /**
     * The on and off parameters are keys, not values: both lengths are always stored as 100. The
     * remaining numbers are the flash count per burst, the interval and the number of bursts.
     */
    private void setPattern(String number, String interval, String times, int flashes, int minutes, int bursts, String on, String off) {
        prefs().putInt(number, flashes);
        prefs().putInt(interval, minutes);
        prefs().putInt(times, bursts);
        prefs().putInt(on, 100);
        prefs().putInt(off, 100);
    }

    @Test
    public void appStartStartsTheService() {
        // No start call is made here. The started service recorded before the test comes from the
        // app starting up.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void incomingCallBlinksUntilAnsweredOrEnded() throws Exception {
        prefs().putInt(PrefKeys.onLengthCallKey, 40);
        prefs().putInt(PrefKeys.offLengthCallKey, 40);
        // Both stop events are checked in turn. Each must end the loop, clear the camera field and
        // allow no torch-on in the next 200.
        for (String stop : new String[]{"onIncomingCallAnswered", "onIncomingCallEnded"}) {
            send("onIncomingCallReceived");
            assertTrue(torchOnCount(service, 1000) >= 3);

            send(stop);
            assertFalse(flashing());
            assertNull(ReflectionHelpers.getField(service, "camera"));
            assertEquals(0, torchOnCount(service, 200));
        }
    }

    @Test
    public void switchesGateTheirEventsWithTheirDefaults() throws Exception {
        setPattern(PrefKeys.flashNumberTextKey, PrefKeys.alertIntervalTextKey, PrefKeys.flashTimeTextKey, 10, 1, 1,
                PrefKeys.onLengthTextKey, PrefKeys.offLengthTextKey);
        setPattern(PrefKeys.flashNumberNotificationKey, PrefKeys.alertIntervalNotificationKey, PrefKeys.flashTimeNotificationKey, 10, 1, 1,
                PrefKeys.onLengthNotificationKey, PrefKeys.offLengthNotificationKey);
        send("onIncomingCallReceived");
        // Call and text alerts flash without their switches ever being set, so both are on by
        // default.
        assertTrue(flashing());
        send("onIncomingCallEnded");
        send("onIncomingText");
        assertTrue(flashing());
        send("unnotification");
        // "unnotification" stops the text flashing. "notification" then starts nothing, so that
        // switch is off by default.
        send("notification");
        assertFalse(flashing());

        prefs().putBoolean("incoming_call", false);
        prefs().putBoolean("incoming_text", false);
        send("onIncomingCallReceived");
        send("onIncomingText");
        // Once both switches are false, calls and texts no longer flash. Turning "notification" on
        // makes its event flash.
        assertFalse(flashing());
        prefs().putBoolean("notification", true);
        send("notification");
        assertTrue(flashing());
    }

    @Test
    public void burstsOfTheFlashNumberAreReplayedUntilTheFlashTimes() throws Exception {
        prefs().putBoolean("notification", true);
        // With an interval of 0, the total flashes equal the flash number times the flash times:
        // text 3×2 = 6, missed call 2×3 = 6, notification 4×1 = 4.
        setPattern(PrefKeys.flashNumberTextKey, PrefKeys.alertIntervalTextKey, PrefKeys.flashTimeTextKey, 3, 0, 2,
                PrefKeys.onLengthTextKey, PrefKeys.offLengthTextKey);
        setPattern(PrefKeys.flashNumberMissedKey, PrefKeys.alertIntervalMissedKey, PrefKeys.flashTimeMissedKey, 2, 0, 3,
                PrefKeys.onLengthMissedKey, PrefKeys.offLengthMissedKey);
        setPattern(PrefKeys.flashNumberNotificationKey, PrefKeys.alertIntervalNotificationKey, PrefKeys.flashTimeNotificationKey, 4, 0, 1,
                PrefKeys.onLengthNotificationKey, PrefKeys.offLengthNotificationKey);

        // The text and notification loops open the camera on their own thread while the service
        // opens it too, and Robolectric's camera lets both succeed: the very first flash may go to
        // the camera that the field no longer holds. The missed-call loop opens it beforehand.
        send("onIncomingText");
        int text = torchOnCount(service, 3000);
        assertTrue("text flashes: " + text, text == 6 || text == 5);
        send("onMissedCall");
        assertEquals(6, torchOnCount(service, 3000));
        // After the missed-call bursts finish, flashActive is false.
        assertFalse((Boolean) ReflectionHelpers.getField(service, "flashActive"));
        send("notification");
        int notification = torchOnCount(service, 3000);
        assertTrue("notification flashes: " + notification, notification == 4 || notification == 3);
        // The static flashCount is back to 0 once all bursts have run.
        assertEquals(0, (int) ReflectionHelpers.getStaticField(MyService.class, "flashCount"));
    }

    @Test
    public void unnotificationAndPhoneStopTheFlashAndItsPendingReplay() throws Exception {
        prefs().putBoolean("notification", true);
        // One flash per burst with an interval of 10 and 3 bursts leaves a replay timer pending
        // after the first burst.
        setPattern(PrefKeys.flashNumberNotificationKey, PrefKeys.alertIntervalNotificationKey, PrefKeys.flashTimeNotificationKey, 1, 10, 3,
                PrefKeys.onLengthNotificationKey, PrefKeys.offLengthNotificationKey);
        for (String stop : new String[]{"unnotification", "phone"}) {
            send("notification");
            assertTrue(await(() -> ReflectionHelpers.getField(service, "timer") != null, 2000));

            send(stop);
            assertFalse(flashing());
            // Each stop event must also clear the timer and its task, so the pending replay never
            // runs.
            assertNull(ReflectionHelpers.getField(service, "timer"));
            assertNull(ReflectionHelpers.getField(service, "timerTask"));
            // flashCount is static and survives each loop pass, so it is reset before the second
            // stop event is tried.
            ReflectionHelpers.setStaticField(MyService.class, "flashCount", 0);
        }
    }

    @Test
    public void batteryModeFlashesOnlyAboveTheSafeLevel() {
        prefs().putBoolean(PrefKeys.batteryModeKey, true);
        prefs().putInt(PrefKeys.safelyLevelKey, 20);

        // A level equal to the safe level of 20 blocks flashing, and 21 allows it, so flashing
        // happens only strictly above it.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20));
        idle();
        send("onIncomingCallReceived");
        assertFalse(flashing());

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 21));
        idle();
        send("onIncomingCallReceived");
        assertTrue(flashing());
    }

    @Test
    public void broadcastsForAnotherPackageAreIgnored() {
        // A "CallSMS" intent with no package must not start flashing.
        app.sendBroadcast(event(null, "onIncomingCallReceived"));
        idle();
        assertFalse(flashing());
    }

    @Test
    public void phoneAppInFrontStopsOnlyTheMissedCallAlert() throws Exception {
        setPattern(PrefKeys.flashNumberMissedKey, PrefKeys.alertIntervalMissedKey, PrefKeys.flashTimeMissedKey, 10, 1, 1,
                PrefKeys.onLengthMissedKey, PrefKeys.offLengthMissedKey);
        setPattern(PrefKeys.flashNumberTextKey, PrefKeys.alertIntervalTextKey, PrefKeys.flashTimeTextKey, 6, 1, 1,
                PrefKeys.onLengthTextKey, PrefKeys.offLengthTextKey);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(torchOnCount(service, 500) > 0);

        // The phone app coming to the foreground must end the missed-call flashing within 2000.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent("com.android.phone",
                System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        assertTrue(await(() -> !flashing(), 2000));

        // the phone app stays in front; as in the burst test, the first flash may go to the other camera
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        idle();
        int text = torchOnCount(service, 2500);
        // A text alert still flashes about six times while the phone app stays in front, so only
        // the missed-call alert is stopped.
        assertTrue("text flashes: " + text, text == 6 || text == 5);
    }

    @Test
    public void phoneAppInFrontAlsoCancelsThePendingMissedCallReplay() throws Exception {
        // One flash per burst with 2 bursts leaves a replay timer pending after the first burst.
        setPattern(PrefKeys.flashNumberMissedKey, PrefKeys.alertIntervalMissedKey, PrefKeys.flashTimeMissedKey, 1, 1, 2,
                PrefKeys.onLengthMissedKey, PrefKeys.offLengthMissedKey);
        send("onMissedCall");
        assertTrue(await(() -> ReflectionHelpers.getField(service, "timer") != null, 2000));

        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent("com.android.phone",
                System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        // The foreground phone app must clear flashActive and drop the pending timer too.
        assertTrue(await(() -> !(Boolean) ReflectionHelpers.getField(service, "flashActive"), 2000));
        assertNull(ReflectionHelpers.getField(service, "timer"));
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aMissedCallTriesTheHeldCameraAgainAfterAPause() throws Exception {
        setPattern(PrefKeys.flashNumberMissedKey, PrefKeys.alertIntervalMissedKey, PrefKeys.flashTimeMissedKey, 3, 1, 1,
                PrefKeys.onLengthMissedKey, PrefKeys.offLengthMissedKey);
        BusyCamera.busy = true;
        send("onMissedCall");
        Thread.sleep(1000);
        // While the camera is busy, fewer than 30 opens in one second show that the retries are
        // spaced apart.
        assertTrue("tries: " + BusyCamera.opens.get(), BusyCamera.opens.get() < 30);

        BusyCamera.busy = false;
        // Once the camera is free, flashing must begin within 1500.
        assertTrue(torchOnCount(service, 1500) > 0);
    }

    @Test
    public void destroyingTheServiceEndsItsFlashReplayAndWatcher() throws Exception {
        // A second service receives the same broadcasts, and its fields are the ones checked after
        // it is destroyed.
        ServiceController<MyService> other = Robolectric.buildService(MyService.class).create();
        prefs().putBoolean("notification", true);
        setPattern(PrefKeys.flashNumberNotificationKey, PrefKeys.alertIntervalNotificationKey, PrefKeys.flashTimeNotificationKey, 1, 10, 3,
                PrefKeys.onLengthNotificationKey, PrefKeys.offLengthNotificationKey);
        send("notification");
        assertTrue(await(() -> ReflectionHelpers.getField(other.get(), "timer") != null, 2000));
        send("onIncomingCallReceived");
        Thread flash = ReflectionHelpers.getField(other.get(), "flashThread");
        assertNotNull(flash);

        // Destroying the service must end its flash thread within 1000, drop its timer and shut
        // down its scheduler.
        other.destroy();
        flash.join(1000);
        assertFalse(flash.isAlive());
        assertNull(ReflectionHelpers.getField(other.get(), "timer"));
        assertTrue(((ExecutorService) ReflectionHelpers.getField(other.get(), "scheduler")).isShutdown());
    }

    @Test
    public void aTextAlertAfterACancelledOneSchedulesItsReplayAgain() throws Exception {
        prefs().putBoolean("notification", true);
        // Two flashes per burst with an interval of 1 and 2 bursts leave a replay timer pending
        // after each SMS.
        setPattern(PrefKeys.flashNumberTextKey, PrefKeys.alertIntervalTextKey, PrefKeys.flashTimeTextKey, 2, 1, 2,
                PrefKeys.onLengthTextKey, PrefKeys.offLengthTextKey);
        notificationchange listener = Robolectric.buildService(notificationchange.class).create().get();
        for (int alert = 1; alert <= 2; alert++) {
            app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
            idle();
            assertTrue("replay of alert " + alert, await(() -> ReflectionHelpers.getField(service, "timer") != null, 3000));

            // Removing a "com.android.phone" notification cancels the replay. The second pass
            // shows that a new text alert schedules a replay again.
            listener.onNotificationRemoved(posted("com.android.phone"));
            idle();
            assertNull(ReflectionHelpers.getField(service, "timer"));
        }
    }
}
