/*
 * Dialog for picking a road status option from a list, with a comment that some options require.
 * The chosen index is kept in inPosition, and the adapter's item at that index is read as an
 * Option both on tap, to show or hide the comment inputs, and on save, to decide whether a
 * non-empty comment must be supplied. A non-empty operator comment passed to the constructor is
 * shown in a prefixed label. Taps, save and cancel are all reported to the delegate.
 */
package pl.dordero.spedycja.activities;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import pl.dordero.spedycja.R;
import pl.dordero.spedycja.model.Option;
import pl.dordero.spedycja.utils.StringUtils;

/**
 * 
 * @brief Utility class used to better implement Status spinners. Used for keep
 *        up with the consistency of displayed spinner options.
 */
public class RoadStatusOptionSpinnerDialog extends Dialog implements
		AdapterView.OnItemClickListener {
	interface StatusOptionSpinnerDialogDelegate {
		void onSaveClicked(int position, String comment);

		void onCancelClicked();

		void onItemSelected(int position);
	}

	private StatusOptionSpinnerDialogDelegate delegate;
	private int inPosition;
	private ListAdapter adapter;

	/**
	 * initialPosition must be a valid adapter index, because save reads that item directly when
	 * the user taps no row.
	 */
	RoadStatusOptionSpinnerDialog(Context inContext, int initialPosition,
			ListAdapter inSpinnerAdapter,
			StatusOptionSpinnerDialogDelegate delegate, String comment) {
		super(inContext);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.status_spinner);
		this.delegate = delegate;
		this.adapter = inSpinnerAdapter;
		this.inPosition = initialPosition;

		final ListView lList = (ListView) this.findViewById(R.id.list);
		lList.setAdapter(inSpinnerAdapter);
		lList.setOnItemClickListener(this);
		lList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lList.setSelection(inPosition);
		// Posted to run after layout; it reapplies the selection and checks the starting row so
		// the single-choice highlight appears.
		lList.post(new Runnable() {
			@Override
			public void run() {
				lList.setSelection(inPosition);
				lList.setItemChecked(inPosition, true);
			}
		});

		final Button saveButton = (Button) this.findViewById(R.id.save_btn);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null) {
					// Adapter items must be Option instances for this cast to succeed.
					Option setStatus = (Option) adapter.getItem(inPosition);

					// The comment field is checked only for options that require it; for any other
					// option null is sent, even if text was typed earlier.
					if (setStatus.commentRequired) {
						EditText commentEditText = (EditText) findViewById(R.id.comment);
						if (StringUtils.isEmpty(commentEditText.getText()
								.toString())) {
							commentEditText
									.setError(getContext()
											.getString(
													R.string.status_required_field_label));
						} else {
							delegate.onSaveClicked(inPosition,
									commentEditText.getText().toString());
						}
					} else {
						delegate.onSaveClicked(inPosition, null);
					}
				}
			}
		});

		final Button cancelButton = (Button) this.findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null) {
					delegate.onCancelClicked();
				}
			}
		});

		// Example: a comment X yields the operator-comment label string followed by a colon, a
		// space and X.
		if (!StringUtils.isEmpty(comment)) {
			TextView commentTextView = (TextView) this
					.findViewById(R.id.operator_comment_label);
			commentTextView.setVisibility(View.VISIBLE);
			commentTextView.setText(getContext().getString(
					R.string.status_operator_comment_label)
					+ ": "
					+ comment);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> inParent, View inView,
			int inPosition, long inId) {
		this.inPosition = inPosition;

		// The comment inputs are shown or hidden before the delegate is told, so they are already
		// in their new state when the callback runs.
		Option setStatus = (Option) adapter.getItem(inPosition);

		if (setStatus.commentRequired) {
			this.findViewById(R.id.comment_label).setVisibility(View.VISIBLE);
			this.findViewById(R.id.comment).setVisibility(View.VISIBLE);

		} else {
			this.findViewById(R.id.comment_label).setVisibility(View.GONE);
			this.findViewById(R.id.comment).setVisibility(View.GONE);
		}

		if (delegate != null) {
			delegate.onItemSelected(inPosition);
		}
	}
}
