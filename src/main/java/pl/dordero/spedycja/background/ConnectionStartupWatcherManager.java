/*
 * Binds to the connection service and, once bound, starts a thread that checks its status every 30
 * seconds. While the status is DISCONNECTED it calls connect, and when the status is CONNECTED the
 * thread exits. startWatcher begins the bind, and the binder callback fills the shared
 * connectionService field that the thread reads.
 */
package pl.dordero.spedycja.background;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.apache.log4j.Logger;

/**
 * 
 * Watcher thread is screening whether xmpp connection is disconnected,
 * and attempting reconnects.
 *
 */

public class ConnectionStartupWatcherManager {

	private static final Logger log = Logger
			.getLogger(ConnectionServiceManager.class);

	/**
	 * This is null until onServiceConnected runs, and it stays set after a disconnect because
	 * onServiceDisconnected is empty.
	 */
	protected ConnectionService connectionService;


	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			ConnectionStartupWatcherManager.this.connectionService = (ConnectionService) ((LocalBinder) service)
					.getService();
			log.debug("Created bind to service");
			Thread connectionStarterThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Any other status keeps the loop waiting, and an interrupt only cuts the
					// current wait short.
					while (true) {
						try {
							/* 30 sec */
							Thread.sleep(30000L);
						} catch (InterruptedException e) {
							// do nothing
						}
						if (connectionService.status() == ConnectionServiceStatus.DISCONNECTED) {
							((ConnectionServiceImpl) connectionService).connect();
						} else if (connectionService.status() == ConnectionServiceStatus.CONNECTED) {
							/* connected - no reason to watch */
							break;
						}
					}
				}
			});
			// Every onServiceConnected call starts one more watcher thread.
			connectionStarterThread.start();
		}
	};


	public void startWatcher(Context applicationContext) {
		Intent xmppServiceIntent = new Intent(applicationContext,
				ConnectionServiceImpl.class);
		// Flag 0 omits BIND_AUTO_CREATE, so the callback fires only once the service has been
		// started by other means.
		applicationContext.bindService(xmppServiceIntent, serviceConnection,
				0);
	}

}
