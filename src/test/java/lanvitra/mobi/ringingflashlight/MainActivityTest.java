/*
 * Drives MainActivity under Robolectric and checks that its three switches and the on/off button
 * follow the stored settings, the granted permissions and notification access. It reads the
 * activity's effects through shadows: the last permission request, the latest alert dialog and the
 * activities it started. The helpers set system state, such as granting permissions with grant()
 * or writing the notification-listener setting with allowNotificationAccess(), and answer() then
 * plays back the system's reply. Each test sets that state either before start(), to test what
 * creation reads, or between start() and answer(), to test the permission-result path.
 */
package lanvitra.mobi.ringingflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;

import com.kyleduo.switchbutton.SwitchButton;
import com.ringingflashlight.smartflash.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import lanvitra.mobi.ringingflashlight.activity.BatterySaverActivity;
import lanvitra.mobi.ringingflashlight.activity.FlashPatternActivity;
import lanvitra.mobi.ringingflashlight.activity.MainActivity;

public class MainActivityTest extends AppTestBase {

    /**
     * setupActivity takes the activity through create, start and resume before the base class's
     * idle() runs, so each test gets a shown screen.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        return activity;
    }

    /**
     * A view that isn't there gives null here rather than an exception, so a wrong id only fails
     * at the first isChecked or setChecked call.
     */
    private static SwitchButton switchOf(Activity activity, int id) {
        return (SwitchButton) activity.findViewById(id);
    }

    /** The system's answer to a permission request: the request ends, then the result comes. */
    private static void answer(MainActivity activity, int requestCode) {
        // Clearing the activity's pending-request flag lets a request that the result handler
        // makes go out as a new one; the camera tests compare request objects and depend on this.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        // The names and results arrays are empty, so these tests pass only if the activity checks
        // the current grants itself, which grant() sets.
        activity.onRequestPermissionsResult(requestCode, new String[0], new int[0]);
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    private void allowNotificationAccess() {
        // The value names a listener component of this package, so the activity's access check
        // finds notification access on; it only matches if the activity looks for this exact
        // component.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/lanvitra.mobi.ringingflashlight.service.notificationchange");
    }

    @Test
    public void switchesShowTheStoredSettings() {
        prefs().putBoolean("incoming_call", true);
        prefs().putBoolean("incoming_text", false);
        prefs().putBoolean("notification", true);

        MainActivity activity = start();

        assertTrue(switchOf(activity, R.id.switchIncomingCall).isChecked());
        assertFalse(switchOf(activity, R.id.switchIncomingText).isChecked());
        assertTrue(switchOf(activity, R.id.switchNotification).isChecked());
        // Creation itself asks for permissions with request code 11111; other tests answer that
        // request with answer(activity, 11111).
        assertEquals(11111, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void turningOnWithoutPermissionAsksAndTheResultStoresIt() {
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);

        // Without READ_PHONE_STATE, turning the switch on asks with code 789, puts the switch back
        // off and stores nothing until the result arrives.
        switchOf(activity, R.id.switchIncomingCall).setChecked(true);
        assertEquals(789, shadow.getLastRequestedPermission().requestCode);
        assertFalse(switchOf(activity, R.id.switchIncomingCall).isChecked());
        assertFalse(prefs().getBoolean("incoming_call"));
        grant(Manifest.permission.READ_PHONE_STATE);
        // The permission is granted only now, so the handler for 789 finds it and stores true.
        answer(activity, 789);
        assertTrue(prefs().getBoolean("incoming_call"));
        assertTrue(switchOf(activity, R.id.switchIncomingCall).isChecked());

        switchOf(activity, R.id.switchIncomingText).setChecked(true);
        assertEquals(456, shadow.getLastRequestedPermission().requestCode);
        // RECEIVE_SMS is never granted here, so the result for 456 leaves the text switch off and
        // its setting false.
        answer(activity, 456);
        assertFalse(prefs().getBoolean("incoming_text"));
        assertFalse(switchOf(activity, R.id.switchIncomingText).isChecked());
    }

    @Test
    public void withPermissionOnStoresTrueAndOffStoresFalse() {
        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
        MainActivity activity = start();

        // With both permissions granted beforehand, each switch writes its setting at once without
        // any request.
        switchOf(activity, R.id.switchIncomingCall).setChecked(true);
        switchOf(activity, R.id.switchIncomingText).setChecked(true);
        assertTrue(prefs().getBoolean("incoming_call"));
        assertTrue(prefs().getBoolean("incoming_text"));

        switchOf(activity, R.id.switchIncomingCall).setChecked(false);
        // The default of true proves that false was written, not just left absent.
        assertFalse(prefs().getBooleanOrDefault("incoming_call", true));
    }

    @Test
    public void notificationSwitchWithoutAccessAsksThroughTheSettings() {
        MainActivity activity = start();
        SwitchButton notification = switchOf(activity, R.id.switchNotification);

        // Without notification access, turning the switch on shows a dialog instead of storing
        // anything.
        notification.setChecked(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Yes opens the notification-listener settings with request code 1000, and the result of
        // that screen is checked below.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.intent.getAction());
        assertEquals(1000, settings.requestCode);

        // back from the settings with access still off: reset, and asked again
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertFalse(notification.isChecked());
        assertFalse(prefs().getBooleanOrDefault("notification", true));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != dialog && again.isShowing());

        // Once access is on, the same result from the settings screen stores true.
        allowNotificationAccess();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(prefs().getBoolean("notification"));
    }

    @Test
    public void noInTheNotificationDialogTurnsTheSwitchOff() {
        MainActivity activity = start();
        switchOf(activity, R.id.switchNotification).setChecked(true);

        // No closes the dialog and turns the switch off, and false is stored as with a refused
        // request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertFalse(switchOf(activity, R.id.switchNotification).isChecked());
        assertFalse(prefs().getBooleanOrDefault("notification", true));
    }

    @Test
    public void onOffButtonTurnsAllOnThenAllOff() {
        // Everything is granted before creation, so the button can turn all three settings on
        // without a request or dialog.
        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
        allowNotificationAccess();
        MainActivity activity = start();
        Button onOff = (Button) activity.findViewById(R.id.btnOnOff);

        onOff.performClick();
        assertTrue(prefs().getBoolean("incoming_call") && prefs().getBoolean("incoming_text") && prefs().getBoolean("notification"));
        assertTrue(switchOf(activity, R.id.switchNotification).isChecked());
        assertEquals(activity.getString(R.string.turn_off_flash_light), onOff.getText().toString());
        // getCreatedFromResId shows which drawable resource the button background was set from
        // after the first click.
        assertEquals(R.drawable.btn_turn_off, shadowOf(onOff.getBackground()).getCreatedFromResId());

        onOff.performClick();
        assertFalse(prefs().getBoolean("incoming_call") || prefs().getBoolean("incoming_text") || prefs().getBoolean("notification"));
        assertFalse(switchOf(activity, R.id.switchIncomingCall).isChecked());
        assertEquals(activity.getString(R.string.turn_on_flash_light), onOff.getText().toString());
        assertEquals(R.drawable.btn_turn_on, shadowOf(onOff.getBackground()).getCreatedFromResId());
    }

    @Test
    public void startupPermissionResultSyncsBothSwitchesAndAsksForTheCamera() {
        // The stored true for texts can't hold without RECEIVE_SMS, so the startup result must
        // clear it.
        prefs().putBoolean("incoming_text", true);
        MainActivity activity = start();
        grant(Manifest.permission.READ_PHONE_STATE);

        // Only READ_PHONE_STATE is granted, so the result for 11111 turns the call switch on,
        // turns the text switch off and writes false, then asks for CAMERA with code 963.
        answer(activity, 11111);

        assertTrue(switchOf(activity, R.id.switchIncomingCall).isChecked());
        assertFalse(switchOf(activity, R.id.switchIncomingText).isChecked());
        assertFalse(prefs().getBoolean("incoming_text"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(963, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
    }

    @Test
    public void aCameraDeniedForGoodIsNotAskedForAgain() {
        MainActivity activity = start();
        answer(activity, 11111);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();

        // With a rationale to show, the camera counts as denied only this once and the result for
        // 963 asks again, so the last request is a new object.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        answer(activity, 963);
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());

        asked = shadowOf(activity).getLastRequestedPermission();
        // With no rationale, the denial counts as final and no request follows, so the last
        // request stays the same object.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        answer(activity, 963);
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void rowsOpenTheFlashPatternAndBatterySaverScreens() {
        MainActivity activity = start();

        activity.findViewById(R.id.flashPattern).performClick();
        // Each getNextStartedActivity call takes the next started intent in order, so the two
        // clicks give the pattern and then the battery intent.
        Intent pattern = shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.batterySaver).performClick();
        Intent battery = shadowOf(activity).getNextStartedActivity();

        assertNotNull(pattern);
        assertEquals(FlashPatternActivity.class.getName(), pattern.getComponent().getClassName());
        assertEquals(BatterySaverActivity.class.getName(), battery.getComponent().getClassName());
    }
}
