/*
 * Builds a screen for walking a tree of road statuses, where each button at the current level
 * reloads the screen one level down and the selected status's checkboxes, comments, option lists,
 * image slots and signature slots become input views. A background task loads the selected status
 * and its detail lists from DataStore. Its onPostExecute then rebuilds the layout, fills five maps
 * from model items to views, restores values from savedRoadStatusData and enables or disables
 * saving. Image and signature slots start camera, gallery or signature activities from the
 * top-most parent activity; forwardedOnActivityResult draws each result and stores its path in the
 * view's tag. getCurrentData reads the maps back into value lists, and subclasses supply the root
 * statuses, the current status data, the cancel-button state and the three request codes.
 */
package pl.dordero.spedycja.activities;

import static pl.dordero.spedycja.utils.ResourcesUtils.getCorrectlyOrientedImage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import pl.dordero.spedycja.R;
import pl.dordero.spedycja.model.Checkbox;
import pl.dordero.spedycja.model.Comment;
import pl.dordero.spedycja.model.CurrentRoadStatus;
import pl.dordero.spedycja.model.DataStore;
import pl.dordero.spedycja.model.Image;
import pl.dordero.spedycja.model.Option;
import pl.dordero.spedycja.model.Options;
import pl.dordero.spedycja.model.RoadStatus;
import pl.dordero.spedycja.model.RoadStatus.RoadStatusCheckbox;
import pl.dordero.spedycja.model.RoadStatus.RoadStatusComment;
import pl.dordero.spedycja.model.RoadStatus.RoadStatusImages;
import pl.dordero.spedycja.model.RoadStatus.RoadStatusOptions;
import pl.dordero.spedycja.model.RoadStatus.RoadStatusSignatures;
import pl.dordero.spedycja.model.Signature;

/**
 * Acts as the click listener for the child-status buttons built in onPostExecute, so a tap on one
 * of them reaches onClick below.
 */
public abstract class AbstractStatusActivity extends AbstractConnectionAwareActivity implements OnClickListener {
	
	/**
	 * createImageFile joins the prefix, a unique id and "_", and File.createTempFile adds random
	 * characters and the suffix; getCurrentData uses the prefix with a literal ".jpg" instead.
	 */
	protected static final String JPEG_FILE_PREFIX = "IMG_";
	protected static final String JPEG_FILE_SUFFIX = ".jpg";
	
	/**
	 * Any value <= 0, including the initial -1, makes the load task show the root level. Otherwise
	 * it is the _id of the status whose children and detail fields are shown.
	 */
	public long parentRoadStatusId = -1;
	
	/**
	 * Holds the children of parentRoadStatus, or the subclass's root statuses when
	 * parentRoadStatus is null.
	 */
	protected List<RoadStatus> roadStatusesAtCurrentLevel;
	protected RoadStatus parentRoadStatus;
	protected CurrentRoadStatus currentRoadStatus;
	/**
	 * onPostExecute only reads this path, starring and tinting buttons whose _id appears in it;
	 * this class never adds to it.
	 */
	protected List<RoadStatus> currentRoadStatusesPath = new LinkedList<RoadStatus>(); 
	
	/**
	 * Remembers which slot was tapped, so the result of the started activity is drawn into that
	 * slot; a later tap replaces it.
	 */
	protected ImageView lastSelectedImageView;
	protected ImageView lastSelectedSignatureView;
	
	/**
	 * All five maps are cleared and refilled on every rebuild, and getCurrentData walks them, so
	 * the order of the produced value lists follows HashMap iteration, not DataStore order.
	 */
	protected Map<Options, RoadStatusOptionSpinner> optionMap = new HashMap<Options, RoadStatusOptionSpinner>();
	protected Map<Comment, EditText> commentMap = new HashMap<Comment, EditText>();
	protected Map<Checkbox, CheckBox> checkboxMap = new HashMap<Checkbox, CheckBox>();
	protected Map<Image, ImageView> imageMap = new HashMap<Image, ImageView>();
	protected Map<Signature, ImageView> signatureMap = new HashMap<Signature, ImageView>();
	
	/**
	 * Values restored into the freshly built views after a load; onClick sets it to null so values
	 * from one status are not pushed into another.
	 */
	protected RoadStatus savedRoadStatusData = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launching intent must carry an extras bundle, because getExtras() is dereferenced
		// directly; each of the two keys is optional.
		if(getIntent().getExtras().containsKey("parentRoadStatusId")) {
			parentRoadStatusId = getIntent().getExtras().getLong("parentRoadStatusId");
		}
		if(getIntent().getExtras().containsKey("currentRoadStatusData")) {
			// The extra must hold a serialized RoadStatus, or the cast fails.
			savedRoadStatusData = (RoadStatus) getIntent().getExtras().getSerializable("currentRoadStatusData");
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BASE)
			mAlbumStorageDirFactory = new FroyoAlbumDirFactory();
		else
			mAlbumStorageDirFactory = new BaseAlbumDirFactory();
	}
	
	/**
	 * Climbs the getParent chain to the top-most activity. Dialogs, spinners and
	 * startActivityForResult use it, so results are delivered to that activity rather than
	 * necessarily to this one.
	 */
	protected Activity getDialogContext() {
		Activity context = this;
		while(context.getParent() != null) {
			context = context.getParent();
		}
		return context;
	}
	
	/**
	 * Absolute path of the file handed to the camera; it is read when the take-photo result
	 * arrives and set to null when the file could not be created.
	 */
	protected String mCurrentPhotoPath;

	protected AlbumStorageDirFactory mAlbumStorageDirFactory = null;

	protected String getAlbumName() {
	    return "dordero";
	}
	
	/**
	 * Returns null when external storage is not mounted, when the factory gives no directory, or
	 * when the directory can neither be created nor found. mkdirs() also returns false for a
	 * directory that already exists, hence the exists() check.
	 */
	protected File getAlbumDir() {
	    File storageDir = null;

	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        storageDir = mAlbumStorageDirFactory.getAlbumStorageDir(getAlbumName());
	        if (storageDir != null) {
	            if (! storageDir.mkdirs()) {
		            if (! storageDir.exists()){
		                storageDir = null;
		            }
		        }
	        }
	    }

	    return storageDir;
	}
	
	/**
	 * Counter appended to the timestamp; it starts at 1500 and wraps from 9999 to 1000, so every
	 * generated id ends in four digits.
	 */
	long salt = 1500;
	
	/**
	 * Synchronized so that concurrent callers each get their own salt value. For example, time
	 * 12345 ms with salt 1500 yields salt 1501 and the id "123451501".
	 */
	private synchronized String generateUniqueId() {
		salt += 1;
		if(salt > 9999) {
			salt = 1000L;
		}		
		return "" + new Date().getTime() + salt;
	}

	protected File createImageFile() throws IOException {
	    // Create an image file name
	    String uniqueId = generateUniqueId();
	    String imageFileName = JPEG_FILE_PREFIX + uniqueId + "_";
	    File albumF = getAlbumDir();
	    File imageF = null;
	    // A null albumF makes File.createTempFile use the default temporary-file directory; the
	    // prefix is long enough for the minimum of three characters that createTempFile requires.
	    imageF = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);
	    return imageF;
	}

	/**
	 * Records the path before returning, so the camera result handler can find the file later.
	 */
	protected File setUpPhotoFile() throws IOException {

	    File f = createImageFile();
	    mCurrentPhotoPath = f.getAbsolutePath();
	    return f;
	}
	
	/**
	 * doInBackground writes the shared fields off the UI thread, and onPostExecute reads them on
	 * the UI thread, where AsyncTask makes those writes visible. onClick starts a new instance for
	 * each navigation.
	 */
	class RoadStatusesLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... unused) {
			
			DataStore dataStore = DataStore.instanceForContext(getApplicationContext());

			// Root level: the subclass decides which statuses are shown, and there is no selected
			// status, so no detail fields are built.
			if(parentRoadStatusId <= 0) {

				roadStatusesAtCurrentLevel = getRootStatus(dataStore);
				parentRoadStatus = null;
				
			} else {

				// The result is dereferenced at once, so parentRoadStatusId must name a status
				// that exists in the store.
				parentRoadStatus = dataStore.getRoadStatus(parentRoadStatusId);
				roadStatusesAtCurrentLevel = dataStore.findRoadStatusesForParentOrderById(parentRoadStatus._id);

				// load the detail fields of the selected status
				parentRoadStatus.options = dataStore.findOptionsListForRouteStatusOrderById("" + parentRoadStatus._id);
				// Each Options group needs its own list of choices, because the spinner adapter
				// and the default-selection loop both read options.options.
				for(Options options : parentRoadStatus.options) {
					options.options = dataStore.findOptionListForOptionsOrderById("" + options._id);
				}
				parentRoadStatus.checkboxes = dataStore.findCheckboxListForRouteStatusOrderById("" + parentRoadStatus._id);
				parentRoadStatus.comments = dataStore.findCommentListForRouteStatusOrderById("" + parentRoadStatus._id);
				parentRoadStatus.images = dataStore.findImageListForRouteStatusOrderById("" + parentRoadStatus._id);
				parentRoadStatus.signatures = dataStore.findSignatureListForRouteStatusOrderById("" + parentRoadStatus._id);		
			}
			
			// Subclass hook that runs on the background thread after the lists are loaded, so it
			// must not touch views.
			setCurrentStatusData(dataStore);
			return null;
		}
		
		@Override
	    public void onPostExecute(Void unused) {
			
			TextView statusTitle = (TextView) findViewById(R.id.statusLabel);
			if(parentRoadStatus != null) {
				statusTitle.setText(parentRoadStatus.statusName);
			} else {
				statusTitle.setText(getString(R.string.status_status_label));
			}

			LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.status_options);
			// Clearing the old views and maps first ensures getCurrentData sees only the fields of
			// the status now shown.
			buttonsLayout.removeAllViews();
			
			optionMap.clear();
			checkboxMap.clear();
			commentMap.clear();
			imageMap.clear();
			signatureMap.clear();
			
			int textColor = getResources().getColor(R.color.black);
			if(parentRoadStatus != null){
				
				// Views are added in a fixed order: checkboxes, comments, option spinners, images,
				// signatures and then child-status buttons.
				if(parentRoadStatus.checkboxes != null) {
					for(final Checkbox checkbox : parentRoadStatus.checkboxes) {
						CheckBox checkboxView = new CheckBox(getApplicationContext());
						checkboxView.setText(checkbox.name);
						checkboxView.setTag(checkbox.checkboxId);
						checkboxView.setChecked(checkbox.defaultValue);
						checkboxView.setTextColor(textColor);
						buttonsLayout.addView(checkboxView);
						checkboxMap.put(checkbox, checkboxView);
					}
				}
				
				if(parentRoadStatus.comments != null) {
					for(final Comment comment : parentRoadStatus.comments) {
						LinearLayout linearLayout = new LinearLayout(getApplicationContext());
						linearLayout.setOrientation(LinearLayout.HORIZONTAL);
						
						TextView labelView = new TextView(getApplicationContext());
						labelView.setText(comment.name);
						labelView.setTextColor(textColor);
						
						EditText editText = new EditText(getApplicationContext());
						editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));						
						
						linearLayout.addView(labelView);
						linearLayout.addView(editText);
						
						buttonsLayout.addView(linearLayout);
						
						commentMap.put(comment, editText);
					}
				}
				
				if(parentRoadStatus.options != null) {
					for(final Options option : parentRoadStatus.options) {
						LinearLayout linearLayout = new LinearLayout(getApplicationContext());
						linearLayout.setOrientation(LinearLayout.HORIZONTAL);
					
						TextView labelView = new TextView(getApplicationContext());
						labelView.setText(option.name);
						labelView.setTextColor(textColor);
					
						// The spinner and its adapter receive the top-most activity instead of the
						// application context, because the spinner's popup is shown from an
						// activity window.
						RoadStatusOptionSpinner spinner = new RoadStatusOptionSpinner(getDialogContext(), null);
						spinner.setBackgroundResource(R.drawable.spinner_bg);
						spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					
						RoadStatusOptionAdapter adapter = new RoadStatusOptionAdapter(getDialogContext(), option.options, false);
						spinner.setAdapter(adapter);	
						
						// Selects each default in turn, so the last option flagged isDefault wins.
						// With defaults at indexes 1 and 3 the spinner shows index 3; with none,
						// it keeps its first item.
						for(int i = 0; i < option.options.size(); i++) {
							Option op = option.options.get(i);
							if(op.isDefault) {
								spinner.setSelection(i);
							}
						}
						
						linearLayout.addView(labelView);
						linearLayout.addView(spinner);
						
						buttonsLayout.addView(linearLayout);
						
						optionMap.put(option, spinner);
					}
				}
				
				if(parentRoadStatus.images != null) {
					for(final Image image : parentRoadStatus.images) {
						LinearLayout linearLayout = new LinearLayout(getApplicationContext());
						linearLayout.setOrientation(LinearLayout.HORIZONTAL);
						
						TextView labelView = new TextView(getApplicationContext());
						labelView.setText(image.name);
						labelView.setTextColor(textColor);
						
						ImageView imageView = new ImageView(getApplicationContext());
						// The slot has a fixed height of 200 pixels and shows the noimage
						// placeholder until a picture is chosen.
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 200);
						imageView.setLayoutParams(lp);
						Drawable drawable = getApplicationContext().getResources().getDrawable(R.drawable.noimage);
						imageView.setImageDrawable(drawable);
						imageView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {

								// Stored before the dialog opens so forwardedOnActivityResult
								// knows which slot to fill.
								lastSelectedImageView = (ImageView) v;
								AlertDialog.Builder getImageFrom = new AlertDialog.Builder(getDialogContext());
								getImageFrom.setTitle(getResources().getString(R.string.image_choser_title));
								final CharSequence[] opsChars = { getResources().getString(R.string.image_chooser_take), getResources().getString(R.string.image_chooser_gallery)};
								getImageFrom.setItems(opsChars, new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										// "which" follows the order of opsChars: 0 takes a photo,
										// 1 picks from the gallery.
										if(which == 0) {
											Intent cameraIntent = new Intent(
													MediaStore.ACTION_IMAGE_CAPTURE);
											
											// When creating the file fails, the camera is still
											// started, but without EXTRA_OUTPUT, and the stored
											// path is cleared.
											try {
												File f = setUpPhotoFile();
										        mCurrentPhotoPath = f.getAbsolutePath();
										        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
										        		Uri.fromFile(f));
										    } catch (IOException e) {
										    	e.printStackTrace();
										        mCurrentPhotoPath = null;
										    }
											
											// The result arrives at the top-most activity under
											// the subclass's take-photo request code.
											getDialogContext().startActivityForResult(cameraIntent, getTakePhotoId());
										} else if(which == 1) {
											Intent intent = new Intent();
											intent.setType("image/*");
											intent.setAction(Intent.ACTION_GET_CONTENT);
											// ACTION_GET_CONTENT for any image type; the returned
											// Uri is resolved in forwardedOnActivityResult.
											getDialogContext().startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.image_chooser_gallery)), getImageChooserId());
										}

										dialog.dismiss();
									}	
								});
								getImageFrom.show();
							}
						});
						
						linearLayout.addView(labelView);
						linearLayout.addView(imageView);

						buttonsLayout.addView(linearLayout);
						
						imageMap.put(image, imageView);
					}
				}					
				
				if(parentRoadStatus.signatures != null) {
					for(final Signature signature : parentRoadStatus.signatures) {
						LinearLayout linearLayout = new LinearLayout(getApplicationContext());
						linearLayout.setOrientation(LinearLayout.HORIZONTAL);
						
						TextView labelView = new TextView(getApplicationContext());
						labelView.setText(signature.name);
						labelView.setTextColor(textColor);
						
						ImageView signatureView = new ImageView(getApplicationContext());
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 200);
						signatureView.setLayoutParams(lp);
						Drawable drawable = getApplicationContext().getResources().getDrawable(R.drawable.noimage);
						signatureView.setImageDrawable(drawable);
						signatureView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {

								// Records the slot so the signature result is drawn into it.
								lastSelectedSignatureView = (ImageView) v;
								Intent intent = new Intent(getDialogContext(), CaptureSignature.class);
								getDialogContext().startActivityForResult(intent, getSignatureId());
							}
						});
						
						linearLayout.addView(labelView);
						linearLayout.addView(signatureView);
						
						buttonsLayout.addView(linearLayout);

						signatureMap.put(signature, signatureView);

					}
				}								
			}

			// Each saved value is matched against every built view by id. Saved values with no
			// matching view are ignored, and views with no saved value keep their defaults.
			if(savedRoadStatusData != null) {

				for(RoadStatusCheckbox checkbox : savedRoadStatusData.checkboxValues) {
					for(Entry<Checkbox, CheckBox> entry : checkboxMap.entrySet()) {
						if(entry.getKey().checkboxId.equals(checkbox.checkboxId)) {
							entry.getValue().setChecked(checkbox.checkboxValue);
						}
					}
				}
				
				for(RoadStatusComment comment : savedRoadStatusData.commentValues) {
					for(Entry<Comment, EditText> entry : commentMap.entrySet()) {
						if(entry.getKey().commentId.equals(comment.commentId)) {
							entry.getValue().setText(comment.commentValue);
						}
					}
				}				

				for(RoadStatusOptions option : savedRoadStatusData.optionsValues) {
					for(Entry<Options, RoadStatusOptionSpinner> entry : optionMap.entrySet()) {
						// Finds the index of the saved selected option in the group's list and
						// selects it; if no id matches, the default selection stays.
						if(entry.getKey().optionId.equals(option.optionsId)) {
							for(int i = 0; i < entry.getKey().options.size(); i++) {
								Option op = entry.getKey().options.get(i);
								if(op.optionId.equals(option.selectedOptionId)) {
									entry.getValue().setSelection(i);
								}
							}
						}
					}
				}
				
				for(RoadStatusImages image : savedRoadStatusData.imagesValues) {
					for(Entry<Image, ImageView> entry : imageMap.entrySet()) {
						// Entries whose saved path is null are skipped, so the placeholder and an
						// empty tag remain.
						if(entry.getKey().imageId.equals(image.imageId) && image.imagePath != null) {
							try {
								// When the bitmap cannot be loaded, the error is printed and the
								// placeholder stays, but the tag below is still set, so
								// getCurrentData reports the path anyway.
								entry.getValue().setImageBitmap(getCorrectlyOrientedImage(getApplicationContext(), Uri.parse("file://"+image.imagePath)));
							} catch (IOException e) {
								e.printStackTrace();
							}
							String imagePath = image.imagePath.replace("file://", "").replace("content://", "");
							entry.getValue().setTag(R.id.TAG_IMAGE_PATH, imagePath);
						}
					}
				}				
				
				for(RoadStatusSignatures signature : savedRoadStatusData.signaturesValues) {
					for(Entry<Signature, ImageView> entry : signatureMap.entrySet()) {
						if(entry.getKey().signatureId.equals(signature.signatureId) && signature.signaturePath != null) {
							try {
								entry.getValue().setImageBitmap(getCorrectlyOrientedImage(getApplicationContext(), Uri.parse("file://"+signature.signaturePath)));
							} catch (IOException e) {
								e.printStackTrace();
							}
							entry.getValue().setTag(R.id.TAG_IMAGE_PATH, signature.signaturePath);
						}
					}
				}	
			}
			
			if(roadStatusesAtCurrentLevel.size()>0) {
				for(RoadStatus roadStatus : roadStatusesAtCurrentLevel) {
					Button statusButton = new Button(getApplicationContext());
					statusButton.setText(roadStatus.statusName);
					// The RoadStatus tag is what onClick checks before navigating to that child.
					statusButton.setTag(roadStatus);
					statusButton.setHeight(80);
					statusButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 120));
					statusButton.setOnClickListener(AbstractStatusActivity.this);
					boolean isOnCurrentPath = false;
					// Buttons are matched to the path by _id; a match adds "*" to the label, marks
					// the button selected and tints its background with a multiply colour filter.
					for(RoadStatus statusOnCurrentPath : currentRoadStatusesPath) {
						if(roadStatus._id == statusOnCurrentPath._id) {
							isOnCurrentPath = true;
						}
					}
					if(isOnCurrentPath) {
						statusButton.setText(roadStatus.statusName+"*");
						statusButton.setSelected(true);
						statusButton.getBackground().setColorFilter(0x880000AA, PorterDuff.Mode.MULTIPLY);
					}
					buttonsLayout.addView(statusButton);
				}
			}
			
			setCancelButtonState();
			
			Button saveButton = (Button) findViewById(R.id.status_save_button);
			// Because && binds tighter than ||, saving is enabled at a leaf level with no
			// children, or when children exist and the selected status has at least one comment,
			// checkbox or option. Images and signatures alone do not enable it. At the root with
			// children, parentRoadStatus is null, so the button is disabled.
			if(roadStatusesAtCurrentLevel.size() == 0
					|| roadStatusesAtCurrentLevel.size() > 0 &&parentRoadStatus != null &&
					(parentRoadStatus.comments.size() > 0 ||
					parentRoadStatus.checkboxes.size() > 0 ||
					parentRoadStatus.options.size() > 0)) {
				saveButton.setEnabled(true);
			} else {
				saveButton.setEnabled(false);
			}
			
			if(currentRoadStatus != null) {
				TextView currentRoadStatusText = (TextView) findViewById(R.id.currentStatusLabel);
				currentRoadStatusText.setText(currentRoadStatus.userReadablePath);
			}
			
			return;
		}
	}
	
	/**
	 * Runs on the background thread; the result must not be null, because onPostExecute calls
	 * size() on it.
	 */
	protected abstract List<RoadStatus> getRootStatus(DataStore dataStore);

	protected abstract void setCurrentStatusData(final DataStore dataStore);
	
	/**
	 * Returns null at the root level. Otherwise it replaces the value lists on parentRoadStatus
	 * itself with ones read from the current views and returns that same object.
	 */
	public RoadStatus getCurrentData() {
		
		RoadStatus selectedItem = parentRoadStatus;
		
		if(selectedItem == null) {
			return null;
		}
		
		selectedItem.commentValues = new LinkedList<RoadStatus.RoadStatusComment>();
		
		for(Entry<Comment, EditText> entry : commentMap.entrySet()) {
			
			Comment comment = entry.getKey();
			EditText editText = entry.getValue();
			
			RoadStatusComment valObj = new RoadStatusComment();
			valObj.commentId = comment.commentId;
			valObj.commentValue = editText.getText().toString();
			valObj.commentName = comment.name;
			selectedItem.commentValues.add(valObj);
		}
		
		selectedItem.checkboxValues = new LinkedList<RoadStatus.RoadStatusCheckbox>();
		
		for(Entry<Checkbox, CheckBox> entry : checkboxMap.entrySet()) {
			
			Checkbox checkbox = entry.getKey();
			CheckBox checkboxView = entry.getValue();
			
			RoadStatusCheckbox valObj = new RoadStatusCheckbox();
			valObj.checkboxId = checkbox.checkboxId;
			valObj.checkboxValue = checkboxView.isChecked();
			valObj.checkboxName = checkbox.name;
			selectedItem.checkboxValues.add(valObj);
		}
		
		selectedItem.optionsValues = new LinkedList<RoadStatus.RoadStatusOptions>();
		
		for(Entry<Options, RoadStatusOptionSpinner> entry : optionMap.entrySet()) {
			
			Options options = entry.getKey();
			RoadStatusOptionSpinner spinner = entry.getValue();
			
			// selectedOption is dereferenced below, so every spinner must report a selected
			// option.
			Option selectedOption = spinner.getOption();
			String comment = spinner.getComment();

			
			RoadStatusOptions valObj = new RoadStatusOptions();
			valObj.optionsId = options.optionId;
			valObj.selectedOptionId = selectedOption.optionId;
			valObj.comment = comment;
			valObj.optionName = options.name;
			valObj.optionValue = selectedOption.name;
			selectedItem.optionsValues.add(valObj);
		}
		
		selectedItem.imagesValues = new LinkedList<RoadStatus.RoadStatusImages>();
		
		for(Entry<Image, ImageView> entry : imageMap.entrySet()) {
			
			Image image = entry.getKey();
			ImageView imageView = entry.getValue();
			
			RoadStatusImages valObj = new RoadStatusImages();
			valObj.imageId = image.imageId;
			valObj.imageName = image.name;
			// The tag holds whatever path the last result or restore stored, with or without a
			// scheme, or null when no picture was chosen.
			valObj.imagePath = (String)imageView.getTag(R.id.TAG_IMAGE_PATH);
			// A new upload name is generated on every call, so two calls give different names for
			// the same picture, for example "IMG_123451501.jpg".
			valObj.imageUploadFilename = JPEG_FILE_PREFIX+generateUniqueId()+".jpg";
			selectedItem.imagesValues.add(valObj);
		}
		
		selectedItem.signaturesValues = new LinkedList<RoadStatus.RoadStatusSignatures>();
		
		for(Entry<Signature, ImageView> entry : signatureMap.entrySet()) {
			
			Signature signature = entry.getKey();
			ImageView imageView = entry.getValue();
			
			RoadStatusSignatures valObj = new RoadStatusSignatures();
			valObj.signatureId = signature.signatureId;
			valObj.signatureName = signature.name;
			valObj.signaturePath = (String)imageView.getTag(R.id.TAG_IMAGE_PATH);
			valObj.signatureUploadFilename = JPEG_FILE_PREFIX+generateUniqueId()+".jpg";
			selectedItem.signaturesValues.add(valObj);
		}		
		
		return selectedItem;
	}
	
	/**
	 * Only buttons tagged with a RoadStatus navigate: the tapped status becomes the new parent and
	 * the screen is reloaded without saved values.
	 */
	@Override
	public void onClick(View view) {
		
		if(view instanceof Button) {
			Button button = (Button)view;
			if(button.getTag() instanceof RoadStatus) {
				parentRoadStatusId = ((RoadStatus)button.getTag())._id;
				savedRoadStatusData = null;
				new RoadStatusesLoadTask().execute();
			}
		}
	}	
	
	/**
	 * Called on the UI thread after each rebuild, once the status buttons have been added.
	 */
	protected abstract void setCancelButtonState();
	
	/**
	 * Dispatches on the request code and acts only on RESULT_OK. The branches are tested in the
	 * order image chooser, take photo, signature, so the first matching code wins.
	 */
	public void forwardedOnActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == getImageChooserId() && resultCode == RESULT_OK && null != data) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
	 		String picturePath = "";
			if(selectedImage.getScheme().equals("content")) {
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				// Without a row or a path column, the picture path stays empty.
				if (cursor.moveToFirst() && columnIndex != -1) {
					picturePath = "file://"+cursor.getString(columnIndex);
				}
				cursor.close();
			} else {
				picturePath = selectedImage.toString();
			}
	
			if(lastSelectedImageView != null) {
				try {
					lastSelectedImageView.setImageBitmap(getCorrectlyOrientedImage(this, Uri.parse(picturePath)));
					lastSelectedImageView.setScaleType(ScaleType.FIT_CENTER);
					lastSelectedImageView.setTag(R.id.TAG_IMAGE_PATH, picturePath);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else if (requestCode == getTakePhotoId() && resultCode == RESULT_OK) {
			if(lastSelectedImageView != null) {
				try {
					lastSelectedImageView.setImageBitmap(getCorrectlyOrientedImage(this, Uri.parse("file://"+mCurrentPhotoPath)));
					lastSelectedImageView.setScaleType(ScaleType.FIT_CENTER);
					lastSelectedImageView.setTag(R.id.TAG_IMAGE_PATH, mCurrentPhotoPath);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else if (requestCode == getSignatureId() && resultCode == RESULT_OK && lastSelectedSignatureView != null) {
			try {
				// Any exception, including a result without extras, is printed and leaves the slot
				// as it was.
				String path = data.getExtras().getString("path");
				lastSelectedSignatureView.setImageBitmap(getCorrectlyOrientedImage(this, Uri.parse("file://"+path)));
				lastSelectedSignatureView.setScaleType(ScaleType.FIT_CENTER);
				lastSelectedSignatureView.setTag(R.id.TAG_IMAGE_PATH, path);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * The three request codes must differ from each other; if two were equal, only the branch
	 * tested first in forwardedOnActivityResult would handle them.
	 */
	protected abstract int getSignatureId();

	protected abstract int getTakePhotoId();

	protected abstract int getImageChooserId();
	
}
