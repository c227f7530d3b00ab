/*
 * Holds one conversation's thread ID, participant and message listeners. sendMessage builds a chat
 * message and passes it to ChatManager to send, and ChatManager calls deliver for each incoming
 * message.
 */
package pl.dordero.spedycja.chat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Message;

/**
 * One person-to-person conversation, known by its thread ID and its participant's JID.
 */
public class Chat {

    private final ChatManager chatManager;
    private final String threadID;
    private final String participant;
    /**
     * Copy-on-write lets deliver iterate while listeners are added or removed on another thread.
     */
    private final List<ChatMessageListener> listeners = new CopyOnWriteArrayList<ChatMessageListener>();

    Chat(ChatManager chatManager, String participant, String threadID) {
        this.chatManager = chatManager;
        this.participant = participant;
        this.threadID = threadID;
    }

    public String getThreadID() {
        return threadID;
    }

    public String getParticipant() {
        return participant;
    }

    /**
     * Sends text to the participant and returns the sent message, with from, to and body set.
     */
    public Message sendMessage(String text) {
        // The sender is not set here; ChatManager.sendMessage fills it in with the connection's
        // user before sending.
        Message message = new Message(participant, Message.Type.chat);
        message.setThread(threadID);
        message.setBody(text);
        chatManager.sendMessage(this, message);
        return message;
    }

    public void addMessageListener(ChatMessageListener listener) {
        // Null and an already registered listener are ignored, so no listener receives a message
        // twice.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(ChatMessageListener listener) {
        listeners.remove(listener);
    }

    void deliver(Message message) {
        for (ChatMessageListener listener : listeners) {
            listener.processMessage(this, message);
        }
    }
}
