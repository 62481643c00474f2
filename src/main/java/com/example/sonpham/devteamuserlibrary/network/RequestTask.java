/*
 * Background form POST to a configured URL. It adds a "clientkey" that is the MD5 hex of either a
 * passed-in string or the current minute in London time. Callers must call configure and
 * setListener before execute. onPreExecute calls listener.onStart and doInBackground posts through
 * Jsoup. On the main thread, onPostExecute parses the body and stores both connect markers in
 * PrefsStore on a "success" status. It then hands the raw body to listener.onResult.
 */
package com.example.sonpham.devteamuserlibrary.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

import com.example.sonpham.devteamuserlibrary.listener.RequestListener;
import com.example.sonpham.devteamuserlibrary.storage.PrefsStore;

public class RequestTask extends AsyncTask<String, String, String> {
    String url = "";
    /**
     * The default empty map is replaced only when configure gets non-null params. Because
     * doRequest puts "clientkey" into this map, the caller's own map gains that entry.
     */
    HashMap<String, String> params = new HashMap<String, String>();
    RequestListener listener;
    Context context = null;

    @Override
    protected void onPostExecute(String s) {
        handleResponse(s);
    }

    public void configure(String url, HashMap<String, String> params, Context c) {
        this.url = url;
        this.context = c;
        if (params != null) {
            this.params = params;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // A missing listener makes this throw before any request is sent.
        listener.onStart();
    }

    @Override
    protected String doInBackground(String... strings) {
        return doRequest(strings);
    }

    protected String doRequest(String... strings) {
        // With no argument or an empty one, the key comes from the clock. Otherwise the given
        // string is hashed, which CampaignTracker uses to pass the server's date.
        if (strings.length == 0 || strings[0].equalsIgnoreCase("")) {
            params.put("clientkey", generateClientKey());
        } else {
            params.put("clientkey", hash(strings[0]));
        }

        String response_data="";
        try {
            // The call uses a 10-second timeout. On IOException, response_data stays "", so
            // handleResponse parses an empty string, fails, and the listener receives "".
            Connection.Response data = Jsoup.connect(url).timeout(10000).method(Connection.Method.POST)
                    .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/53.0.2785.116 Safari/537.36")
                    .data(params).execute();
            Log.e("UserLibrary", "location===" + data.body());
            response_data = data.body();
        } catch (IOException e) {
            Log.e("UserLibrary", "error===" + e.getMessage());
            e.printStackTrace();
        }

        return response_data;
    }

    public String generateClientKey() {
        // Minute precision means two calls in the same London minute produce the same key, and the
        // key changes at the next minute.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        TimeZone tz = TimeZone.getTimeZone("Europe/London");
        sdf.setTimeZone(tz);
        String currentMinutes = sdf.format(new Date());

        return hash(currentMinutes);
    }

    public String hash(String string) {

        return md5(string);
    }

    public String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking gives 0..255 and OR 0x100 gives 0x100..0x1FF, so toHexString always
                // yields three digits. substring(1,3) then keeps a zero-padded pair, e.g. byte
                // 0x0A becomes "10a" and then "0a".
                hexString.append(Integer.toHexString(0xFF & messageDigest[i] | 0x100).substring(1, 3));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
        }
        // This is reached only when MD5 is unavailable, in which case "clientkey" is put as null.
        return null;
    }

    protected void handleResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // The markers are stored only for a "success" status and a non-null context. A missing
            // "status" throws JSONException, which is caught below.
            if (json.getString("status").equalsIgnoreCase("success") && context != null) {
                PrefsStore.markFirstTimeConnect(context);
                PrefsStore.markUpdateConnect(context);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs after the catch, so the listener gets the body even when it was not valid
        // JSON.
        listener.onResult(response);
    }


    public void setListener(RequestListener listener) {
        this.listener = listener;
    }
}
