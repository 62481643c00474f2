/*
 * Resets process-wide state before each test and gives helpers that drive the app's surroundings.
 * These install other packages, send phone-state broadcasts, build posted notifications, watch the
 * torch and run the main looper. BusyCamera replaces Camera.open, so a test can make the camera
 * unavailable and count how often it was opened. await and idle are how tests wait for work that
 * is posted back to the main looper.
 */
package lanvitra.mobi.ringingflashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.example.sonpham.devteamuserlibrary.CampaignStore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import lanvitra.mobi.ringingflashlight.fragment.FlashTestFragment;
import lanvitra.mobi.ringingflashlight.fragment.IncomingCallFragment;
import lanvitra.mobi.ringingflashlight.fragment.IncomingTextFragment;
import lanvitra.mobi.ringingflashlight.fragment.NotificationFragment;
import lanvitra.mobi.ringingflashlight.prefs.PrefsManager;
import lanvitra.mobi.ringingflashlight.receiver.BaseCallReceiver;
import lanvitra.mobi.ringingflashlight.service.MyService;

/**
 * Robolectric keeps one class loader for all tests, so the statics that a real process starts
 * fresh are set back here before each test; the application itself is new each time.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void freshProcess() {
        app = RuntimeEnvironment.getApplication();
        // The singleton is cleared before init, so it binds to this test's application and not an
        // earlier one.
        ReflectionHelpers.setStaticField(PrefsManager.class, "instance", null);
        PrefsManager.getInstance().init(app);
        CampaignStore.campaigns.clear();
        // If a test ended mid-call, the next test's first phone state could otherwise look like no
        // change and fire no event.
        ReflectionHelpers.setStaticField(BaseCallReceiver.class, "lastState", TelephonyManager.CALL_STATE_IDLE);
        ReflectionHelpers.setStaticField(MyService.class, "flashCount", 0);
        ReflectionHelpers.setStaticField(MyService.class, "batteryLevel", 0);
        IncomingCallFragment.refreshHandler = null;
        IncomingTextFragment.handler = null;
        NotificationFragment.refreshHandler = null;
        FlashTestFragment.updateHandler = null;
        // Camera state is static on the shadow, so it is reset like the other statics.
        BusyCamera.busy = false;
        BusyCamera.opens.set(0);
    }

    /** Robolectric's camera, which another app can be made to hold: then Camera.open throws. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * volatile and atomic, so values set on the test thread and counts from opens on other
         * threads are both seen.
         */
        static volatile boolean busy;
        static final AtomicInteger opens = new AtomicInteger();

        /**
         * Each attempt is counted, failed ones included, before the busy check.
         */
        @Implementation
        protected static Camera open() {
            opens.incrementAndGet();
            if (busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            // Otherwise this hands out Robolectric's camera with id 0.
            return ShadowCamera.open(0);
        }
    }

    /** Installs another app, launchable or not. */
    protected void install(String packageName, String label, boolean system, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // System apps get only FLAG_SYSTEM; other apps keep flags at zero.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.installPackage(info);
        // Every installed package gets a gray icon, so the list screen has one to draw.
        packageManager.setApplicationIcon(packageName, new ColorDrawable(Color.GRAY));
        // A launchable package gets an invented ".Main" activity with a MAIN/LAUNCHER filter, so
        // getLaunchIntentForPackage finds it. Otherwise the package is installed but cannot be
        // launched.
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            packageManager.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packageManager.addIntentFilterForActivity(main, filter);
        }
    }

    /**
     * Every call uses the same incoming number. idle lets the receivers run before this returns.
     */
    protected void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550100"));
        idle();
    }

    /**
     * Builds a notification with id 1 and no tag for the given package, owned by this process's
     * uid and user.
     */
    protected static StatusBarNotification posted(String packageName) {
        return new StatusBarNotification(packageName, packageName, 1, null, Process.myUid(), 0,
                new Notification(), Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** Watches the torch for up to millis and counts how often it came on. */
    protected static int torchOnCount(Object owner, long millis) throws InterruptedException {
        // Counts off-to-on changes, not samples. For example, readings of on, on, off, on give 2.
        int count = 0;
        boolean on = false;
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // The field is read again on every pass, because the owner may open or release its
            // camera while it is being watched.
            Camera camera = ReflectionHelpers.getField(owner, "camera");
            if (camera != null) {
                boolean torch = Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
                if (torch && !on) {
                    count++;
                }
                on = torch;
            }
            // The torch is sampled every 2 ms, so a flash shorter than that can be missed.
            Thread.sleep(2);
        }
        return count;
    }

    protected static PrefsManager prefs() {
        return PrefsManager.getInstance();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads finish. */
    protected static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        // Idles before each check so callbacks posted to the main looper run. After the deadline
        // it idles and checks once more, so a condition that just became true still counts. A
        // timeout returns false instead of throwing.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        idle();
        return condition.getAsBoolean();
    }
}
