/*
 * Checks that the popup menu on the main, flash pattern, battery saver and app list screens offers
 * rate, share, feedback and more apps, in that order, each starting the expected intent. choose()
 * clicks a screen's menu button, takes the application's latest popup window, finds the first
 * ListView in its content and clicks a row by position. It then returns the next intent the
 * activity started. All four screens are created before the loop, and each menu is opened once for
 * every item.
 */
package lanvitra.mobi.ringingflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ringingflashlight.smartflash.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import lanvitra.mobi.ringingflashlight.activity.AppListActivity;
import lanvitra.mobi.ringingflashlight.activity.BatterySaverActivity;
import lanvitra.mobi.ringingflashlight.activity.FlashPatternActivity;
import lanvitra.mobi.ringingflashlight.activity.MainActivity;

public class PopupMenuTest extends AppTestBase {

    /**
     * Searches depth-first in child order and returns the first ListView it finds, or null when
     * the tree has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the screen's popup menu, taps its item at position and returns what it started. */
    private Intent choose(Activity activity, int menuButton, int position) {
        activity.findViewById(menuButton).performClick();
        idle();
        // Only the most recently shown popup is returned, so the menu must be opened again before
        // each choice.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        // getChildAt needs the row to be laid out already, so the idle() above must come first;
        // the item id comes from the list's adapter.
        items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
        idle();
        // When the row starts nothing this is null, and the caller's first assertion then fails
        // with a NullPointerException.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void rateShareFeedbackAndMoreAppsOnEveryScreen() {
        // Set before any screen is created, since all four are built in the next statement.
        prefs().putBoolean("note_flash", true);
        Activity[] screens = {
                Robolectric.setupActivity(MainActivity.class),
                Robolectric.setupActivity(FlashPatternActivity.class),
                Robolectric.setupActivity(BatterySaverActivity.class),
                Robolectric.setupActivity(AppListActivity.class)};
        // Matched to screens by index: the main screen's menu button has its own id, and the other
        // three share one.
        int[] buttons = {R.id.imgPopUpMenu, R.id.imgButtonMenu, R.id.imgButtonMenu, R.id.imgButtonMenu};
        // Built from the package name, so the rate link must equal it and the share text must end
        // with it.
        String storePage = "https://play.google.com/store/apps/details?id=" + app.getPackageName();

        for (int i = 0; i < screens.length; i++) {
            Intent rate = choose(screens[i], buttons[i], 0);
            assertEquals(Intent.ACTION_VIEW, rate.getAction());
            assertEquals(Uri.parse(storePage), rate.getData());

            Intent share = choose(screens[i], buttons[i], 1);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("text/plain", share.getType());
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(storePage));

            Intent feedback = choose(screens[i], buttons[i], 2);
            assertEquals(Intent.ACTION_CHOOSER, feedback.getAction());
            Intent mail = feedback.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto", mail.getData().getScheme());

            Intent moreApps = choose(screens[i], buttons[i], 3);
            assertEquals(Intent.ACTION_VIEW, moreApps.getAction());
            assertTrue(moreApps.getDataString().startsWith("https://play.google.com/store/apps/developer?id="));
        }
    }
}
