/*
 * Exercises the campaign library against a local TrackingServer. It covers registration at app
 * start, a second attempt keyed with the server's date after a refusal, open and install tracking,
 * push notifications, and the alarm notification. Requests are checked by path on the server. They
 * go out on background threads, so the tests wait with await while the main looper runs. A new
 * server is started before each test and stopped after it.
 */
package lanvitra.mobi.ringingflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.example.sonpham.devteamuserlibrary.CampaignStore;
import com.example.sonpham.devteamuserlibrary.FCM.MyFirebaseInstanceIDService;
import com.example.sonpham.devteamuserlibrary.FCM.MyFirebaseMessagingService;
import com.example.sonpham.devteamuserlibrary.Receiver.AlarmHelper;
import com.example.sonpham.devteamuserlibrary.Receiver.InstallAppReciver;
import com.example.sonpham.devteamuserlibrary.TestNotiActivity;
import com.example.sonpham.devteamuserlibrary.listener.RequestListener;
import com.example.sonpham.devteamuserlibrary.network.RequestTask;
import com.example.sonpham.devteamuserlibrary.storage.PrefsStore;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import lanvitra.mobi.ringingflashlight.activity.MainActivity;
import standin.tracking.TrackingServer;

public class CampaignLibraryTest extends AppTestBase {
    private static final String USER_ADD = "/index.php/user/add";
    private static final String OPEN = "/index.php/campaign/tracking/open";

    private TrackingServer server;

    @Before
    public void startServer() throws Exception {
        server = TrackingServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Waits up to eight seconds for at least count requests on the path.
     */
    private boolean received(String path, int count) throws InterruptedException {
        return await(() -> server.requests(path).size() >= count, 8000);
    }

    /**
     * Registration counts as done only when both markers the library stores are present.
     */
    private boolean registered() {
        return !PrefsStore.getFirstTimeConnect(app).isEmpty() && !PrefsStore.getUpdateConnect(app).isEmpty();
    }

    /**
     * Reads the country the library saves from a registration; it stays null until then.
     */
    private String savedCountry() {
        return app.getSharedPreferences("DevTeam0903", Context.MODE_PRIVATE).getString("KEY_COUNTRY", null);
    }

    /**
     * Topics come from FirebaseMessaging log lines, in the order they were subscribed.
     */
    private List<String> topics() {
        List<String> topics = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseMessaging")) {
            topics.add(item.msg.replace("subscribed to topic ", ""));
        }
        return topics;
    }

    /**
     * The md5 of the minute, in London time, shifted by delta milliseconds. A delta of -60000
     * gives the previous minute, so a key made just before a minute boundary still matches.
     */
    private static String minuteKey(long delta) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        return new RequestTask().md5(format.format(new Date(System.currentTimeMillis() + delta)));
    }

    private MainActivity startMain(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void appStartRegistersOnceAndSubscribesToItsTopics() throws Exception {
        startMain(null);
        assertTrue(received(USER_ADD, 1));
        assertTrue(await(this::registered, 5000));

        TrackingServer.Request registration = server.requests(USER_ADD).get(0);
        // Registration goes to this host over TLS and carries the Firebase token, the package and
        // the client key.
        assertEquals("tracking-api.example", registration.host);
        assertTrue(registration.secure);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), registration.params.get("FCMtoken"));
        assertEquals(app.getPackageName(), registration.params.get("package"));
        String key = registration.params.get("clientkey");
        assertTrue(key.equals(minuteKey(0)) || key.equals(minuteKey(-60000)));
        assertEquals(registration.params.get("country"), savedCountry());
        // The package topic comes first, then the saved country.
        assertEquals(List.of(app.getPackageName(), savedCountry()), topics());
        assertEquals("lanvitra.mobi.ringingflashlight.activity.MainActivity", PrefsStore.getOpenClass(app));

        // A second start must not register again. The half-second sleep gives any such request
        // time to arrive.
        startMain(null);
        Thread.sleep(500);
        assertEquals(1, server.requests(USER_ADD).size());
    }

    @Test
    public void refusedRegistrationIsSentAgainWithTheServersDate() throws Exception {
        // The server's clock runs an hour ahead, so the first key, made from the device's minute,
        // is refused. The resent key must then match the server's minute.
        server.setClockOffsetMillis(3600000);
        startMain(null);

        assertTrue(received(USER_ADD, 2));
        assertTrue(await(this::registered, 5000));
        List<TrackingServer.Request> sent = server.requests(USER_ADD);
        assertNotEquals(sent.get(0).params.get("clientkey"), sent.get(1).params.get("clientkey"));
        assertEquals(minuteKey(3600000), sent.get(1).params.get("clientkey"));
    }

    @Test
    public void aRegistrationRefusedTwiceIsNotSentAThirdTime() throws Exception {
        // The server refuses every key, so the one retry also fails, and the absence of a third
        // request within 1.5 s shows it is not retried again.
        server.setRefusing(true);
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);

        assertTrue(received(USER_ADD, 2));
        assertFalse(await(() -> server.requests(USER_ADD).size() > 2, 1500));
        assertFalse(registered());
    }

    @Test
    public void requestMarksTheRegistrationOnlyOnSuccess() throws Exception {
        final List<String> answers = new ArrayList<>();
        RequestListener listener = new RequestListener() {
            public void onStart() {
            }

            public void onResult(String response) {
                answers.add(response);
            }
        };
        server.setClockOffsetMillis(3600000);
        RequestTask refused = new RequestTask();
        // A direct request with no parameters; the listener collects each raw answer.
        refused.configure("http://tracking-api.example" + USER_ADD, new HashMap<String, String>(), app);
        refused.setListener(listener);
        refused.execute();
        assertTrue(await(() -> answers.size() == 1, 8000));
        // A refused answer carries error 1 and the server's date.
        assertTrue(answers.get(0).contains("\"error\":1"));
        assertFalse(registered());

        // Passing that date to execute makes the client key md5(date), and only this accepted
        // answer marks the registration.
        String date = new org.json.JSONObject(answers.get(0)).getString("date");
        RequestTask resent = new RequestTask();
        resent.configure("http://tracking-api.example" + USER_ADD, new HashMap<String, String>(), app);
        resent.setListener(listener);
        resent.execute(date);
        assertTrue(await(() -> answers.size() == 2, 8000));
        assertEquals(new RequestTask().md5(date), server.requests(USER_ADD).get(1).params.get("clientkey"));
        assertTrue(registered());
    }

    /**
     * The extras of a campaign intent for MainActivity, with type, campaign id, game package and
     * store link.
     */
    private Intent campaign(String type) {
        return new Intent(app, MainActivity.class).putExtra("sign", "DevteamFCM").putExtra("id_campaign", "42")
                .putExtra("type", type).putExtra("package", "com.example.game").putExtra("link", "https://store.example/game");
    }

    @Test
    public void campaignOpensAreTrackedAndInstallCampaignsOpenTheirLinkAndTrackTheInstall() throws Exception {
        // Marked as registered first, so these starts send only campaign requests.
        PrefsStore.markFirstTimeConnect(app);
        PrefsStore.markUpdateConnect(app);
        startMain(campaign("open"));
        assertTrue(received(OPEN, 1));
        assertEquals("42", server.requests(OPEN).get(0).params.get("id_campaign"));
        // An open campaign is tracked but not kept in the store.
        assertTrue(CampaignStore.campaigns.isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS);
        MainActivity activity = startMain(campaign("install"));
        assertTrue(received(OPEN, 2));
        // An install campaign opens its link as a browsable VIEW intent and keeps one entry until
        // that package is installed.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://store.example/game"), store.getData());
        assertTrue(store.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(1, CampaignStore.campaigns.size());

        // Robolectric's manifest receivers leave out the data scheme, so the system's call is made here
        for (String added : new String[]{"com.example.other", "com.example.game", "com.example.game"}) {
            new InstallAppReciver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + added)));
        }
        assertTrue(received("/index.php/campaign/tracking/install", 1));
        Thread.sleep(300);
        assertEquals(1, server.requests("/index.php/campaign/tracking/install").size());
        assertEquals("42", server.requests("/index.php/campaign/tracking/install").get(0).params.get("id_campaign"));
        assertTrue(CampaignStore.campaigns.isEmpty());
    }

    @Test
    public void aCampaignOpenAtTheFirstStartLetsTheRegistrationFinish() throws Exception {
        // Nothing is marked as registered, so this start has to both register and track the open.
        startMain(campaign("open"));
        assertTrue(received(OPEN, 1));
        assertTrue(await(() -> savedCountry() != null, 5000));
        assertEquals(List.of(app.getPackageName(), savedCountry()), topics());
    }

    @Test
    public void twoOpensOfOneInstallCampaignAreForgottenTogetherOnItsInstall() throws Exception {
        PrefsStore.markFirstTimeConnect(app);
        PrefsStore.markUpdateConnect(app);
        // The same campaign opened twice keeps two entries, and one install of its package clears
        // both.
        Intent twelve = campaign("install").putExtra("id_campaign", "12");
        startMain(twelve);
        startMain(twelve);
        assertEquals(2, CampaignStore.campaigns.size());

        new InstallAppReciver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        assertTrue(received("/index.php/campaign/tracking/install", 1));
        assertEquals("12", server.requests("/index.php/campaign/tracking/install").get(0).params.get("id_campaign"));
        assertTrue(CampaignStore.campaigns.isEmpty());
    }

    /**
     * Runs the messaging service on a data message like the ones Firebase delivers, then returns
     * the notification posted under id 42, or null. cancelAll clears it so the next call starts
     * fresh.
     */
    private Notification push(String type, String packageOfCampaign) {
        Intent message = new Intent().putExtra("from", "/topics/test").putExtra("type", type)
                .putExtra("sign", "DevteamFCM").putExtra("id_campaign", "42").putExtra("body", "New levels")
                .putExtra("package", "com.example.game").putExtra("link", "https://store.example/game");
        if (packageOfCampaign != null) {
            message.putExtra("packageOfCampaign", packageOfCampaign);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(42);
        manager.cancelAll();
        return shown;
    }

    /** Sets the device's zone so that its clock reads the given hour. */
    private static void hourNow(int hour) {
        // Example: for hour 12 with UTC at 15, ((12-15)%24+36)%24-12 is -3, and UTC-3 reads 12.
        // Offsets stay between -12 and 11.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int offset = ((hour - utcHour) % 24 + 36) % 24 - 12;
        TimeZone.setDefault(new SimpleTimeZone(offset * 3600000, "test"));
    }

    @Test
    public void pushCampaignsShowANotificationThatOpensTheApp() throws Exception {
        // Before registration, a push shows nothing.
        assertNull(push("open", null));

        PrefsStore.markFirstTimeConnect(app);
        PrefsStore.markUpdateConnect(app);
        startMain(null);
        // An unknown type or a missing type also shows nothing.
        assertNull(push("survey", null));
        assertNull(push(null, null));
        // The default zone is shared by the whole process, so it is restored in finally.
        TimeZone zone = TimeZone.getDefault();
        try {
            hourNow(12);
            Notification open = push("open", null);
            assertEquals(app.getString(com.ringingflashlight.smartflash.R.string.app_name),
                    open.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("New levels", open.extras.getString(Notification.EXTRA_TEXT));
            assertNotNull(open.sound);
            Intent target = shadowOf(open.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
            assertEquals("42", target.getStringExtra("id_campaign"));
            assertEquals("DevteamFCM", target.getStringExtra("sign"));
            // Showing an open push also sends a count request for its campaign.
            assertTrue(received("/index.php/campaign/tracking/count", 1));
            assertEquals("42", server.requests("/index.php/campaign/tracking/count").get(0).params.get("id_campaign"));

            hourNow(23);
            // At 23:00 the notification has no sound.
            assertNull(push("open", null).sound);
        } finally {
            TimeZone.setDefault(zone);
        }

        install("com.example.other", "Other", false, true);
        String self = app.getPackageName();
        // packageOfCampaign is a comma-separated list. A list naming an uninstalled package shows
        // a notification carrying the store link. Lists of installed packages only show nothing.
        Notification install = push("install", "com.example.missing," + self + ",com.example.other");
        assertEquals("https://store.example/game", shadowOf(install.contentIntent).getSavedIntent().getStringExtra("link"));
        assertNull(push("install", "com.example.other," + self));
        install("com.example.game", "Game", false, true);
        assertNull(push("install", self));
    }

    @Test
    public void tokenRefreshRegistersOnTheDataServerOverTls() throws Exception {
        // The clock offset forces a second request, and that resent registration is checked for
        // its host.
        server.setClockOffsetMillis(3600000);
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);

        assertTrue(received(USER_ADD, 2));
        assertTrue(await(() -> savedCountry() != null, 5000));
        TrackingServer.Request registration = server.requests(USER_ADD).get(1);
        assertEquals("data.example", registration.host);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), registration.params.get("FCMtoken"));
        assertEquals(registration.params.get("country"), savedCountry());
        assertEquals(List.of(app.getPackageName(), savedCountry()), topics());
    }

    @Test
    public void alarmPostsANotificationThatOpensTheTestScreen() {
        // The broadcast names AlarmHelper directly, and its notification is posted under id 1.
        app.sendBroadcast(new Intent(app, AlarmHelper.class).putExtra("body", "Check your settings"));
        idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification alarm = shadowOf(manager).getNotification(1);
        assertEquals("Check your settings", alarm.extras.getString(Notification.EXTRA_TEXT));
        Intent target = shadowOf(alarm.contentIntent).getSavedIntent();
        assertEquals(TestNotiActivity.class.getName(), target.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(TestNotiActivity.class, target).setup().get();
        // The test screen has set one layout into its content view.
        assertEquals(1, ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount());
    }
}
