/*
 * Robolectric tests of FlashPatternActivity, which shows four tabs (call, text, notification,
 * missed call), each backed by a fragment page. The tests check the tab icons and title, that each
 * page's seek bars read and write preferences through fixed offsets, and that a test button blinks
 * the camera torch. They also check the note and help dialogs. The helpers find the tab layout, a
 * tab's icon, the page at a position and the activity's private camera field by reflection.
 * start() stores the controller so that a test can later pause the activity.
 */
package lanvitra.mobi.ringingflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Camera;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ringingflashlight.smartflash.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import lanvitra.mobi.ringingflashlight.activity.FlashPatternActivity;
import lanvitra.mobi.ringingflashlight.prefs.PrefKeys;

public class FlashPatternActivityTest extends AppTestBase {

    /**
     * Set by start(). The pause test uses it to drive the activity's lifecycle.
     */
    private ActivityController<FlashPatternActivity> controller;

    private FlashPatternActivity start() {
        controller = Robolectric.buildActivity(FlashPatternActivity.class).setup();
        // The activity is set up and pending work is run before the views are read.
        idle();
        return controller.get();
    }

    private static TabLayout tabs(FlashPatternActivity activity) {
        return (TabLayout) activity.findViewById(R.id.sliding_tabs);
    }

    private static ImageView icon(FlashPatternActivity activity, int tab) {
        return (ImageView) tabs(activity).getTabAt(tab).getCustomView().findViewById(R.id.imgItemTab);
    }

    private static View page(FlashPatternActivity activity, int position) {
        // Relies on the fragment list being in tab order, so that position 0 is the call page and
        // 3 the missed-call page.
        Fragment fragment = activity.getSupportFragmentManager().getFragments().get(position);
        return fragment.getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Camera camera(FlashPatternActivity activity) {
        // Read by reflection. The tests expect it to be null when no test blink is running and
        // non-null while one is.
        return ReflectionHelpers.getField(activity, "camera");
    }

    @Test
    public void tabsShowTheirIconsAndTheTitleFollowsTheSelectedOne() {
        FlashPatternActivity activity = start();
        int[] icons = {R.drawable.btn_call, R.drawable.btn_sms, R.drawable.btn_notification, R.drawable.btn_missed_call};

        assertEquals(4, tabs(activity).getTabCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(icons[i], shadowOf(icon(activity, i).getDrawable()).getCreatedFromResId());
        }
        // On start, the first tab is selected and its icon is tinted plain white.
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), icon(activity, 0).getColorFilter());

        tabs(activity).getTabAt(3).select();
        idle();
        // After tab 3 is selected, the shared title shows the missed-call string. The selected
        // icon turns white and the first icon is tinted with the while_alpha color.
        assertEquals(activity.getString(R.string.missed_call), text(activity.getWindow().getDecorView(), R.id.titleTab));
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), icon(activity, 3).getColorFilter());
        assertEquals(new PorterDuffColorFilter(activity.getResources().getColor(R.color.while_alpha), PorterDuff.Mode.SRC_IN),
                icon(activity, 0).getColorFilter());
    }

    @Test
    public void settingsTabsStoreTheirSlidersWithTheListenersOffsets() {
        prefs().putInt(PrefKeys.onLengthCallKey, 300);
        prefs().putInt(PrefKeys.flashNumberNotificationKey, 7);
        FlashPatternActivity activity = start();

        View call = page(activity, 0);
        // The stored 300 shows as progress 250 because the on-length bar is offset by 50, while
        // the label shows the stored value, "300ms".
        assertEquals(250, ((SeekBar) call.findViewById(R.id.seekBarOnLength)).getProgress());
        assertEquals("300ms", text(call, R.id.txtOnLenghtNumber));
        // The off length was never set, yet showing the page stores its default of 250.
        assertEquals(250, prefs().getInt(PrefKeys.offLengthCallKey));
        ((SeekBar) call.findViewById(R.id.seekBarOffLength)).setProgress(100);
        // Progress 100 plus the offset of 50 is stored as 150, and the label follows it.
        assertEquals(150, prefs().getInt(PrefKeys.offLengthCallKey));
        assertEquals("150ms", text(call, R.id.txtOffLenghtNumber));

        // One row of preference keys per settings tab, rows 1 to 3 matching tabs 1 to 3, with
        // columns in the same order as bars.
        String[][] keys = {
                {PrefKeys.onLengthTextKey, PrefKeys.offLengthTextKey, PrefKeys.flashNumberTextKey, PrefKeys.alertIntervalTextKey, PrefKeys.flashTimeTextKey},
                {PrefKeys.onLengthNotificationKey, PrefKeys.offLengthNotificationKey, PrefKeys.flashNumberNotificationKey, PrefKeys.alertIntervalNotificationKey, PrefKeys.flashTimeNotificationKey},
                {PrefKeys.onLengthMissedKey, PrefKeys.offLengthMissedKey, PrefKeys.flashNumberMissedKey, PrefKeys.alertIntervalMissedKey, PrefKeys.flashTimeMissedKey}};
        int[] bars = {R.id.seekBarOnLength, R.id.seekBarOffLength, R.id.seekBarFlashNumber, R.id.seekBarAlertInterval, R.id.seekBarFlashTimes};
        // Each bar's progress equals the stored value minus its offset. For example, a stored
        // flash-times value of 2 gives progress 1.
        int[] offsets = {50, 50, 1, 1, 1};
        int[] defaults = {250, 250, 5, 5, 2};
        for (int tab = 1; tab <= 3; tab++) {
            View root = page(activity, tab);
            for (int i = 0; i < bars.length; i++) {
                int stored = prefs().getInt(keys[tab - 1][i]);
                // Every key holds its default except the notification tab's flash number, which
                // was preset to 7 before the activity started.
                assertEquals(keys[tab - 1][i], tab == 2 && i == 2 ? 7 : defaults[i], stored);
                SeekBar bar = (SeekBar) root.findViewById(bars[i]);
                assertEquals(keys[tab - 1][i], stored - offsets[i], bar.getProgress());
                // Raising a bar by one step must store exactly one more than before, which
                // confirms the offset in both directions.
                bar.setProgress(bar.getProgress() + 1);
                assertEquals(keys[tab - 1][i], stored + 1, prefs().getInt(keys[tab - 1][i]));
            }
            // After the bump, on length is 250+1 and shows "251ms", and flash times is 2+1 and
            // shows "3" with the times string.
            assertEquals("251ms", text(root, R.id.txtOnLengthNumber));
            assertEquals("3 " + activity.getString(R.string.times), text(root, R.id.txtFlashTimesNumber));
        }
    }

    @Test
    public void testButtonBlinksTheTorchUntilTappedAgain() throws Exception {
        // Short text-tab lengths of 60 let at least two torch-ons fit into the 1000 window.
        prefs().putInt(PrefKeys.onLengthTextKey, 60);
        prefs().putInt(PrefKeys.offLengthTextKey, 60);
        FlashPatternActivity activity = start();
        tabs(activity).getTabAt(1).select();
        idle();
        TextView test = (TextView) page(activity, 1).findViewById(R.id.btnTest);

        test.performClick();
        // While the test is running, the button shows the test_off label.
        assertEquals(activity.getString(R.string.test_off), test.getText().toString());
        Camera camera = camera(activity);
        assertNotNull(camera);
        assertTrue(torchOnCount(activity, 1000) >= 2);

        test.performClick();
        assertEquals(activity.getString(R.string.test_on), test.getText().toString());
        // A second tap clears the camera field, releases the camera and leaves its flash mode off,
        // and the label returns to test_on.
        assertNull(camera(activity));
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aTestTurnedOnWhileAnotherAppHoldsTheCameraEndsItsLoop() throws Exception {
        FlashPatternActivity activity = start();
        TextView test = (TextView) page(activity, 0).findViewById(R.id.btnTest);
        // The first two taps start and stop a normal test before the camera is marked as busy.
        test.performClick();
        test.performClick();

        BusyCamera.busy = true;
        test.performClick();
        Thread loop = ReflectionHelpers.getField(activity, "flashThread");
        // With the camera busy, the third tap's loop thread must end by itself within the 1000
        // join.
        loop.join(1000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void tabChangeAndLeavingStopTheTestAndResetItsButton() {
        FlashPatternActivity activity = start();
        TextView callTest = (TextView) page(activity, 0).findViewById(R.id.btnTest);

        callTest.performClick();
        Camera camera = camera(activity);
        // Switching tabs while the call test runs must release its camera and put the call button
        // back to test_on.
        tabs(activity).getTabAt(2).select();
        idle();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(activity.getString(R.string.test_on), callTest.getText().toString());

        TextView notificationTest = (TextView) page(activity, 2).findViewById(R.id.btnTest);
        notificationTest.performClick();
        camera = camera(activity);
        assertEquals(activity.getString(R.string.test_off), notificationTest.getText().toString());
        // Pausing the activity stops a running test in the same way a tab change does.
        controller.pause();
        idle();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(activity.getString(R.string.test_on), notificationTest.getText().toString());
    }

    @Test
    public void noteComesAfterASecondAndOnEachTabChangeUntilUnderstood() throws Exception {
        FlashPatternActivity activity = start();

        // The note dialog must appear within 3000 of start without any tap.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null, 3000));
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        note.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(note.isShowing());
        // The negative button closes the note and leaves note_flash false, so the note comes back
        // on the next tab change.
        assertFalse(prefs().getBoolean("note_flash"));
        // Resetting ShadowDialog makes getLatestDialog return null until a new dialog shows.
        ShadowDialog.reset();

        tabs(activity).getTabAt(1).select();
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null, 3000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button stores note_flash true.
        assertTrue(prefs().getBoolean("note_flash"));
        ShadowDialog.reset();

        tabs(activity).getTabAt(2).select();
        // Once note_flash is true, a tab change shows no dialog within 1500.
        assertFalse(await(() -> ShadowDialog.getLatestDialog() != null, 1500));
    }

    @Test
    public void helpShowsItsDialogUntilCancelAndBackFinishes() {
        // With note_flash already true the note never shows, so the latest dialog below is the
        // help dialog.
        prefs().putBoolean("note_flash", true);
        FlashPatternActivity activity = start();

        activity.findViewById(R.id.imgButtonHelp).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.findViewById(R.id.btnCancel).performClick();
        assertFalse(help.isShowing());

        // The back image finishes the activity.
        activity.findViewById(R.id.imgButtonBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
