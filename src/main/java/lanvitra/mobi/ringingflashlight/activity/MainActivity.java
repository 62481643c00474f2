/*
 * Main settings screen where the user picks whether the flashlight reacts to incoming calls,
 * incoming texts and notifications. Each choice is kept as a boolean in PrefsManager under
 * "incoming_call", "incoming_text" and "notification". onCreate binds views, requests camera,
 * phone-state and SMS permissions, loads the stored switch states, then attaches listeners and
 * starts MyService. Turning a switch on is stored right away only when the needed permission or
 * notification access is present. Otherwise the listener asks for it, and
 * onRequestPermissionsResult or onActivityResult writes the outcome later, chosen by request code.
 * The on/off button flips all three switches at once, and its look is recomputed from the stored
 * preferences.
 */
package lanvitra.mobi.ringingflashlight.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.example.sonpham.devteamuserlibrary.listener.RequestListener;
import com.example.sonpham.devteamuserlibrary.tracking.CampaignTracker;
import com.kyleduo.switchbutton.SwitchButton;
import com.ringingflashlight.smartflash.R;

import lanvitra.mobi.ringingflashlight.prefs.PrefsManager;
import lanvitra.mobi.ringingflashlight.service.MyService;

public class MainActivity extends AppCompatActivity implements RequestListener {

    /**
     * Kept in a field so onDestroy can dismiss it. Each call to createNotificationDialog replaces
     * it, so only the last dialog created is tracked.
     */
    AlertDialog notificationDialog;

    AppCompatImageButton popupMenuButton;
    AppCompatTextView titleView;
    AppCompatTextView noteView;
    AppCompatTextView incomingCallView;
    AppCompatTextView incomingTextView;
    AppCompatTextView notificationView;
    SwitchButton incomingCallSwitch;
    SwitchButton incomingTextSwitch;
    SwitchButton notificationSwitch;
    AppCompatButton onOffButton;
    LinearLayout flashPatternLayout, batterySaverLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Views must be bound before any later step, since initSwitches, setupListeners and
        // resizeOnOffButton all use these fields.
        bindViews();

        initUserLibrary();

        // Switch states are loaded before the listeners are attached, so restoring them does not
        // run the listener logic that writes preferences and requests permissions.
        initSwitches();
        setupListeners();

        resizeOnOffButton();
        // Runs on every onCreate. Calling startService on a service that is already running just
        // delivers another start command.
        startService(new Intent(this, MyService.class));




    }

    private void initUserLibrary() {
        CampaignTracker.getInstance().init(this);
    }

    private void bindViews() {
        popupMenuButton = (AppCompatImageButton) findViewById(R.id.imgPopUpMenu);
        titleView = (AppCompatTextView) findViewById(R.id.txtTitle);
        noteView = (AppCompatTextView) findViewById(R.id.txtNote);

        incomingCallView = (AppCompatTextView) findViewById(R.id.incomingCall);
        incomingTextView = (AppCompatTextView) findViewById(R.id.incomingText);
        notificationView = (AppCompatTextView) findViewById(R.id.notification);

        incomingCallSwitch = (SwitchButton) findViewById(R.id.switchIncomingCall);
        incomingTextSwitch = (SwitchButton) findViewById(R.id.switchIncomingText);
        notificationSwitch = (SwitchButton) findViewById(R.id.switchNotification);

        onOffButton = (AppCompatButton) findViewById(R.id.btnOnOff);

        flashPatternLayout = (LinearLayout) findViewById(R.id.flashPattern);
        batterySaverLayout = (LinearLayout) findViewById(R.id.batterySaver);

        titleView.setTypeface(MyApplication.boldTypeface);
        noteView.setTypeface(MyApplication.lightTypeface);

        incomingCallView.setTypeface(MyApplication.blackTypeface);
        incomingTextView.setTypeface(MyApplication.blackTypeface);
        notificationView.setTypeface(MyApplication.blackTypeface);
    }

    private void initSwitches(){

        // Permission requests are asynchronous, so the switches below are first set from stored
        // values. The 11111 result later overwrites the call and text states from the permissions
        // actually granted.
        requestRequiredPermissions();
        loadSwitchState("incoming_call");
        loadSwitchState("incoming_text");
        notificationSwitch.setChecked(PrefsManager.getInstance().getBooleanOrDefault(
                "notification", false
        ));
        // Reads the stored preferences, not the switches that were just set.
        updateOnOffButton();


    }

    /**
     * Returns true below Android M, where permissions are granted at install time, and also when
     * context or permissions is null. Otherwise it returns false as soon as one listed permission
     * is not granted.
     */
    private boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private void requestRequiredPermissions(){
        String [] permissions={
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECEIVE_SMS
        };
        if (!hasPermissions(this, permissions)){
            // All three are requested in one dialog under code 11111, which
            // onRequestPermissionsResult handles.
            ActivityCompat.requestPermissions(this, permissions, 11111);

        }

    }

    /**
     * Reached when the user turns the text switch on without RECEIVE_SMS. The switch goes back to
     * its stored value (false if never stored), and SMS permission is requested under code 456,
     * whose result stores the permission state through syncSwitchState.
     */
    private void updateIncomingTextSwitch(){
        if (hasReceiveSmsPermission()){
            incomingTextSwitch.setChecked(PrefsManager.getInstance().getBooleanOrDefault(
                    "incoming_text", false
            ));
        }
        else {
            incomingTextSwitch.setChecked(PrefsManager.getInstance().getBooleanOrDefault(
                    "incoming_text", false
            ));
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECEIVE_SMS},
                    456);
        }
    }

    /**
     * Same as the text case: the switch returns to its stored value and READ_PHONE_STATE is
     * requested under code 789. syncSwitchState then stores the result.
     */
    private void updateIncomingCallSwitch(){
        if (hasReadPhoneStatePermission()){
            incomingCallSwitch.setChecked(PrefsManager.getInstance().getBooleanOrDefault(
                    "incoming_call", false
            ));
        }
        else{
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    789);
            incomingCallSwitch.setChecked(PrefsManager.getInstance().getBooleanOrDefault(
                    "incoming_call", false
            ));


        }

    }

    /**
     * Asks for camera under code 963 only when it is not granted yet. The 963 result may ask
     * again.
     */
    private void requestCameraPermission(){
        if (!hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 963);
        }
    }

    /**
     * Sizes the button from the screen width with a 2:1 ratio. For example, a 1080-pixel-wide
     * screen gives width 810 and height 405.
     */
    private void resizeOnOffButton() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int width = (int) (screenWidth * 0.75);
        int height = (int) (width * 0.5);
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The extra-large branch assigns the same 75% width, so the result is the same for every
        // screen size.
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            width = (int) (screenWidth * 0.75);
        }
        onOffButton.getLayoutParams().width = width;
        onOffButton.getLayoutParams().height = height;
    }



    private void setupListeners() {
        popupMenuButton.setOnClickListener(new PopupMenuClickListener());

        SpannableString textTitle = new SpannableString("RINGING\nFLASHLIGHT");
        // The colour span ends at length minus 10. The text has 18 characters, so characters 0 to
        // 7 ("RINGING" plus the line break) take the blue colour and "FLASHLIGHT" keeps the
        // default.
        textTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.blu_title)), 0, textTitle.length() - 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleView.setText(textTitle);

        incomingCallSwitch.setOnCheckedChangeListener(new IncomingCallSwitchListener());
        incomingTextSwitch.setOnCheckedChangeListener(new IncomingTextSwitchListener());
        notificationSwitch.setOnCheckedChangeListener(new NotificationSwitchListener());

        onOffButton.setOnClickListener(new TurnOnOffClickListener());

        flashPatternLayout.setOnClickListener(new FlashPatternClickListener());
        batterySaverLayout.setOnClickListener(new BatterySaverClickListener());


    }

    /**
     * Shows the turn-on look only when all three stored flags are false. A missing "incoming_text"
     * or "incoming_call" key counts as on (default true), while a missing "notification" key
     * counts as off. So with nothing stored yet, the button shows the turn-off look.
     */
    private void updateOnOffButton(){
        if (!PrefsManager.getInstance().getBooleanOrDefault("incoming_text", true) &&
                !PrefsManager.getInstance().getBooleanOrDefault("incoming_call", true)&&
                !PrefsManager.getInstance().getBooleanOrDefault("notification", false)){
            onOffButton.setBackgroundResource(R.drawable.btn_turn_on);
            onOffButton.setText(getResources().getString(R.string.turn_on_flash_light));
        }
        else{
            onOffButton.setBackgroundResource(R.drawable.btn_turn_off);
            onOffButton.setText(getResources().getString(R.string.turn_off_flash_light));

        }
    }



    public boolean hasReceiveSmsPermission() {
        return  ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasReadPhoneStatePermission() {
        return  ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasCameraPermission() {
        return  ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResult(String s) {}

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("tester", "onPause");

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("tester", "onstop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog window does not outlive the activity.
        if (notificationDialog != null) {
            notificationDialog.dismiss();
        }
    }

    private class PopupMenuClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {

            // A new popup is built on each tap, inflated from R.menu.popup_menu and anchored to
            // the menu button.
            PopupMenu popupMenu = new PopupMenu(MainActivity.this, popupMenuButton);
            popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Rate and more-apps open store web links with ACTION_VIEW. Share sends plain
                    // text containing this package's store link. Feedback opens a mail chooser
                    // with the app's label as the subject.
                    if (item.getItemId() == R.id.itemrate) {
                        String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } else if (item.getItemId() == R.id.itemshare) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "Please install our application at link: https://play.google.com/store/apps/details?id=" + getPackageName());
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);

                    } else if (item.getItemId() == R.id.itemfeedback) {
                        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", "feedback@mail.example", null));
                        i.putExtra(Intent.EXTRA_SUBJECT, getApplicationContext().getApplicationInfo().loadLabel(getPackageManager()).toString());
                        i.putExtra(Intent.EXTRA_TEXT, "Best  application on CH Play");
                        startActivity(Intent.createChooser(i, "feedback@mail.example"));

                    } else if (item.getItemId() == R.id.itemmoreapps) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio"));
                        startActivity(i);
                    }
                    // Every item is reported as handled, including ids not matched above.
                    return true;
                }
            });

            popupMenu.show();
        }
    }

    private class IncomingCallSwitchListener implements CompoundButton.OnCheckedChangeListener{
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Turning the switch on without READ_PHONE_STATE stores nothing and only asks for the
            // permission; the 789 result stores the granted state. Turning it off always stores
            // false.
            if (isChecked){
                if (!hasReadPhoneStatePermission()){
                    updateIncomingCallSwitch();
                }
                else {
                    PrefsManager.getInstance().putBoolean("incoming_call", true);
                }
            }
            else {
                PrefsManager.getInstance().putBoolean("incoming_call", false);

            }

            updateOnOffButton();
        }
    }

    private class IncomingTextSwitchListener implements CompoundButton.OnCheckedChangeListener{
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Same pattern as the call switch, using RECEIVE_SMS and request code 456.
            if (isChecked){
                if (!hasReceiveSmsPermission()){
                    updateIncomingTextSwitch();
                }
                else{
                    PrefsManager.getInstance().putBoolean("incoming_text", true);

                }
            }
            else {
                PrefsManager.getInstance().putBoolean("incoming_text", false);
            }
            updateOnOffButton();
        }
    }

    private class NotificationSwitchListener implements CompoundButton.OnCheckedChangeListener{
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Turning this on needs the app enabled as a notification listener. If it is not, the
            // preference is left unchanged and a dialog offers the system settings;
            // onActivityResult or the dialog's No button stores the outcome.
            if (isChecked){
                if (!isNotificationListenerEnabled()){
                    notificationDialog = createNotificationDialog();
                    notificationDialog.setCanceledOnTouchOutside(false);
                    notificationDialog.show();
                }
                else {
                    PrefsManager.getInstance().putBoolean("notification", isChecked);
                }
            }
            else {
                PrefsManager.getInstance().putBoolean("notification", isChecked);
            }
            // Runs even when nothing was stored, so the button keeps following the preferences
            // rather than the switch.
            updateOnOffButton();
        }
    }

    private class TurnOnOffClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            Log.e("Dev","DEV");
            // Decides from the switches, not the preferences: a tap turns everything off only when
            // all three are on, and any other mix turns all three on. Because updateOnOffButton
            // shows turn-off when any one preference is on, one enabled switch shows turn-off
            // while a tap turns everything on.
            if (notificationSwitch.isChecked()&& incomingCallSwitch.isChecked()&& incomingTextSwitch.isChecked()){
                incomingTextSwitch.setChecked(false);
                incomingCallSwitch.setChecked(false);
                notificationSwitch.setChecked(false);
                // Preferences are written from isChecked after setChecked, so they match the
                // switch states as they stand once any change listener has run.
                PrefsManager.getInstance().putBoolean("notification", notificationSwitch.isChecked());
                PrefsManager.getInstance().putBoolean("incoming_call", incomingCallSwitch.isChecked());
                PrefsManager.getInstance().putBoolean("incoming_text", incomingTextSwitch.isChecked());
                onOffButton.setBackgroundResource(R.drawable.btn_turn_on);
                onOffButton.setText(getResources().getString(R.string.turn_on_flash_light));

            }
            else {
                // Turning the switches on here can start the same permission requests and
                // notification-access dialog as toggling them by hand.
                incomingTextSwitch.setChecked(true);
                incomingCallSwitch.setChecked(true);
                notificationSwitch.setChecked(true);
                PrefsManager.getInstance().putBoolean("notification", notificationSwitch.isChecked());
                PrefsManager.getInstance().putBoolean("incoming_call", incomingCallSwitch.isChecked());
                PrefsManager.getInstance().putBoolean("incoming_text", incomingTextSwitch.isChecked());
                onOffButton.setBackgroundResource(R.drawable.btn_turn_off);
                onOffButton.setText(getResources().getString(R.string.turn_off_flash_light));

            }
        }
    }

    private class FlashPatternClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MainActivity.this, FlashPatternActivity.class);
            startActivity(intent);
        }
    }

    private class BatterySaverClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MainActivity.this,BatterySaverActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Reads the secure setting "enabled_notification_listeners", a colon-separated list of
     * flattened component names. It returns true if any entry's package equals this app's package.
     * An empty or missing setting gives false, and entries that fail to parse are skipped.
     */
    private boolean isNotificationListenerEnabled(){
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(),
                "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Yes opens the notification-listener settings with request code 1000, handled in
     * onActivityResult. No unchecks the switch and stores false.
     */
    private AlertDialog createNotificationDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notification_listener_service);
        builder.setMessage(R.string.notification_listener_service_explanation);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), 1000);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notificationSwitch.setChecked(false);
                PrefsManager.getInstance().putBoolean("notification", false);
            }
        });
        return builder.create();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After returning from settings, access is checked again. If granted, true is stored.
        // Otherwise the switch is unchecked, false is stored and the dialog is shown again, so the
        // user keeps being asked until access is given or No is chosen.
        if (requestCode == 1000) {
            if (isNotificationListenerEnabled()) {
                PrefsManager.getInstance().putBoolean("notification", true);
            } else {
                notificationSwitch.setChecked(false);
                PrefsManager.getInstance().putBoolean("notification", false);
                notificationDialog = createNotificationDialog();
                notificationDialog.show();
            }
        }
    }

    // Stores the current permission state as the switch state
    private void syncSwitchState(String key){
        // Unlike loadSwitchState, this overwrites the user's stored choice. A granted permission
        // stores true even if the switch had been turned off before.
        switch (key) {
            case "incoming_text": {
                boolean flag = hasReceiveSmsPermission();
                PrefsManager.getInstance().putBoolean("incoming_text", flag);
                incomingTextSwitch.setChecked(flag);
                break;
            }
            case "incoming_call": {
                boolean flag=hasReadPhoneStatePermission();
                PrefsManager.getInstance().putBoolean("incoming_call", flag);
                incomingCallSwitch.setChecked(flag);
                break;
            }
            default:break;



        }
    }
    /**
     * Sets a switch from its stored value without writing anything back. It is used at startup
     * before the listeners exist. Keys other than the two handled are ignored.
     */
    private void loadSwitchState(String key){
        switch (key) {
            case "incoming_text": {
                incomingTextSwitch.setChecked(PrefsManager.getInstance().getBoolean("incoming_text"));
                break;
            }
            case "incoming_call": {

                incomingCallSwitch.setChecked(PrefsManager.getInstance().getBoolean("incoming_call"));
                break;
            }
            default:break;



        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Dispatches on the request codes used above. grantResults is never read; each case checks
        // the current permission state instead.
        switch (requestCode) {
            case 456: {
                syncSwitchState("incoming_text");

                break;
            }
            case 789: {
                syncSwitchState("incoming_call");
                break;
            }
            // Each time this result returns without camera permission, camera is requested again,
            // unless the user has told the system not to ask again.
            case 963: {
                if (!hasCameraPermission() && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    requestCameraPermission();

                }

                break;
            }
            case 11111:{
                // Result of the startup request: the call and text states are stored from their
                // permissions, then camera is asked for again on its own, under 963, if it was
                // refused.
                syncSwitchState("incoming_text");
                syncSwitchState("incoming_call");
                if (!hasCameraPermission()) {
                    requestCameraPermission();

                }

                break;
            }
            default:break;

        }

    }

}
