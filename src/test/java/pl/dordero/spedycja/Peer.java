/*
 * Plays the remote side of chats over a real Smack connection. The constructor connects, records
 * every incoming Message in received, logs in and announces presence. send addresses a chat
 * message to the driver, await polls received while the app runs, and close disconnects.
 * driverLoggedIn is the shared setup that brings the app to a connected main screen.
 */
package pl.dordero.spedycja;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

import pl.dordero.spedycja.activities.LoginActivity;
import pl.dordero.spedycja.activities.MainActivity;

/** The other side of the driver's chats, played over Smack: the dispatcher or the operator. */
public class Peer {

    public final List<Message> received = new CopyOnWriteArrayList<Message>();
    private final XMPPConnection connection;

    public Peer(String user) throws XMPPException {
        connection = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "localhost"));
        connection.connect();
        // The listener is added before login so that no message arriving right after login is
        // missed. received is copy-on-write because Smack adds to it on its own thread while await
        // iterates over it.
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                received.add((Message) packet);
            }
        }, new PacketTypeFilter(Message.class));
        // The password equals the user name, and the resource is test.
        connection.login(user, user, "test");
        // Available presence makes the server treat this user as online.
        connection.sendPacket(new Presence(Presence.Type.available));
    }

    /** Logs the driver in through the login form and returns the main screen once connected. */
    public static MainActivity driverLoggedIn() {
        LoginActivity login = Android.launch(LoginActivity.class, null);
        Android.login(login, "driver", "driver");
        MainActivity main = Android.launchUntil(MainActivity.class, 10000);
        TextView footer = (TextView) main.findViewById(R.id.footer_status_value);
        assertTrue(Android.runUntil(() -> "connected".contentEquals(footer.getText()), 15000));
        return main;
    }

    public void send(String body) {
        Message message = new Message("driver@localhost", Message.Type.chat);
        message.setBody(body);
        connection.sendPacket(message);
    }

    /** Runs the app until a received body contains the text; returns that body or null. */
    public String await(String text) {
        // A one-element array lets the lambda store its match, since a lambda can only capture
        // effectively final locals. The last matching body wins.
        String[] found = new String[1];
        Android.runUntil(() -> {
            for (Message message : received) {
                if (message.getBody() != null && message.getBody().contains(text)) {
                    found[0] = message.getBody();
                }
            }
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    public void close() {
        connection.disconnect();
    }
}
