/*
 * Sets up shared state when the app process starts, before any activity runs. It initializes the
 * PrefsManager singleton that activities read through getInstance, creates the AppRepository
 * schema, and creates and initializes the FlashManager held on this instance. Last, it loads five
 * asset fonts into static fields that screens apply to their text.
 */
package lanvitra.mobi.ringingflashlight.activity;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import lanvitra.mobi.ringingflashlight.c.AppRepository;
import lanvitra.mobi.ringingflashlight.flash.FlashManager;
import lanvitra.mobi.ringingflashlight.prefs.PrefsManager;

public class MyApplication extends Application {
    /**
     * Null until loadTypefaces runs. MainActivity.bindViews reads the bold, light and black
     * fields.
     */
    public static Typeface boldTypeface;
    public static Typeface lightTypeface;

    public static Typeface blackTypeface;
    public static Typeface boldRegularTypeface;
    public static Typeface mediumTypeface;
    public FlashManager flashManager;

    @Override
    public void onCreate() {
        super.onCreate();
        initManagers();
        loadTypefaces(this);

    }

    private void initManagers() {

        PrefsManager.getInstance().init(this);
        new AppRepository(this).createSchema();
        flashManager = new FlashManager(this);
        flashManager.init();


    }

    public static void loadTypefaces(Context context) {
        boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro-Bold.ttf");
        lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro-Light.ttf");
        blackTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro-Black.ttf");
        boldRegularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Gotham_Bold_Regular.ttf");
        mediumTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/GothamPro-Medium.ttf");


    }
}
