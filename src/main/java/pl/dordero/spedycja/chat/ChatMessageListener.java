/*
 * Single callback for handling a message together with its chat.
 */
package pl.dordero.spedycja.chat;

import org.jivesoftware.smack.packet.Message;

public interface ChatMessageListener {

	void processMessage(Chat chat, Message message);

}
