/*
 * Titleless dialog that asks for a comment before an order is terminated and hands that comment to
 * a delegate. Save calls onTerminateSaveClicked only when the comment field is non-empty;
 * otherwise it puts a required-field error on the field and the dialog stays open. Cancel goes
 * straight to the delegate.
 */
package pl.dordero.spedycja.activities;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import pl.dordero.spedycja.R;
import pl.dordero.spedycja.utils.StringUtils;

public class OrderTerminateDialog extends Dialog
{
	interface OrderTerminateDialogDelegate {
		void onTerminateSaveClicked(String comment);
		void onTerminateCancelClicked();
	}

	private OrderTerminateDialogDelegate delegate;

	OrderTerminateDialog(Context inContext, OrderTerminateDialogDelegate delegateVal) {
		super(inContext);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.order_deny);
		this.delegate = delegateVal;

		// Forces the comment label and field visible so the required comment can be typed.
		this.findViewById(R.id.comment_label).setVisibility(View.VISIBLE);
		this.findViewById(R.id.comment).setVisibility(View.VISIBLE);


		final Button saveButton = (Button) this.findViewById(R.id.save_btn);
			saveButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// With a null delegate the click does nothing, not even the empty-field check.
					if(delegate != null)
					{
						EditText commentEditText = (EditText) findViewById(R.id.comment);

						if(StringUtils.isEmpty(commentEditText.getText().toString())) {
							commentEditText.setError(getContext().getString(R.string.orders_required_field));
						} else {
							delegate.onTerminateSaveClicked(commentEditText.getText().toString());
						}
					}
				}
			});

			final Button cancelButton = (Button) this.findViewById(R.id.cancel_btn);
			cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
			public void onClick(View v) {
					if(delegate != null)
					{
						delegate.onTerminateCancelClicked();
					}
				}
			});
	}
}
