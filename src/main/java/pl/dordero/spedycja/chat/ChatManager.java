/*
 * Routes chat traffic for one XMPP connection. The constructor installs a listener that passes
 * only non-protocol messages with a body and a chat or normal type. An incoming message finds its
 * Chat by thread ID, then by bare sender, or else gets a new Chat. Manager listeners see it before
 * the chat's own listeners.
 */
package pl.dordero.spedycja.chat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.NotFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

import pl.dordero.spedycja.smack.DorderoMessageFilter;

/**
 * Keeps the person-to-person chats of a connection. An incoming chat message (never a protocol
 * message) goes to the chat of its thread or its sender, which is created when there is none.
 */
public class ChatManager {

    private final XMPPConnection connection;
    /**
     * The map is keyed by thread ID and is concurrent, so lookups can run while chats are created
     * or ended on another thread.
     */
    private final Map<String, Chat> chats = new ConcurrentHashMap<String, Chat>();
    private final List<ChatManagerListener> listeners = new CopyOnWriteArrayList<ChatManagerListener>();

    public ChatManager(XMPPConnection connection) {
        this.connection = connection;
        PacketFilter chatFilter = new AndFilter(new PacketFilter() {
            public boolean accept(Packet packet) {
                if (!(packet instanceof Message)) {
                    return false;
                }
                Message message = (Message) packet;
                return message.getBody() != null
                        && (message.getType() == Message.Type.chat || message.getType() == Message.Type.normal);
            }
        }, new NotFilter(new DorderoMessageFilter()));
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                // The cast holds because chatFilter admits only Message packets.
                messageReceived((Message) packet);
            }
        }, chatFilter);
    }

    public void addChatListener(ChatManagerListener listener) {
        listeners.add(listener);
    }

    public Chat createChat(String jid, ChatMessageListener listener) {
        // A locally created chat always gets a random six-character thread ID, so two chats with
        // the same participant get separate entries.
        Chat chat = new Chat(this, jid, StringUtils.randomString(6));
        chat.addMessageListener(listener);
        addChat(chat, true);
        return chat;
    }

    public void endChat(Chat chat) {
        // Only the map entry is removed. A later message from this sender may create a fresh Chat.
        chats.remove(chat.getThreadID());
    }

    private void addChat(Chat chat, boolean createdLocally) {
        chats.put(chat.getThreadID(), chat);
        for (ChatManagerListener listener : listeners) {
            listener.chatCreated(chat, createdLocally);
        }
    }

    private void messageReceived(Message message) {
        // The bare address drops the resource, so user@host/resource is matched as user@host.
        String from = StringUtils.parseBareAddress(message.getFrom());
        Chat chat = message.getThread() != null ? chats.get(message.getThread()) : null;
        if (chat == null) {
            // Without a known thread, the loop keeps the last open chat whose participant matches
            // in the map's iteration order. With several such chats, which one wins is not fixed.
            for (Chat open : chats.values()) {
                if (open.getParticipant().equals(from)) {
                    chat = open;
                }
            }
        }
        if (chat == null) {
            // The sender's thread ID is kept when present, so replies carry it and later messages
            // match by thread.
            chat = new Chat(this, from, message.getThread() != null ? message.getThread() : StringUtils.randomString(6));
            addChat(chat, false);
        }
        for (ChatManagerListener listener : listeners) {
            listener.deliverMessage(chat, message);
        }
        chat.deliver(message);
    }

    void sendMessage(Chat chat, Message message) {
        message.setFrom(connection.getUser());
        connection.sendPacket(message);
        for (ChatManagerListener listener : listeners) {
            listener.sendMessage(chat, message);
        }
    }
}
