package pl.dordero.spedycja.chat;

import java.util.List;

/**
 * Tracks chat threads for the signed-in user, including the single operator chat.
 */
public interface ChatCommunicationManager {

	/**
	 * For simplicity, reference to service's thread is returned.
	 * 
	 * @param chatId
	 * @return
	 */
	public Chat getChat(String chatId);

	/**
	 * Returns operator chat thread. There is one thread per one source and
	 * destination JID.
	 * 
	 * @return
	 */
	public Chat getOperatorChat();

	/**
	 * Get or create chat by jid.
	 * 
	 * @param jid
	 * @return
	 */
	public Chat getOrCreateChatByJid(String jid);

	/**
	 * Callers may get a snapshot copy, so changing the list does not change tracked chats.
	 */
	public List<Chat> getOpenChats();

	public void endChat(Chat chat);

}
