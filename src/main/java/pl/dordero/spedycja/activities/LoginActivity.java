/*
 * Shows the login form, fills it from a private preferences file (falling back to resource
 * defaults), and on the login button writes the form back to that file and asks
 * ConnectionServiceManager to start the connection service. onCreate binds to
 * ConnectionServiceImpl with flags 0, so binding alone never creates the service. Once the service
 * is connected, onBoundXmppConnectionService jumps straight to MainActivity if the service reports
 * it is running. The binding made in onCreate is released in onDestroy. The advanced-options
 * checkbox decides whether the advanced layout is shown; this is reapplied on every resume and by
 * toggleAdvancedOptionsVisibility.
 */
package pl.dordero.spedycja.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.apache.log4j.Logger;

import pl.dordero.spedycja.R;
import pl.dordero.spedycja.background.ConnectionService;
import pl.dordero.spedycja.background.ConnectionServiceImpl;
import pl.dordero.spedycja.background.ConnectionServiceManager;
import pl.dordero.spedycja.background.LocalBinder;
import pl.dordero.spedycja.utils.StringUtils;

public class LoginActivity extends Activity implements View.OnClickListener {
    
    /** Logger */
    private final Logger log = Logger.getLogger(getClass());
    
    /** XMPP connection service */
    private ConnectionService xmppConnectionService;
    
    /** XMPP service connection listening object */
    private ServiceConnection serviceConnection  = new ServiceConnection() {

        // XMPP connection service has been bound
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to LocalBinder to get the service object itself rather than a
            // remote proxy. This cast only succeeds when the service hands back a LocalBinder.
            xmppConnectionService = ((LocalBinder<ConnectionService>)service).getService();
            log.debug("XMPPConnectionService bound");
            
            // Called only after the field is assigned, because onBoundXmppConnectionService reads
            // it.
            onBoundXmppConnectionService();
        }

        // XMPP connection service has been unbound
        public void onServiceDisconnected(ComponentName name) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // attach action listener to login button
        Button loginBtn = (Button) findViewById(R.id.login_btn);
        // The activity itself is the listener, and onClick tells buttons apart by view id.
        loginBtn.setOnClickListener(this);

        // The form is filled before binding, so it shows stored values even if the service never
        // connects.
        loadSavedValues();
        
        // bind to XMPP connection service
        Intent xmppServiceIntent = new Intent(this, ConnectionServiceImpl.class);
        // Flags 0 omit BIND_AUTO_CREATE. If the service does not exist yet, the binding stays
        // pending and onServiceConnected fires once something else creates it, for example the
        // startService call made by the login click.
        bindService(xmppServiceIntent, serviceConnection, 0);
    }
    
    /**
     * After connection service is connected, check if it is already running
     */
    protected void onBoundXmppConnectionService() {
        if (xmppConnectionService.isRunning()) {
            // start the main activity
            Intent mainIntent = new Intent(this, MainActivity.class);
            startActivity(mainIntent);
            // finish removes the login screen, so Back from MainActivity does not return here.
            finish();
        }
    }

    /**
     * Loads persisted values 
     */
    private void loadSavedValues() {
        EditText loginInput = (EditText) findViewById(R.id.login_input);
        EditText passwordInput = (EditText) findViewById(R.id.password_input);
        EditText serverAddressInput = (EditText) findViewById(R.id.server_address);
        EditText serviceNameInput = (EditText) findViewById(R.id.service_name);
        EditText serverPortInput = (EditText) findViewById(R.id.server_port);
        EditText operatorJidInput = (EditText) findViewById(R.id.operator_jid);
        EditText protocolJidInput = (EditText) findViewById(R.id.protocol_jid);
        EditText uploadUrlInput = (EditText) findViewById(R.id.upload_url);
        CheckBox autostartCheckBox = (CheckBox) findViewById(R.id.autostart_checkBox);

        // The file name comes from a string resource, and onClick uses the same resource, so
        // reading and writing always hit the same file.
        SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.dordero_spedycja_prefs), MODE_PRIVATE);
        String username = prefs.getString(getResources().getString(R.string.prefs_username), "");
        String password = prefs.getString(getResources().getString(R.string.prefs_password), "");
        // For each key that has never been saved, the value from the matching default_* resource
        // is used instead.
        String serverAddress = prefs.getString(getResources().getString(R.string.prefs_server_address), getResources().getString(R.string.default_server_address));
        String serviceName = prefs.getString(getResources().getString(R.string.prefs_service_name), getResources().getString(R.string.default_service_name));
        String operatorJid = prefs.getString(getResources().getString(R.string.prefs_operator_jid), getResources().getString(R.string.default_operator_jid));
        String protocolJid = prefs.getString(getResources().getString(R.string.prefs_protocol_jid), getResources().getString(R.string.default_protocol_jid));
        String uploadUrl = prefs.getString(getResources().getString(R.string.prefs_upload_url), getResources().getString(R.string.default_upload_url));

        String defaultServerPortString = getResources().getString(R.string.default_server_port);
        // -1 is the "no port" marker. For example, a default resource of "1234" gives 1234, while
        // an empty resource gives -1.
        int defaultServerPort = StringUtils.isEmpty(defaultServerPortString) ? -1 : Integer.parseInt(defaultServerPortString);
        // Read with getInt because onClick stores the port with putInt, so the stored type
        // matches.
        int serverPort = prefs.getInt(getResources().getString(R.string.prefs_server_port), defaultServerPort);
        // Boolean.parseBoolean yields true only for "true" in any letter case; any other resource
        // text means the checkbox defaults to unchecked.
        boolean autostart = prefs.getBoolean(getString(R.string.prefs_autostart), Boolean.parseBoolean(getResources().getString(R.string.default_autostart)));

        loginInput.setText(username);
        passwordInput.setText(password);
        serverAddressInput.setText(serverAddress);
        serviceNameInput.setText(serviceName);
        // The -1 marker leaves the port field empty instead of showing "-1".
        if (serverPort != -1) {
            serverPortInput.setText(serverPort + "");
        }
        operatorJidInput.setText(operatorJid);
        protocolJidInput.setText(protocolJid);
        uploadUrlInput.setText(uploadUrl);
        autostartCheckBox.setChecked(autostart);
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate before the activity is torn down.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Done on each resume so the advanced section matches the checkbox, including a checkbox
        // state restored after recreation.
        setAdvancedOptionsVisibility();
    }

    /**
     * Handle login button click
     */
    public void onClick(View v) {
        // Only the login button is handled; any other id falls through to the empty default.
        switch (v.getId()) {

        case R.id.login_btn:

        	EditText loginInput = (EditText) findViewById(R.id.login_input);
            EditText passwordInput = (EditText) findViewById(R.id.password_input);
            EditText serverAddressInput = (EditText) findViewById(R.id.server_address);
            EditText serviceNameInput = (EditText) findViewById(R.id.service_name);
            EditText serverPortInput = (EditText) findViewById(R.id.server_port);
            EditText operatorJidInput = (EditText) findViewById(R.id.operator_jid);
            EditText protocolJidInput = (EditText) findViewById(R.id.protocol_jid);
            EditText uploadUrlInput = (EditText) findViewById(R.id.upload_url);
            CheckBox autostartCheckBox = (CheckBox) findViewById(R.id.autostart_checkBox);

            SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.dordero_spedycja_prefs), MODE_PRIVATE);
            // Changes collect in the editor and nothing is written until commit, so the early
            // break on a bad port leaves the stored values untouched.
            SharedPreferences.Editor prefsEditor = prefs.edit();

            prefsEditor.putString(getResources().getString(R.string.prefs_username), loginInput.getText().toString());
            prefsEditor.putString(getResources().getString(R.string.prefs_password), passwordInput.getText().toString());
            prefsEditor.putString(getResources().getString(R.string.prefs_server_address), serverAddressInput.getText().toString());
            prefsEditor.putString(getResources().getString(R.string.prefs_service_name), serviceNameInput.getText().toString());
            // An empty field is stored as -1. A port that parseInt rejects is marked on its field,
            // and nothing is saved or started.
            int serverPort;
            try {
                // Examples: "8080" gives 8080, an empty field gives -1, and "80a" throws and is
                // caught below.
                serverPort = StringUtils.isEmpty(serverPortInput.getText().toString()) ? -1 : Integer.parseInt(serverPortInput.getText().toString());
            } catch (NumberFormatException e) {
                // The port label text is used as the error message shown on the field.
                serverPortInput.setError(getString(R.string.server_port_label));
                break;
            }
            prefsEditor.putInt(getResources().getString(R.string.prefs_server_port), serverPort);
            prefsEditor.putString(getResources().getString(R.string.prefs_operator_jid), operatorJidInput.getText().toString());
            prefsEditor.putString(getResources().getString(R.string.prefs_protocol_jid), protocolJidInput.getText().toString());
            prefsEditor.putString(getResources().getString(R.string.prefs_upload_url), uploadUrlInput.getText().toString());
            prefsEditor.putBoolean(getString(R.string.prefs_autostart), autostartCheckBox.isChecked());
            // commit writes synchronously, so the new values are already stored when startService
            // runs.
            prefsEditor.commit();

            // The application context is passed rather than the activity, so the start is not tied
            // to this activity's lifetime.
            startService(this.getApplicationContext());

            break;
        default:
            break;
        }
    }

    /**
     * Has the public void (View) shape that an android:onClick layout attribute needs. The view
     * argument is ignored; the checkbox state alone decides visibility.
     */
    public void toggleAdvancedOptionsVisibility(View view) {
        setAdvancedOptionsVisibility();
    }

    /**
     * Shows or hides advanced options
     */
    private void setAdvancedOptionsVisibility() {
        // GONE rather than INVISIBLE, so the hidden section takes no space in the layout.
        LinearLayout advancedOptionsLayout = (LinearLayout) findViewById(R.id.advanced_options_layout);
        CheckBox advancedOptionsCheckBox = (CheckBox) findViewById(R.id.advanced_checkBox);
        if (advancedOptionsCheckBox.isChecked()) {
            advancedOptionsLayout.setVisibility(View.VISIBLE);
        } else {
            advancedOptionsLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Starts the connection service
     */
    private void startService(Context context) {
        ConnectionServiceManager.startService(context);
    }
    
    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing this activity, so the
        // activity and its service binding stay alive.
        moveTaskToBack(true);
    }
}
