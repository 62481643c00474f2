/*
 * Turns call, text and notification events into camera-torch flashing. Events arrive as
 * package-restricted "CallSMS" broadcasts or start intents carrying a "data" bundle. eventReceiver
 * applies the battery check and hands each event to handleEvent, which starts or stops a flash
 * thread. Each loop runs only while the volatile flashThread field still points at it, so
 * assigning or nulling that field ends the previous one. Missed-call, text and notification bursts
 * flash a stored number of times, then a Timer replays the burst after a delay in minutes until
 * the stored burst count is reached; a 100 ms watcher ends missed-call alerts when the phone app
 * comes to the front.
 */
package lanvitra.mobi.ringingflashlight.service;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lanvitra.mobi.ringingflashlight.prefs.PrefKeys;
import lanvitra.mobi.ringingflashlight.prefs.PrefsManager;

public class MyService extends Service {
    /**
     * Identity of the one loop allowed to run; loops compare it to Thread.currentThread on every
     * pass.
     */
    private volatile Thread flashThread;
    private Camera camera;
    /**
     * Bursts completed for the current alert. It is static and shared by the missed-call, text and
     * notification modes, and each resets it to 0 when its event arrives and after its last burst.
     */
    private static int flashCount = 0;
    private Timer timer;
    /**
     * Set true only by a missed-call event and cleared by its last burst or the watcher, so the
     * watcher acts on missed-call alerts alone.
     */
    private boolean flashActive = false;
    /**
     * Last event that passed eventReceiver's checks; handleEvent reads it, and stopFlashThread
     * clears it.
     */
    private Intent currentIntent;
    /**
     * timer and timerTask hold at most one pending replay; each schedule method overwrites both,
     * so the burst loops cancel the old pair first.
     */
    private TimerTask timerTask;
    /**
     * Latest raw EXTRA_LEVEL, compared directly with the stored safety level; 0 until a battery
     * broadcast arrives.
     */
    private static int batteryLevel = 0;
    Camera.Parameters cameraParams;
    /**
     * Runs the phone watcher; shut down in onDestroy.
     */
    private ScheduledExecutorService scheduler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The watcher polls from creation onward but does nothing until flashActive is set.
        startPhoneWatcher();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.setPriority(9998);
        intentFilter.addAction("CallSMS");
        // Context.RECEIVER_NOT_EXPORTED exists from Android 13 (TIRAMISU) and keeps broadcasts
        // from other apps out; older versions take no flag.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(eventReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(eventReceiver, intentFilter);
        }

        IntentFilter intentFilterBattery = new IntentFilter();
        intentFilterBattery.setPriority(9990);
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the last battery state right
        // away and fills batteryLevel.
        intentFilterBattery.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, intentFilterBattery);
    }

    /**
     * Polls every 100 ms on its own thread. While a missed-call alert is active and the system
     * phone app is in front, it stops the flash, cancels a pending replay and frees the camera.
     */
    private void startPhoneWatcher() {
        scheduler =
                Executors.newSingleThreadScheduledExecutor();

        scheduler.scheduleAtFixedRate
                (new Runnable() {
                    public void run() {
                        String foreground = getForegroundPackage(getApplicationContext());
                        if (foreground.equals("com.android.phone") && flashActive) {
                            Log.e("com.android.phone", "stop flash");
                            stopFlashThread();
                            releaseCamera();
                            cancelReplayTimer();
                            flashActive = false;
                        }
                    }
                }, 0, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Gives the package most recently brought to the front, or an empty string when none is found,
     * so callers compare without a null check. Before Lollipop it reads the top running task;
     * later it scans usage events from the last 10 seconds.
     */
    public static String getForegroundPackage(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks!= null && !tasks.isEmpty()) {
                return tasks.get(0).topActivity.getPackageName();
            }
        } else {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            UsageEvents.Event event = new UsageEvents.Event();
            UsageEvents events = usm.queryEvents(time - 10000, time);
            String recent = "";
            // Each match overwrites recent, so the last MOVE_TO_FOREGROUND in the window wins; if
            // the phone app came forward 12 s ago and nothing since, the result is empty.
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    recent = event.getPackageName();
                }
            }
            if (!TextUtils.isEmpty(recent)) return recent;
        }
        return "";
    }

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Falls back to 0 if the extra is missing.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            Log.e("DUYDUY +++++++++", "" + level);
            batteryLevel = level;
        }
    };

    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only intents addressed to this app's package pass; plain start intents that carry a
            // component but no package, such as CallReceiver's first starts, end here.
            if (!getPackageName().equals(intent.getPackage())) {
                return;
            }
            android.os.Bundle data = intent.getBundleExtra("data");
            if (data == null || data.getString("event") == null) {
                return;
            }
            // Stored before branching because handleEvent takes no arguments and reads the event
            // from this field.
            currentIntent = intent;
            String event = data.getString("event");
            // "phone" comes from notificationchange when a phone-app notification is removed; it
            // ends any flash and replay with no battery check.
            if (event.equals("phone")) {
                Log.e("Duy", "Dung");
                if (flashThread != null) {
                    stopFlashThread();
                }
                cancelReplayTimer();
            } else {
                // With battery mode on, an event is handled only while the level is strictly above
                // the safety level: with safety 20, level 20 is skipped and 21 flashes. An unset
                // safety level reads 0.
                if (PrefsManager.getInstance().getBooleanOrDefault(PrefKeys.batteryModeKey, false)) {
                    if (PrefsManager.getInstance().getInt(PrefKeys.safelyLevelKey) < batteryLevel) {
                        handleEvent();
                    }
                } else {
                    handleEvent();
                }

                // The camera opens after handleEvent has started the thread, and only when one runs.
                // Torch calls made before that do nothing because camera is null.
                if (flashThread != null) openCamera();
            }
        }
    };

    /**
     * A start that carries a CallSMS event (from a receiver that found the service stopped) is
     * handled like the broadcast, which a service that is only starting has not registered for.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            eventReceiver.onReceive(this, intent);
        }
        // The base result for a plain Service is START_STICKY, so the system may restart it with a
        // null intent, which the check above skips.
        return super.onStartCommand(intent, flags, startId);
    }

    private void handleEvent() {
        // Relies on currentIntent holding a data bundle with an event; eventReceiver checks both
        // before calling.
        String action = currentIntent.getAction();
        String event = currentIntent.getBundleExtra("data").getString("event");
        Log.e("DUY-ACTION", action);
        if (action.equals("CallSMS")) {
            // onIncomingCallReceived
            if (event.equals("onIncomingCallReceived")) {
                // On unless incoming_call is stored false. This loop has no count: it flashes
                // until the call is answered or ends, or until another event replaces flashThread.
                if (PrefsManager.getInstance().getBooleanOrDefault("incoming_call", true)) {
                    Log.e("DDDDD","onIncomingCallReceived");
                    flashThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                while (flashThread == Thread.currentThread()) {
                                    Log.e("DUY", "LED");
                                    torchOn();
                                    // Durations are milliseconds; an unset length reads 0.
                                    Thread.sleep(PrefsManager.getInstance().getInt(PrefKeys.onLengthCallKey));
                                    torchOff();
                                    Thread.sleep(PrefsManager.getInstance().getInt(PrefKeys.offLengthCallKey));
                                }
                            } catch (InterruptedException e) {
                                // An interrupt from stopFlashThread during a sleep lands here and
                                // ends the loop.
                                e.printStackTrace();
                            }
                        }
                    });
                    flashThread.start();
                }
            // onIncomingCallAnswered or onIncomingCallEnded
            } else if (event.equals("onIncomingCallAnswered") || event.equals("onIncomingCallEnded")) {
                if (flashThread !=null) {
                    stopFlashThread();
                }
            // onMissedCall
            } else if (event.equals("onMissedCall")) {
                // The count restarts so a new missed call gets the full number of bursts;
                // flashActive lets the watcher end it.
                flashCount = 0;
                flashActive = true;
                startMissedCallFlash();
            // onIncomingText
            } else if (event.equals("onIncomingText")) {
                // Defaults to true like the call toggle, while notification below defaults to
                // false, matching notificationchange's own check.
                if (PrefsManager.getInstance().getBooleanOrDefault("incoming_text", true)) {
                    flashCount = 0;
                    startTextFlash();
                }
            // notification
            } else if (event.equals("notification")) {
                if (PrefsManager.getInstance().getBooleanOrDefault("notification", false)) {
                    flashCount = 0;
                    startNotificationFlash();
                }
            // unNotification
            } else if (event.equals("unnotification")) {
                Log.e("Duy", "unNotification");
                if (flashThread != null) {
                    stopFlashThread();
                }
                cancelReplayTimer();
            }
        }
    }

    private void torchOn() {
        if (camera != null && cameraParams != null) {
            try {
                // Sets torch mode with the first supported preview size and starts the preview;
                // any error is swallowed so the loop goes on to its next sleep.
                Camera.Size previewSize =
                        cameraParams.getSupportedPreviewSizes().get(0);
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                cameraParams.setPreviewSize(previewSize.width,
                        previewSize.height);
                camera.setParameters(cameraParams);
                camera.startPreview();
            } catch (Exception e) {
                // camera errors are ignored
            }
        }
    }

    private void torchOff() {
        if (camera != null && cameraParams != null) {
            try {
                Camera.Size previewSize =
                        cameraParams.getSupportedPreviewSizes().get(0);
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                cameraParams.setPreviewSize(previewSize.width,
                        previewSize.height);
                camera.setParameters(cameraParams);
                // Same steps as torchOn but switches the flash off and stops the preview.
                camera.stopPreview();
            } catch (Exception e) {
                // camera errors are ignored
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Receivers go first so no new event starts a flash while the thread, timer and camera are
        // torn down.
        unregisterReceiver(eventReceiver);
        unregisterReceiver(batteryReceiver);
        scheduler.shutdownNow();
        stopFlashThread();
        cancelReplayTimer();
        releaseCamera();
    }

    private void stopFlashThread() {
        // Torch off while the camera is still held, before the thread and camera are let go.
        torchOff();
        Thread thread = flashThread;
        // Nulled before the interrupt, so the loop's identity check fails even if the interrupt
        // lands outside a sleep.
        flashThread = null;
        if (thread != null) {
            thread.interrupt();
        }
        // handleEvent then needs a fresh event before it can run again.
        currentIntent = null;
        releaseCamera();
    }

    /**
     * Cancels a scheduled burst replay, if any, so no further burst of the current alert runs.
     */
    private void cancelReplayTimer() {
        if (timer != null) {
            // cancel ends the Timer's thread; purge drops its cancelled tasks.
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Does nothing when there is no camera, so repeated calls are harmless. Synchronized, as the
     * phone watcher and a flash loop may release at the same moment.
     */
    private synchronized void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Opens the default camera only when none is held. On failure camera stays null and the flash
     * loops call this again after a pause.
     */
    private void openCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
                cameraParams = camera.getParameters();
            } catch (Exception e) {
                Log.e("Exception", e.getMessage().toString());
            }
        }
    }

    private void startMissedCallFlash() {
        Log.e("OpenFlashMissedCall","OpenFlashMissedCall: " + flashCount);
        // Opened on the calling thread; if it fails, the loop below keeps retrying.
        openCamera();

        // Assigning this field makes any earlier loop exit at its next check.
        flashThread = new Thread(new Runnable() {

            @Override
            public void run() {
                int count = 0;
                try {
                    while (flashThread == Thread.currentThread()) {
                        Log.e("OpenFlashMissedCall","OpenFlashMissedCall: " + flashCount);
                        if(camera != null) {
                            // count is local, so each burst starts at 0; an unset flash number
                            // reads 0 and ends the burst at once.
                            if (count < PrefsManager.getInstance().getInt(PrefKeys.flashNumberMissedKey)) {
                                count++;
                                torchOn();
                                Thread.sleep(PrefsManager.getInstance().getInt(PrefKeys.onLengthMissedKey));
                                torchOff();
                                Thread.sleep(PrefsManager.getInstance().getInt(PrefKeys.offLengthMissedKey));
                            } else {
                                // Burst done. stopFlashThread nulls flashThread, so this pass is
                                // the loop's last after the bookkeeping below.
                                if (flashThread != null) {
                                    stopFlashThread();
                                    releaseCamera();
                                    // Cancels the Timer whose task started this burst before
                                    // scheduleMissedCallReplay stores a new one in the same
                                    // fields.
                                    cancelReplayTimer();
                                    flashCount++;
                                    Log.e("ReplayFlashMissedCall","flashTimes: " + flashCount);
                                    // The stored value is the total number of bursts: with 3,
                                    // bursts 1 and 2 schedule a replay (3 > 1, 3 > 2), and burst 3
                                    // resets the count and clears flashActive. 0 or 1 gives a
                                    // single burst.
                                    if (PrefsManager.getInstance().getInt(PrefKeys.flashTimeMissedKey) > flashCount) {
                                        scheduleMissedCallReplay();
                                    } else {
                                        flashCount = 0;
                                        flashActive = false;
                                    }
                                }
                            }
                        } else {
                            // Retries opening the camera every 100 ms until it succeeds or the
                            // loop is replaced.
                            openCamera();
                            Thread.sleep(100);
                        }
                    }
                } catch (Exception e) { }
            }

        });

        flashThread.start();
    }

    private void scheduleMissedCallReplay() {
        Log.e("DUY", "ReplayFlashMissedCall");
        // The replay reopens the camera and starts a new burst on a fresh thread.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                openCamera();
                startMissedCallFlash();
            }
        };
        timer = new Timer();
        // The interval is stored in minutes: 5 gives 5 × 1000 × 60 = 300000 ms.
        timer.schedule(timerTask,
                PrefsManager.getInstance().getInt(PrefKeys.alertIntervalMissedKey) * 1000 * 60) ;
    }

    /**
     * Same burst-and-replay scheme as the missed-call loop with the text keys, but flashActive
     * stays untouched, so the watcher never stops it. The camera comes from eventReceiver or the
     * replay task, or from the retry branch.
     */
    private void startTextFlash() {
        flashThread = new Thread(new Runnable() {

            @Override
            public void run() {
                int count = 0;
                try {
                    while (flashThread == Thread.currentThread()) {
                        if (camera != null) {
                            if (count < PrefsManager.getInstance().getInt(PrefKeys.flashNumberTextKey)) {
                                count++;
                                torchOn();
                                Thread.sleep(PrefsManager.getInstance().getInt(PrefKeys.onLengthTextKey));
                                torchOff();
                                Thread.sleep(PrefsManager.getInstance().getInt(PrefKeys.offLengthTextKey));
                            } else {
                                if (flashThread != null) {
                                    stopFlashThread();
                                    releaseCamera();
                                    cancelReplayTimer();
                                    flashCount++;
                                    // With flash_time_text 2, the first burst schedules one replay
                                    // and the second resets the count.
                                    if (PrefsManager.getInstance().getInt(PrefKeys.flashTimeTextKey) > flashCount) {
                                        scheduleTextReplay();
                                    } else {
                                        flashCount = 0;
                                    }
                                }
                            }
                        } else {
                            openCamera();
                            Thread.sleep(100);
                        }
                    }
                } catch (Exception e) {

                }
            }

        });
        flashThread.start();
    }

    private void scheduleTextReplay() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                openCamera();
                startTextFlash();
            }
        };
        timer = new Timer();
        // Minutes converted to milliseconds, as for missed calls.
        timer.schedule(timerTask,
                PrefsManager.getInstance().getInt(PrefKeys.alertIntervalTextKey) * 1000 * 60);
    }

    /**
     * Same scheme again, driven by the notification keys.
     */
    private void startNotificationFlash() {
        flashThread = new Thread(new Runnable() {

            @Override
            public void run() {
                int count = 0;
                try {
                    while (flashThread == Thread.currentThread()) {
                        if (camera != null) {
                            if (count < PrefsManager.getInstance().getInt(PrefKeys.flashNumberNotificationKey)) {
                                count++;
                                torchOn();
                                Thread.sleep(PrefsManager.getInstance().getInt(PrefKeys.onLengthNotificationKey));
                                torchOff();
                                Thread.sleep(PrefsManager.getInstance().getInt(PrefKeys.offLengthNotificationKey));
                            } else {
                                if (flashThread != null) {
                                    stopFlashThread();
                                    releaseCamera();
                                    cancelReplayTimer();
                                    flashCount++;
                                    // Stops replaying once the completed bursts reach the stored
                                    // notification burst count.
                                    if (PrefsManager.getInstance().getInt(PrefKeys.flashTimeNotificationKey)> flashCount) {
                                        scheduleNotificationReplay();
                                    } else {
                                        flashCount = 0;
                                    }
                                }
                            }
                        } else {
                            openCamera();
                            Thread.sleep(100);
                        }
                    }
                } catch (Exception e) {

                }
            }

        });
        flashThread.start();
    }

    private void scheduleNotificationReplay() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                openCamera();
                startNotificationFlash();
            }
        };
        timer = new Timer();
        timer.schedule(timerTask,
                PrefsManager.getInstance().getInt(PrefKeys.alertIntervalNotificationKey) * 1000 * 60);
    }
}
