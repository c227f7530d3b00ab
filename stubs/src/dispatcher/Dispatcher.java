/*
 * Stand-in for the dispatch service, the maker's server that commands the trucks: it logs in as
 * the dispatcher account, sends the XML messages it is given to the driver's JID as chat
 * messages, and prints every message it receives. It decides nothing itself.
 *
 * mvn -q exec:java -Dexec.mainClass=dispatcher.Dispatcher -Dexec.args="FILE..."
 * Each file is one message; without files, each line of standard input is one. After the input
 * it goes on printing for -Dlisten seconds (default 10). -Ddriver names the driver's JID
 * (default driver@localhost), -Dhost and -Dport the server (default 127.0.0.1:5222).
 */
package dispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class Dispatcher {

    public static void main(String[] args) throws Exception {
        String driver = System.getProperty("driver", "driver@localhost");
        XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration(
                System.getProperty("host", "127.0.0.1"), Integer.getInteger("port", 5222), "localhost"));
        connection.connect();
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                Message message = (Message) packet;
                if (message.getBody() != null) {
                    System.out.println("received from " + message.getFrom() + ": " + message.getBody());
                }
            }
        }, new PacketTypeFilter(Message.class));
        connection.login("dispatcher", System.getProperty("password", "dispatcher"), "dispatcher");
        connection.sendPacket(new Presence(Presence.Type.available));

        if (args.length > 0) {
            for (String file : args) {
                send(connection, driver, new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
            }
        } else {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                send(connection, driver, line);
            }
        }
        Thread.sleep(1000L * Integer.getInteger("listen", 10));
        connection.disconnect();
    }

    private static void send(XMPPConnection connection, String driver, String xml) {
        if (xml.trim().length() > 0) {
            Message message = new Message(driver, Message.Type.chat);
            message.setBody(xml.trim());
            connection.sendPacket(message);
            System.out.println("sent to " + driver + ": " + xml.trim());
        }
    }
}
