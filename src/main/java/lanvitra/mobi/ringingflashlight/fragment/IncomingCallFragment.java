/*
 * Lets the user set how long the flash stays on and off during an incoming call, and try the
 * pattern out. onCreateView inflates the layout and then runs bindViews, loadSettings,
 * setListeners and adjustLayout in that order. Each seek bar move writes its length straight to
 * PrefsManager and rewrites the label beside it. The test button reports its tag id and current
 * state to the StateListener and then flips its look, while the static refreshHandler lets other
 * code send a message that puts the button back to its "on" look.
 */
package lanvitra.mobi.ringingflashlight.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.ringingflashlight.smartflash.R;

import lanvitra.mobi.ringingflashlight.activity.MyApplication;
import lanvitra.mobi.ringingflashlight.listener.StateListener;
import lanvitra.mobi.ringingflashlight.prefs.PrefKeys;
import lanvitra.mobi.ringingflashlight.prefs.PrefsManager;

/**
 * Settings screen for incoming-call flashes: on and off lengths are saved to PrefsManager as the
 * seek bars move, and a test button toggles a trial flash.
 */
public class IncomingCallFragment extends Fragment {

    // Any message sent here resets the test button to its "on" state
    public static Handler refreshHandler;
    /**
     * Receives test button presses; it must be assigned before the test button is clicked, since
     * onClick calls it directly.
     */
    public StateListener listener = null;
    private AppCompatTextView offLengthValue;
    private AppCompatTextView onLengthValue;
    private AppCompatTextView offLengthLabel;
    private AppCompatTextView onLengthLabel;
    private AppCompatButton testButton;
    private SeekBar offLengthSeekBar;
    private SeekBar onLengthSeekBar;
    private View rootView;
    private LinearLayout incomingTextLine;

    /**
     * True while the button shows its "on" look; this is the value handed to the listener on the
     * next click, and resetTestButton sets it back to true.
     */
    private boolean isTestOn = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // The handler is static and shared by every instance, so it is built only when none
        // exists; it binds to the looper of the thread running onCreate.
        if(refreshHandler ==null){
            refreshHandler = new Handler( new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // The reset is posted as a separate task to this same looper rather than run
                    // inside handleMessage; returning false lets Handler run its own handleMessage
                    // as well.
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

    /**
     * Restores the "on" background, text and flag together so the look and isTestOn agree; it
     * touches testButton, so it needs the view from onCreateView.
     */
    private void resetTestButton() {

        testButton.setBackgroundResource( R.drawable.btn_turn_on );
        testButton.setText( getResources().getString( R.string.test_on ) );
        isTestOn = true;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, code that sends to refreshHandler finds null until another instance runs
        // onCreate and builds a new handler.
        if(refreshHandler !=null){
            refreshHandler = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate( R.layout.layout_incomingcall, container, false );

        // Order matters: views are found before loadSettings fills them, and listeners are
        // attached only after the seek bars get their stored progress, so loading does not fire
        // onProgressChanged and write the values back.
        bindViews();
        loadSettings();
        setListeners();
        adjustLayout();

        return rootView;
    }

    /**
     * Looks up every view, sets the application typefaces, and attaches the test click listener
     * here rather than in setListeners.
     */
    private void bindViews() {
        offLengthValue = (AppCompatTextView) rootView.findViewById( R.id.txtOffLenghtNumber );
        onLengthLabel = (AppCompatTextView) rootView.findViewById( R.id.txtOnLenght );
        onLengthValue = (AppCompatTextView) rootView.findViewById( R.id.txtOnLenghtNumber );
        offLengthLabel = (AppCompatTextView) rootView.findViewById( R.id.txtOffLenght );
        testButton = (AppCompatButton) rootView.findViewById( R.id.btnTest );
        offLengthSeekBar = (SeekBar) rootView.findViewById( R.id.seekBarOffLength );
        onLengthSeekBar = (SeekBar) rootView.findViewById( R.id.seekBarOnLength );
        incomingTextLine = (LinearLayout) rootView.findViewById( R.id.lineIncomingText );


        onLengthValue.setTypeface( MyApplication.lightTypeface );
        onLengthLabel.setTypeface( MyApplication.mediumTypeface );
        offLengthValue.setTypeface( MyApplication.lightTypeface );
        offLengthLabel.setTypeface( MyApplication.mediumTypeface );
        testButton.setTypeface( MyApplication.mediumTypeface );

        // Starts in the "on" look, matching isTestOn's initial true.
        testButton.setBackgroundResource( R.drawable.btn_turn_on );
        testButton.setText( getResources().getString( R.string.test_on ) );

        testButton.setOnClickListener( new TestButtonListener() );
    }

    private void loadSettings() {

        // A max of 950 plus the listeners' offset of 50 gives lengths from 50 to 1000 ms.
        offLengthSeekBar.setMax( 950 );
        onLengthSeekBar.setMax( 950 );

        // Store defaults for settings that were never saved
        if (PrefsManager.getInstance().getInt( PrefKeys.offLengthCallKey ) == 0) {
            // The listeners never save less than 50, so a 0 here is taken as no saved value, and
            // 250 is written before the reads below.
            PrefsManager.getInstance().putInt( PrefKeys.offLengthCallKey, 250 );
        }
        if (PrefsManager.getInstance().getInt( PrefKeys.onLengthCallKey ) == 0) {
            PrefsManager.getInstance().putInt( PrefKeys.onLengthCallKey, 250 );
        }

        // The seek bars hold the stored values minus the offset their listeners add.
        onLengthSeekBar.setProgress( PrefsManager.getInstance().getInt( PrefKeys.onLengthCallKey ) - 50 );
        offLengthSeekBar.setProgress( PrefsManager.getInstance().getInt( PrefKeys.offLengthCallKey ) - 50 );

        // Labels show the stored value, not the progress: a stored 250 gives progress 200 and the
        // text "250ms".
        onLengthValue.setText( PrefsManager.getInstance().getInt( PrefKeys.onLengthCallKey ) + "ms" );
        offLengthValue.setText( PrefsManager.getInstance().getInt( PrefKeys.offLengthCallKey ) + "ms" );
    }

    private void setListeners() {
        onLengthSeekBar.setOnSeekBarChangeListener( new OnLengthListener() );
        offLengthSeekBar.setOnSeekBarChangeListener( new OffLengthListener() );
    }

    private void adjustLayout() {

        // Sizes come from the screen width in pixels: on a 1080 px wide screen the button is 810
        // px wide and 324 px high.
        int winWidth = this.getResources().getDisplayMetrics().widthPixels;
        int buttonWidth = (int) ( winWidth * 0.75 );

        testButton.getLayoutParams().width = buttonWidth;
        testButton.getLayoutParams().height = (int) ( buttonWidth * 0.4 );

        // Large screens get side padding of 1% of the width (10 px at 1080 px) and extra-large
        // screens 5% (54 px); other sizes keep the layout's padding.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
            incomingTextLine.setPadding( (int) ( winWidth * 0.01 ), 0, (int) ( winWidth * 0.01 ), 0 );
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            incomingTextLine.setPadding( (int) ( winWidth * 0.05 ), 0, (int) ( winWidth * 0.05 ), 0 );
    }

    /**
     * Attached to the off-length bar in setListeners; the two touch callbacks do nothing, so only
     * onProgressChanged acts.
     */
    private class OffLengthListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Lengths start at 50 ms
            int seekBarValue = progress + 50;

            // Saved on every progress change, during a drag as well as at its end: progress 200
            // stores and shows 250 ms.
            PrefsManager.getInstance().putInt( PrefKeys.offLengthCallKey, seekBarValue );
            offLengthValue.setText( seekBarValue + "ms" );

            Log.e( "FlashLog", "OFF_LENGTH_CALL: " + seekBarValue );
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private class OnLengthListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Same mapping as OffLengthListener: progress 0..950 saves 50..1000 ms, here under the
            // on-length key.
            int seekBarValue = progress + 50;

            PrefsManager.getInstance().putInt( PrefKeys.onLengthCallKey, seekBarValue );
            onLengthValue.setText( seekBarValue + "ms" );

            Log.e( "FlashLog", "ON_LENGTH_CALL: " + seekBarValue );

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private class TestButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The button's tag must hold integer text; it is parsed on each click and passed as
            // the id, together with the state shown before this click.
            int testId = Integer.parseInt( testButton.getTag().toString() );
            listener.onStateChanged( testId, isTestOn );

            // After notifying, the look flips so the next click reports the opposite state.
            if (isTestOn) {
                testButton.setBackgroundResource( R.drawable.btn_turn_off );
                testButton.setText( getResources().getString( R.string.test_off ) );
                isTestOn = false;
            } else {
                testButton.setBackgroundResource( R.drawable.btn_turn_on );
                testButton.setText( getResources().getString( R.string.test_on ) );
                isTestOn = true;
            }
        }
    }
}
