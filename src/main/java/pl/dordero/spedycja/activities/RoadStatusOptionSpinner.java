/*
 * Replaces the spinner's own popup with RoadStatusOptionSpinnerDialog. performClick opens the
 * dialog at the current position, with this spinner as its delegate. Save moves the selection and
 * stores the comment, and either button closes the dialog.
 */
package pl.dordero.spedycja.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.Spinner;

import pl.dordero.spedycja.model.Option;

/**
 * A spinner whose click opens RoadStatusOptionSpinnerDialog; the dialog's save keeps the chosen
 * option and the comment given with it.
 */
public class RoadStatusOptionSpinner extends Spinner implements RoadStatusOptionSpinnerDialog.StatusOptionSpinnerDialogDelegate {

	/**
	 * Stays null until the first save, and cancel keeps the previous selection and comment.
	 */
	private String comment;
	private RoadStatusOptionSpinnerDialog dialog;

	public RoadStatusOptionSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean performClick() {
		dialog = new RoadStatusOptionSpinnerDialog(getContext(), getSelectedItemPosition(), (ListAdapter) getAdapter(), this, null);
		dialog.show();
		return true;
	}

	public Option getOption() {
		return (Option) getSelectedItem();
	}

	public String getComment() {
		return comment;
	}

	@Override
	public void onSaveClicked(int position, String comment) {
		setSelection(position);
		this.comment = comment;
		dialog.dismiss();
	}

	@Override
	public void onCancelClicked() {
		dialog.dismiss();
	}

	@Override
	public void onItemSelected(int position) {
	}
}
