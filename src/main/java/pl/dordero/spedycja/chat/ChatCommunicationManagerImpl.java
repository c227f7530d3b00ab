/*
 * Tracks XMPP chats in a map keyed by thread ID and caches the operator chat. It registers itself
 * as listener of the ChatManager it builds around the connection. chatCreated adds each reported
 * chat to the map and broadcasts CHAT_STARTED. Both message callbacks store the message as a
 * ChatMessage in the DataStore. Chat state is guarded by this instance's lock.
 */
package pl.dordero.spedycja.chat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

import pl.dordero.spedycja.R;
import pl.dordero.spedycja.model.ChatMessage;
import pl.dordero.spedycja.model.DataStore;

/**
 * For simplicity - 1 chat is 1 thread
 * 
 *
 */
public class ChatCommunicationManagerImpl implements ChatCommunicationManager,ChatManagerListener{

	/**
	 * Lazily created by getOperatorChat and cleared by endChat. It is not itself added to chatMap.
	 */
	private Chat operatorChat;
	private Map<String, Chat> chatMap = new HashMap<String, Chat>();
	private DataStore dataStore;
	private ChatManager chatManager;
	private Context context;
	
	public ChatCommunicationManagerImpl(Context applicationContext,XMPPConnection xmppConnection) {
		context=applicationContext;
		dataStore=DataStore.instanceForContext(applicationContext);
		chatManager=new ChatManager(xmppConnection);
		chatManager.addChatListener(this);
	}
	
	@Override
	public synchronized void chatCreated(Chat chat, boolean createdLocally) {
		// A chat reported again with the same thread ID replaces the earlier entry.
		chatMap.put(chat.getThreadID(), chat);
		/* notify engine that there is new (chat) thread */
		Intent i = new Intent();
		i.setAction("pl.dordero.spedycja.CHAT_STARTED");
		i.setPackage(context.getPackageName());
		i.putExtra("pl.dordero.spedycja.CHAT_ID", chat.getThreadID());
		// This is an ordered broadcast to this app's own receivers. They get the thread ID under
		// the CHAT_ID extra.
		context.sendOrderedBroadcast(i,null);
	}

	@Override
	public synchronized Chat getChat(String chatId) {
		return chatMap.get(chatId);
	}

	@Override
	public synchronized Chat getOperatorChat() {
		// The cached chat is reused until endChat clears it, even if the operator JID preference
		// changes meanwhile.
		if(operatorChat!=null){
			return operatorChat;
		}
		SharedPreferences prefs = context.getSharedPreferences(
				context.getResources().getString(R.string.dordero_spedycja_prefs),
				Context.MODE_PRIVATE);
		String operatorJid = prefs.getString(context.getResources().getString(
				R.string.prefs_operator_jid), "");
		operatorChat= chatManager.createChat(operatorJid, null);
		return operatorChat;
	}

	@Override
	public synchronized Chat getOrCreateChatByJid(String jid) {
		// Matching is exact string equality, so a participant "a@host/res" does not match
		// "a@host", and a new chat is created.
		for(Chat chat:getOpenChats()){
			if(chat.getParticipant().equals(jid)){
				return chat;
			}
		}
		// The new chat is not put into chatMap here; the map only gains entries through
		// chatCreated.
		return chatManager.createChat(jid, null);
	}
	@Override
	public synchronized List<Chat> getOpenChats() {
		// Returns a copy, so callers can iterate without holding the lock while chats are added or
		// ended.
		return new LinkedList<Chat>(chatMap.values());
	}

	@Override
	public synchronized void endChat(Chat chat) {
		chatMap.remove(chat.getThreadID());
		chatManager.endChat(chat);
		// Clearing the cache makes the next getOperatorChat create a fresh operator chat.
		if(chat.equals(operatorChat)){
			operatorChat=null;
		}
	}

	public ChatManager getChatManager() {
		return chatManager;
	}

	@Override
	public void deliverMessage(Chat chat, Message message) {
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.messageFrom = StringUtils.parseBareAddress(message.getFrom());
		chatMessage.messageTo = StringUtils.parseBareAddress(message.getTo());
		chatMessage.messageBody = message.getBody();
		chatMessage.timestamp = new Date();
		dataStore.insertChatMessage(chatMessage);
	}

	@Override
	public void sendMessage(Chat chat, Message message) {
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.messageFrom = StringUtils.parseBareAddress(message.getFrom());
		chatMessage.messageTo = StringUtils.parseBareAddress(message.getTo());
		chatMessage.messageBody = message.getBody();
		chatMessage.timestamp = new Date();
		dataStore.insertChatMessage(chatMessage);
	}
}
