/*
 * Shows a titleless dialog that lists the adapter's statuses in single-choice mode, with the
 * initial position preselected, and reports row taps, save and cancel to a delegate. The chosen
 * row is held in inPosition: the constructor seeds it, onItemClick overwrites it, and the save
 * button sends its current value with a null comment. None of these handlers dismisses the dialog;
 * that is left to the delegate's callbacks.
 */
package pl.dordero.spedycja.activities;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import pl.dordero.spedycja.R;

public class OrderStatusSpinnerDialog extends Dialog implements AdapterView.OnItemClickListener
{
	/**
	 * Callbacks to the owner; each position is an index into the adapter passed to the
	 * constructor.
	 */
	interface StatusSpinnerDialogDelegate
	{
		void onSaveClicked(int position, String comment);
		void onCancelClicked();
		void onItemSelected(int position);
	}

	private int			inPosition;
	private ListAdapter adapter;
	private StatusSpinnerDialogDelegate delegate;

	OrderStatusSpinnerDialog(Context inContext, int initialPosition, ListAdapter inSpinnerAdapter,
			StatusSpinnerDialogDelegate delegate)
	{
		super(inContext);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.status_spinner);
		this.delegate = delegate;
		adapter = inSpinnerAdapter;
		inPosition = initialPosition;

		final ListView lList = (ListView) this.findViewById(R.id.list);
		lList.setAdapter(inSpinnerAdapter);
		lList.setOnItemClickListener(this);
		lList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lList.setSelection(inPosition);
		// Posted so it runs once the list is attached and laid out; it reapplies the selection and
		// checks the row so the single-choice highlight shows the starting status.
		lList.post(new Runnable()
		{
			@Override
			public void run()
			{
				lList.setSelection(inPosition);
				lList.setItemChecked(inPosition, true);
			}
		});

		final Button saveButton = (Button) this.findViewById(R.id.save_btn);
		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(delegate != null)
				{
					// Sends the last tapped row, or initialPosition if nothing was tapped; this
					// dialog collects no comment.
					delegate.onSaveClicked(inPosition, null);
				}
			}
		});

		final Button cancelButton = (Button) this.findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(delegate != null)
				{
					delegate.onCancelClicked();
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> inParent, View inView, int inPosition, long inId)
	{
		// The parameter shadows the field, hence the explicit this.
		this.inPosition = inPosition;
		if(delegate != null)
		{
			delegate.onItemSelected(inPosition);
		}
		// Hides the comment inputs that the status_spinner layout contains, since a plain order
		// status takes no comment.
		this.findViewById(R.id.comment_label).setVisibility(View.GONE);
		this.findViewById(R.id.comment).setVisibility(View.GONE);
	}
}
