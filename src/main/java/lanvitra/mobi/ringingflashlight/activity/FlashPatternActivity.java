/*
 * Runs a screen of four tab pages where the user sets and previews flash patterns using the camera
 * torch. Each page reports a pattern number from 1 to 4, and whether to turn it on, through
 * onStateChanged. That method reads the on and off durations for the pattern from PrefsManager,
 * opens the camera and starts a worker thread that switches the torch on and off. The worker loops
 * only while the volatile flashThread field still points at it, so stopFlashing ends it by
 * clearing that field, interrupting the thread and releasing the camera. Pausing the screen or
 * leaving a tab also sends a message to the matching page's static handler, and a one-time note
 * dialog is timed to appear after page changes.
 */
package lanvitra.mobi.ringingflashlight.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.ringingflashlight.smartflash.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import lanvitra.mobi.ringingflashlight.adapter.TabPagerAdapter;
import lanvitra.mobi.ringingflashlight.customeview.CustomViewPager;
import lanvitra.mobi.ringingflashlight.listener.StateListener;
import lanvitra.mobi.ringingflashlight.fragment.FlashTestFragment;
import lanvitra.mobi.ringingflashlight.fragment.IncomingCallFragment;
import lanvitra.mobi.ringingflashlight.fragment.IncomingTextFragment;
import lanvitra.mobi.ringingflashlight.fragment.NotificationFragment;
import lanvitra.mobi.ringingflashlight.prefs.PrefKeys;
import lanvitra.mobi.ringingflashlight.prefs.PrefsManager;

public class FlashPatternActivity extends AppCompatActivity implements StateListener {

    /**
     * Opened lazily by openCamera and null whenever it is not held. The worker thread and
     * stopFlashing both test it before use.
     */
    private Camera camera;

    /**
     * Read once when the camera opens and then changed in place by the worker and by stopFlashing.
     * releaseCamera does not clear it, so it can outlive the camera it came from; every use also
     * checks camera.
     */
    Camera.Parameters cameraParameters;

    private TimerTask noteTimerTask;

    /**
     * Holds the Timer most recently made by scheduleNote. A cancelled Timer cannot be reused, so
     * each scheduling makes a new one.
     */
    private Timer noteTimer;

    /**
     * The pattern number (1 to 4) last passed to onStateChanged, kept even when the pattern is
     * turned off. onPause reads it to choose which page to notify. Because it is static, it keeps
     * its value across new instances of this activity in the same process.
     */
    private static int currentPattern = 1;

    /**
     * Marks the thread that is allowed to keep flashing. The worker compares itself to this field
     * on every cycle, and volatile makes the main thread's write of null or of a new thread
     * visible to it.
     */
    private volatile Thread flashThread;

    CustomViewPager viewPager;

    AppCompatTextView titleTextView;

    AppCompatTextView appTitleView;

    AppCompatImageButton menuButton;

    AppCompatImageButton helpButton;

    AppCompatImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash_pattern);
        initViews();
        // The note may be queued here and again each time a tab is selected. It only fires if the
        // user has not yet confirmed it.
        scheduleNote();
        // Runtime camera permission is only requested on API 23 and later. Asking 100 ms after
        // creation lets the layout come up first, and the request is skipped if permission is
        // already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 123);
                    }
                }
            }, 100);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stopFlashing already releases the camera, so the releaseCamera call that follows finds
        // camera null and does nothing.
        stopFlashing();
        releaseCamera();
        // Cancelling stops a pending note dialog from showing after the screen has been left.
        if (noteTimer != null) {
            noteTimer.cancel();
            noteTimer.purge();
        }
        // Patterns 1 to 4 map to message codes 0 to 3 on the matching page's handler. Any other
        // value sends no message.
        switch (currentPattern) {
            case 1:
                IncomingCallFragment.refreshHandler.sendEmptyMessage(0);
                break;
            case 2:
                IncomingTextFragment.handler.sendEmptyMessage(1);
                break;
            case 3:
                NotificationFragment.refreshHandler.sendEmptyMessage(2);
                break;
            case 4:
                FlashTestFragment.updateHandler.sendEmptyMessage(3);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopFlashing();
        releaseCamera();
    }

    private void initViews() {
        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        // Paging is turned off here and, below, all touches are swallowed, so only tab selection
        // changes the page.
        viewPager.setPagingEnabled(false);
        titleTextView = (AppCompatTextView) findViewById(R.id.titleTab);
        appTitleView = (AppCompatTextView) findViewById(R.id.titleFlashPattern);
        backButton = (AppCompatImageButton) findViewById(R.id.imgButtonBack);
        helpButton = (AppCompatImageButton) findViewById(R.id.imgButtonHelp);
        menuButton = (AppCompatImageButton) findViewById(R.id.imgButtonMenu);
        backButton.setOnClickListener(new BackClickListener());
        menuButton.setOnClickListener(new MenuClickListener());
        helpButton.setOnClickListener(new HelpClickListener());
        titleTextView.setTypeface(MyApplication.lightTypeface);
        appTitleView.setTypeface(MyApplication.boldTypeface);
        // Each page gets this activity as its StateListener through its own field, which is how
        // the pages reach onStateChanged.
        IncomingCallFragment incomingCallFragment = new IncomingCallFragment();
        incomingCallFragment.listener = this;
        IncomingTextFragment incomingTextFragment = new IncomingTextFragment();
        incomingTextFragment.controller = this;
        NotificationFragment notificationFragment = new NotificationFragment();
        notificationFragment.listener = this;
        FlashTestFragment flashTestFragment = new FlashTestFragment();
        flashTestFragment.flashListener = this;
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(incomingCallFragment);
        fragments.add(incomingTextFragment);
        fragments.add(notificationFragment);
        fragments.add(flashTestFragment);
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this,
                fragments);
        viewPager.setAdapter(tabPagerAdapter);
        // With four pages and a limit of four, every page stays alive, so the static handlers
        // always belong to created pages.
        viewPager.setOffscreenPageLimit(fragments.size());
        // Swallow all touches so pages can only be changed through the tabs
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabChangeListener());
        tabLayout.setSelectedTabIndicatorHeight(0);
        // Swaps in the adapter's custom tab views. The first tab is tinted white here because the
        // tab listener only tints tabs on selection changes, and the first tab starts selected
        // without one.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(tabPagerAdapter.createTabView(i));
            if (i == 0) {
                AppCompatImageView imgView = (AppCompatImageView) tab.getCustomView().findViewById(R.id
                        .imgItemTab);
                imgView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void openCamera() {
        // If the camera cannot be opened, whether because it is in use or there is no back camera,
        // camera stays null. The worker loop then ends without flashing.
        if (camera == null) {
            try {
                camera = Camera.open();
                cameraParameters = camera.getParameters();
            } catch (Exception e) {
                // Camera unavailable; it stays null
            }
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The preview is stopped before release so the torch goes off. Nulling the field lets
            // openCamera open it again later.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }


    @Override
    public void onStateChanged(int state, boolean isTurnOn) {
        // The number is stored before the on/off check, so turning a pattern off still records
        // which page was used last.
        currentPattern = state;
        if (isTurnOn) {
            int onLength = 0;
            int offLength = 0;
            // Each pattern reads its own pair of on and off keys in milliseconds, with pattern 4
            // using the missed keys. An unknown state leaves both at 0, so the loop would switch
            // the torch with no pause.
            switch (state) {
                case 1:
                    onLength = PrefsManager.getInstance().getInt(PrefKeys.onLengthCallKey);
                    offLength = PrefsManager.getInstance().getInt(PrefKeys.offLengthCallKey);
                    break;
                case 2:
                    onLength = PrefsManager.getInstance().getInt(PrefKeys.onLengthTextKey);
                    offLength = PrefsManager.getInstance().getInt(PrefKeys.offLengthTextKey);
                    break;
                case 3:
                    onLength = PrefsManager.getInstance().getInt(PrefKeys.onLengthNotificationKey);
                    offLength = PrefsManager.getInstance().getInt(PrefKeys.offLengthNotificationKey);
                    break;
                case 4:
                    onLength = PrefsManager.getInstance().getInt(PrefKeys.onLengthMissedKey);
                    offLength = PrefsManager.getInstance().getInt(PrefKeys.offLengthMissedKey);
                    break;
            }
            // The camera must be open before the worker starts, because the worker reads
            // cameraParameters as soon as it runs.
            openCamera();
            final int finalOnLength = onLength;
            final int finalOffLength = offLength;

            // Assigning the new thread makes any earlier worker see that it no longer matches
            // flashThread. That worker exits after its current cycle or when its sleep is
            // interrupted.
            flashThread = new Thread(new Runnable() {
                public void run() {
                    Thread thisThread = Thread.currentThread();

                    try {

                        // Use the smallest preview size
                        List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();
                        Camera.Size minSize = sizes.get(0);
                        for (int i = 1; i < sizes.size(); i++) {
                            if (sizes.get(i).width < minSize.width) {
                                minSize = sizes.get(i);
                            }
                        }
                        cameraParameters.setPreviewSize(minSize.width, minSize.height);

                        // Blink until another thread replaces or clears flashThread. Without a
                        // camera (it could not be opened) the loop ends, as nothing opens it again.
                        while (flashThread == thisThread && camera != null) {
                            if (camera != null && cameraParameters != null) {
                                // The torch mode only takes effect once the parameters are set on
                                // the camera and the preview is running. One cycle lasts on plus
                                // off, so on 500 and off 300 gives an 800 ms period.
                                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                camera.setParameters(cameraParameters);
                                camera.startPreview();
                                Thread.sleep(finalOnLength);
                                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                camera.setParameters(cameraParameters);
                                camera.stopPreview();
                                Thread.sleep(finalOffLength);
                            }
                        }
                    } catch (Exception e) {
                        Log.d("service", "Flasher interrupted");
                    }
                }
            });
            flashThread.start();
        } else {
            stopFlashing();
        }
    }

    private void stopFlashing() {
        if (flashThread != null) {
            // The torch is switched off directly from the main thread because the worker may be
            // asleep in its on phase. Without this, the light would stay lit until the camera is
            // released.
            if (camera != null && cameraParameters != null) {
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(cameraParameters);
                camera.stopPreview();
            }
            // The field is cleared before the interrupt, so the loop condition fails even if the
            // interrupt lands between sleeps.
            Thread thread = flashThread;
            flashThread = null;
            thread.interrupt();
        }
        // The camera is released whether or not a worker existed.
        releaseCamera();
    }

    private void scheduleNote() {
        // The note is only scheduled until the user confirms it, which sets note_flash to true.
        // The default is false, so a first run shows it.
        if (!PrefsManager.getInstance().getBooleanOrDefault("note_flash", false)) {
            noteTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Timer tasks run on the Timer's own thread, so the dialog is posted to the UI
                    // thread.
                    FlashPatternActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNoteDialog();
                        }
                    });
                }
            };
            noteTimer = new Timer();
            noteTimer.schedule(noteTimerTask, 1000);
        }
    }

    private void cancelNote() {
        // cancel drops the pending note and ends the Timer thread. purge then clears cancelled
        // tasks from its queue.
        if (noteTimer != null) {
            noteTimer.cancel();
            noteTimer.purge();
        }
    }

    private void showNoteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.note));
        // The dialog cannot be dismissed by back or an outside tap; the user must pick one of the
        // two buttons.
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.flash_patter_note));
        builder.setPositiveButton(getResources().getString(R.string.understand), new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Storing true stops scheduleNote from ever queuing the note again. Close only
                // dismisses, so the note returns on the next tab selection.
                PrefsManager.getInstance().putBoolean("note_flash", true);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showHelpDialog() {
        // The layout is inflated without a parent because the dialog becomes its container through
        // setView.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_help, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        final AppCompatTextView titleTextView = (AppCompatTextView) view.findViewById(R.id.title);
        final AppCompatTextView txtOnFlash = (AppCompatTextView) view.findViewById(R.id.txtOnFlash);
        final AppCompatTextView txtOffFlash = (AppCompatTextView) view.findViewById(R.id
                .txtOffFlash);
        final AppCompatTextView txtOffFlashHelp = (AppCompatTextView) view.findViewById(R.id
                .txtOffFlashHelp);
        final AppCompatTextView txtFlashNumber = (AppCompatTextView) view.findViewById(R.id
                .txtFlashNumber);
        final AppCompatTextView txtFlashNumberHelp = (AppCompatTextView) view.findViewById(R.id
                .txtFlashNumberHelp);
        final AppCompatTextView txtAlertInterval = (AppCompatTextView) view.findViewById(R.id
                .txtAlertInterval);
        final AppCompatTextView txtAlertIntervalHelp = (AppCompatTextView) view.findViewById(R.id
                .txtAlertIntervalHelp);
        final AppCompatTextView txtFlashTimes = (AppCompatTextView) view.findViewById(R.id
                .txtFlashTimes);
        final AppCompatTextView txtOnFlashHelp = (AppCompatTextView) view.findViewById(R.id
                .txtOnFlashHelp);
        final AppCompatTextView txtFlashTimesHelp = (AppCompatTextView) view.findViewById(R.id
                .txtFlashTimesHelp);
        AppCompatButton btnCancle = (AppCompatButton) view.findViewById(R.id.btnCancel);
        txtOnFlashHelp.setTypeface(MyApplication.lightTypeface);
        txtOffFlashHelp.setTypeface(MyApplication.lightTypeface);
        txtFlashNumberHelp.setTypeface(MyApplication.lightTypeface);
        txtAlertIntervalHelp.setTypeface(MyApplication.lightTypeface);
        txtFlashTimesHelp.setTypeface(MyApplication.lightTypeface);
        btnCancle.setTypeface(MyApplication.mediumTypeface);
        txtOnFlash.setTypeface(MyApplication.mediumTypeface);
        titleTextView.setTypeface(MyApplication.mediumTypeface);
        txtFlashTimes.setTypeface(MyApplication.mediumTypeface);
        txtAlertInterval.setTypeface(MyApplication.mediumTypeface);
        txtFlashNumber.setTypeface(MyApplication.mediumTypeface);
        txtOffFlash.setTypeface(MyApplication.mediumTypeface);
        // The Cancel button dismisses the dialog captured above. The layout supplies the dialog's
        // only close button.
        btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private class TabChangeListener implements TabLayout.OnTabSelectedListener {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Selecting a tab queues the note again, unless it has been confirmed.
            scheduleNote();
            AppCompatImageView imgView = (AppCompatImageView) tab.getCustomView().findViewById(R.id.imgItemTab);
            imgView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            // The tab title comes from the tag on the tab's image view, so each tab view must
            // carry a non-null tag.
            titleTextView.setText(imgView.getTag().toString().trim());
            // Switching tabs stops any pattern started on the previous page and releases the
            // camera.
            stopFlashing();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // Cancelling here keeps a note queued for the old tab from appearing after the switch.
            // onTabSelected then queues a fresh one.
            cancelNote();
            // Tab positions 0 to 3 send the same messages that onPause sends for patterns 1 to 4.
            switch (tab.getPosition()) {
                case 0:
                    IncomingCallFragment.refreshHandler.sendEmptyMessage(0);
                    break;
                case 1:
                    IncomingTextFragment.handler.sendEmptyMessage(1);
                    break;
                case 2:
                    NotificationFragment.refreshHandler.sendEmptyMessage(2);
                    break;
                case 3:
                    FlashTestFragment.updateHandler.sendEmptyMessage(3);
                    break;
            }
            AppCompatImageView imgView = (AppCompatImageView) tab.getCustomView().findViewById(R.id.imgItemTab);
            // The tab that is left gets a translucent tint, while the selected tab is tinted
            // white.
            imgView.setColorFilter(ContextCompat.getColor(FlashPatternActivity.this,R.color.while_alpha), PorterDuff.Mode.SRC_IN);
        }

        /**
         * Reselecting the current tab changes nothing.
         */
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    }

    private class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Finishing leads to onPause and onDestroy, which both stop flashing and release the
            // camera.
            finish();
        }
    }

    private class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The popup is anchored to the menu button and built anew on each click.
            PopupMenu popupMenu = new PopupMenu(FlashPatternActivity.this, menuButton);
            popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Opens this app's store listing, built from the package name so it follows
                    // the installed app.
                    if (item.getItemId() == R.id.itemrate) {
                        String url = "https://play.google.com/store/apps/details?id="
                                + FlashPatternActivity.this.getPackageName();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } else if (item.getItemId() == R.id.itemshare) {
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_SEND);
                        i.putExtra(Intent.EXTRA_TEXT,
                                "Please install our application at link: https://play.google" +
                                        ".com/store/apps/details?id="
                                        + FlashPatternActivity.this.getPackageName());
                        i.setType("text/plain");
                        startActivity(i);
                    } else if (item.getItemId() == R.id.itemfeedback) {
                        String email = "feedback@mail.example";
                        String subject = FlashPatternActivity.this.getApplicationContext()
                                .getApplicationInfo().loadLabel(getPackageManager()).toString();
                        String message = "Best  application on CH Play";
                        Intent send = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",
                                email, null));
                        send.putExtra(Intent.EXTRA_SUBJECT, subject);
                        send.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(Intent.createChooser(send, email));
                    } else if (item.getItemId() == R.id.itemmoreapps) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Example" +
                                "+Developer"));
                        startActivity(i);
                    }
                    // Returning true reports every item as handled, including any that match no
                    // branch.
                    return true;
                }
            });

            popupMenu.show();
        }
    }

    private class HelpClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A new help dialog is built on each click.
            showHelpDialog();
        }
    }
}
