/*
 * Boot-time receiver that starts the connection service and launches a startup watcher unless the
 * autostart preference is off. Its static helpers start or stop that service by explicit component
 * name from any context.
 */
package pl.dordero.spedycja.background;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.apache.log4j.Logger;

import pl.dordero.spedycja.ConfigureLog4J;
import pl.dordero.spedycja.R;

/**
 * Usage:
 *
 * <manifest ... >
 * <application ... >
 *    <receiver android:name="ConnectionServiceManager">
 *        <intent-filter>
 *           <action android:name="android.intent.action.BOOT_COMPLETED" />
 *       </intent-filter>
 *    </receiver>
 * </application>
 * <uses-permission android:name="android.permission.RECEIVE_BOOT_COMPLETED" />
 * </manifest>
 */
public class ConnectionServiceManager extends BroadcastReceiver {

	/**
	 * Held statically so the watcher created at boot stays referenced after onReceive returns;
	 * each boot broadcast replaces it.
	 */
	private static ConnectionStartupWatcherManager startupWatcher;
    private static ConfigureLog4J configureLog4J = new ConfigureLog4J();
    private static final Logger log = Logger.getLogger(ConnectionServiceManager.class);

  	public void onReceive(Context context, Intent intent) {
    	if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
    		SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(R.string.dordero_spedycja_prefs), Context.MODE_PRIVATE);
    		// A missing preference counts as enabled, so a fresh install starts the service on
    		// boot.
    		boolean autostart = prefs.getBoolean(context.getResources().getString(R.string.prefs_autostart), true);
    		if (autostart) {
    			log.debug("DorderoSpedycjaServiceManager: autostart");
    			startService(context);

                // The watcher is created only on the autostart path, after the service start has
                // been requested.
                startupWatcher = new ConnectionStartupWatcherManager();
                startupWatcher.startWatcher(context.getApplicationContext());
    		}
    	}
  	}

	public static void startService(Context context) {
		log.debug("DorderoSpedycjaServiceManager: starting service");
		ComponentName comp = new ComponentName(context.getPackageName(), ConnectionServiceImpl.class.getName());
		ComponentName service = context.startService(new Intent().setComponent(comp));
		// startService returns null when the service component cannot be found. The failure is
		// only logged, not thrown.
		if (service == null) {
			log.error("Could not start service " + comp.toString());
		}
	}

	/**
	 * Requests the stop of the same component that startService launches; the service's onDestroy
	 * does the teardown.
	 */
	public static void stopService(Context context) {
		log.debug("DorderoSpedycjaServiceManager: stopping service");
		ComponentName comp = new ComponentName(context.getPackageName(), ConnectionServiceImpl.class.getName());
		context.stopService(new Intent().setComponent(comp));
	}
}
