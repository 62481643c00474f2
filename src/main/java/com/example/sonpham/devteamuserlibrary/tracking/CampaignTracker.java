/*
 * Singleton that reports devices and campaign events to a tracking API and reacts to its answers.
 * init must run first with an Activity context. It stores the context used by later calls and
 * saves the activity's class name. It registers the device unless PrefsStore shows a completed
 * registration. For an intent signed "DevteamFCM" it tracks an open, and for install campaigns it
 * also remembers the package in CampaignStore and opens the link. Each request uses a fresh
 * RequestTask with this object as listener, so every response reaches onResult, where one error
 * triggers one re-registration.
 */
package com.example.sonpham.devteamuserlibrary.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.example.sonpham.devteamuserlibrary.CampaignStore;
import com.example.sonpham.devteamuserlibrary.user.UserInfo;
import com.example.sonpham.devteamuserlibrary.network.RequestTask;
import com.example.sonpham.devteamuserlibrary.listener.RequestListener;
import com.example.sonpham.devteamuserlibrary.storage.PrefsStore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignTracker implements RequestListener {

    /**
     * Created eagerly, so context stays null until init runs. Calls made earlier pass a null
     * context, and RequestTask then skips storing the connect markers.
     */
    private static CampaignTracker instance = new CampaignTracker();
    /**
     * send replaces this with the task it starts. trackCount and retries use local tasks and leave
     * it unchanged.
     */
    public RequestTask task = null;
    Context context = null;
    /** Whether a refused request was already followed by a registration with the server's date. */
    private boolean resent;

    public static CampaignTracker getInstance() {
        return instance;
    }

    private CampaignTracker() {
        task = new RequestTask();
    }

    public void init(Context context) {

        this.context = context;

        // For example "class com.app.MainActivity" is stored as "com.app.MainActivity".
        PrefsStore.saveOpenClass(context, context.getClass().toString());

        registerDevice();

        // The cast requires an Activity, and any other Context type throws ClassCastException
        // here.
        Intent processIntent = ((Activity) context).getIntent();
        // Both null checks come before the case-insensitive comparison, so an intent without
        // extras or without "sign" is ignored.
        if (processIntent.getExtras() != null && processIntent.getStringExtra("sign") != null &&
                processIntent.getStringExtra("sign").equalsIgnoreCase("DevteamFCM")) {

            String id_campaign = processIntent.getStringExtra("id_campaign");
            // The open is tracked for every signed intent, whatever its type.
            trackOpen(id_campaign);

            String type = processIntent.getStringExtra("type");
            if (type != null && type.equals("install")) {
                Log.d("UserLibrary", "type: install");

                String link = processIntent.getStringExtra("link");

                //Remember the campaign so the install can be tracked once the package is added
                HashMap<String, String> campaign = new HashMap<>();
                // These keys must match what InstallAppReciver reads, "package" and "id_campaign",
                // for the later install to be reported.
                campaign.put("package", processIntent.getStringExtra("package"));
                campaign.put("id_campaign", processIntent.getStringExtra("id_campaign"));
                campaign.put("link", processIntent.getStringExtra("link"));
                CampaignStore.campaigns.add(campaign);

                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(link))
                        .addCategory(Intent.CATEGORY_BROWSABLE);
                // The campaign is stored before the link opens, so a package added afterwards can
                // be matched.
                context.startActivity(goToMarket);
            }
        }
    }

    private void registerDevice() {
        String first = PrefsStore.getFirstTimeConnect(context);
        String update = PrefsStore.getUpdateConnect(context);

        String token = FirebaseInstanceId.getInstance().getToken();
        // Because the second clause reduces to "update is empty", registration runs unless both
        // markers are set. For example, first "FIRST TIME" with update "" still registers, while
        // both set skips. An absent or empty token always skips.
        if (token != null && !token.equalsIgnoreCase("") && (first.equalsIgnoreCase("")|| (!first.equalsIgnoreCase("") && update.equalsIgnoreCase("")))) {
            // This save happens before registerUser, which builds its parameters from
            // UserInfo.getUserInfo.
            UserInfo.saveUserInfo(context);
            registerUser(context);
        }
    }

    public void registerUser(Context context) {
        HashMap<String, String> user = UserInfo.getUserInfo(context);
        user.put("FCMtoken", FirebaseInstanceId.getInstance().getToken());
        // send executes with no argument, so this first attempt uses the clock-based client key.
        send("https://tracking-api.example/index.php/user/add", user, context);
    }

    public void trackOpen(String id_campaign) {
        HashMap<String, String> open = new HashMap<>();
        open.put("id_campaign", id_campaign);
        // This uses the context stored by init rather than taking one as a parameter.
        send("https://tracking-api.example/index.php/campaign/tracking/open", open, context);
    }

    public void trackInstall(String id_campaign){
        HashMap<String, String> install = new HashMap<>();
        install.put("id_campaign", id_campaign);
        send("https://tracking-api.example/index.php/campaign/tracking/install", install, context);
    }

    public void send(String url, HashMap<String, String> params, Context context) {
        // One field serves all requests, so it reflects the most recent send or trackCount call
        // and allows one retry from there.
        resent = false;
        task = new RequestTask();
        task.configure(url, params, context);
        task.setListener(this);
        task.execute();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResult(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // An error from any endpoint leads to a user/add registration, not a repeat of the
            // original call. A response without "error" throws JSONException and is caught below.
            if (json.getInt("error") != 0) {
                // one registration with the server's date mends a clock that is off; a second
                // refusal is final
                if (resent) return;
                resent = true;
                // The server's date is passed to execute, and doRequest hashes it in place of the
                // local minute to form the client key.
                String date = json.getString("date");

                HashMap<String, String> map = UserInfo.getUserInfo(context);
                map.put("FCMtoken", FirebaseInstanceId.getInstance().getToken());
                RequestTask newTask = new RequestTask();
                newTask.configure("https://tracking-api.example/index.php/user/add", map, context);
                newTask.setListener(this);
                // The reply also returns to onResult. With resent now true, a second error stops
                // at the early return.
                newTask.execute(date);
            } else {
                // Successful open, install and count replies also land here, and one without
                // "country" throws before any subscription.
                String country = json.getString("country");
                PrefsStore.saveCountry(context, country);

                //subscribe to firebase cloud messaging
                HashMap<String, String> user = UserInfo.getUserInfo(context);
                // Subscribes to two topics: the "package" value from UserInfo and the reported
                // country.
                FirebaseMessaging.getInstance().subscribeToTopic(user.get("package"));
                FirebaseMessaging.getInstance().subscribeToTopic(country);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void trackCount(String id_campaign) {
        HashMap<String, String> count = new HashMap<>();
        count.put("id_campaign", id_campaign);
        resent = false;
        // Works like send but keeps the task field unchanged, since it uses a local task.
        RequestTask newTask = new RequestTask();
        newTask.configure("https://tracking-api.example/index.php/campaign/tracking/count", count, context);
        newTask.setListener(this);
        newTask.execute();
    }
}
