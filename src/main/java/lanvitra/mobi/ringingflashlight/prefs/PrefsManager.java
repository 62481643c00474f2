/*
 * Lazily created singleton around the app's default SharedPreferences. init must run before any
 * get or put, since preferences stays null until then. Later init calls keep the first context.
 * Each put commits one key synchronously. Reads give false or 0 for missing keys unless the caller
 * passes a default.
 */
package lanvitra.mobi.ringingflashlight.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsManager {
    private SharedPreferences preferences;
    private static volatile PrefsManager instance;
    private Context context;

    public static PrefsManager getInstance() {
        // Double-checked locking: the volatile field makes a fully built instance visible to other
        // threads, and the inner check stops two threads creating two.
        if (instance == null) {
            synchronized (PrefsManager.class) {
                if (instance == null) {
                    instance = new PrefsManager();
                }
            }
        }

        return instance;
    }

    public void init(Context context) {
        if (this.context == null) {
            this.context = context;
        }
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        }
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        // commit blocks until the value is written; its success result is ignored.
        editor.commit();
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public boolean getBooleanOrDefault(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }
 }
