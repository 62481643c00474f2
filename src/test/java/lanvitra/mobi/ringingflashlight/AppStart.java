package lanvitra.mobi.ringingflashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.ringingflashlight.smartflash.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.tracking.TrackingServer;

/**
 * The start command (README): Robolectric hosts the app from its manifest, the application first,
 * then the launcher activity, with the tracking server's stand-in running, and prints the main
 * screen. Not a test by name, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        TrackingServer server = TrackingServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity main = Robolectric.buildActivity(launcher, launch).setup().get();

            // the registration goes out on a background thread; its answer comes back on the main one
            for (int i = 0; i < 100 && server.requests().isEmpty(); i++) {
                Thread.sleep(50);
            }
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("application: " + app.getClass().getName());
            System.out.println("activity:    " + main.getClass().getName());
            System.out.println("title:       " + text(main, R.id.txtTitle).replace('\n', ' '));
            System.out.println("incoming call: " + ((SwitchButton) main.findViewById(R.id.switchIncomingCall)).isChecked());
            System.out.println("incoming text: " + ((SwitchButton) main.findViewById(R.id.switchIncomingText)).isChecked());
            System.out.println("notification:  " + ((SwitchButton) main.findViewById(R.id.switchNotification)).isChecked());
            System.out.println("button:      " + text(main, R.id.btnOnOff));
            for (TrackingServer.Request request : server.requests()) {
                System.out.println("stand-in got: " + request);
            }
        } finally {
            server.stop();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
