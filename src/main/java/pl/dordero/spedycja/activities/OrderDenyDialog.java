/*
 * Dialog that asks for a required comment when an order is denied. Save passes the comment to the
 * delegate, or marks the field with an error if it is empty. Cancel just notifies the delegate.
 * The dialog never dismisses itself, so the delegate must call dismiss.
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

public class OrderDenyDialog extends Dialog {

    private OrderDenyDialogDelegate delegate;
    
    OrderDenyDialog(Context inContext, OrderDenyDialogDelegate delegateVal) {
        super(inContext);
        
        // The no-title feature has to be requested before setContentView, which Android enforces.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.order_deny);
        
        delegate = delegateVal;
        
   	 	// The comment label and field are forced visible whatever the layout's default visibility
   	 	// is.
   	 	findViewById(R.id.comment_label).setVisibility(View.VISIBLE);
        findViewById(R.id.comment).setVisibility(View.VISIBLE);
        
        Button saveButton = (Button) findViewById(R.id.save_btn);
        saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a null delegate both buttons do nothing, not even validation.
				if (delegate != null) {
		        	EditText commentEditText = (EditText) findViewById(R.id.comment);
		        	// An empty comment keeps the dialog open with an error on the field, and the
		        	// delegate is not called.
		        	if (StringUtils.isEmpty(commentEditText.getText().toString())) {
		        		commentEditText.setError(getContext().getString(R.string.orders_required_field));
		        	} else {
		        		delegate.onSaveClicked(commentEditText.getText().toString());
		        	}
				}
			}
		});
        
        Button cancelButton = (Button) findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delegate != null) {
					delegate.onCancelClicked();
				}
			}
		});
    }

    /**
     * Implemented by the screen that opens the dialog; that screen receives the entered comment
     * and must dismiss the dialog.
     */
    interface OrderDenyDialogDelegate {
    	void onSaveClicked(String comment);
    	void onCancelClicked();
    }
}
