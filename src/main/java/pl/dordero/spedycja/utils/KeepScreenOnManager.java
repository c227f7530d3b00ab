/*
 * Process-wide singleton that stores one boolean in the app's private shared preferences, under
 * the key named by the prefs_dim_screen string resource. Every read and write looks up the
 * preferences file by name, so no value is cached here. The context from the first
 * getInstanceForContext call is the one used from then on.
 */
package pl.dordero.spedycja.utils;

import android.content.Context;
import android.content.SharedPreferences;

import pl.dordero.spedycja.R;

public class KeepScreenOnManager {

    private static KeepScreenOnManager instance;

    private Context context;

    boolean keepOn = true;

    private KeepScreenOnManager(Context context) {
        this.context = context;
    }

    public static synchronized KeepScreenOnManager getInstanceForContext(Context context) {
        // Only the first call's context is stored; later contexts are ignored.
        if (instance == null) {
            instance = new KeepScreenOnManager(context);
        }
        return instance;
    }

    public void setKeepOn(boolean value) {
        final String APP_PREFS_NAME = context.getResources().getString(R.string.dordero_spedycja_prefs);
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(context.getString(R.string.prefs_dim_screen), value);
        // commit writes the change synchronously before returning.
        prefsEditor.commit();
    }

    public boolean isKeepOn() {
        final String APP_PREFS_NAME = context.getResources().getString(R.string.dordero_spedycja_prefs);
        SharedPreferences prefs = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
        // Returns false when nothing has been stored yet.
        return prefs.getBoolean(context.getResources().getString(R.string.prefs_dim_screen), false);
    }
}
