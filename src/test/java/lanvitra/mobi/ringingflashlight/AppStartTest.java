/*
 * Checks that the manifest's launcher entry is MainActivity and that the application class is
 * MyApplication. It also checks that a fresh start shows the two-line title with all three
 * switches off.
 */
package lanvitra.mobi.ringingflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.ringingflashlight.smartflash.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import lanvitra.mobi.ringingflashlight.activity.MainActivity;
import lanvitra.mobi.ringingflashlight.activity.MyApplication;

public class AppStartTest extends AppTestBase {

    @Test
    public void appStartsOnTheMainScreenWithItsThreeSwitches() {
        assertTrue(app instanceof MyApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // setup runs create, start and resume, so the layout is inflated before the views are
        // read.
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals("RINGING\nFLASHLIGHT", ((TextView) main.findViewById(R.id.txtTitle)).getText().toString());
        for (int id : new int[]{R.id.switchIncomingCall, R.id.switchIncomingText, R.id.switchNotification}) {
            assertFalse(((SwitchButton) main.findViewById(id)).isChecked());
        }
    }
}
