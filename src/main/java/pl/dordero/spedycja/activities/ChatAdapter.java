/*
 * Turns a list of chat messages into list rows, with a message row for each message and, once the
 * list holds 100 or more entries, one extra "load more" row at the top whose click calls the
 * activity's loadMoreClicked. The adapter keeps the caller's list by reference and reads it on
 * every count or item request, so the owner must call notifyDataSetChanged after changing that
 * list.
 */
package pl.dordero.spedycja.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

import pl.dordero.spedycja.R;
import pl.dordero.spedycja.model.ChatMessage;

/**
 * The adapter for messages in the {@link ChatActivity}'s list view.
 */
public class ChatAdapter extends BaseAdapter {

    private ChatActivity chatActivity;
    private Context context;
    private List<ChatMessage> messages;
    private SimpleDateFormat dateFormat;

    public ChatAdapter(ChatActivity chatActivity, Context context, List<ChatMessage> objects) {
	super();
	this.chatActivity = chatActivity;
	this.context = context;
	this.messages = objects;
	// The date pattern comes from a string resource, so one formatter is built once here and
	// reused for every row.
	this.dateFormat = new SimpleDateFormat(context.getString(R.string.chat_date_format));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	View view;
	Object item = getItem(position);

	if (item instanceof ChatMessage) {
	    ChatMessage chatMessage = (ChatMessage) item;

	    // BaseAdapter reports a single view type, so a recycled view may be either layout; it is
	    // reused only if it has this layout's child view.
	    if (convertView == null || convertView.findViewById(R.id.chat_user_jid_and_date) == null) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.chat_row, parent, false);
	    } else {
		view = convertView;
	    }

	    TextView jidTextView = (TextView) view.findViewById(R.id.chat_user_jid_and_date);
	    // StringUtils.parseName keeps only the part of the address before '@', so the header reads
	    // as name, " / ", then the formatted time.
	    jidTextView.setText(StringUtils.parseName(chatMessage.messageFrom) + " / " + dateFormat.format(chatMessage.timestamp));
	    TextView bodyTextView = (TextView) view.findViewById(R.id.chat_body);
	    bodyTextView.setText(chatMessage.messageBody);
	} else {
	    // The same layout check as for message rows, here looking for the load-more label.
	    if (convertView == null || convertView.findViewById(R.id.chat_load_more_label) == null) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.chat_load_more_row, parent, false);
	    } else {
		view = convertView;
	    }

	    TextView loadMoreLabel = (TextView) view.findViewById(R.id.chat_load_more_label);
	    loadMoreLabel.setText(context.getString(R.string.chat_load_more));

	    // A new listener is set each time, because a recycled row may have been bound before.
	    view.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    chatActivity.loadMoreClicked();
		}
	    });
	}

	return view;
    }

    @Override
    public int getCount() {
	// At 100 messages or more, one slot is added for the load-more row, so 150 messages give 151
	// rows.
	return messages.size() < 100 ? messages.size() : messages.size() + 1;
    }

    @Override
    public Object getItem(int position) {
	// With 100 or more messages, row 0 returns a plain String, which getView treats as the
	// load-more row, and every other row is shifted by one. For 150 messages, row 1 maps to
	// message 0 and row 150 maps to message 149.
	return messages.size() < 100 ? messages.get(position) : position != 0 ? messages
		.get(position - 1) : "Load more";
    }

    @Override
    public long getItemId(int position) {
	return position;
    }
}
