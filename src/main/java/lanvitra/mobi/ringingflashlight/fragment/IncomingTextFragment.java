/*
 * Settings screen for a flash pattern. Five seek bars edit on length, off length, flash number,
 * alert interval and flash times, each stored as an int through PrefsManager. onCreateView finds
 * the views, loads or seeds the stored values, attaches listeners and sizes the layout, in that
 * order. Each seek bar holds its value minus a fixed offset, and its listener adds the offset
 * back, writes the pref and updates the matching text. The test button reports its tag and idle
 * state to controller and toggles its look; the static handler returns it to idle on any message.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.ringingflashlight.smartflash.R;

import lanvitra.mobi.ringingflashlight.activity.MyApplication;
import lanvitra.mobi.ringingflashlight.listener.StateListener;
import lanvitra.mobi.ringingflashlight.prefs.PrefKeys;
import lanvitra.mobi.ringingflashlight.prefs.PrefsManager;

public class IncomingTextFragment extends Fragment {
	View rootView;
	/** Test button that turns the test flash on and off **/
	private AppCompatButton testButton;
	/** Labels of the settings **/
	private AppCompatTextView onLengthLabel;
	private AppCompatTextView offLengthLabel;
	private AppCompatTextView flashNumberLabel;
	private AppCompatTextView alertIntervalLabel;
	private AppCompatTextView flashTimesLabel;
	/** Onlength value textview show user current onlength value **/
	private AppCompatTextView onLengthValue;
	private AppCompatTextView offLengthValue;
	private AppCompatTextView flashNumberValue;
	private AppCompatTextView alertIntervalValue;
	private AppCompatTextView flashTimesValue;

	/** Seekbar user use to customize on length of the light **/
	private SeekBar onLengthSeekBar;
	private SeekBar offLengthSeekBar;
	private SeekBar flashNumberSeekBar;
	private SeekBar alertIntervalSeekBar;
	private SeekBar flashTimesSeekBar;

	/**
	 * Gets side padding in adjustLayout on large and xlarge screens only.
	 */
	private LinearLayout incomingTextLayout;

	/**
	 * Public and static, so any code can message it, and every message resets the test button. It
	 * is built in onCreate when null and cleared in onDestroy.
	 */
	public static Handler handler;

	/**
	 * True while the button shows its test-on look; passed to controller before the toggle.
	 */
	private boolean testIdle = true;

    /**
     * Must be set before the test button is clicked, because onClick calls it without a null
     * check.
     */
    public StateListener controller = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Handler is created on the main thread here, so its callback and the inner new
		// Handler() both use the main looper. Posting defers resetTestButton until after the
		// current message.
		if (handler == null) {
			handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							resetTestButton();
						}
					});
					// Returning false lets the handler's own handleMessage run too, which does
					// nothing for a plain Handler.
					return false;
				}
			});

		}
	}

	/**
	 * Restores the idle look and testIdle, so the next click passes true to controller again. It
	 * touches the view, so it works only while the view exists.
	 */
	private void resetTestButton() {
		testButton.setBackgroundResource(R.drawable.btn_turn_on);
		testButton.setText(getResources().getString(R.string.test_on));
		testIdle = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the static field lets the next fragment's onCreate build a handler bound to
		// that new instance instead of this destroyed one.
		if (handler != null) {
			handler = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		rootView = inflater.inflate(R.layout.layout_incoming_text, container, false);

		// bindViews must run first because the other steps use its fields. loadSettings runs
		// before bindListeners so its setProgress calls do not trigger the listeners' pref writes.
		bindViews();
		loadSettings();
		bindListeners();
		adjustLayout();

		return rootView;
	}

	private void bindViews() {
		// find all layout component
		testButton = (AppCompatButton) rootView.findViewById(R.id.btnTest);
		onLengthLabel = (AppCompatTextView) rootView.findViewById(R.id.txtOnLenght);
		onLengthValue = (AppCompatTextView) rootView.findViewById(R.id.txtOnLengthNumber);
		offLengthLabel = (AppCompatTextView) rootView
				.findViewById(R.id.txtOffLenght);
		offLengthValue = (AppCompatTextView) rootView
				.findViewById(R.id.txtOffLenghtNumber);
		flashNumberLabel = (AppCompatTextView) rootView
				.findViewById(R.id.txtFlashNumber);
		flashNumberValue = (AppCompatTextView) rootView
				.findViewById(R.id.txtFlashNumberNum);
		alertIntervalLabel = (AppCompatTextView) rootView
				.findViewById(R.id.txtAlertInterval);
		alertIntervalValue = (AppCompatTextView) rootView
				.findViewById(R.id.txtAlertIntervalNumber);
		flashTimesLabel = (AppCompatTextView) rootView
				.findViewById(R.id.txtFlashTimes);
		flashTimesValue = (AppCompatTextView) rootView
				.findViewById(R.id.txtFlashTimesNumber);

		incomingTextLayout = (LinearLayout) rootView
				.findViewById(R.id.lineIncomingText);

		onLengthSeekBar = (SeekBar) rootView.findViewById(R.id.seekBarOnLength);
		offLengthSeekBar = (SeekBar) rootView
				.findViewById(R.id.seekBarOffLength);
		flashNumberSeekBar = (SeekBar) rootView
				.findViewById(R.id.seekBarFlashNumber);
		alertIntervalSeekBar = (SeekBar) rootView
				.findViewById(R.id.seekBarAlertInterval);
		flashTimesSeekBar = (SeekBar) rootView
				.findViewById(R.id.seekBarFlashTimes);

		testButton.setTypeface(MyApplication.mediumTypeface);
		onLengthLabel.setTypeface(MyApplication.mediumTypeface);
		onLengthValue.setTypeface(MyApplication.lightTypeface);
		offLengthLabel.setTypeface(MyApplication.mediumTypeface);
		offLengthValue.setTypeface(MyApplication.lightTypeface);
		flashNumberLabel.setTypeface(MyApplication.mediumTypeface);
		flashNumberValue.setTypeface(MyApplication.lightTypeface);
		alertIntervalLabel.setTypeface(MyApplication.mediumTypeface);
		alertIntervalValue.setTypeface(MyApplication.lightTypeface);
		flashTimesLabel.setTypeface(MyApplication.mediumTypeface);
		flashTimesValue.setTypeface(MyApplication.lightTypeface);

		testButton.setBackgroundResource(R.drawable.btn_turn_on);
		testButton.setText(getResources().getString(R.string.test_on));
	}

	private void loadSettings() {
		// set up max value=50-1000 -> max=950
		onLengthSeekBar.setMax(950);
		offLengthSeekBar.setMax(950);
		// Here 0..9 maps to 1..10 and 0..59 maps to 1..60, because these listeners add 1.
		flashNumberSeekBar.setMax(10 - 1);
		alertIntervalSeekBar.setMax(60 - 1);
		flashTimesSeekBar.setMax(10 - 1);

		// A stored 0 counts as unset and is replaced by the default. The listeners never store 0,
		// since they add at least 1, so a user's choice is never overwritten here.
		if (PrefsManager.getInstance().getInt(PrefKeys.onLengthTextKey) == 0) {
			PrefsManager.getInstance().putInt(PrefKeys.onLengthTextKey, 250);
		}

		if (PrefsManager.getInstance().getInt(PrefKeys.offLengthTextKey) == 0) {
			PrefsManager.getInstance().putInt(PrefKeys.offLengthTextKey, 250);
		}

		if (PrefsManager.getInstance().getInt(PrefKeys.flashNumberTextKey) == 0) {
			PrefsManager.getInstance().putInt(PrefKeys.flashNumberTextKey, 5);
		}

		if (PrefsManager.getInstance().getInt(PrefKeys.alertIntervalTextKey) == 0) {
			PrefsManager.getInstance().putInt(PrefKeys.alertIntervalTextKey, 5);
		}

		if (PrefsManager.getInstance().getInt(PrefKeys.flashTimeTextKey) == 0) {
			PrefsManager.getInstance().putInt(PrefKeys.flashTimeTextKey, 2);
		}

		// the seek bars hold the stored values minus the offsets their listeners add
		onLengthSeekBar.setProgress(PrefsManager.getInstance().getInt(
				PrefKeys.onLengthTextKey) - 50);
		offLengthSeekBar.setProgress(PrefsManager.getInstance().getInt(
				PrefKeys.offLengthTextKey) - 50);
		flashNumberSeekBar.setProgress(PrefsManager.getInstance().getInt(
				PrefKeys.flashNumberTextKey) - 1);
		alertIntervalSeekBar.setProgress(PrefsManager.getInstance().getInt(
				PrefKeys.alertIntervalTextKey) - 1);
		flashTimesSeekBar.setProgress(PrefsManager.getInstance().getInt(
				PrefKeys.flashTimeTextKey) - 1);

		// Example after defaults: on length 250 sets progress 200 and the text 250ms; flash number
		// 5 sets progress 4 and shows 5 followed by the count string.
		onLengthValue.setText(PrefsManager.getInstance().getInt(
				PrefKeys.onLengthTextKey)
				+ "ms");
		offLengthValue.setText(PrefsManager.getInstance().getInt(
				PrefKeys.offLengthTextKey)
				+ "ms");
		flashNumberValue.setText(PrefsManager.getInstance().getInt(
				PrefKeys.flashNumberTextKey)
				+ " "
				+ getResources().getString(R.string.count));
		alertIntervalValue.setText(PrefsManager.getInstance().getInt(
				PrefKeys.alertIntervalTextKey)
				+ " "
				+ getResources().getString(R.string.min));
		flashTimesValue.setText(PrefsManager.getInstance().getInt(
				PrefKeys.flashTimeTextKey)
				+ " "
				+ getResources().getString(R.string.times));
	}

	private void bindListeners() {
		testButton.setOnClickListener(new TestButtonClickListener());

		onLengthSeekBar.setOnSeekBarChangeListener(new OnLengthListener());

		offLengthSeekBar.setOnSeekBarChangeListener(new OffLengthListener());

		flashNumberSeekBar
				.setOnSeekBarChangeListener(new FlashNumberListener());

		alertIntervalSeekBar
				.setOnSeekBarChangeListener(new AlertIntervalListener());

		flashTimesSeekBar
				.setOnSeekBarChangeListener(new FlashTimesListener());
	}

	private void adjustLayout() {
		// Example: a 1080 px wide screen gives an 810 x 324 button, with side padding of 10 px on
		// large screens or 54 px on xlarge screens.
		int widthScreen = getResources().getDisplayMetrics().widthPixels;

		int widthButton = (int) (widthScreen * 0.75);
		// The layout params change before the view is first laid out, so the new size applies
		// without a requestLayout call.
		testButton.getLayoutParams().width = widthButton;
		testButton.getLayoutParams().height = (int) (widthButton * 0.4);

		// Both checks compare the same masked size, so at most one applies; other sizes keep the
		// layout's own padding.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int padding = (int) (widthScreen * 0.01);
			incomingTextLayout.setPadding(padding, 0, padding, 0);
		}

		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			int padding = (int) (widthScreen * 0.05);
			incomingTextLayout.setPadding(padding, 0, padding, 0);
		}
	}

	private class TestButtonClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The button's tag must hold an integer string, or this line throws.
			int target = Integer
					.parseInt(testButton.getTag().toString());
            // testIdle is sent before it flips, so true means the button was idle when it was
            // pressed.
            controller.onStateChanged(target, testIdle);
			if (testIdle) {
				testButton.setBackgroundResource(R.drawable.btn_turn_off);
				testButton.setText(getResources().getString(R.string.test_off));
				testIdle = false;
			} else {
				testButton.setBackgroundResource(R.drawable.btn_turn_on);
				testButton.setText(getResources().getString(R.string.test_on));
				testIdle = true;
			}
		}
	}

	private class OnLengthListener implements OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Example: progress 0 stores 50 and progress 950 stores 1000. fromUser is ignored, so
			// setProgress calls also write the pref.
			int onTime = progress + 50;
			PrefsManager.getInstance().putInt(PrefKeys.onLengthTextKey, onTime);
			onLengthValue.setText(onTime + "ms");
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	private class OffLengthListener implements OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			int time = progress + 50;
			PrefsManager.getInstance().putInt(PrefKeys.offLengthTextKey, time);
			offLengthValue.setText(time + "ms");
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	}

	private class FlashNumberListener implements OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Progress 0..9 stores 1..10.
			int time = progress + 1;
			PrefsManager.getInstance().putInt(PrefKeys.flashNumberTextKey, time);
			flashNumberValue.setText(time + " "
					+ getResources().getString(R.string.count));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	}

	private class AlertIntervalListener implements OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Progress 0..59 stores 1..60 minutes.
			int time = progress + 1;
			PrefsManager.getInstance().putInt(PrefKeys.alertIntervalTextKey,
					time);
			alertIntervalValue.setText(time + " "
					+ getResources().getString(R.string.min));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	}

	private class FlashTimesListener implements OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Progress 0..9 stores 1..10. Like the other listeners, it writes on every change, not
			// only when tracking stops.
			int time = progress + 1;
			PrefsManager.getInstance().putInt(PrefKeys.flashTimeTextKey, time);
			flashTimesValue.setText(time + " "
					+ getResources().getString(R.string.times));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	}
}
