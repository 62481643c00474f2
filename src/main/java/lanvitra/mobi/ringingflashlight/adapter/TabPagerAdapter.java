/*
 * Supplies pager pages from a fragment list passed in by the caller, and builds the custom views
 * for the tabs. getItem and getCount read only that list. createTabView picks an icon and title
 * from fixed four-entry arrays by position, and tints the icon.
 */
package lanvitra.mobi.ringingflashlight.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;

import com.ringingflashlight.smartflash.R;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter {

    private Context context;
    private ArrayList<Fragment> fragments;
    final int tabCount = 3;
    private int[] tabIcons;
    private String[] tabTitles;


    public  TabPagerAdapter(FragmentManager fm, Context context, ArrayList<Fragment> fragments) {
        super(fm);
        this.context = context;
        this.fragments = fragments;

        // The icons and titles have four entries each, indexed by tab position, so createTabView
        // with a position above 3 throws ArrayIndexOutOfBoundsException.
        tabIcons = new int[]{
                R.drawable.btn_call,
                R.drawable.btn_sms,
                R.drawable.btn_notification,
                R.drawable.btn_missed_call
        };

        tabTitles = new String[]{
                context.getResources().getString(R.string.incoming_call),
                context.getResources().getString(R.string.incoming_text),
                context.getResources().getString(R.string.notification),
                context.getResources().getString(R.string.missed_call)
        };
    }


    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // The page count comes from the fragment list, not from the icon or title arrays.
        return fragments.size();
    }

    public View createTabView(final int position) {
        // The view is inflated without a parent; the caller attaches it to the tab.
        View view = LayoutInflater.from(context).inflate(R.layout.custom_tab, null);
        final AppCompatImageView imgItemTab = (AppCompatImageView) view.findViewById(R.id.imgItemTab);
        imgItemTab.setImageResource(tabIcons[position]);
        // The title is stored as the image's tag, not shown as text.
        imgItemTab.setTag(tabTitles[position]);
        // SRC_IN paints the icon's non-transparent pixels in the given color, so every tab icon
        // gets the same tint.
        imgItemTab.setColorFilter(ContextCompat.getColor(context, R.color.while_alpha), PorterDuff.Mode.SRC_IN);
        return view;
    }
}
