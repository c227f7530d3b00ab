/*
 * Shows the user's chats in one of two modes, chosen by a boolean in the app's shared preferences.
 * In the default mode it lists every other chat participant, and clicking one gets or creates that
 * chat and announces it in an ordered broadcast. In full mode it lists stored messages up to a
 * limit that grows by 100 with each "load more" click. Flipping the toggle first saves the new
 * mode, then rebuilds the whole view, and each rebuild starts the matching background load, which
 * shows the shared progress dialog until its results are set into the list.
 */
package pl.dordero.spedycja.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

import pl.dordero.spedycja.R;
import pl.dordero.spedycja.chat.Chat;
import pl.dordero.spedycja.model.ChatMessage;
import pl.dordero.spedycja.model.DataStore;

/**
 * The chat history activity: display all discusions of the user.
 * 
 */
public class ChatHistoryActivity extends AbstractConnectionAwareActivity {

    /** The view for the {@link ListView} */
    private ListView chatHistoryListView;
    /** True if the screen is in full-history mode */
    private boolean fullHistoryMode;
    /** The loaded {@link ChatMessage} list in full-history mode */
    private List<ChatMessage> chatMessages;
    /**
     * This one dialog is shared by both load tasks: each shows it before loading and dismisses it
     * after.
     */
    private ProgressDialog progress;

    /**
     * The number of messages requested in full mode. It starts at 100 and is raised by
     * loadMoreClicked.
     */
    private long currentLimit = 100;

    /**
     * Set by loadMoreClicked so the next full load scrolls to where the earlier messages now sit.
     * It is cleared after that scroll.
     */
    private boolean scrollToTop = false;

    /**
     * Check whether the full-history mode is on and change the layout accordingly
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	// The dialog is created before setupViewBasedOnMode, because the load task that method starts
	// shows it in onPreExecute.
	progress = new ProgressDialog(getDialogContext());
	progress.setMessage(getApplicationContext().getString(R.string.loading_label));

	setupViewBasedOnMode();
    }

    /**
     * Reads the mode, sets the matching layout and starts its load task. Each call replaces the
     * content view, so it is also the way the screen is rebuilt after a toggle.
     */
    private void setupViewBasedOnMode() {
	SharedPreferences prefs = getApplicationContext().getSharedPreferences(
		getApplicationContext().getResources().getString(R.string.dordero_spedycja_prefs), Context.MODE_PRIVATE);
	// When the preference is absent, the participant list mode is used.
	fullHistoryMode = prefs.getBoolean(getResources().getString(R.string.prefs_full_history_mode), false);

	if (fullHistoryMode) {
	    setContentView(R.layout.chat_full_history);

	    chatHistoryListView = (ListView) findViewById(R.id.chat_full_history_list_view);
	    new ChatFullHistoryLoadTask().execute();
	} else {
	    setContentView(R.layout.chat_history);

	    chatHistoryListView = (ListView) findViewById(R.id.chat_history_view);
	    new ChatHistoryLoadTask().execute();
	}

	// The toggle is looked up after setContentView, so it is the one in the layout just set, and
	// it is synced to the saved mode.
	ToggleButton toggleButton = (ToggleButton) findViewById(R.id.chat_show_all_toggle);
	toggleButton.setChecked(fullHistoryMode);

	// The listener is attached after setChecked, so syncing the toggle does not trigger a rebuild.
	// Each rebuild attaches a fresh listener to the new toggle.
	toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The preference must be written first, because setupViewBasedOnMode reads the mode back
		// from preferences.
		fullHistoryToggled();
		setupViewBasedOnMode();
	    }
	});
    }

    /**
     * Return the topmost parent activity (tab host), or this activity if it has no parent.
     */
    private Context getDialogContext() {
        // Walks up getParent until it reaches an activity with no parent, which becomes the
        // context for the progress dialog.
        Activity topParent = this;
        while (topParent.getParent() != null) {
            topParent = topParent.getParent();
        }
        return topParent;
    }

    /**
     * An {@link ArrayAdapter} for the row in the {@link ChatHistoryActivity} list.
     */
    class ChatHistoryAdapter extends ArrayAdapter<String> {

	Context context;

	public ChatHistoryAdapter(Context context, List<String> objects) {
	    super(context, 0, objects);
	    this.context = context;
	    setNotifyOnChange(true);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View row;

	    // This adapter has only one row layout, so any recycled view can be reused as it is.
	    if (convertView == null) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		row = inflater.inflate(R.layout.chat_history_row, parent, false);
	    } else {
		row = convertView;
	    }

	    // The address is captured as final so the click listener built below opens the participant
	    // of this row.
	    final String jid = getItem(position);
	    TextView jidTextView = (TextView) row.findViewById(R.id.chat_history_jid);
	    // Only the part of the address before '@' is shown.
	    jidTextView.setText(StringUtils.parseName(jid));

	    row.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    historyRowClicked(jid);
		}
	    });

	    return row;
	}
    }

    /**
     * Do an intent to start a discussion with jid.
     */
    private void historyRowClicked(String jid) {
	// Does nothing unless the service supplies a chat communication manager.
	if (connectionService.getChatCommunicationManager() != null) {
	    Chat chat = connectionService.getChatCommunicationManager().getOrCreateChatByJid(jid);

	    Intent i = new Intent();
	    // Announces the chat by action and thread id as an ordered broadcast to this app's own
	    // receivers.
	    i.setAction("pl.dordero.spedycja.CHAT_STARTED");
	    // Limiting the intent to this package keeps the ordered broadcast within this app's
	    // receivers.
	    i.setPackage(getPackageName());
	    i.putExtra("pl.dordero.spedycja.CHAT_ID", chat.getThreadID());
	    getApplicationContext().sendOrderedBroadcast(i, null);
	}
    }

    /**
     * The {@link AsyncTask} to load the list from the DB.
     */
    class ChatHistoryLoadTask extends AsyncTask<Void, Void, Void> {

	List<String> jids;

	@Override
	public void onPreExecute() {
	    progress.show();
	}

	@Override
	protected Void doInBackground(Void... unused) {
	    SharedPreferences prefs = getApplicationContext().getSharedPreferences(
		    getApplicationContext().getResources().getString(R.string.dordero_spedycja_prefs),
		    Context.MODE_PRIVATE);

	    // The user's own address is rebuilt from preferences so it can be left out of the
	    // participant list. A username of "user" with service name "host" becomes "user@host",
	    // while a name that already contains '@' is used unchanged.
	    String userJid = prefs.getString(getApplicationContext().getResources().getString(R.string.prefs_username), "");
	    if (userJid.indexOf("@") == -1) {
		userJid += "@" + prefs.getString(getApplicationContext().getResources().getString(R.string.prefs_service_name), "");
	    }

	    DataStore dataStore = DataStore.instanceForContext(getApplicationContext());
	    // The user's own address is excluded, so only the other chat participants are listed.
	    jids = dataStore.listChatParticipantsExcludingParticipant(userJid);
	    return null;
	}

	@Override
	public void onPostExecute(Void unused) {
	    // The adapter is built here on the UI thread, from the list loaded in the background.
	    chatHistoryListView.setAdapter(new ChatHistoryAdapter(getApplicationContext(), jids));
	    progress.dismiss();
	}
    }

    /**
     * Renders the full-mode message list, with the same 100-message threshold and leading
     * load-more row as the per-chat adapter. Clicking that row calls the outer activity's
     * loadMoreClicked.
     */
    public class ChatFullHistoryAdapter extends BaseAdapter {

	private Context context;
	private List<ChatMessage> messages;

	private SimpleDateFormat dateFormat;

	public ChatFullHistoryAdapter(Context context, List<ChatMessage> objects) {
	    super();
	    this.context = context;
	    this.messages = objects;
	    this.dateFormat = new SimpleDateFormat(context.getString(R.string.chat_date_format));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View view;
	    Object item = getItem(position);

	    if (item instanceof ChatMessage) {
		ChatMessage chatMessage = (ChatMessage) item;

		if (convertView == null || convertView.findViewById(R.id.chat_user_jid_and_date) == null) {
		    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    view = inflater.inflate(R.layout.chat_row, parent, false);
		} else {
		    view = convertView;
		}

		TextView jidTextView = (TextView) view.findViewById(R.id.chat_user_jid_and_date);
		// Unlike the participant rows, this shows the sender's full stored address next to the
		// time.
		jidTextView.setText(chatMessage.messageFrom + " / " + dateFormat.format(chatMessage.timestamp));
		TextView bodyTextView = (TextView) view.findViewById(R.id.chat_body);
		bodyTextView.setText(chatMessage.messageBody);
	    } else {
		if (convertView == null || convertView.findViewById(R.id.chat_load_more_label) == null) {
		    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    view = inflater.inflate(R.layout.chat_load_more_row, parent, false);
		} else {
		    view = convertView;
		}

		TextView loadMoreLabel = (TextView) view.findViewById(R.id.chat_load_more_label);
		loadMoreLabel.setText(context.getString(R.string.chat_load_more));

		view.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			loadMoreClicked();
		    }
		});
	    }

	    return view;
	}

	@Override
	public int getCount() {
	    // Reaching 100 messages adds one row for load more, so 100 messages give 101 rows.
	    return messages.size() < 100 ? messages.size() : messages.size() + 1;
	}

	@Override
	public Object getItem(int position) {
	    // Row 0 is the String "Load more" once there are 100 or more messages, and every later row
	    // maps to the message at the index one lower.
	    return messages.size() < 100 ? messages.get(position) : position != 0 ? messages
		    .get(position - 1) : "Load more";
	}

	@Override
	public long getItemId(int position) {
	    return position;
	}
    }

    class ChatFullHistoryLoadTask extends AsyncTask<Void, Void, Void> {

	/**
	 * The message count before this load, used to work out how far to scroll after a load-more.
	 */
	int previousSize = 0;

	@Override
	public void onPreExecute() {
	    progress.show();
	}

	@Override
	protected Void doInBackground(Void... unused) {
	    SharedPreferences prefs = getApplicationContext().getSharedPreferences(
		    getApplicationContext().getResources().getString(R.string.dordero_spedycja_prefs), Context.MODE_PRIVATE);

	    String userJid = prefs.getString(getApplicationContext().getResources()
		    .getString(R.string.prefs_username), "");
	    if (userJid.indexOf("@") == -1) {
		userJid += "@" + prefs.getString(getApplicationContext().getResources().getString(R.string.prefs_service_name), "");
	    }

	    // On the first load the list is still null, so previousSize stays 0.
	    if (chatMessages != null) {
		previousSize = chatMessages.size();
	    }
	    
	    DataStore dataStore = DataStore.instanceForContext(getApplicationContext());
	    // The field is replaced with a new list rather than refilled, which is why a new adapter
	    // is set in onPostExecute.
	    chatMessages = dataStore.listChatMessagesWithLimit(currentLimit);

	    return null;
	}

	@Override
	public void onPostExecute(Void unused) {

	    // The scroll target is the number of messages added. Going from 100 to 200 messages gives
	    // position 100.
	    if (scrollToTop) {
		final int position = chatMessages.size() - previousSize;
		
		// Posting delays the selection until after this method has set the new adapter below, so
		// it applies to the new rows.
		chatHistoryListView.post(new Runnable() {
		    public void run() {
			chatHistoryListView.setSelection(position);
			scrollToTop = false;
		    }
		});
	    }
	    
	    chatHistoryListView.setAdapter(new ChatFullHistoryAdapter(getApplicationContext(), chatMessages));
	    progress.dismiss();
	}
    }

    public void loadMoreClicked() {
	// The next limit is the current count plus 100, so 100 loaded messages give a limit of 200.
	currentLimit = chatMessages.size() + 100;
	scrollToTop = true;
	new ChatFullHistoryLoadTask().execute();
    }

    private void fullHistoryToggled() {
	// The new mode is taken from the toggle in the layout currently shown, which has already
	// changed its checked state.
	final ToggleButton historyModeToggleButton = (ToggleButton) findViewById(R.id.chat_show_all_toggle);

	SharedPreferences prefs = getApplicationContext().getSharedPreferences(
		getApplicationContext().getResources().getString(R.string.dordero_spedycja_prefs), Context.MODE_PRIVATE);
	SharedPreferences.Editor prefsEditor = prefs.edit();
	prefsEditor.putBoolean(getApplicationContext().getString(R.string.prefs_full_history_mode),
		historyModeToggleButton.isChecked());
	// commit writes the change before returning, so the read that follows in setupViewBasedOnMode
	// sees the new mode.
	prefsEditor.commit();
    }
}
