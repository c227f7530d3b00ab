/*
 * Exercises the status screens built from dispatcher status lists: road statuses in their own tab,
 * and order statuses reached from an order's details. Each test starts with configuration 7 and a
 * relaunched main, then sends a status list. It walks the tree by tapping buttons in the
 * status_options container, fills the leaf's checkbox, comment, option, image and signature
 * fields, and saves. It then checks the XML the dispatcher receives, the data store's current
 * status and its file upload queue. Native graphics mode makes bitmaps and JPEG compression do
 * real work for the photo and signature files.
 */
package pl.dordero.spedycja.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import pl.dordero.spedycja.Android;
import pl.dordero.spedycja.R;
import pl.dordero.spedycja.communication.CommunicationManagerImpl;
import pl.dordero.spedycja.model.DataStore;
import pl.dordero.spedycja.model.Option;
import pl.dordero.spedycja.protocol.RoadStatusListMessage;
import pl.dordero.spedycja.protocol.parser.DorderoMessageParser;

/** Jobs 10 to 12: the road and order status trees, their fields, photos, signatures and the upload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatusTest extends WithDispatcher {

    /**
     * Status 10 On route is the root, with 11 Unloading and 12 Break as its children. Unloading
     * needs confirmation and holds a checkbox checked by default, a required comment, options
     * where O1 Good is the default and O2 Damaged asks for a comment, a required image and an
     * optional signature. Break has no extra fields.
     */
    static final String STATUSES = "<statuses><status><id>10</id><name>On route</name><confirmation>0</confirmation></status><status><id>11</id><name>Unloading</name><parent_id>10</parent_id><confirmation>1</confirmation><additional><checkbox><checkbox_id>CB1</checkbox_id><name>Seal intact</name><default_value>1</default_value></checkbox><comment><comment_id>CM1</comment_id><name>Remarks</name><required>1</required></comment><options><options_id>OP1</options_id><name>Pallets</name><option><option_id>O1</option_id><name>Good</name><default_value>1</default_value></option><option><option_id>O2</option_id><name>Damaged</name><option_type_value>1</option_type_value></option></options><image><image_id>IM1</image_id><name>Cargo photo</name><width>640</width><height>480</height><required>1</required></image><signature><signature_id>SG1</signature_id><name>Receiver</name><width>400</width><height>200</height><required>0</required></signature></additional></status><status><id>12</id><name>Break</name><parent_id>10</parent_id></status></statuses>";

    @Before
    public void configure() {
        // Every test starts from configuration 7, with main relaunched after it.
        dispatcher.send(String.format(OrdersTest.CONFIGURATION, "C7", 7));
        main = Android.launchUntil(MainActivity.class, 10000);
    }

    private StatusActivity roadStatuses() {
        // The list names object OBJ-9 and list LIST-3, which the sent road_status must echo. Its
        // arrival brings the tab count to 3, and tab index 1 holds the status activity.
        dispatcher.send("<dordero_message type=\"road_status_list\"><msg_id>SRV-6</msg_id><object_id>OBJ-9</object_id><status_list_id>LIST-3</status_list_id>" + STATUSES + "</dordero_message>");
        assertTrue(Android.runUntil(() -> main.mTabHost.getTabWidget().getTabCount() == 3, 10000));
        main.mTabHost.setCurrentTab(1);
        StatusActivity status = (StatusActivity) main.mLocalActivityManager.getActivity(main.mTabHost.getCurrentTabTag());
        // Waits until the root level's buttons are built.
        assertTrue(Android.runUntil(() -> button(status, "On route") != null, 5000));
        return status;
    }

    static Button button(Activity activity, String text) {
        // Only direct children of status_options are searched, and null comes back when no button
        // has exactly that text.
        ViewGroup options = (ViewGroup) activity.findViewById(R.id.status_options);
        for (int i = 0; i < options.getChildCount(); i++) {
            if (options.getChildAt(i) instanceof Button && text.contentEquals(((Button) options.getChildAt(i)).getText())) {
                return (Button) options.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the status and waits until its level has loaded. */
    private static void tap(Activity activity, String text) {
        assertTrue(Android.runUntil(() -> button(activity, text) != null, 5000));
        button(activity, text).performClick();
        TextView label = (TextView) activity.findViewById(R.id.statusLabel);
        // The level label shows the name without the trailing "*" that marks the current status
        // path on its button, so tapping "On route*" waits for "On route".
        assertTrue(Android.runUntil(() -> text.replace("*", "").contentEquals(label.getText()), 5000));
    }

    /** A picture file, as the gallery would hand it over. */
    static Uri picture(String name) throws Exception {
        // Writes a 64 by 48 JPEG of a single color at quality 90 into the cache directory and
        // returns a file URI for it.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** Taps the image field, chooses the gallery and returns the picture as its result. */
    static void pickFromGallery(AbstractStatusActivity status, Activity top, Uri picture) throws Exception {
        // Clicks the first image field. Item 1 of the chooser dialog starts an ACTION_CHOOSER
        // intent, which Robolectric records instead of running.
        status.imageMap.values().iterator().next().performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(chooser).clickOnItem(1);
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, request.getAction());
        // The result goes to top, the activity that started the request; for the road status tab
        // that is main, and the field then holds the picture.
        shadowOf(top).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture));
    }

    private void fillLeaf(StatusActivity status, String remarks) throws Exception {
        // The leaf has one comment field and one image field, so the first of each is the one to
        // fill.
        status.commentMap.values().iterator().next().setText(remarks);
        pickFromGallery(status, main, picture("pic.jpg"));
    }

    @Test
    public void roadStatusTreeIsWalkedFilledAndSent() throws Exception {
        StatusActivity status = roadStatuses();
        // At the root nothing is chosen, so save is disabled. Tapping On route shows its children,
        // and cancel goes back to the root.
        assertFalse(status.findViewById(R.id.status_save_button).isEnabled());
        tap(status, "On route");
        assertEquals("On route", ((TextView) status.findViewById(R.id.statusLabel)).getText().toString());
        assertNotNull(button(status, "Break"));
        status.findViewById(R.id.status_cancel_button).performClick();
        assertTrue(Android.runUntil(() -> button(status, "On route") != null, 5000));
        tap(status, "On route");
        tap(status, "Unloading");
        assertEquals(1, status.checkboxMap.size());
        // The checkbox starts checked, from default_value 1, with black text; the option spinner
        // starts on Good, the default.
        assertTrue(status.checkboxMap.values().iterator().next().isChecked());
        assertEquals(main.getResources().getColor(R.color.black), status.checkboxMap.values().iterator().next().getCurrentTextColor());
        assertEquals("Good", status.optionMap.values().iterator().next().getOption().name);
        assertEquals(1, status.imageMap.size());
        assertEquals(1, status.signatureMap.size());

        // With the required comment empty, save puts an error on it.
        status.findViewById(R.id.status_save_button).performClick();
        EditText remarks = status.commentMap.values().iterator().next();
        assertEquals("This field is required", String.valueOf(remarks.getError()));
        remarks.setText("All fine");
        // With the comment filled but no picture, save still sends nothing, because the image
        // field is required as well.
        status.findViewById(R.id.status_save_button).performClick();
        Android.run(500);
        assertFalse(dispatcher.received.stream().anyMatch(m -> m.getBody().contains("road_status")));

        fillLeaf(status, "All fine");
        // Picking from a file URI stores the file path on the image view under TAG_IMAGE_PATH.
        assertNotNull(status.imageMap.values().iterator().next().getTag(R.id.TAG_IMAGE_PATH));
        status.findViewById(R.id.status_save_button).performClick();
        String sent = dispatcher.await("type=\"road_status\"");
        // The path joins the names with " > ", escaped as &gt; in the XML. The image is sent by
        // file name, starting with IMG_, while the file itself is queued for upload.
        assertTrue(sent.contains("<status_id>11</status_id><status_list_id>LIST-3</status_list_id><status_name>Unloading</status_name><status_path>On route &gt; Unloading</status_path>"));
        assertTrue(sent.contains("<object_id>OBJ-9</object_id>"));
        assertTrue(sent.contains("<comment_value>All fine</comment_value>"));
        assertTrue(sent.contains("<checkbox_value>true</checkbox_value>"));
        assertTrue(sent.contains("<option_id>O1</option_id>"));
        assertTrue(sent.contains("<image><image_id>IM1</image_id><name>Cargo photo</name><file>IMG_"));
        // Once sent, the root button gains a "*", and currentStatusLabel shows the full path.
        assertTrue(Android.runUntil(() -> button(status, "On route*") != null, 5000));
        assertEquals("On route > Unloading", ((TextView) status.findViewById(R.id.currentStatusLabel)).getText().toString());
    }

    @Test
    public void optionThatNeedsACommentIsRefusedWithoutOne() {
        StatusActivity status = roadStatuses();
        tap(status, "On route");
        tap(status, "Unloading");
        RoadStatusOptionSpinner spinner = status.optionMap.values().iterator().next();
        spinner.performClick();
        // onItemClick at position 1 chooses Damaged, which reveals the comment field in the option
        // dialog.
        RoadStatusOptionSpinnerDialog dialog = (RoadStatusOptionSpinnerDialog) ShadowDialog.getLatestDialog();
        dialog.onItemClick(null, null, 1, 1);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.comment).getVisibility());
        // Saving without a comment sets an error and leaves the spinner on Good. With a comment,
        // the dialog closes and the spinner holds Damaged and the comment.
        dialog.findViewById(R.id.save_btn).performClick();
        assertEquals("This field is required", String.valueOf(((EditText) dialog.findViewById(R.id.comment)).getError()));
        assertEquals("Good", spinner.getOption().name);
        ((EditText) dialog.findViewById(R.id.comment)).setText("Two broken");
        dialog.findViewById(R.id.save_btn).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Damaged", spinner.getOption().name);
        assertEquals("Two broken", spinner.getComment());
    }

    @Test
    public void roadAckRejectionRestoresThePreviousStatusOnlyWhileWaiting() throws Exception {
        StatusActivity status = roadStatuses();
        tap(status, "On route");
        // Break needs no confirmation and has no fields, so it saves as is. Unloading needs
        // confirmation, so after it is sent the store is waiting for approval.
        tap(status, "Break");
        status.findViewById(R.id.status_save_button).performClick();
        assertNotNull(dispatcher.await("<status_name>Break</status_name>"));
        Android.run(300);
        tap(status, "On route*");
        tap(status, "Unloading");
        fillLeaf(status, "ok");
        status.findViewById(R.id.status_save_button).performClick();
        assertNotNull(dispatcher.await("<status_name>Unloading</status_name>"));
        DataStore store = DataStore.instanceForContext(RuntimeEnvironment.getApplication());
        // The id of Unloading is kept to check which status is current after each road_ack.
        long unloading = store.getCurrentRoadStatus().currentRoadStatusId;
        assertTrue(store.getCurrentRoadStatus().isWaitingForApproval);

        // A refusing road_ack while the store is waiting restores Break, the status before
        // Unloading, and stores the operator's comment.
        dispatcher.send("<dordero_message type=\"road_ack\"><msg_id>SRV-8</msg_id><confirmed>0</confirmed><comment>No</comment></dordero_message>");
        assertTrue(Android.runUntil(() -> store.getCurrentRoadStatus().currentRoadStatusId != unloading, 10000));
        assertEquals("Break", store.getRoadStatus(store.getCurrentRoadStatus().currentRoadStatusId).statusName);
        assertEquals("No", store.getCurrentRoadStatus().lastOperatorComment);

        tap(status, "On route*");
        tap(status, "Unloading");
        fillLeaf(status, "again");
        status.findViewById(R.id.status_save_button).performClick();
        // Sending Unloading again makes it current and waiting once more, and a confirming
        // road_ack ends the wait.
        assertTrue(Android.runUntil(() -> store.getCurrentRoadStatus().currentRoadStatusId == unloading, 10000));
        dispatcher.send("<dordero_message type=\"road_ack\"><msg_id>SRV-10</msg_id><confirmed>1</confirmed><comment>OK, go on</comment></dordero_message>");
        assertTrue(Android.runUntil(() -> !store.getCurrentRoadStatus().isWaitingForApproval, 10000));
        // A refusal that comes after approval is still acked, but Unloading stays current.
        dispatcher.send("<dordero_message type=\"road_ack\"><msg_id>SRV-11</msg_id><confirmed>0</confirmed><comment>No</comment></dordero_message>");
        assertNotNull(dispatcher.await("<ack_msg_id>SRV-11</ack_msg_id>"));
        Android.run(300);
        assertEquals(unloading, store.getCurrentRoadStatus().currentRoadStatusId);
    }

    @Test
    public void orderStatusIsChosenFromTheOrderDetailsAndShownThere() {
        // STATUSES is reused with Unloading renamed Loading and Break renamed "Break &amp; rest",
        // which reads as "Break & rest" once parsed.
        dispatcher.send("<dordero_message type=\"order_status_list\"><msg_id>SRV-7</msg_id>" + STATUSES.replace("Unloading", "Loading").replace("Break", "Break &amp; rest") + "</dordero_message>");
        dispatcher.send(String.format(OrdersTest.ORDER_NEW, "2", System.currentTimeMillis(), "ORD-17"));
        OrdersTest.openDetailsFromTheNewOrderDialog(main);
        OrdersActivityGroup group = OrdersTest.group(main);
        group.getCurrentActivity().findViewById(R.id.ack_button).performClick();
        // The order is acked first, then its status button replaces the details with
        // OrderStatusActivity in the orders group.
        group.getCurrentActivity().findViewById(R.id.order_status_button).performClick();
        OrderStatusActivity status = (OrderStatusActivity) group.getCurrentActivity();
        tap(status, "On route");
        tap(status, "Loading");
        // The dialog count is taken before saving, so the check below proves that a missing
        // comment opens no dialog and only sets a field error.
        int dialogs = ShadowDialog.getShownDialogs().size();
        status.findViewById(R.id.status_save_button).performClick();
        Android.run(300);
        assertEquals("This field is required", String.valueOf(status.commentMap.values().iterator().next().getError()));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // Cancel goes up one level to On route's children, where Break & rest is tapped.
        status.findViewById(R.id.status_cancel_button).performClick();
        tap(status, "Break & rest");
        status.findViewById(R.id.status_save_button).performClick();
        String sent = dispatcher.await("type=\"order_status\"");
        assertTrue(sent.contains("<order_id>ORD-17</order_id>"));
        // When sent, the ampersand is escaped again in both the name and the path.
        assertTrue(sent.contains("<status_name>Break &amp; rest</status_name><status_path>On route &gt; Break &amp; rest</status_path>"));
        Android.run(300);
        // After sending, the newest dialog is expected to be the close prompt. Confirming it
        // leaves the group on the details screen, whose status button then shows the chosen path.
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Close the app?", String.valueOf(shadowOf(exit).getTitle()));
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Android.runUntil(() -> group.getCurrentActivity() instanceof OrderDetailsActivity && "On route > Break & rest"
                .contentEquals(((Button) group.getCurrentActivity().findViewById(R.id.order_status_button)).getText()), 5000));
    }

    /** A gallery whose provider finds no row for the picture. */
    public static class EmptyGallery extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Returns an empty cursor with the requested columns, so any lookup finds no row.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return new MatrixCursor(projection); }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void photoAndSignatureAreQueuedAndUploaded() throws Exception {
        StatusActivity status = roadStatuses();
        tap(status, "On route");
        tap(status, "Unloading");
        // Registers the provider under the authority media, so the content URI below resolves to
        // it. With no row found, no path is stored on the field.
        Robolectric.buildContentProvider(EmptyGallery.class).create("media");
        pickFromGallery(status, main, Uri.parse("content://media/external/images/media/7"));
        assertNull(status.imageMap.values().iterator().next().getTag(R.id.TAG_IMAGE_PATH));
        fillLeaf(status, "photo");
        ImageView image = status.imageMap.values().iterator().next();
        // A later pick from a file URI fills the field, and its image view then has a drawable.
        assertNotNull(image.getDrawable());

        status.signatureMap.values().iterator().next().performClick();
        CaptureSignature signature = (CaptureSignature) Android.launchStarted();
        View pad = ((ViewGroup) signature.findViewById(R.id.linearLayout)).getChildAt(0);
        // The pad is measured and laid out at 400 by 200, the signature's size in STATUSES, so the
        // down and move events draw a stroke inside it.
        pad.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 400, 200);
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 300, 150, 0));
        // getsign finishes the capture activity with a result holding the path of a non-empty
        // image file. That result, delivered to main, tags the signature field with the same path.
        signature.findViewById(R.id.getsign).performClick();
        assertTrue(signature.isFinishing());
        Intent result = shadowOf(signature).getResultIntent();
        assertTrue(new File(result.getStringExtra("path")).length() > 0);
        shadowOf(main).receiveResult(signature.getIntent(), Activity.RESULT_OK, result);
        assertEquals(result.getStringExtra("path"), status.signatureMap.values().iterator().next().getTag(R.id.TAG_IMAGE_PATH));

        status.findViewById(R.id.status_save_button).performClick();
        assertNotNull(dispatcher.await("<signature><signature_id>SG1</signature_id>"));
        DataStore store = DataStore.instanceForContext(RuntimeEnvironment.getApplication());
        // The save sends the signature element and queues two files for upload: the photo and the
        // signature.
        assertEquals(2, store.findQueuedFilesToSend().size());
        String name = store.findQueuedFilesToSend().get(0).filename;

        CommunicationManagerImpl communication = (CommunicationManagerImpl) Android.service().getCommunicationManager();
        // After two upload passes the queue is empty, and the first queued file exists with
        // content in the upload directory.
        communication.resendUndeliveredFiles();
        communication.resendUndeliveredFiles();
        assertTrue(store.findQueuedFilesToSend().isEmpty());
        assertTrue(new File("/tmp/spedycja-uploads", name).length() > 0);
    }

    @Test
    public void failedOrRefusedUploadKeepsTheFileQueued() throws Exception {
        // Points the upload URL at port 9 on the local host; after a resend, the file is still
        // queued.
        RuntimeEnvironment.getApplication().getSharedPreferences("spedycja_prefs", Context.MODE_PRIVATE).edit()
                .putString("upload_url", "http://127.0.0.1:9/upload").commit();
        StatusActivity status = roadStatuses();
        tap(status, "On route");
        tap(status, "Unloading");
        fillLeaf(status, "photo");
        status.findViewById(R.id.status_save_button).performClick();
        assertNotNull(dispatcher.await("<status_name>Unloading</status_name>"));
        ((CommunicationManagerImpl) Android.service().getCommunicationManager()).resendUndeliveredFiles();
        DataStore store = DataStore.instanceForContext(RuntimeEnvironment.getApplication());
        assertEquals(1, store.findQueuedFilesToSend().size());

        // Port 0 lets the system pick a free port. The handler reads the whole body before
        // answering 500 with no body (length -1), so the upload arrives and is then refused.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        refusing.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("spedycja_prefs", Context.MODE_PRIVATE).edit()
                .putString("upload_url", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/upload").commit();
        ((CommunicationManagerImpl) Android.service().getCommunicationManager()).resendUndeliveredFiles();
        refusing.stop(0);
        // Neither the failed connection nor the refused upload removes the one queued file.
        assertEquals(1, store.findQueuedFilesToSend().size());
    }

    @Test
    public void statusListWritesItsSignaturesAsItReadsThem() {
        // Cuts out the Unloading status element, from its opening tag up to the opening tag of
        // Break.
        String unloading = STATUSES.substring(STATUSES.indexOf("<status><id>11"), STATUSES.indexOf("<status><id>12"));
        DorderoMessageParser parser = new DorderoMessageParser();
        RoadStatusListMessage read = (RoadStatusListMessage) parser.parse("<dordero_message type=\"road_status_list\"><msg_id>SRV-6</msg_id><statuses>" + unloading + "</statuses></dordero_message>");
        // Parses the list, writes it back with toXmlString and parses it again. The image and the
        // signature, with id SG1, must survive the round trip.
        RoadStatusListMessage.RoadStatus written = ((RoadStatusListMessage) parser.parse(read.toXmlString())).roadStatusList.get(0);
        assertEquals(1, written.imageList.size());
        assertEquals("SG1", written.signatureList.get(0).signatureId);
    }
}
