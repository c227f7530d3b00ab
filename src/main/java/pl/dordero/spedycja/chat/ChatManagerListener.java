/*
 * Callbacks for chat creation and for messages received or sent within a chat.
 */
package pl.dordero.spedycja.chat;

import org.jivesoftware.smack.packet.Message;

public interface ChatManagerListener {
	void chatCreated(Chat chat, boolean createdLocally);

	void deliverMessage(Chat chat, Message message);
	void sendMessage(Chat chat, Message message);

}
