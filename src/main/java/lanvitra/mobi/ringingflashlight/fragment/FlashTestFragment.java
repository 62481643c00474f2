/*
 * Shows five seek bars for flash settings stored under the missed-call preference keys (on length,
 * off length, flash number, alert interval and flash times), plus one test button. onCreateView
 * inflates the layout, then binds views, loads stored values into the bars, attaches listeners and
 * sizes the button, in that order. Every bar change is written straight to PrefsManager, so the
 * stored values are the state shared with the rest of the app. A test click is reported to the
 * attached StateListener, and any message on the static updateHandler returns the button to its
 * idle look.
 */
package lanvitra.mobi.ringingflashlight.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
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

public class FlashTestFragment extends Fragment {

    /**
     * Being static, it can be reached without a reference to the fragment. It is null before the
     * first onCreate and again after onDestroy, so senders must check it before use.
     */
    public static Handler updateHandler;
    View rootView;
    private AppCompatTextView txtOnLenght;
    private AppCompatTextView txtOnLengthNumber;
    private AppCompatTextView txtOffLenght;
    private AppCompatTextView txtOffLenghtNumber;
    private AppCompatTextView txtFlashNumber;
    private AppCompatTextView txtFlashNumberNum;
    private AppCompatTextView txtAlertInterval;
    private AppCompatTextView txtAlertIntervalNumber;
    private AppCompatTextView txtFlashTimesNumber;
    private AppCompatTextView txtFlashTimes;

    private SeekBar seekBarOnLength;
    private SeekBar seekBarOffLength;
    private SeekBar seekBarFlashNumber;
    private SeekBar seekBarAlertInterval;
    private SeekBar seekBarFlashTimes;

    private AppCompatButton btnTest;

    private LinearLayout lineIncomingText;

    /**
     * Set from outside the fragment; while it is null, test clicks only toggle the button's look.
     */
    public StateListener flashListener = null;
    /**
     * True while the button shows its test_on look. It starts true to match the look bindViews
     * applies.
     */
    private boolean idle= true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the field is already set, the existing handler is kept, and its callback still acts
        // on the fragment that created it.
        if(updateHandler==null){
            updateHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Any message leads to a reset, whatever its content. The new Handler is bound
                    // to the looper of the thread running this callback, so the reset runs on a
                    // later pass of that loop rather than inside the current dispatch.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            resetTestButton();
                        }
                    });
                    // Returning false lets Handler.handleMessage also run, which does nothing for
                    // a plain Handler like this one.
                    return false;
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static field drops the handler and the fragment its callback holds, so
        // later senders find null instead of a destroyed view.
        if(updateHandler!=null){
            updateHandler=null;
        }
    }

    /**
     * Restores the idle look and sets idle, so the next click reports true to the listener again.
     * It needs the view to exist, since btnTest is bound only in onCreateView.
     */
    private void resetTestButton(){
        btnTest.setBackgroundResource(R.drawable.btn_turn_on);
        btnTest.setText(getResources().getString(R.string.test_on));
        idle= true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // bindViews fills the fields the later steps use. Listeners are attached only after
        // setupSeekBars has set the initial progress, so loading the stored values does not write
        // them back.
        rootView = inflater.inflate(R.layout.layout_missed_call, container, false);
        bindViews();
        setupSeekBars();
        setListeners();
        applyScreenPadding();
        return rootView;
    }

    /**
     * Looks up every view by id and applies the typefaces held by MyApplication: medium for the
     * button and labels, light for the value texts. Each cast needs the layout to hold that exact
     * widget type.
     */
    private void bindViews() {
        btnTest = (AppCompatButton) rootView.findViewById(R.id.btnTest);
        txtOnLenght = (AppCompatTextView) rootView.findViewById(R.id.txtOnLenght);
        txtOnLengthNumber = (AppCompatTextView) rootView.findViewById(R.id.txtOnLengthNumber);
        txtOffLenght = (AppCompatTextView) rootView.findViewById(R.id.txtOffLenght);
        txtOffLenghtNumber = (AppCompatTextView) rootView.findViewById(R.id.txtOffLenghtNumber);
        txtFlashNumber = (AppCompatTextView) rootView.findViewById(R.id.txtFlashNumber);
        txtFlashNumberNum = (AppCompatTextView) rootView.findViewById(R.id.txtFlashNumberNum);
        txtAlertInterval = (AppCompatTextView) rootView.findViewById(R.id.txtAlertInterval);
        txtAlertIntervalNumber = (AppCompatTextView) rootView.findViewById(R.id.txtAlertIntervalNumber);
        txtFlashTimes = (AppCompatTextView) rootView.findViewById(R.id.txtFlashTimes);
        txtFlashTimesNumber = (AppCompatTextView) rootView.findViewById(R.id.txtFlashTimesNumber);

        lineIncomingText = (LinearLayout) rootView.findViewById(R.id.lineIncomingText);

        seekBarOnLength = (SeekBar) rootView.findViewById(R.id.seekBarOnLength);
        seekBarOffLength = (SeekBar) rootView.findViewById(R.id.seekBarOffLength);
        seekBarFlashNumber = (SeekBar) rootView.findViewById(R.id.seekBarFlashNumber);
        seekBarAlertInterval = (SeekBar) rootView.findViewById(R.id.seekBarAlertInterval);
        seekBarFlashTimes = (SeekBar) rootView.findViewById(R.id.seekBarFlashTimes);

        btnTest.setTypeface(MyApplication.mediumTypeface);
        txtOnLenght.setTypeface(MyApplication.mediumTypeface);
        txtOnLengthNumber.setTypeface(MyApplication.lightTypeface);
        txtOffLenght.setTypeface(MyApplication.mediumTypeface);
        txtOffLenghtNumber.setTypeface(MyApplication.lightTypeface);
        txtFlashNumber.setTypeface(MyApplication.mediumTypeface);
        txtFlashNumberNum.setTypeface(MyApplication.lightTypeface);
        txtAlertInterval.setTypeface(MyApplication.mediumTypeface);
        txtAlertIntervalNumber.setTypeface(MyApplication.lightTypeface);
        txtFlashTimes.setTypeface(MyApplication.mediumTypeface);
        txtFlashTimesNumber.setTypeface(MyApplication.lightTypeface);

        btnTest.setBackgroundResource(R.drawable.btn_turn_on);
        btnTest.setText(getResources().getString(R.string.test_on));

    }

    /**
     * Each maximum plus the offset its listener adds sets the value's range. On and off lengths
     * run 50 to 1000 ms, flash number 1 to 10, alert interval 1 to 60 min and flash times 1 to 10.
     */
    private void setupSeekBars() {
        seekBarOnLength.setMax(950);
        seekBarOffLength.setMax(950);
        seekBarFlashNumber.setMax(9);
        seekBarAlertInterval.setMax(59);
        seekBarFlashTimes.setMax(9);

        // A stored 0 is treated as unset and replaced by a default. No bar position maps to 0, so
        // a value saved by this screen never triggers this.
        if (PrefsManager.getInstance().getInt(PrefKeys.onLengthMissedKey) == 0)
            PrefsManager.getInstance().putInt(PrefKeys.onLengthMissedKey, 250);
        if (PrefsManager.getInstance().getInt(PrefKeys.offLengthMissedKey) == 0)
            PrefsManager.getInstance().putInt(PrefKeys.offLengthMissedKey, 250);
        if (PrefsManager.getInstance().getInt(PrefKeys.flashNumberMissedKey) == 0)
            PrefsManager.getInstance().putInt(PrefKeys.flashNumberMissedKey, 5);
        if (PrefsManager.getInstance().getInt(PrefKeys.alertIntervalMissedKey) == 0)
            PrefsManager.getInstance().putInt(PrefKeys.alertIntervalMissedKey,5);
        if (PrefsManager.getInstance().getInt(PrefKeys.flashTimeMissedKey) == 0)
            PrefsManager.getInstance().putInt(PrefKeys.flashTimeMissedKey,2);

        // Stored values carry the same offset the listeners add to the progress
        seekBarOnLength.setProgress(PrefsManager.getInstance().getInt(PrefKeys.onLengthMissedKey) - 50);
        // For example, the default 250 ms becomes progress 200, which the listener turns back into
        // 200 + 50 = 250. A flash number of 5 becomes progress 4.
        seekBarOffLength.setProgress(PrefsManager.getInstance().getInt(PrefKeys.offLengthMissedKey) - 50);
        seekBarFlashNumber.setProgress(PrefsManager.getInstance().getInt(PrefKeys.flashNumberMissedKey) - 1);
        seekBarAlertInterval.setProgress(PrefsManager.getInstance().getInt(PrefKeys.alertIntervalMissedKey) - 1);
        seekBarFlashTimes.setProgress(PrefsManager.getInstance().getInt(PrefKeys.flashTimeMissedKey) - 1);

        // The labels are filled here directly because the listeners that keep them in step are not
        // attached yet.
        txtOnLengthNumber.setText(PrefsManager.getInstance().getInt(PrefKeys.onLengthMissedKey) + "ms");
        txtOffLenghtNumber.setText(PrefsManager.getInstance().getInt(PrefKeys.offLengthMissedKey) + "ms");
        txtFlashNumberNum.setText(PrefsManager.getInstance().getInt(PrefKeys.flashNumberMissedKey) + " " + getResources().getString(R.string.count));
        txtAlertIntervalNumber.setText(PrefsManager.getInstance().getInt(PrefKeys.alertIntervalMissedKey)  + " " + getResources().getString(R.string.min));
        txtFlashTimesNumber.setText(PrefsManager.getInstance().getInt(PrefKeys.flashTimeMissedKey) + " " + getResources().getString(R.string.times));
    }

    /**
     * Each bar gets its own listener. Each one saves on every progress change and ignores
     * fromUser, so changes made from code are saved too.
     */
    private void setListeners() {
        btnTest.setOnClickListener(new TestButtonListener());
        seekBarOnLength.setOnSeekBarChangeListener(new OnLengthListener());
        seekBarOffLength.setOnSeekBarChangeListener(new OffLengthListener());
        seekBarFlashNumber.setOnSeekBarChangeListener(new FlashNumberListener());
        seekBarAlertInterval.setOnSeekBarChangeListener(new AlertIntervalListener());
        seekBarFlashTimes.setOnSeekBarChangeListener(new FlashTimesListener());
    }

    /**
     * Sizes the test button from the screen width and sets the side padding of the text row on
     * large and xlarge screens. Other size classes keep the layout's own padding.
     */
    private void applyScreenPadding() {
        int width = getResources().getDisplayMetrics().widthPixels;

        // On a 1080 px wide screen the button becomes 810 px wide and 324 px tall, a fixed 5:2
        // ratio.
        btnTest.getLayoutParams().width = (int) (width * 0.75);
        btnTest.getLayoutParams().height = (int) (btnTest.getLayoutParams().width * 0.4);

        // Large screens get 1% of the width on each side, for example 10 px at 1000 px wide.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE) {

            int padding = (int) (width * 0.01);
            lineIncomingText.setPadding(padding, 0, padding, 0);
        }
        // Extra-large screens get 5% per side, for example 80 px at 1600 px wide. The masked size
        // holds a single value, so at most one of the two branches applies.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE) {

            int padding = (int) (width * 0.05);
            lineIncomingText.setPadding(padding, 0, padding, 0);
        }
    }

    /**
     * Toggles the button between its test_on and test_off looks and reports every click to the
     * listener.
     */
    private class TestButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The button's tag must hold an integer string, because it is parsed on every click.
            // The parsed value is passed to the listener as the flash type.
            int typeFlash = Integer.parseInt(btnTest.getTag().toString());
            // The listener gets idle as it was before the toggle. So true comes with the switch to
            // test_off and false with the switch back.
            if (flashListener != null)
                flashListener.onStateChanged(typeFlash,idle);
            if(idle){
                btnTest.setBackgroundResource(R.drawable.btn_turn_off);
                btnTest.setText(getResources().getString(R.string.test_off));
                idle = false;
            }else {
                btnTest.setBackgroundResource(R.drawable.btn_turn_on);
                btnTest.setText(getResources().getString(R.string.test_on));
                idle = true;
            }
        }
    }

    /**
     * Maps progress 0 to 950 onto 50 to 1000 ms and saves it under onLengthMissedKey. For example,
     * progress 200 stores 250.
     */
    private class OnLengthListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            PrefsManager.getInstance().putInt(PrefKeys.onLengthMissedKey, progress + 50);
            txtOnLengthNumber.setText((progress + 50) + "ms");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Uses the same mapping for the off length: progress p stores p + 50 ms, so the far left end
     * stores 50.
     */
    private class OffLengthListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            PrefsManager.getInstance().putInt(PrefKeys.offLengthMissedKey, progress + 50);
            txtOffLenghtNumber.setText((progress + 50) + "ms");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Shifts progress 0 to 9 onto a count of 1 to 10. For example, progress 4 stores and shows 5.
     */
    private class FlashNumberListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            PrefsManager.getInstance().putInt(PrefKeys.flashNumberMissedKey, progress + 1);
            txtFlashNumberNum.setText((progress + 1) + " " + getResources().getString(R.string.count));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Shifts progress 0 to 59 onto 1 to 60 minutes, so the stored interval is never 0. The default
     * of 5 sits at progress 4.
     */
    private class AlertIntervalListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            PrefsManager.getInstance().putInt(PrefKeys.alertIntervalMissedKey, progress + 1);
            txtAlertIntervalNumber.setText((progress + 1) + " " + getResources().getString(R.string.min));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * Shifts progress 0 to 9 onto 1 to 10 under flashTimeMissedKey. The default of 2 sits at
     * progress 1.
     */
    private class FlashTimesListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            PrefsManager.getInstance().putInt(PrefKeys.flashTimeMissedKey, progress + 1);
            txtFlashTimesNumber.setText((progress + 1) + " " + getResources().getString(R.string.times));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
