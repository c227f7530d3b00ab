/*
 * Robolectric tests of the connection against a local XMPP server. Each test logs in through the
 * form, waits for the main screen, and polls the footer's status text until it shows the expected
 * state. It then checks the status the service reports.
 */
package pl.dordero.spedycja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.dordero.spedycja.activities.LoginActivity;
import pl.dordero.spedycja.activities.MainActivity;
import pl.dordero.spedycja.background.ConnectionServiceStatus;

/** Job 2: the connection to the local XMPP server, as the footer of the main screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Before
    public void setUp() {
        Android.install();
    }

    /**
     * Shared by both tests. The user is always driver, so only the password decides whether login
     * succeeds.
     */
    private TextView footerAfterLogin(String password) {
        LoginActivity login = Android.launch(LoginActivity.class, null);
        Android.login(login, "driver", password);
        MainActivity main = Android.launchUntil(MainActivity.class, 10000);
        return (TextView) main.findViewById(R.id.footer_status_value);
    }

    @Test
    public void connectsLogsInAndShowsConnected() {
        TextView footer = footerAfterLogin("driver");
        // The footer changes asynchronously as the service connects, so it is polled rather than
        // read once.
        assertTrue(Android.runUntil(() -> footer.getText().toString().equals("connected"), 15000));
        assertEquals(ConnectionServiceStatus.CONNECTED, Android.service().status());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must exist after connecting, and a second one would fail this
        // count.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void wrongPasswordShowsTheAuthenticationError() {
        TextView footer = footerAfterLogin("wrong");
        assertTrue(Android.runUntil(() -> footer.getText().toString().equals("authentication error"), 15000));
        assertEquals(ConnectionServiceStatus.DISCONNECTED, Android.service().status());
    }
}
