/*
 * Captures the package name, the default locale's country and language, the device model and the
 * OS release into a private preferences file, and reads that file back as a string map.
 * saveUserInfo has to run first, or getUserInfo returns an empty map.
 */
package com.example.sonpham.devteamuserlibrary.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The device's details that a registration sends.
 */
public class UserInfo {
    private static String prefsName = "DevTeamUserInfo";

    public static void saveUserInfo(Context context) {
        Locale locale = Locale.getDefault();
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putString("package", context.getPackageName());
        editor.putString("country", locale.getCountry());
        editor.putString("language", locale.getLanguage());
        editor.putString("device", Build.MODEL);
        editor.putString("os_version", Build.VERSION.RELEASE);
        // apply updates the in-memory preferences at once and writes to disk later, so a following
        // getUserInfo already sees these values.
        editor.apply();
    }

    /**
     * A new map on each call, so callers may add to it.
     */
    public static HashMap<String, String> getUserInfo(Context context) {
        HashMap<String, String> info = new HashMap<>();
        for (Map.Entry<String, ?> entry : context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getAll().entrySet()) {
            // String.valueOf turns each stored value into text, so any non-string entry in this
            // file still fits the map.
            info.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return info;
    }
}
