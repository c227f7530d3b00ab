package pl.dordero.spedycja.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

import pl.dordero.spedycja.R;
import pl.dordero.spedycja.background.ConnectionServiceStatus;
import pl.dordero.spedycja.chat.Chat;
import pl.dordero.spedycja.chat.ChatMessageListener;
import pl.dordero.spedycja.model.ChatMessage;
import pl.dordero.spedycja.model.DataStore;

/**
 * The Chat's main class.
 * 
 */
public class ChatActivity extends AbstractConnectionAwareActivity implements View.OnClickListener, ChatMessageListener {

    private final Logger log = Logger.getLogger(getClass());

    /** The Chat's chat messages list */
    private List<ChatMessage> chatMessages = new LinkedList<ChatMessage>();
    /** Id of the current {@link Chat} */
    private String chatId;
    /** The current {@link Chat} */
    private Chat chat;

    /** This chat's list view */
    private ListView chatListView;
    /** This chat's adapter */
    private ChatAdapter chatAdapter;

    /** The current messages limit */
    private long currentLimit = 100;
    /**
     * True to scroll to top of the list after it's loaded: used when the user clicks on 'load more' button at the list's
     * top.
     */
    private boolean scrollToTop = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.chat);

	// The launching intent must carry extras with a "chatId" string; getExtras() without extras
	// ends in a NullPointerException here.
	chatId = getIntent().getExtras().getString("chatId");

	chatListView = (ListView) findViewById(R.id.chat_list_view);

	ImageButton chatButton = (ImageButton) findViewById(R.id.send_button);
	chatButton.setOnClickListener(this);

	ImageButton closeButton = (ImageButton) findViewById(R.id.close_button);
	closeButton.setOnClickListener(this);
	
	// The dialog uses the topmost parent's context; see getDialogContext.
	progress = new ProgressDialog(getDialogContext());
	progress.setMessage(getApplicationContext().getString(R.string.loading_label));

	log.debug("DorderoSpedycjaActivity created");
    }

    @Override
    public void onClick(View v) {
	if (v.getId() == R.id.send_button) {
	    onSendButtonClick(v);
	} else if (v.getId() == R.id.close_button) {
	    onCloseButtonClick(v);
	}
    }

    /**
     * Send button clicked: send a message. If not connected, log an error
     */
    private void onSendButtonClick(View v) {
	EditText et = (EditText) findViewById(R.id.send_text_input);
	// Requires the service bind to have completed, since connectionService is null before
	// onServiceConnected.
	if (connectionService.status() != ConnectionServiceStatus.CONNECTED) {
	    log.error("Chat: not connected!");
	} else {
	    String text = et.getText().toString();
	    // Whitespace-only text is not sent, but the input is still cleared below.
	    if (!text.trim().equals("")) {
		Message message = chat.sendMessage(text);
		ChatMessage chatMessage = new ChatMessage();
		// The sent message is added to the list locally. Bare addresses drop the resource, e.g.
		// "a@b/res" becomes "a@b".
		chatMessage.messageFrom = StringUtils.parseBareAddress(message.getFrom());
		chatMessage.messageTo = StringUtils.parseBareAddress(message.getTo());
		chatMessage.messageBody = message.getBody();
		chatMessage.timestamp = new Date();
		chatMessages.add(chatMessage);
		chatAdapter.notifyDataSetChanged();
	    }
	    et.setText("");
	}
    }

    /**
     * Close button clicked: close this chat and remove itself as a listener
     */
    private void onCloseButtonClick(View v) {
	((MainActivity) getParent()).closeChat(chat);
	// The listener is removed before ending the chat, so no further processMessage calls reach
	// this activity.
	chat.removeMessageListener(this);
	connectionService.getChatCommunicationManager().endChat(chat);
    }

    /**
     * Create a new {@link ChatMessage} from message and add it to {@link #chatMessages}.
     */
    @Override
    public void processMessage(final Chat chat, final Message message) {
	// Messages can arrive off the UI thread; the list and adapter are touched only on the UI
	// thread.
	runOnUiThread(new Runnable() {

	    @Override
	    public void run() {
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.messageFrom = StringUtils.parseBareAddress(message.getFrom());
		chatMessage.messageTo = StringUtils.parseBareAddress(message.getTo());
		chatMessage.messageBody = message.getBody();
		chatMessage.timestamp = new Date();
		chatMessages.add(chatMessage);
		chatAdapter.notifyDataSetChanged();
		((MainActivity) getParent()).setCurrentChat(chat);

	    }
	});
    }

    /**
     * Get the {@link Chat} from the chat communication manager and set the {@link #chatAdapter}.
     */
    @Override
    public void onConnectionServiceConnected() {
	super.onConnectionServiceConnected();

	// The chat is looked up by the id from the intent, and the listener is attached before history
	// is loaded.
	chat = connectionService.getChatCommunicationManager().getChat(chatId);
	chat.addMessageListener(this);

	runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
                // The adapter wraps chatMessages itself, so changes to that list followed by
                // notifyDataSetChanged update the view.
                chatAdapter = new ChatAdapter(ChatActivity.this, getApplicationContext(), chatMessages);
                chatListView.setAdapter(chatAdapter);
                // The first load starts only after the adapter exists; chat is set by then, and
                // the task reads it.
                new ChatMessagesLoadTask().execute();
	    }
	});
    }

    /**
     * Removes this activity as the chat's listener, however it is destroyed.
     */
    @Override
    protected void onDestroy() {
	if (chat != null) {
	    chat.removeMessageListener(this);
	}
	super.onDestroy();
    }

    /**
     * Return the dialog's context: the topmost parent activity (tab host), or this activity if it has no parent.
     */
    private Context getDialogContext() {
	Activity topParent = this;
	while (topParent.getParent() != null) {
	    topParent = topParent.getParent();
	}
	return topParent;
    }

    private ProgressDialog progress;
    
    /**
     * Load more button from the list clicked: increase the {@link #currentLimit} and scroll back to the top of the list.
     */
    public void loadMoreClicked() {
	// Reloads everything from offset 0 with a larger limit, e.g. 100 shown gives a limit of 200.
	currentLimit = chatMessages.size() + 100;
	scrollToTop = true;
	new ChatMessagesLoadTask().execute();
    }

    /**
     * Load the chat messages from the DB in a different thread from the main thread.
     */
    class ChatMessagesLoadTask extends AsyncTask<Void, Void, Void> {

	List<ChatMessage> dbChatMessages;

	public void onPreExecute() {
	    progress.show();
	}

	@Override
	protected Void doInBackground(Void... unused) {
	    // Runs off the UI thread and reads chat and currentLimit, set before execute().
	    DataStore dataStore = DataStore.instanceForContext(getApplicationContext());
	    dbChatMessages = dataStore.listChatMessagesByParticipantWithLimitAndOffsetOrderByTimestamp(
		    StringUtils.parseBareAddress(chat.getParticipant()), currentLimit, 0);
	    return null;
	}

	public void onPostExecute(Void unused) {
	    progress.dismiss();
	    
	    // The size is taken before the list is replaced; it is used to find where the older rows
	    // end.
	    int previousSize = chatMessages.size();
	    
	    chatMessages.clear();
	    chatMessages.addAll(dbChatMessages);
	    // The adapter can be null if this task finished before onConnectionServiceConnected
	    // created it.
	    if (chatAdapter != null) {
		chatAdapter.notifyDataSetChanged();
	    }

	    if (scrollToTop) {
		// The position equals the number of rows added, e.g. 100 before and 200 after gives
		// position 100.
		final int position = chatMessages.size() - previousSize;
		
		// Posted so the selection is applied after the list view has handled the data change.
		chatListView.post(new Runnable() {
		    public void run() {
	                chatListView.setSelection(position);
	                scrollToTop = false;
		    }
		});
	    }
	}
    }
}
