/*
 * Tests the login form under Robolectric: the default field values and the advanced-options
 * toggle; that a valid login stores the form, starts the connection service and finishes; and how
 * empty or unparseable ports are handled. setUp launches a fresh LoginActivity before each test.
 */
package pl.dordero.spedycja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.dordero.spedycja.activities.LoginActivity;
import pl.dordero.spedycja.activities.MainActivity;
import pl.dordero.spedycja.background.ConnectionServiceImpl;

/** Job 1: the login form. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity login;

    @Before
    public void setUp() {
        Android.install();
        login = Android.launch(LoginActivity.class, null);
    }

    private String text(int id) {
        return ((EditText) login.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        // Reads the same preferences file that the form writes, named by the same string resource.
        return login.getSharedPreferences(login.getString(R.string.dordero_spedycja_prefs), Context.MODE_PRIVATE);
    }

    @Test
    public void formShowsTheDefaultsAndTheAdvancedOptionsToggle() {
        assertEquals("", text(R.id.login_input));
        assertEquals("127.0.0.1", text(R.id.server_address));
        assertEquals("5222", text(R.id.server_port));
        assertEquals("localhost", text(R.id.service_name));
        assertEquals("dispatcher@localhost", text(R.id.protocol_jid));
        View advanced = login.findViewById(R.id.advanced_options_layout);
        assertEquals(View.GONE, advanced.getVisibility());
        // Clicking twice shows that the box toggles both ways rather than only revealing the
        // section.
        login.findViewById(R.id.advanced_checkBox).performClick();
        assertEquals(View.VISIBLE, advanced.getVisibility());
        login.findViewById(R.id.advanced_checkBox).performClick();
        assertEquals(View.GONE, advanced.getVisibility());
    }

    @Test
    public void loginSavesTheFormStartsTheServiceAndOpensTheMainScreen() {
        Android.login(login, "driver", "driver");
        assertEquals("driver", prefs().getString(login.getString(R.string.prefs_username), null));
        assertEquals(5222, prefs().getInt(login.getString(R.string.prefs_server_port), 0));
        assertNotNull(Android.launchUntil(MainActivity.class, 10000));
        assertNotNull(Android.service());
        assertTrue(Android.service().isRunning());
        // The login screen must finish after handing over to the main screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyPortIsStoredAsMinusOneAndShownEmptyAgainAndAnUnreadableOneIsRefused() {
        EditText port = (EditText) login.findViewById(R.id.server_port);
        // Eleven digits exceed the int range, so parsing fails. The form then marks the port field
        // with an error and starts nothing.
        port.setText("99999999999");
        Android.login(login, "driver", "driver");
        assertEquals("Server port", String.valueOf(port.getError()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The username stays unset, which shows that validation happens before anything is saved.
        assertNull(prefs().getString(login.getString(R.string.prefs_username), null));

        port.setText("");
        Android.login(login, "driver", "driver");
        // An empty port is not refused: it is stored as -1, and the service still starts.
        assertEquals(-1, prefs().getInt(login.getString(R.string.prefs_server_port), 0));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ConnectionServiceImpl.class.getName(), started.getComponent().getClassName());
        // A new login screen maps the stored -1 back to an empty field, while the username comes
        // back filled in.
        LoginActivity again = Android.launch(LoginActivity.class, null);
        assertEquals("", ((EditText) again.findViewById(R.id.server_port)).getText().toString());
        assertEquals("driver", ((EditText) again.findViewById(R.id.login_input)).getText().toString());
    }
}
