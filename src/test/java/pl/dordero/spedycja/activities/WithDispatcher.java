/*
 * Base for tests that need a logged-in driver and a dispatcher: before each test it resets the
 * fake Android, then logs in and opens the dispatcher Peer, which is closed afterwards.
 */
package pl.dordero.spedycja.activities;

import org.junit.After;
import org.junit.Before;

import pl.dordero.spedycja.Android;
import pl.dordero.spedycja.Peer;

/** The driver logged in on the main screen, and the dispatcher beside the app. */
public abstract class WithDispatcher {

    protected Peer dispatcher;
    protected MainActivity main;

    @Before
    public void logIn() throws Exception {
        Android.install();
        main = Peer.driverLoggedIn();
        dispatcher = new Peer("dispatcher");
    }

    @After
    public void logOut() {
        dispatcher.close();
    }
}
