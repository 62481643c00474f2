package android.support.v7.b.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ColorStateListInflaterCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

/**
 * Color state list and drawable lookup. Before API 23 it inflates color state lists itself with
 * the theme and caches them per Context.
 */
public final class b {
    /**
     * Weak keys let a Context's entries go once that Context is collected. All reads and writes
     * hold the lock c.
     */
    private static final WeakHashMap<Context, SparseArray<a>> b;
    private static final Object c;
    private static final ThreadLocal<TypedValue> a_4;

    private static class a {
        final ColorStateList a;
        final Configuration b;

        a(ColorStateList csl, Configuration conf) {
            this.a = csl;
            this.b = conf;
        }
    }

    static {
        a_4 = new ThreadLocal();
        b = new WeakHashMap(0);
        c = new Object();
    }

    public static ColorStateList a(Context context, int resId) {
        // From API 23 the framework resolves theme attributes itself, so the cache is bypassed.
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(resId);
        }
        ColorStateList csl = d(context, resId);
        if (csl != null) {
            return csl;
        }
        // On a cache miss the list is inflated and stored. A null result falls through to
        // ContextCompat.
        csl = c(context, resId);
        if (csl != null) {
            a(context, resId, csl);
            return csl;
        }
        return ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable b(Context context, int resId) {
        return AppCompatDrawableManager.get().getDrawable(context, resId);
    }

    private static ColorStateList c(Context context, int resId) {
        // Plain color values are left to the framework rather than inflated from XML.
        if (e(context, resId)) {
            return null;
        }
        Resources r = context.getResources();
        XmlResourceParser parser = r.getXml(resId);
        try {
            return ColorStateListInflaterCompat.createFromXml(r, parser, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        }
    }

    private static ColorStateList d(Context context, int resId) {
        synchronized (c) {
            SparseArray<a> entries = b.get(context);
            if (entries == null || entries.size() <= 0) {
                return null;
            }
            a entry = entries.get(resId);
            if (entry != null) {
                // An entry is valid only for the configuration it was built under. A changed
                // configuration evicts it so the caller reinflates.
                if (entry.b.equals(context.getResources().getConfiguration())) {
                    ColorStateList colorStateList = entry.a;
                    return colorStateList;
                }
                entries.remove(resId);
            }
            return null;
        }
    }

    private static void a(Context context, int resId, ColorStateList csl) {
        synchronized (c) {
            SparseArray<a> entries = b.get(context);
            if (entries == null) {
                entries = new SparseArray();
                b.put(context, entries);
            }
            entries.append(resId, new a(csl, context.getResources().getConfiguration()));
        }
    }

    // True when the resource resolves to a plain color int (TypedValue types 28..31).
    private static boolean e(Context context, int resId) {
        Resources r = context.getResources();
        TypedValue value = a();
        r.getValue(resId, value, true);
        if (value.type >= 28 && value.type <= 31) {
            return true;
        }
        return false;
    }

    /**
     * One TypedValue per thread, reused to avoid an allocation per lookup. Callers must not hold
     * on to it.
     */
    private static TypedValue a() {
        TypedValue tv = a_4.get();
        if (tv != null) {
            return tv;
        }
        tv = new TypedValue();
        a_4.set(tv);
        return tv;
    }
}
