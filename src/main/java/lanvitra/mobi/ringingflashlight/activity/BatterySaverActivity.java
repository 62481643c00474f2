/*
 * Shows the live battery level and lets the user set a "safe level" and turn a battery-saver mode
 * on or off; both settings are stored in PrefsManager. onCreate finds the views, then loads the
 * saved values into the controls, then attaches listeners, then adjusts padding for large screens.
 * A receiver for battery-changed broadcasts moves the read-only battery bar and its percentage
 * text. The safe-level slider and the switch write to preferences as soon as they change. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package lanvitra.mobi.ringingflashlight.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.PopupMenu;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import com.ringingflashlight.smartflash.R;

import lanvitra.mobi.ringingflashlight.prefs.PrefKeys;
import lanvitra.mobi.ringingflashlight.prefs.PrefsManager;

public class BatterySaverActivity extends android.support.v7.app.AppCompatActivity {

    AppCompatTextView batteryLevelText, safeLevelText, timeRemainingText, statusText;
    AppCompatTextView safeLevelLabel, batteryLevelLabel, timeRemainingLabel;
    AppCompatImageButton menuButton, backButton;

    SeekBar batterySeekBar, safeLevelSeekBar, timeSeekBar;
    Switch modeSwitch;
    LinearLayout batteryLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_saver);

        // Order matters. loadSettings sets progress and the switch before bindListeners attaches
        // listeners, so loading fires none of them and writes nothing back.
        initViews();
        loadSettings();
        bindListeners();
        applyScreenPadding();

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state at once and the bar fills in without waiting for a change.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // This must stay paired with the registerReceiver call in onCreate; unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }

    private void initViews() {

        statusText = (AppCompatTextView) findViewById(R.id.status);
        backButton = (AppCompatImageButton) findViewById(R.id.imgButtonBack);
        menuButton = (AppCompatImageButton) findViewById(R.id.imgButtonMenu);
        batteryLayout = (LinearLayout) findViewById(R.id.lineBattery);

        batterySeekBar = (SeekBar) findViewById(R.id.seekBarBatteryLevel);
        batteryLevelText = (AppCompatTextView) findViewById(R.id.txtBatteryLevelNumber);
        batteryLevelLabel = (AppCompatTextView) findViewById(R.id.txtBatteryLevel);
        batteryLevelText.setTypeface(MyApplication.lightTypeface);
        batteryLevelLabel.setTypeface(MyApplication.mediumTypeface);
        statusText.setTypeface(MyApplication.lightTypeface);

        safeLevelSeekBar = (SeekBar) findViewById(R.id.seekBarSafelyLevel);
        safeLevelText = (AppCompatTextView) findViewById(R.id.txtSafelyLevelNumber);
        safeLevelLabel = (AppCompatTextView) findViewById(R.id.txtSafelyLevel);
        safeLevelText.setTypeface(MyApplication.lightTypeface);
        safeLevelLabel.setTypeface(MyApplication.mediumTypeface);

        timeSeekBar = (SeekBar) findViewById(R.id.seekBarTimeRemaining);
        timeRemainingText = (AppCompatTextView) findViewById(R.id.txtTimeRemainingNumber);
        timeRemainingLabel = (AppCompatTextView) findViewById(R.id.txtTimeRemaining);
        timeRemainingLabel.setTypeface(MyApplication.mediumTypeface);
        timeRemainingText.setTypeface(MyApplication.lightTypeface);

        modeSwitch = (Switch) findViewById(R.id.switchBatteryMode);

        // The time-remaining row is hidden, but the receiver still sets its progress.
        timeSeekBar.setVisibility(View.GONE);
        timeRemainingText.setVisibility(View.GONE);
        timeRemainingLabel.setVisibility(View.GONE);
    }

    private void loadSettings() {

        // A range of 0 to 100 matches the percentage level the receiver writes into this bar.
        batterySeekBar.setMax(100);

        // A maximum of 29, plus the +1 offset in SafeLevelSeekListener, gives stored levels from 1
        // to 30.
        safeLevelSeekBar.setMax(29);
        timeSeekBar.setMax(100);

        // A stored 0 counts as no saved value, since the listener never writes less than 1, and is
        // replaced by the default 10. That puts the bar at progress 9 and the label at "10%".
        if (PrefsManager.getInstance().getInt(PrefKeys.safelyLevelKey) == 0) {
            PrefsManager.getInstance().putInt(PrefKeys.safelyLevelKey, 10);
        }

        // The bar holds the stored level minus the 1 that SafeLevelSeekListener adds.
        safeLevelSeekBar.setProgress(PrefsManager.getInstance().getInt(PrefKeys.safelyLevelKey) - 1);
        // The label is read from the stored value, so it reads, for example, "10%" for a stored
        // 10.
        safeLevelText.setText(PrefsManager.getInstance().getInt(PrefKeys.safelyLevelKey) + "%");
        modeSwitch.setChecked(PrefsManager.getInstance().getBoolean(PrefKeys.batteryModeKey));

        // The status text follows the switch, using the same two strings as BatteryModeListener;
        // keep the two places matching.
        if (modeSwitch.isChecked()) {
            statusText.setText(getResources().getString(R.string.battery_saver_is_active));
        } else {
            statusText.setText(getResources().getString(R.string.battery_saver_is_disable));
        }
    }

    private void bindListeners() {
        backButton.setOnClickListener(new BackClickListener());
        menuButton.setOnClickListener(new MenuClickListener());

        safeLevelSeekBar.setOnSeekBarChangeListener(new SafeLevelSeekListener());
        // This touch listener makes the battery bar display-only, so only the receiver moves it.
        batterySeekBar.setOnTouchListener(new TouchBlockListener());

        modeSwitch.setOnCheckedChangeListener(new BatteryModeListener());
    }

    private void applyScreenPadding() {

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;

        // Masking screenLayout isolates the size class. LARGE and XLARGE exclude each other, so at
        // most one padding is applied, and small or normal screens keep the layout's own padding.
        // Example: a large screen 1200 px wide gets 12 px on each side.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int padding = (int) (width * 0.01);
            batteryLayout.setPadding(padding, 0, padding, 0);
        }

        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            // Example: an xlarge screen 1600 px wide gets 80 px of side padding.
            int padding = (int) (width * 0.05);
            batteryLayout.setPadding(padding, 0, padding, 0);
        }
    }

    private class BackClickListener implements View.OnClickListener {
        public void onClick(View v) {
            finish();
        }
    }

    private class MenuClickListener implements View.OnClickListener {
        public void onClick(View v) {

            PopupMenu popup = new PopupMenu(BatterySaverActivity.this, menuButton);


            popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // Same four menu actions as the app list screen; each starts an external
                    // activity and the click always counts as handled.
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

                        String mail = "contact@mail.example";
                        Intent feedback = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@mail.example", null));
                        feedback.putExtra(Intent.EXTRA_SUBJECT, getApplicationContext().getApplicationInfo().loadLabel(getPackageManager()).toString());
                        feedback.putExtra(Intent.EXTRA_TEXT, "Best  application on CH Play");
                        startActivity(Intent.createChooser(feedback, mail));

                    } else if (item.getItemId() == R.id.itemmoreapps) {
                        Intent i = new Intent(Intent.ACTION_VIEW);

                        i.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Apps"));
                        startActivity(i);
                    }
                    return true;
                }
            });
            popup.show();

        }
    }

    private class SafeLevelSeekListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress 0 to 29 is stored as 1 to 30; for example progress 19 saves 20 and shows
            // "20%". It writes on every change, including drag steps.
            PrefsManager.getInstance().putInt(PrefKeys.safelyLevelKey, progress + 1);
            safeLevelText.setText((progress + 1) + "%");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private class BatteryModeListener implements CompoundButton.OnCheckedChangeListener {

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // The mode is saved as soon as the switch flips, before the status text is updated.
            PrefsManager.getInstance().putBoolean(PrefKeys.batteryModeKey, isChecked);

            if (isChecked) {
                statusText.setText(getResources().getString(R.string.battery_saver_is_active));
            } else {
                statusText.setText(getResources().getString(R.string.battery_saver_is_disable));
            }
        }
    }

    private class TouchBlockListener implements View.OnTouchListener {

        public boolean onTouch(View v, MotionEvent event) {
            // Returning true uses up every touch event, so the SeekBar never sees drags or taps.
            return true;
        }
    }

    /**
     * As a field initializer, this exists before onCreate registers it.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            // The level defaults to 0 if the extra is missing and is used directly as a percent on
            // the 0 to 100 bar.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

            int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            // Voltage is only logged, at error level, and never shown.
            Log.e("BatteryInfo", voltage + "mV");

            batterySeekBar.setProgress(level);
            batteryLevelText.setText(level + "%");
            // The hidden time bar is kept at the same value as the battery level.
            timeSeekBar.setProgress(level);
        }
    };

}
