/*
 * Checks the boot receiver. After a login with autostart off, a boot broadcast must not start the
 * service. After a login with autostart on, the broadcast must start and connect the service and
 * bind one more service connection.
 */
package pl.dordero.spedycja.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import pl.dordero.spedycja.Android;
import pl.dordero.spedycja.R;
import pl.dordero.spedycja.background.ConnectionServiceStatus;

/**
 * Job 17: boot autostart. A class of its own: the startup watcher that it leaves behind goes on
 * connecting the service, so it runs in a JVM of its own (surefire does not reuse forks).
 */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    @Before
    public void setUp() {
        Android.install();
    }

    /** Logs in with the autostart box as given, then finishes from the menu: the service stops. */
    private static void loginAndFinish(boolean autostart) {
        LoginActivity login = Android.launch(LoginActivity.class, null);
        CheckBox box = (CheckBox) login.findViewById(R.id.autostart_checkBox);
        // The box is clicked only when its state differs from the wanted value, so it ends as
        // wanted whatever it started as.
        if (box.isChecked() != autostart) {
            box.performClick();
        }
        Android.login(login, "driver", "driver");
        // Choosing finish from the menu must stop the service, which is checked after the app's
        // loop has run briefly.
        Android.launchUntil(MainActivity.class, 10000).onOptionsItemSelected(new RoboMenuItem(R.id.menu_finish));
        Android.run(300);
        assertNull(Android.service());
    }

    @Test
    public void bootStartsTheServiceOnlyWithAutostart() {
        loginAndFinish(false);
        // The first boot relies on the autostart flag saved by the login just before it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Android.run(300);
        assertNull(Android.service());

        loginAndFinish(true);
        // Counting before the broadcast keeps the last assertion independent of connections bound
        // earlier in the test.
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(Android.runUntil(() -> Android.service() != null && Android.service().status() == ConnectionServiceStatus.CONNECTED, 15000));
        assertEquals(bound + 1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

}
