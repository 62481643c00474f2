/*
 * Static helpers over one private SharedPreferences file holding four string values: the launching
 * class name, two connection markers and a country. Getters return "" for a key that was never
 * written. The mark methods store fixed non-empty text, so readers test for emptiness rather than
 * the exact value. Writes use apply, and every save method returns true whatever happens to the
 * write.
 */
package com.example.sonpham.devteamuserlibrary.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    /**
     * All methods use this file name. Renaming it or any key makes the getters read a different
     * location and lose values already stored.
     */
    private static String prefsName = "DevTeam0903";
    private static String openClassKey = "KEY_OPEN_CLASS";
    private static String firstTimeKey = "KEY_FIRST_TIME_CONNECT_SERVER";
    private static String updateKey = "KEY_UPDATE_CONNECT_SERVER";
    private static String countryKey = "KEY_COUNTRY";

    // =============================================================================================
    // STORE OPEN CLASS
    // =============================================================================================


    public static String getOpenClass(Context context) {
        SharedPreferences settings;
        String text;
        settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // A missing key yields "" rather than null, so callers can call string methods on the
        // result directly.
        text = settings.getString(openClassKey, "");
        return text;
    }

    public static boolean saveOpenClass(Context context, String value) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor = settings.edit();

        // Class.toString gives "class com.app.MainActivity", and removing the prefix stores
        // "com.app.MainActivity".
        value = value.replace("class ", "");

        editor.putString(openClassKey, value);
        // apply updates the in-memory values at once and writes to disk in the background, so the
        // returned true says nothing about disk success.
        editor.apply();

        return true;
    }

    // =============================================================================================
    // STORE FIRST TIME CONNECT TO SERVER API
    // =============================================================================================

    public static String getFirstTimeConnect(Context context) {
        SharedPreferences settings;
        String text;
        settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        text = settings.getString(firstTimeKey, "");
        return text;
    }

    public static boolean markFirstTimeConnect(Context context) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor = settings.edit();

        // Only non-emptiness matters to CampaignTracker.registerDevice. RequestTask sets this
        // marker together with the update marker.
        editor.putString(firstTimeKey, "FIRST TIME");
        editor.apply();

        return true;
    }

    // =============================================================================================
    // STORE UPDATE CONNECT TO SERVER API
    // =============================================================================================

    public static String getUpdateConnect(Context context) {
        SharedPreferences settings;
        String text;
        settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        text = settings.getString(updateKey, "");
        return text;
    }

    public static boolean markUpdateConnect(Context context) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor = settings.edit();

        // Set in the same step as the first-time marker, so a registration that succeeded leaves
        // both keys non-empty.
        editor.putString(updateKey, "UPDATE");
        editor.apply();

        return true;
    }

    // =============================================================================================
    // STORE COUNTRY
    // =============================================================================================

    public static boolean saveCountry(Context context, String key) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor = settings.edit();
        // Holds the country string taken from a successful server response in
        // CampaignTracker.onResult.
        editor.putString(countryKey, key);
        editor.apply();
        return true;
    }
}
