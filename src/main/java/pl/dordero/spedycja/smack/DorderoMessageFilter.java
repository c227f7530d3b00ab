/*
 * Tells protocol messages from chat. A Message passes only when its body, after trimming
 * whitespace, starts with the protocol root tag. Other packets and bodiless messages fail.
 */
package pl.dordero.spedycja.smack;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * Accepts the protocol messages: messages whose body is a dordero_message.
 */
public class DorderoMessageFilter implements PacketFilter {

    public boolean accept(Packet packet) {
        if (packet instanceof Message) {
            String body = ((Message) packet).getBody();
            return body != null && body.trim().startsWith("<dordero_message");
        }
        return false;
    }
}
