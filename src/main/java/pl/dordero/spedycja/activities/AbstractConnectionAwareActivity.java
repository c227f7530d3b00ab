package pl.dordero.spedycja.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import org.apache.log4j.Logger;

import pl.dordero.spedycja.background.ConnectionService;
import pl.dordero.spedycja.background.ConnectionServiceError;
import pl.dordero.spedycja.background.ConnectionServiceImpl;
import pl.dordero.spedycja.background.ConnectionServiceObserver;
import pl.dordero.spedycja.background.ConnectionServiceStatus;
import pl.dordero.spedycja.background.LocalBinder;
import pl.dordero.spedycja.protocol.DorderoMessage;

/**
 * Activity that connects to a {@link ConnectionService} and registers itself as an observer.
 * <p>
 * When the activity is destroyed, it unregisters itself as an observer and destroys the bind.
 * <p>
 * The {@link #onConnectionServiceConnected()} is called when the service
 * is available and set to {@link AbstractConnectionAwareActivity#connectionService}
 * 
 */
public class AbstractConnectionAwareActivity extends ExitActivity implements ConnectionServiceObserver {

    private final Logger log = Logger.getLogger(getClass());
    protected ConnectionService connectionService;

    /**
     * First it listens for a bind, then it sets the service and callback listeners and
     * calls {@link #onConnectionServiceConnected()}.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

	public void onServiceConnected(ComponentName className, IBinder service) {
	    LocalBinder binder = (LocalBinder) service;
	    // onServiceConnected runs on the main thread; the binder must be the service's LocalBinder
	    // or this cast fails.
	    connectionService = (ConnectionService) binder.getService();
	    // The observer is registered before the subclass hook runs, so the hook already receives
	    // status and message callbacks.
	    connectionService.addObserver(AbstractConnectionAwareActivity.this);
	    onConnectionServiceConnected();
	    log.debug("Created bind to service");
	}

	public void onServiceDisconnected(ComponentName className) {
	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	Intent xmppServiceIntent = new Intent(this, ConnectionServiceImpl.class);
	// Flags 0 omit BIND_AUTO_CREATE: the bind completes only while the service is running, and
	// connectionService stays null until then.
	getApplicationContext().bindService(xmppServiceIntent, serviceConnection, 0);
    }

    /**
     * If the service has been connected, remove the observer; then destroy the bind.
     */
    @Override
    protected void onDestroy() {
	// connectionService is still null if the bind never completed.
	if (connectionService != null) {
	    connectionService.removeObserver(this);
	}
	// Unbinds on the application context, the same context used to bind in onCreate; the two calls
	// must match.
	getApplicationContext().unbindService(serviceConnection);
	log.debug("DorderoSpedycjaService bind removed");
	super.onDestroy();
    }

    /**
     * Does nothing by default. Should be overriden if needed.
     */
    @Override
    public void dorderoMessageRecieved(DorderoMessage message) {
    }

    /**
     * Does nothing by default. Should be overriden if needed.
     */
    @Override
    public void connectionStatusChanged(ConnectionServiceStatus connectionServiceStatus) {
    }

    /**
     * Does nothing by default. Should be overriden if needed.
     */
    @Override
    public void connectionError(ConnectionServiceError error) {
    }

    /**
     * Called when the service is connected.
     * <p>
     * Does nothing by default. Should be overriden if needed.
     */
    public void onConnectionServiceConnected() {
    }
}
