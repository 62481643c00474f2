/*
 * Drives the battery-saver screen with a sticky ACTION_BATTERY_CHANGED broadcast. The
 * current-level bar mirrors the battery and ignores touches. The safe-level bar maps progress 0 to
 * 29 onto stored levels 1 to 30, reading 10 when nothing was stored. The mode switch stores its
 * state and changes the status text. The battery receiver is released when the activity is
 * destroyed.
 */
package lanvitra.mobi.ringingflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.ringingflashlight.smartflash.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import lanvitra.mobi.ringingflashlight.activity.BatterySaverActivity;
import lanvitra.mobi.ringingflashlight.prefs.PrefKeys;

public class BatterySaverActivityTest extends AppTestBase {

    private BatterySaverActivity start(int batteryLevel) {
        // The broadcast is sticky, so the receiver the activity registers gets this level right
        // away.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", batteryLevel));
        BatterySaverActivity activity = Robolectric.setupActivity(BatterySaverActivity.class);
        idle();
        return activity;
    }

    private static String text(BatterySaverActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheBatteryLevelAndIgnoresTouchesOnItsBar() {
        BatterySaverActivity activity = start(42);
        SeekBar battery = (SeekBar) activity.findViewById(R.id.seekBarBatteryLevel);

        assertEquals(42, battery.getProgress());
        assertEquals("42%", text(activity, R.id.txtBatteryLevelNumber));

        long now = SystemClock.uptimeMillis();
        // A touch at the bar's right end would move an ordinary SeekBar towards its maximum. The
        // progress stays at 42 here.
        float x = battery.getWidth() - 1, y = battery.getHeight() / 2f;
        battery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        battery.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // A width above zero shows the bar was laid out, so the touch really landed on it.
        assertTrue(battery.getWidth() > 0);
        assertEquals(42, battery.getProgress());
    }

    @Test
    public void safeLevelStoresOneToThirtyWithTenAsDefault() {
        BatterySaverActivity activity = start(80);
        SeekBar safe = (SeekBar) activity.findViewById(R.id.seekBarSafelyLevel);

        // With nothing stored, the level reads 10, and the bar shows level minus one, which is 9.
        assertEquals(10, prefs().getInt(PrefKeys.safelyLevelKey));
        assertEquals("10%", text(activity, R.id.txtSafelyLevelNumber));
        assertEquals(9, safe.getProgress());

        // Example: progress 0 stores 1 and progress 29 stores 30.
        safe.setProgress(0);
        assertEquals(1, prefs().getInt(PrefKeys.safelyLevelKey));
        assertEquals("1%", text(activity, R.id.txtSafelyLevelNumber));
        safe.setProgress(29);
        assertEquals(30, prefs().getInt(PrefKeys.safelyLevelKey));
        assertEquals("30%", text(activity, R.id.txtSafelyLevelNumber));
    }

    @Test
    public void saverSwitchStoresTheModeAndShowsItsStatus() {
        prefs().putInt(PrefKeys.safelyLevelKey, 25);
        BatterySaverActivity activity = start(80);
        Switch mode = (Switch) activity.findViewById(R.id.switchBatteryMode);
        // A stored 25 appears as progress 24.
        assertEquals(24, ((SeekBar) activity.findViewById(R.id.seekBarSafelyLevel)).getProgress());
        assertEquals(activity.getString(R.string.battery_saver_is_disable), text(activity, R.id.status));

        mode.setChecked(true);
        assertTrue(prefs().getBoolean(PrefKeys.batteryModeKey));
        assertEquals(activity.getString(R.string.battery_saver_is_active), text(activity, R.id.status));

        mode.setChecked(false);
        // The true default proves that false was actually written, not just left unset.
        assertFalse(prefs().getBooleanOrDefault(PrefKeys.batteryModeKey, true));
        assertEquals(activity.getString(R.string.battery_saver_is_disable), text(activity, R.id.status));
    }

    @Test
    public void batteryReceiverIsUnregisteredOnDestroy() {
        // Receivers are counted before the start, since others for this action may already be
        // registered.
        int before = shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size();
        ActivityController<BatterySaverActivity> controller = Robolectric.buildActivity(BatterySaverActivity.class).setup();
        assertEquals(before + 1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());

        controller.pause().stop().destroy();

        assertEquals(before, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
    }
}
