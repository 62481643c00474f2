/*
 * Lets the user set the flash pattern used for notifications (on and off lengths, a flash count,
 * an alert interval in minutes and a times value), with a test button and a button that opens the
 * app list. onCreateView runs bindViews, loadSettings, setListeners and adjustLayout in that
 * order. Each seek bar writes its value to PrefsManager as it moves and rewrites its label. The
 * test button reports its tag id and current state to the StateListener when one is set, then
 * flips its look; the static refreshHandler lets other code put the button back to its "on" look.
 */
package lanvitra.mobi.ringingflashlight.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.ringingflashlight.smartflash.R;

import lanvitra.mobi.ringingflashlight.activity.AppListActivity;
import lanvitra.mobi.ringingflashlight.activity.MyApplication;
import lanvitra.mobi.ringingflashlight.listener.StateListener;
import lanvitra.mobi.ringingflashlight.prefs.PrefKeys;
import lanvitra.mobi.ringingflashlight.prefs.PrefsManager;

/**
 * Settings screen for notification flashes: five seek bars save their values to PrefsManager as
 * they move, a test button toggles a trial flash, and another button opens the app list.
 */
public class NotificationFragment extends Fragment {

    /**
     * Optional: test clicks are reported only when this is set, and the button toggles either way.
     */
    public StateListener listener = null;
    /**
     * Inflated layout, kept so bindViews can look up each view inside it.
     */
    View rootView;
    // Any message sent here resets the test button to its "on" state
    public static Handler refreshHandler;

    private AppCompatButton testButton;
    private AppCompatTextView onLengthLabel;
    private AppCompatTextView onLengthValue;
    private AppCompatTextView offLengthLabel;
    private AppCompatTextView offLengthValue;
    private AppCompatTextView flashNumberLabel;
    private AppCompatTextView flashNumberValue;
    private AppCompatTextView alertIntervalLabel;
    private AppCompatTextView alertIntervalValue;
    private AppCompatTextView flashTimesLabel;
    private AppCompatTextView flashTimesValue;
    private LinearLayout incomingTextLine;
    private LinearLayout buttonLayout;
    private AppCompatImageButton appListButton;

    private SeekBar onLengthSeekBar;
    private SeekBar offLengthSeekBar;
    private SeekBar flashNumberSeekBar;
    private SeekBar alertIntervalSeekBar;
    private SeekBar flashTimesSeekBar;

    /**
     * True while the button shows its "on" look; passed to the listener on the next click and
     * reset to true by resetTestButton.
     */
    private boolean isTestOn = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // Static and shared across instances, so it is built only when none exists; it binds to
        // the looper of the thread that runs onCreate.
        if(refreshHandler ==null){
            refreshHandler = new Handler( new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // The reset runs as a separate task posted to the same looper; returning false
                    // lets Handler's own handleMessage run as well.
                    new Handler().post( new Runnable() {
                        @Override
                        public void run() {
                            resetTestButton();
                        }
                    } );
                    return false;
                }
            } );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static field means senders find null until another instance's onCreate
        // builds a new handler.
        if(refreshHandler !=null){
            refreshHandler = null;
        }
    }

    /**
     * Uses the btn_test_on drawable, the same one bindViews starts with, and sets the flag so look
     * and state agree; it needs testButton from onCreateView.
     */
    private void resetTestButton() {

        testButton.setBackgroundResource( R.drawable.btn_test_on );
        testButton.setText( getResources().getString( R.string.test_on ) );
        isTestOn = true;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate( R.layout.layout_notification, container, false );

        // Views are found first, stored progress is set before any listener is attached so loading
        // does not fire the listeners and rewrite the settings, and sizes are set last.
        bindViews();
        loadSettings();
        setListeners();
        adjustLayout();

        return rootView;
    }

    private void bindViews() {
        testButton = (AppCompatButton) rootView.findViewById( R.id.btnTest );
        onLengthLabel = (AppCompatTextView) rootView.findViewById( R.id.txtOnLenght );
        onLengthValue = (AppCompatTextView) rootView.findViewById( R.id.txtOnLengthNumber );
        offLengthLabel = (AppCompatTextView) rootView.findViewById( R.id.txtOffLenght );
        offLengthValue = (AppCompatTextView) rootView.findViewById( R.id.txtOffLenghtNumber );
        flashNumberLabel = (AppCompatTextView) rootView.findViewById( R.id.txtFlashNumber );
        flashNumberValue = (AppCompatTextView) rootView.findViewById( R.id.txtFlashNumberNum );
        alertIntervalLabel = (AppCompatTextView) rootView.findViewById( R.id.txtAlertInterval );
        alertIntervalValue = (AppCompatTextView) rootView.findViewById( R.id.txtAlertIntervalNumber );
        flashTimesLabel = (AppCompatTextView) rootView.findViewById( R.id.txtFlashTimes );
        flashTimesValue = (AppCompatTextView) rootView.findViewById( R.id.txtFlashTimesNumber );
        incomingTextLine = (LinearLayout) rootView.findViewById( R.id.lineIncomingText );
        buttonLayout = (LinearLayout) rootView.findViewById( R.id.lnButton );
        appListButton = (AppCompatImageButton) rootView.findViewById( R.id.imgListApp );

        onLengthSeekBar = (SeekBar) rootView.findViewById( R.id.seekBarOnLength );
        offLengthSeekBar = (SeekBar) rootView.findViewById( R.id.seekBarOffLength );
        flashNumberSeekBar = (SeekBar) rootView.findViewById( R.id.seekBarFlashNumber );
        alertIntervalSeekBar = (SeekBar) rootView.findViewById( R.id.seekBarAlertInterval );
        flashTimesSeekBar = (SeekBar) rootView.findViewById( R.id.seekBarFlashTimes );

        testButton.setTypeface( MyApplication.mediumTypeface );
        onLengthLabel.setTypeface( MyApplication.mediumTypeface );
        onLengthValue.setTypeface( MyApplication.lightTypeface );
        offLengthLabel.setTypeface( MyApplication.mediumTypeface );
        offLengthValue.setTypeface( MyApplication.lightTypeface );
        flashNumberLabel.setTypeface( MyApplication.mediumTypeface );
        flashNumberValue.setTypeface( MyApplication.lightTypeface );
        alertIntervalLabel.setTypeface( MyApplication.mediumTypeface );
        alertIntervalValue.setTypeface( MyApplication.lightTypeface );
        flashTimesLabel.setTypeface( MyApplication.mediumTypeface );
        flashTimesValue.setTypeface( MyApplication.lightTypeface );

        // Initial look matches isTestOn starting as true.
        testButton.setBackgroundResource( R.drawable.btn_test_on );
        testButton.setText( getResources().getString( R.string.test_on ) );

    }

    private void loadSettings() {

        // Each bar's max plus its listener's offset gives the range: 50..1000 ms for the two
        // lengths, 1..10 for the flash number and the times value, and 1..60 for the interval.
        onLengthSeekBar.setMax( 950 );
        offLengthSeekBar.setMax( 950 );
        flashNumberSeekBar.setMax( 9 );
        alertIntervalSeekBar.setMax( 59 );
        flashTimesSeekBar.setMax( 9 );

        // Store defaults for settings that were never saved
        if (PrefsManager.getInstance().getInt( PrefKeys.onLengthNotificationKey ) == 0) {
            // Every listener saves at least 1, and at least 50 for lengths, so a 0 is taken as no
            // saved value and the default is written before the reads below.
            PrefsManager.getInstance().putInt( PrefKeys.onLengthNotificationKey, 250 );
        }
        if (PrefsManager.getInstance().getInt( PrefKeys.offLengthNotificationKey ) == 0) {
            PrefsManager.getInstance().putInt( PrefKeys.offLengthNotificationKey, 250 );
        }
        if (PrefsManager.getInstance().getInt( PrefKeys.flashNumberNotificationKey ) == 0) {
            PrefsManager.getInstance().putInt( PrefKeys.flashNumberNotificationKey, 5 );
        }
        if (PrefsManager.getInstance().getInt( PrefKeys.alertIntervalNotificationKey ) == 0) {
            PrefsManager.getInstance().putInt( PrefKeys.alertIntervalNotificationKey, 5 );
        }
        if (PrefsManager.getInstance().getInt( PrefKeys.flashTimeNotificationKey ) == 0) {
            PrefsManager.getInstance().putInt( PrefKeys.flashTimeNotificationKey, 2 );
        }

        // The seek bars hold the stored values minus the offsets their listeners add.
        onLengthSeekBar.setProgress( PrefsManager.getInstance().getInt( PrefKeys.onLengthNotificationKey ) - 50 );
        offLengthSeekBar.setProgress( PrefsManager.getInstance().getInt( PrefKeys.offLengthNotificationKey ) - 50 );
        flashNumberSeekBar.setProgress( PrefsManager.getInstance().getInt( PrefKeys.flashNumberNotificationKey ) - 1 );
        // Progress is the stored value minus the offset: an interval of 5 gives progress 4, which
        // AlertIntervalListener maps back to 5.
        alertIntervalSeekBar.setProgress( PrefsManager.getInstance().getInt( PrefKeys.alertIntervalNotificationKey ) - 1 );
        flashTimesSeekBar.setProgress( PrefsManager.getInstance().getInt( PrefKeys.flashTimeNotificationKey ) - 1 );

        // Labels show the stored values; the count, minute and times words come from string
        // resources, each after a space.
        onLengthValue.setText( PrefsManager.getInstance().getInt( PrefKeys.onLengthNotificationKey ) + "ms" );
        offLengthValue.setText( PrefsManager.getInstance().getInt( PrefKeys.offLengthNotificationKey ) + "ms" );
        flashNumberValue.setText( PrefsManager.getInstance().getInt( PrefKeys.flashNumberNotificationKey ) + " " + getResources().
                getString( R.string.count ) );
        alertIntervalValue.setText( PrefsManager.getInstance().getInt( PrefKeys.alertIntervalNotificationKey ) + " " + getResources().
                getString( R.string.min ) );
        flashTimesValue.setText( PrefsManager.getInstance().getInt( PrefKeys.flashTimeNotificationKey ) + " " + getResources().
                getString( R.string.times ) );

    }

    private void setListeners() {
        // All click and seek bar listeners are attached here, after loadSettings, so none of them
        // sees the load-time progress changes.
        testButton.setOnClickListener( new TestButtonListener() );
        onLengthSeekBar.setOnSeekBarChangeListener( new OnLengthListener() );
        offLengthSeekBar.setOnSeekBarChangeListener( new OffLengthListener() );
        flashNumberSeekBar.setOnSeekBarChangeListener( new FlashNumberListener() );
        alertIntervalSeekBar.setOnSeekBarChangeListener( new AlertIntervalListener() );
        flashTimesSeekBar.setOnSeekBarChangeListener( new FlashTimesListener() );
        appListButton.setOnClickListener( new OpenAppListListener() );
    }

    private void adjustLayout() {

        // All sizes derive from the screen width in pixels; on a 1080 px screen the row width is
        // 1004, the margin 75, the base width 854 (1004 minus two margins) and the height 128.
        int winWidth = getResources().getDisplayMetrics().widthPixels;

        int lineWords_Width = (int) ( winWidth * 0.93 );
        int lineWords_MarginLeftAndRight = (int) ( winWidth * 0.07 );
        int testButtonWidth = lineWords_Width - lineWords_MarginLeftAndRight - lineWords_MarginLeftAndRight;
        int buttonHeight = (int) ( testButtonWidth * 0.15 );

        // The button row gets the derived width and height with the margin on every side, for
        // example 1004 by 128 with 75 px margins.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams( lineWords_Width, buttonHeight );
        buttonParams.setMargins( lineWords_MarginLeftAndRight, lineWords_MarginLeftAndRight, lineWords_MarginLeftAndRight, lineWords_MarginLeftAndRight );
        buttonLayout.setLayoutParams( buttonParams );

        // The test button takes 85% of the base width (725 px at 1080) with only a left margin;
        // the app list button below is made a square as tall as the row, 128 by 128.
        buttonParams = new LinearLayout.LayoutParams( (int) ( testButtonWidth * 0.85 ), buttonHeight );
        buttonParams.setMargins( lineWords_MarginLeftAndRight, 0, 0, 0 );
        testButton.setLayoutParams( buttonParams );
        appListButton.getLayoutParams().width = buttonHeight;
        appListButton.getLayoutParams().height = buttonHeight;

        // Large screens get 1% side padding (10 px at 1080) and extra-large screens 5% (54 px);
        // other sizes keep the layout's padding.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
            incomingTextLine.setPadding( (int) ( winWidth * 0.01 ), 0, (int) ( winWidth * 0.01 ), 0 );
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            incomingTextLine.setPadding( (int) ( winWidth * 0.05 ), 0, (int) ( winWidth * 0.05 ), 0 );
    }

    private class TestButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The tag must hold integer text; it is parsed on each click and passed as the id,
            // together with the state shown before the click.
            int testId = Integer.parseInt( testButton.getTag().toString() );
            if ( listener != null) {
                listener.onStateChanged( testId, isTestOn );
            }
            // The look flips whether or not a listener is set, so the next click reports the
            // opposite state.
            if (isTestOn) {
                testButton.setBackgroundResource( R.drawable.btn_test_off );
                testButton.setText( getResources().getString( R.string.test_off ) );
                isTestOn = false;
            } else {
                testButton.setBackgroundResource( R.drawable.btn_test_on );
                testButton.setText( getResources().getString( R.string.test_on ) );
                isTestOn = true;
            }
        }
    }

    /**
     * Attached to the on-length bar; the touch callbacks do nothing, so only onProgressChanged
     * saves and relabels.
     */
    private class OnLengthListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Lengths start at 50 ms
            int seekBarValue = progress + 50;
            // Saved on each progress change, during a drag as well as at its end: progress 200
            // stores and shows 250 ms.
            PrefsManager.getInstance().putInt( PrefKeys.onLengthNotificationKey, seekBarValue );
            onLengthValue.setText( seekBarValue + "ms" );
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private class OffLengthListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Same mapping as OnLengthListener, stored under the off-length notification key.
            int seekBarValue = progress + 50;
            PrefsManager.getInstance().putInt( PrefKeys.offLengthNotificationKey, seekBarValue );

            offLengthValue.setText( seekBarValue + "ms" );

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private class FlashNumberListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // The offset of 1 keeps the count from being 0: progress 0..9 saves 1..10, shown with
            // the count word.
            int seekBarValue = progress + 1;
            PrefsManager.getInstance().putInt( PrefKeys.flashNumberNotificationKey, seekBarValue );

            flashNumberValue.setText( seekBarValue + " " + getResources().getString( R.string.count ) );
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private class AlertIntervalListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Progress 0..59 saves 1..60, labelled with the minute word; for example, progress 4
            // saves 5.
            int seekBarValue = progress + 1;
            PrefsManager.getInstance().putInt( PrefKeys.alertIntervalNotificationKey, seekBarValue );

            alertIntervalValue.setText( seekBarValue + " " + getResources().getString( R.string.min ) );
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private class FlashTimesListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Progress 0..9 saves 1..10 under the flash time key, labelled with the times word.
            int seekBarValue = progress + 1;
            PrefsManager.getInstance().putInt( PrefKeys.flashTimeNotificationKey, seekBarValue );

            flashTimesValue.setText( seekBarValue + " " + getResources().getString( R.string.times ) );

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private class OpenAppListListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Starts AppListActivity from this fragment's context; the intent carries no extras
            // and no result is awaited.
            Intent intent = new Intent( getContext(), AppListActivity.class );
            startActivity( intent );
        }
    }
}
