/*
 * Turns the back key into a yes/no dialog: the positive button finishes the activity, and the
 * negative button only closes the dialog.
 */
package pl.dordero.spedycja.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;

import pl.dordero.spedycja.R;

/**
 * An activity class that shows a dialog when the back key is pressed.
 * 
 */
public class ExitActivity extends Activity {

	private static final int EXIT_DIALOG = 1;
	
	public void onBackPressed() {
		// The managed-dialog API calls onCreateDialog the first time this id is shown and reuses
		// that dialog afterwards.
		showDialog(EXIT_DIALOG);
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        Resources resources = getResources();

        switch(id) {
		case EXIT_DIALOG:
	        dialogBuilder.setTitle(resources.getString(R.string.exit_dialog_question));
	        dialogBuilder.setNegativeButton(resources.getString(R.string.exit_dialog_negative), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					// Do nothing
				}
			});
	        dialogBuilder.setPositiveButton(resources.getString(R.string.exit_dialog_positive), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					ExitActivity.this.finish();
				}
			});
	        dialog = dialogBuilder.create();
			break;
		default:
			// Any id other than the exit dialog gets no dialog.
			dialog = null;
		}
		
		return dialog;
	}
}
