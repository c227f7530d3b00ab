/*
 * Status screen for an order, built on AbstractStatusActivity. It supplies the order-specific
 * request codes, the root statuses and the current status path for the order. onCreate reads an
 * optional orderId and loads the status tree with RoadStatusesLoadTask. Save checks required
 * comments, images and signatures, then hands the chosen status to the communication manager.
 * Cancel moves up one level in the status tree, or leaves the screen when already at the root.
 */
package pl.dordero.spedycja.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import pl.dordero.spedycja.R;
import pl.dordero.spedycja.model.Comment;
import pl.dordero.spedycja.model.DataStore;
import pl.dordero.spedycja.model.Image;
import pl.dordero.spedycja.model.RoadStatus;
import pl.dordero.spedycja.model.Signature;

public class OrderStatusActivity extends AbstractStatusActivity {

	/**
	 * Distinct request codes, returned by the getters below, so that activity results can be told
	 * apart.
	 */
	public static final int ORDERS_IMAGE_CHOOSER_ID = 101;
	public static final int ORDERS_IMAGE_PHOTO_TAKE_ID = 102;
	public static final int ORDERS_SIGNATURE_TAKE = 103;

	private final Logger log = Logger.getLogger(this.getClass());
	private long orderId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.status);

		// orderId is set only when the extra is present; otherwise it stays 0.
		if (getIntent().getExtras().containsKey("orderId"))
			orderId = getIntent().getExtras()
					.getLong("orderId");

		Button cancelButton = (Button) findViewById(R.id.status_cancel_button);
		Button saveButton = (Button) findViewById(R.id.status_save_button);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a parent status, cancel moves up to that status's parent and reloads. With
				// none, it resets to the root marker -1, leaves the screen and still starts a
				// reload.
				if (parentRoadStatus != null)
					parentRoadStatusId = parentRoadStatus.dbParentStatusId;
				else {
					parentRoadStatusId = -1;
					onBackPressed();
				}
				// Clearing the saved data keeps the reload from restoring what was entered at the
				// level being left.
				savedRoadStatusData = null;
				new RoadStatusesLoadTask().execute();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The screen closes only when submitData reports the status as sent.
				if (submitData())
					onBackPressed();
			}
		});

		log.debug("OrderStatusActivity created");

		new RoadStatusesLoadTask().execute();

	}

	/**
	 * Returns true once the status is sent; false leaves the screen open with its data.
	 */
	private boolean submitData() {

		// The first empty required comment gets an error message and stops the save. Missing
		// required images or signatures below stop it without any message.
		for (Map.Entry<Comment, EditText> entry : commentMap.entrySet()) {
			Comment comment = entry.getKey();
			EditText editText = entry.getValue();
			if (comment.required
					&& (editText.getText().length() == 0)) {
				editText.setError(getString(R.string.status_required_field_label));
				return false;
			}
		}

		for (Map.Entry<Image, ImageView> entry : imageMap.entrySet()) {
			Image image = entry.getKey();
			ImageView view = entry.getValue();
			// The chosen file path is stored as a view tag. A null or empty path means nothing has
			// been attached yet.
			String path = (String) view.getTag(R.id.TAG_IMAGE_PATH);
			if (image.required
					&& ((path == null) || (path.length() == 0))) {
				return false;
			}
		}

		for (Map.Entry<Signature, ImageView> entry : signatureMap
				.entrySet()) {
			Signature signature = entry.getKey();
			ImageView view = entry.getValue();
			String path = (String) view.getTag(R.id.TAG_IMAGE_PATH);
			if (signature.required
					&& ((path == null) || (path.length() == 0))) {
				return false;
			}
		}

		// The status is marked as order-related and tied to this order before it is handed on.
		RoadStatus selectedItem = getCurrentData();
		selectedItem.isForOrders = true;
		selectedItem.orderId = orderId;
		// Without a communication manager, nothing is sent and false keeps the screen open with
		// its data.
		if (connectionService.getCommunicationManager() != null) {
			connectionService.getCommunicationManager().setCurrentOrderStatus(
					selectedItem);
			// After sending, the screen resets to the root level (-1) and reloads with no saved
			// input.
			parentRoadStatusId = -1;
			savedRoadStatusData = null;
			new RoadStatusesLoadTask().execute();
			return true;
		}
		return false;
	}

	@Override
	public int getImageChooserId() {
		return ORDERS_IMAGE_CHOOSER_ID;
	}

	@Override
	public int getTakePhotoId() {
		return ORDERS_IMAGE_PHOTO_TAKE_ID;
	}

	@Override
	public int getSignatureId() {
		return ORDERS_SIGNATURE_TAKE;
	}

	@Override
	protected void setCancelButtonState() {
		Button cancelButton = (Button) findViewById(R.id.status_cancel_button);
		// Always enabled here, since cancel at the root level also serves to leave the screen.
		cancelButton.setEnabled(true);
	}

	@Override
	protected void setCurrentStatusData(DataStore dataStore) {
		// Rebuilds the path from the order's current status up to the root. The path stays empty
		// when the order has no current status.
		currentRoadStatus = dataStore.getCurrentRoadStatusForOrderId(orderId);
		currentRoadStatusesPath.clear();
		if (currentRoadStatus != null) {
			RoadStatus status;
			status = dataStore
					.getRoadStatus(currentRoadStatus.currentRoadStatusId);
			// Follows dbParentStatusId until it is no longer positive, so the list runs from the
			// current status to the root. For example, status 7 with parent 3, where 3 has parent
			// 0, gives [7, 3].
			while (status.dbParentStatusId > 0) {
				currentRoadStatusesPath.add(status);
				status = dataStore.getRoadStatus(status.dbParentStatusId);
			}
			currentRoadStatusesPath.add(status);
		}
	}

	@Override
	public List<RoadStatus> getRootStatus(DataStore dataStore) {
		// Order screens start from the root statuses for orders, in the order DataStore returns
		// them.
		return dataStore.findRootRoadStatusesForOrdersOrderById();
	}

}
