/*
 * Checks the background connection service and the main screen's menu and back handling. Most
 * tests start from a logged-in driver. They reach the running service through Android.service()
 * and, where needed, read its private XMPP connection by reflection to watch outgoing packets.
 * Peers named dispatcher or operator connect to the same local XMPP server to send messages and
 * pings and see what comes back. Delivery is checked through the data store's message queue, whose
 * timestamps decide when unacked messages are resent.
 */
package pl.dordero.spedycja.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ExtendedXMPPConnection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.StreamError;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import pl.dordero.spedycja.Android;
import pl.dordero.spedycja.Peer;
import pl.dordero.spedycja.R;
import pl.dordero.spedycja.background.ConnectionServiceImpl;
import pl.dordero.spedycja.background.ConnectionServiceStatus;
import pl.dordero.spedycja.communication.CommunicationManagerImpl;
import pl.dordero.spedycja.model.DataStore;
import pl.dordero.spedycja.model.QueuedMessage;
import pl.dordero.spedycja.smack.PingExtension;
import pl.dordero.spedycja.smack.ReconnectionManager;

/** Jobs 3, 16 and 18: the menu, delivery until acked, pings, reconnection and the exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @Before
    public void setUp() {
        // Runs before every test, ahead of any login, launch or service access.
        Android.install();
    }

    private static String footer(MainActivity main) {
        return ((TextView) main.findViewById(R.id.footer_status_value)).getText().toString();
    }

    /**
     * A fresh menu is built on each call and goes through both create and prepare, so the title
     * reflects toggles made earlier.
     */
    private static String title(MainActivity main, int item) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu.findItem(item).getTitle().toString();
    }

    private static XMPPConnection appConnection() throws Exception {
        // The service keeps its connection in a private field named connection, read here by
        // reflection from the running service; renaming that field breaks this helper.
        Field connection = ConnectionServiceImpl.class.getDeclaredField("connection");
        connection.setAccessible(true);
        return (XMPPConnection) connection.get(Android.service());
    }

    @Test
    public void menuTogglesKeepScreenOnAndSoundDisconnectsAndFinishes() {
        MainActivity main = Peer.driverLoggedIn();
        assertEquals("Keep the screen on", title(main, R.id.menu_toggle_dim));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_toggle_dim));
        // Toggling dim sets FLAG_KEEP_SCREEN_ON and flips the item's title, and the sound item
        // flips from off to on the same way.
        assertTrue(shadowOf(main.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertEquals("Let the screen dim", title(main, R.id.menu_toggle_dim));
        assertEquals("Sound off", title(main, R.id.menu_toggle_sound));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_toggle_sound));
        assertEquals("Sound on", title(main, R.id.menu_toggle_sound));

        // Disconnect stops the service, finishes main and opens the login screen.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_disconnect));
        LoginActivity login = Android.launchUntil(LoginActivity.class, 5000);
        assertNull(Android.service());
        assertTrue(main.isFinishing());

        Android.login(login, "driver", "driver");
        main = Android.launchUntil(MainActivity.class, 10000);
        // After logging in again, the screen flag and the sound title are as they were before
        // disconnecting, so both settings outlast the service.
        assertTrue(shadowOf(main.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertEquals("Sound on", title(main, R.id.menu_toggle_sound));
        // Finish stops the service, finishes main and starts an intent with CATEGORY_HOME.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_finish));
        Android.run(300);
        assertNull(Android.service());
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void checkerResendsUnackedMessagesAfterThirtySecondsAndPingsAfterSilence() throws Exception {
        Peer.driverLoggedIn();
        Peer dispatcher = new Peer("dispatcher");
        // A copy-on-write list, because the sending listener runs on the connection's thread while
        // the test thread reads the list.
        List<Packet> sent = new CopyOnWriteArrayList<Packet>();
        appConnection().addPacketSendingListener(new PacketListener() {
            public void processPacket(Packet packet) {
                sent.add(packet);
            }
        }, null);
        CommunicationManagerImpl communication = (CommunicationManagerImpl) Android.service().getCommunicationManager();
        pl.dordero.spedycja.model.Order order = new pl.dordero.spedycja.model.Order();
        order.orderId = "ORD-5";
        // Acknowledging a bare order sends an order_ack that stays queued, because this peer never
        // acks it back.
        communication.acknowledge(order);
        assertNotNull(dispatcher.await("ORD-5"));
        // An immediate resend sends nothing, because the queued message is still younger than the
        // resend age; the dispatcher still has one message.
        communication.resendUndeliveredPackages();
        Android.run(500);
        assertEquals(1, dispatcher.received.size());

        DataStore store = DataStore.instanceForContext(RuntimeEnvironment.getApplication());
        QueuedMessage queued = store.findQueuedMessagesOlderThanTimestamp(Long.MAX_VALUE).get(0);
        // Backdating by 31000 ms pushes the message past 30 seconds. The checker then resends it
        // on its own within 35 s, with an identical body.
        store.updateQueuedMessageTimestamp(queued._id, System.currentTimeMillis() - 31000);
        assertTrue(Android.runUntil(() -> dispatcher.received.size() == 2, 35000));
        assertEquals(dispatcher.received.get(0).getBody(), dispatcher.received.get(1).getBody());
        // After the resend, a ping IQ of type GET is expected among the outgoing packets.
        assertTrue(Android.runUntil(() -> sent.stream().anyMatch(packet -> packet instanceof PingExtension
                && ((IQ) packet).getType() == IQ.Type.GET), 5000));
        dispatcher.close();
    }

    @Test
    public void messageIdReceivedTwiceIsProcessedOnceAndAckedTwice() throws Exception {
        Peer.driverLoggedIn();
        Peer dispatcher = new Peer("dispatcher");
        // The same order with the same msg_id SRV-2 is sent twice. Both copies are acked, but only
        // one order is stored.
        String order = String.format(OrdersTest.ORDER_NEW, "2", System.currentTimeMillis(), "ORD-17");
        dispatcher.send(order);
        dispatcher.send(order);
        assertTrue(Android.runUntil(() -> dispatcher.received.size() == 2, 10000));
        assertTrue(dispatcher.received.get(1).getBody().contains("<ack_msg_id>SRV-2</ack_msg_id>"));
        assertEquals(1, DataStore.instanceForContext(RuntimeEnvironment.getApplication()).findAllOrders().size());
        dispatcher.close();
    }

    /** Pings the driver's connection from the operator's; returns the type of the answer with the ping's id, or null. */
    private static IQ.Type pingDriver() throws XMPPException {
        // A second connection to the local XMPP server plays the operator.
        XMPPConnection server = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "localhost"));
        server.connect();
        List<IQ> answers = new CopyOnWriteArrayList<IQ>();
        // The listener is added before login so no IQ answer is missed, and answers go into a
        // thread-safe list.
        server.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                answers.add((IQ) packet);
            }
        }, new PacketTypeFilter(IQ.class));
        server.login("operator", "operator", "ping");
        PingExtension ping = new PingExtension();
        ping.setType(IQ.Type.GET);
        // Addressed to the driver's full JID with the resource Smack.
        ping.setTo("driver@localhost/Smack");
        server.sendPacket(ping);
        // Waits up to ten seconds; a timeout is not an error here, and the method then returns
        // null.
        Android.runUntil(() -> answers.stream().anyMatch(iq -> iq.getPacketID().equals(ping.getPacketID())), 10000);
        server.disconnect();
        // Only the answer whose packet id matches the ping counts. RESULT means the app answered;
        // ERROR means the ping came back undelivered.
        return answers.stream().filter(iq -> iq.getPacketID().equals(ping.getPacketID())).map(IQ::getType).findFirst().orElse(null);
    }

    @Test
    public void serverPingIsAnsweredWithTheSameId() throws Exception {
        Peer.driverLoggedIn();
        assertEquals(IQ.Type.RESULT, pingDriver());
    }

    @Test
    public void serviceDestroyedWhileConnectingClosesTheConnectionItOpened() throws Exception {
        Android.login(Android.launch(LoginActivity.class, null), "driver", "driver");
        assertTrue(Android.runUntil(() -> Android.service() != null, 5000));
        // The connect task logs in meanwhile; its result waits on the main looper.
        Thread.sleep(3000);
        // The service is destroyed before the connect result runs. Running the looper then
        // delivers that result, and an ERROR answer to the ping shows the driver's session was
        // closed.
        Android.service().onDestroy();
        Android.run(300);
        assertEquals(IQ.Type.ERROR, pingDriver());
    }

    @Test
    public void networkChangeReconnectsThroughTheReconnectionManager() {
        MainActivity main = Peer.driverLoggedIn();
        // The broadcast reports no connectivity. The footer then shows connecting… and returns to
        // connected, which may take up to 40 s.
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        RuntimeEnvironment.getApplication().sendBroadcast(lost);
        assertTrue(Android.runUntil(() -> footer(main).equals("connecting…"), 5000));
        assertTrue(Android.runUntil(() -> footer(main).equals("connected"), 40000));
        assertEquals(ConnectionServiceStatus.CONNECTED, Android.service().status());
    }

    @Test
    public void conflictStopsReconnectionAndOtherErrorsStartIt() throws Exception {
        // This connection is never connected; it only gives the reconnection managers something to
        // watch.
        ExtendedXMPPConnection connection = new ExtendedXMPPConnection(new ConnectionConfiguration("127.0.0.1", 9, "localhost"));
        ReconnectionManager conflict = new ReconnectionManager(connection);
        // A conflict stream error leaves reconnection off, while any other error, here
        // system-shutdown, starts it.
        conflict.connectionClosedOnError(new XMPPException(new StreamError("conflict")));
        assertFalse(conflict.isRunningReconnection());
        ReconnectionManager other = new ReconnectionManager(connection);
        other.connectionClosedOnError(new XMPPException(new StreamError("system-shutdown")));
        assertTrue(other.isRunningReconnection());
        other.connectionClosed();
    }

    @Test
    public void backAsksBeforeLeaving() {
        MainActivity main = Peer.driverLoggedIn();
        // Back shows a close prompt: the negative button keeps main open, and the positive one
        // finishes it.
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Close the app?", String.valueOf(shadowOf(dialog).getTitle()));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Android.run(100);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Android.run(100);
        assertTrue(main.isFinishing());
    }
}
