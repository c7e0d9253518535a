/*
 * Holds a single SharedPreferences instance, named "instabug" and opened in private mode, in a
 * static field. It is created from the first non-null context passed in, and every later call
 * returns that same object. A null context returns null. The string constants are keys into that
 * store.
 */
package com.instabug.library.pref;

import android.content.Context;
import android.content.SharedPreferences;

public class InstabugPreferences {

    public static final String IB_KEY_UUID = "ib_uuid";
    public static final String IB_KEY_FIRST_RUN = "ib_first_run";
    public static final String IB_KEY_DEVICE_REGISTERED = "ib_device_registered";
    public static final String IB_DEFAULT_EMAIL = "ib_default_email";

    private static SharedPreferences instabugPrefs;

    private InstabugPreferences() {
        // Throwing here blocks reflective instantiation as well as normal construction.
        throw new RuntimeException("You must use static methods!");
    }

    public static final SharedPreferences getPrefs(Context context) {
        final int MODE = Context.MODE_PRIVATE;
        if (context == null) return null;
        if (instabugPrefs == null) {
            instabugPrefs = context.getSharedPreferences(getPrefName(context), MODE);
        }
        return instabugPrefs;
    }

    private static String getPrefName(Context context) {
        // The context is ignored, so every caller gets the same file name.
        return "instabug";
    }
}
