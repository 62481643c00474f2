package com.example.sonpham.devteamuserlibrary.FCM;

import android.util.Log;

import com.example.sonpham.devteamuserlibrary.listener.RequestListener;
import com.example.sonpham.devteamuserlibrary.storage.PrefsStore;
import com.example.sonpham.devteamuserlibrary.network.RequestTask;
import com.example.sonpham.devteamuserlibrary.user.UserInfo;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the FCM token with the server. On success it subscribes to the host package and
 * country topics.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService implements RequestListener {
    /** Whether the registration was already sent again with the server's date. */
    private boolean resent;

    @Override
    public void onTokenRefresh() {
        final String token = FirebaseInstanceId.getInstance().getToken();
        Log.e("Alex", "Refreshed token: " + token);
        // Info must be saved before getUserInfo is read for the log and for the request.
        UserInfo.saveUserInfo(getApplicationContext());
        Log.e("Alex", "parameter: " + UserInfo.getUserInfo(getApplicationContext()).toString());
        sendTokenToServer(token);
    }

    private void sendTokenToServer(String token) {
        resent = false;
        HashMap<String, String> params = UserInfo.getUserInfo(getApplicationContext());
        params.put("FCMtoken", FirebaseInstanceId.getInstance().getToken());
        RequestTask task = new RequestTask();
        task.configure("https://data.example/index.php/user/add", params, getApplicationContext());
        // The server response comes back to onResult in this service.
        task.setListener(this);
        task.execute();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResult(String response) {
        try {
            JSONObject object = new JSONObject(response);
            // A non-zero error sends the same registration once more, passing the response's "date"
            // value to execute. A second refusal is final.
            if (object.getInt("error") != 0) {
                if (resent) return;
                resent = true;
                String date = object.getString("date");
                HashMap<String, String> params = UserInfo.getUserInfo(getApplicationContext());
                params.put("FCMtoken", FirebaseInstanceId.getInstance().getToken());
                RequestTask task = new RequestTask();
                task.configure("https://data.example/index.php/user/add", params, getApplicationContext());
                task.setListener(this);
                task.execute(date);
            } else {
                String country = object.getString("country");
                PrefsStore.saveCountry(getApplicationContext(), country);
                HashMap<String, String> params = UserInfo.getUserInfo(getApplicationContext());
                // Topics are the package entry of the user info and the country the server returned.
                // The country is also kept in PrefsStore.
                FirebaseMessaging.getInstance().subscribeToTopic(params.get("package"));
                FirebaseMessaging.getInstance().subscribeToTopic(country);
                Log.e("Alex", "DONE: " + country);
            }
        } catch (JSONException e) {
            // An unparsable response is only logged, with no resend and no subscriptions.
            e.printStackTrace();
        }
    }
}
