/*
 * Shows the installed apps as a one-column checklist and saves each app's notification toggle. The
 * screen starts with an empty list and a visible loading bar, then starts AppLoader, which reports
 * back through onAppsLoaded. That callback swaps in a new adapter and hides the bar. Each row
 * click reaches onEvent, which writes the new state through AppDao. When a row is being switched
 * on, onEvent may also show a one-time note. The overflow menu opens external store, share and
 * mail screens.
 */
package lanvitra.mobi.ringingflashlight.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.ringingflashlight.smartflash.R;

import java.util.ArrayList;

import lanvitra.mobi.ringingflashlight.adapter.AppListAdapter;
import lanvitra.mobi.ringingflashlight.c.AppRepository.AppDao;
import lanvitra.mobi.ringingflashlight.listener.AppListListener;
import lanvitra.mobi.ringingflashlight.listener.EventListener;
import lanvitra.mobi.ringingflashlight.model.AppInfo;
import lanvitra.mobi.ringingflashlight.b.AppLoader;
import lanvitra.mobi.ringingflashlight.prefs.PrefsManager;

public class AppListActivity extends AppCompatActivity implements AppListListener, EventListener {

    /**
     * Starts empty and goes to the first adapter so the list shows nothing while loading;
     * onAppsLoaded uses the loaded list directly and leaves this field as it was.
     */
    ArrayList<AppInfo> apps;
    RecyclerView appList;
    AppListAdapter adapter;
    ProgressBar loadingBar;

    AppCompatImageButton menuButton, backButton;
    AppCompatTextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        // initViews must run first because onAppsLoaded touches appList, adapter and loadingBar,
        // which initViews creates.
        initViews();
        loadApps();
    }

    private void initViews() {

        backButton = (AppCompatImageButton) findViewById(R.id.imgButtonBack);
        menuButton = (AppCompatImageButton) findViewById(R.id.imgButtonMenu);
        backButton.setOnClickListener(new BackClickListener());
        menuButton.setOnClickListener(new MenuClickListener());

        titleView = (AppCompatTextView) findViewById(R.id.titleAppList);
        titleView.setTypeface(MyApplication.mediumTypeface);

        appList = (RecyclerView) findViewById(R.id.recyclerApp);
        appList.setHasFixedSize(true);
        // A span count of 1 lays the rows out as a single column.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplication(), 1);
        appList.setLayoutManager(gridLayoutManager);

        apps = new ArrayList<>();
        adapter = new AppListAdapter(this, apps);
        // The adapter calls this listener on every row or checkbox click without a null check, so
        // it must be set before the list can be touched.
        adapter.listener = this;
        appList.setAdapter(adapter);

        loadingBar = (ProgressBar) findViewById(R.id.loading);
        // Stays visible until onAppsLoaded hides it.
        loadingBar.setVisibility(View.VISIBLE);
    }

    private void loadApps() {
        AppLoader appLoader = new AppLoader();
        appLoader.listener = this;
        // The activity is passed in as the loader's argument, and results come back through
        // onAppsLoaded because the listener was set on the line above.
        appLoader.execute(this);
    }

    @Override
    public void onAppsLoaded(ArrayList<AppInfo> apps) {
        // This builds a new adapter rather than refilling the old one, so the empty list from
        // initViews is dropped and the listener has to be set again.
        adapter = new AppListAdapter(this, apps);
        adapter.listener = this;
        appList.setAdapter(adapter);
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onEvent(String packageName, boolean enable, String name) {
        AppDao dao = new AppDao();
        dao.setNotification(packageName, !enable);

        if (!enable) {
            // The flag defaults to false, so the note appears the first time a row is turned on,
            // until the user confirms it.
            if (!PrefsManager.getInstance().getBooleanOrDefault("note_app_list", false)) {
                showNoteDialog(name);
            }
        }
    }

    private void showNoteDialog(String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.note));
        builder.setCancelable(true);
        // The message is the note text from resources, then a space, then the app's label.
        builder.setMessage(getResources().getString(R.string.app_list_note) + " " + name);

        builder.setPositiveButton(getResources().getString(R.string.understand), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only this button saves the flag, which stops later notes; the close button
                // leaves it unset, so the note comes back next time.
                PrefsManager.getInstance().putBoolean("note_app_list", true);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();

    }

    private class MenuClickListener implements View.OnClickListener {
        public void onClick(View v) {

            // The popup is anchored to the menu button, so it opens next to it.
            PopupMenu popup = new PopupMenu(AppListActivity.this, menuButton);


            popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Each known item starts an external activity; any other id does nothing, and
                    // returning true marks the click as handled in every case.
                    if (item.getItemId() == R.id.itemrate) {
                        String appPackageName = getPackageName();
                        String url = "https://play.google.com/store/apps/details?id=" + appPackageName;
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);

                    } else if (item.getItemId() == R.id.itemshare) {

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        String linkapp = "Please install our application at link: https://play.google.com/store/apps/details?id=" + getPackageName();
                        intent.putExtra(Intent.EXTRA_TEXT, linkapp);
                        intent.setType("text/plain");

                        startActivity(intent);
                    } else if (item.getItemId() == R.id.itemfeedback) {

                        String mail = "feedback@mail.example";
                        Intent feedback = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
                        // The mail subject is this app's own label, read through the package
                        // manager.
                        feedback.putExtra(Intent.EXTRA_SUBJECT, getApplicationContext().getApplicationInfo().loadLabel(getPackageManager()).toString());
                        feedback.putExtra(Intent.EXTRA_TEXT, "Best  application on CH Play");
                        // A chooser lets the user pick the mail app, and the address string is
                        // used as its title.
                        startActivity(Intent.createChooser(feedback, mail));

                    } else if (item.getItemId() == R.id.itemmoreapps) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio"));
                        startActivity(i);
                    }
                    return true;
                }
            });
            popup.show();

        }
    }

    private class BackClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // Finishing closes this screen and returns to the previous one.
            finish();
        }
    }


}
