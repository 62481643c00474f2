/*
 * Checks the app-list screen against packages added with install(). The first load saves
 * launchable user apps and the one listed system package, and it leaves out the app itself. Later
 * loads read the saved table instead of scanning again. Each row shows its stored flag. Turning a
 * flag on for the first time shows a note dialog, which is remembered once it is confirmed.
 */
package lanvitra.mobi.ringingflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ringingflashlight.smartflash.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import lanvitra.mobi.ringingflashlight.activity.AppListActivity;
import lanvitra.mobi.ringingflashlight.c.AppRepository;

public class AppListActivityTest extends AppTestBase {

    /**
     * Loading finishes off the main thread, so this waits up to five seconds for the loading view
     * to hide. The list is then measured and laid out at 480×1600 so that it creates row views.
     * Without that layout, getChildCount stays zero and shownNames finds nothing.
     */
    private RecyclerView startAndLoad() throws InterruptedException {
        AppListActivity activity = Robolectric.setupActivity(AppListActivity.class);
        final View loading = activity.findViewById(R.id.loading);
        assertTrue(await(() -> loading.getVisibility() == View.GONE, 5000));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerApp);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static List<String> shownNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txtNameApp)).getText().toString());
        }
        return names;
    }

    private static List<String> savedPackages() {
        List<String> packages = new ArrayList<>();
        // Reads the table through the DAO, so assertions see what was stored rather than what the
        // adapter shows.
        Cursor cursor = new AppRepository.AppDao().queryAll();
        while (cursor.moveToNext()) {
            packages.add(cursor.getString(cursor.getColumnIndex("packageName")));
        }
        return packages;
    }

    @Test
    public void firstLoadScansLaunchableUserAppsAndSavesThem() throws Exception {
        // The four packages cover user and system apps, each launchable or not.
        install("com.example.notes", "Notes", false, true);
        install("com.example.hidden", "Hidden", false, false);
        install("com.example.system", "System tool", true, true);
        install("com.google.android.gm", "Gmail", true, false);

        RecyclerView list = startAndLoad();

        List<String> saved = savedPackages();
        assertTrue(saved.contains("com.example.notes"));
        assertTrue(saved.contains("com.google.android.gm"));
        assertFalse(saved.contains("com.example.hidden"));
        assertFalse(saved.contains("com.example.system"));
        // The app under test is launchable too, but it must not list itself.
        assertFalse(saved.contains(app.getPackageName()));
        // Every saved row is shown, and no other rows.
        assertEquals(saved.size(), list.getAdapter().getItemCount());
        assertTrue(shownNames(list).contains("Notes"));
    }

    @Test
    public void laterLoadsReadTheSavedList() throws Exception {
        install("com.example.notes", "Notes", false, true);
        install("com.example.gone", "Gone", false, true);
        startAndLoad();
        // Set between the two loads, so the checkbox below can only reflect the stored value.
        new AppRepository.AppDao().setNotification("com.example.notes", true);
        // uninstalled; Robolectric keeps an icon it was given, so that goes too
        shadowOf(app.getPackageManager()).deletePackage("com.example.gone");
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.gone", null);
        // Installed after the first load, so its absence shows that the second load does not scan
        // again.
        install("com.example.newer", "Newer", false, true);

        RecyclerView list = startAndLoad();

        // Only Notes remains: Gone is dropped once uninstalled, and Newer was never saved.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Notes", shownNames(list).get(0));
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.cbSelect)).isChecked());
    }

    @Test
    public void tappingARowOrItsBoxFlipsTheStoredFlagAndNotesOnce() throws Exception {
        install("com.example.notes", "Notes", false, true);
        RecyclerView list = startAndLoad();
        View row = list.getChildAt(0);
        CheckBox box = (CheckBox) row.findViewById(R.id.cbSelect);
        AppRepository.AppDao dao = new AppRepository.AppDao();

        // A row tap turns the flag on and, the first time, opens the note. Confirming it stores
        // note_app_list.
        row.performClick();
        assertTrue(dao.isNotificationEnabled("com.example.notes"));
        assertTrue(box.isChecked());
        Dialog note = ShadowDialog.getLatestDialog();
        assertTrue(note.isShowing());
        ((AlertDialog) note).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs().getBoolean("note_app_list"));

        // The checkbox flips the same stored flag as the row.
        box.performClick();
        assertFalse(dao.isNotificationEnabled("com.example.notes"));
        assertFalse(box.isChecked());

        // After the reset, enabling again shows no dialog, because the note was already confirmed.
        ShadowDialog.reset();
        box.performClick();
        assertTrue(dao.isNotificationEnabled("com.example.notes"));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
