/*
 * Lets the user step through a tree of road statuses and submit the chosen one. It relies on
 * inherited state: parentRoadStatus, parentRoadStatusId and savedRoadStatusData decide which level
 * RoadStatusesLoadTask loads, while commentMap, imageMap and signatureMap pair each input with its
 * view. Cancel moves up one level and reloads. Save validates the inputs, hands the current status
 * to the communication manager, resets the parent id to -1 and reloads. The overrides at the end
 * supply request codes, the root status query, the cancel button state and the path to the current
 * status.
 */
package pl.dordero.spedycja.activities;

import android.content.Context;
import android.content.SharedPreferences;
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

/**
 * @brief Activity displaying View used for updating road status.
 */
public class StatusActivity extends AbstractStatusActivity {
    /**
     * Request codes handed out by the getters below, so results from image picking, photo taking
     * and signature capture can be told apart.
     */
    public static final int		IMAGE_CHOOSER_ID	= 1;
    public static final int		IMAGE_PHOTO_TAKE_ID	= 2;
    public static final int		SIGNATURE_TAKE		= 3;
    private final Logger	log			= Logger.getLogger(getClass());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.status);

        Button cancelButton = (Button) this
                .findViewById(R.id.status_cancel_button);
        Button saveButton = (Button) this
                .findViewById(R.id.status_save_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a parent shown, the reload targets that parent's own parent; with none, it
                // uses -1. savedRoadStatusData is dropped before the reload starts.
                if (parentRoadStatus != null) {
                    parentRoadStatusId = parentRoadStatus.dbParentStatusId;
                } else {
                    parentRoadStatusId = -1l;
                }
                savedRoadStatusData = null;
                new RoadStatusesLoadTask().execute();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitData();

            }
        });
        log.debug("StatusActivity created");
        new RoadStatusesLoadTask().execute();
    }
    
    /**
     *  Method validating the required fields of the road status and saving it 
     */
    private void submitData() {
        // The checks run in order: comments, then images, then signatures; the first failure stops
        // the save.
        for (Map.Entry<Comment, EditText> lEntry : commentMap.entrySet()) {
            Comment lComment = lEntry.getKey();
            EditText commentEditText = lEntry.getValue();
            if (lComment.required
                    && commentEditText.getText().length() == 0) {
                // required field with length == 0
                commentEditText.setError(getString(R.string.status_required_field_label));
                return; // break the whole execution here
            }
        }

        // An image counts as set when its view carries a non-empty path under TAG_IMAGE_PATH; a
        // missing required image returns without showing any error.
        for (Map.Entry<Image, ImageView> lEntry : imageMap.entrySet()) {
            Image lImage = lEntry.getKey();
            ImageView imgImageView = lEntry.getValue();
            String filePath = (String)imgImageView.getTag(R.id.TAG_IMAGE_PATH);
            if(lImage.required
                    && (filePath == null
                    || filePath.length() == 0)) {
                // invalid
                return;
            }
        }

        // The same path-tag test as for images, applied to signatures.
        for (Map.Entry<Signature, ImageView> lEntry : signatureMap.entrySet()) {
            Signature lSignature = lEntry.getKey();
            ImageView imgImageView = lEntry.getValue();
            String filePath = (String)imgImageView.getTag(R.id.TAG_IMAGE_PATH);
            if(lSignature.required
                    && (filePath == null
                    || filePath.length() == 0)) {
                // invalid
                return;
            }
        }

        RoadStatus selectedItem = this.getCurrentData();
        // Without a communication manager nothing is sent and the screen stays as it is, inputs
        // included.
        if(connectionService.getCommunicationManager() != null) {
            connectionService.getCommunicationManager().setCurrentRoadStatus(selectedItem);
            // -1 is the same value cancel uses when no parent status is shown.
            parentRoadStatusId = -1l;
            savedRoadStatusData = null;
            new RoadStatusesLoadTask().execute();
        }
    }

    @Override
    public int getImageChooserId() {
        return IMAGE_CHOOSER_ID;
    }

    @Override
    public int getTakePhotoId()    {
        return IMAGE_PHOTO_TAKE_ID;
    }

    @Override
    public int getSignatureId() {
        return SIGNATURE_TAKE;
    }

    @Override
    public List<RoadStatus> getRootStatus(DataStore pStore) {
        return pStore.findRootRoadStatusesOrderById();
    }

    @Override
    protected void setCancelButtonState() {
        Button cancelButton = (Button) this
                .findViewById(R.id.status_cancel_button);

        // Cancel is enabled only when a parent status is set, meaning there is a level to go back
        // to.
        if (parentRoadStatus != null) {
            cancelButton.setEnabled(true);
        } else {
            cancelButton.setEnabled(false);
        }   }

    @Override
    protected void setCurrentStatusData(DataStore pStore) {
        currentRoadStatus = pStore.getCurrentRoadStatus();
        SharedPreferences prefs = this
                .getApplicationContext()
                .getSharedPreferences(
                        this.getApplicationContext().getResources()
                                .getString(R.string.dordero_spedycja_prefs),
                        Context.MODE_PRIVATE);
        // The default when the preference is unset is the empty string.
        String statusListId = prefs
                .getString(
                        this.getApplicationContext()
                                .getResources()
                                .getString(
                                        R.string.prefs_status_list_id),
                        "");
        // The path is rebuilt only when the stored status belongs to the status list id saved in
        // preferences; otherwise the previous path is left untouched.
        if (statusListId != null
                && currentRoadStatus != null
                && currentRoadStatus.statusListId != null
                && statusListId
                .equals(currentRoadStatus.statusListId)) {
            currentRoadStatusesPath.clear();
            RoadStatus currentRoadStatusOnPath = pStore
                    .getRoadStatus(currentRoadStatus.currentRoadStatusId);

            // Climbs the dbParentStatusId links from the current status; the first status with a
            // parent id of 0 or less ends the loop and is added after it. Example: C with parent
            // B, B with parent A, and A with parent 0 gives the path [C, B, A], leaf first.
            while (currentRoadStatusOnPath.dbParentStatusId > 0) {
                currentRoadStatusesPath.add(currentRoadStatusOnPath);
                currentRoadStatusOnPath = pStore
                        .getRoadStatus(currentRoadStatusOnPath.dbParentStatusId);
            }
            currentRoadStatusesPath.add(currentRoadStatusOnPath);
        }
    }
}
