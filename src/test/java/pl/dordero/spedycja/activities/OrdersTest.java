/*
 * Drives the order screens end to end under Robolectric. Each test sends dispatcher messages built
 * from the two XML templates, waits for the app's acknowledgement or for the stored order to
 * change, and then reads the list, details, map and dialogs held by the orders tab. The helpers
 * find the current activity of the orders activity group inside the main tab host, pick the newest
 * matching alert dialog, and read orders back from the shared data store. configure replaces main
 * with a relaunched main activity, so tab lookups that depend on functionality must come after it.
 */
package pl.dordero.spedycja.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pl.dordero.spedycja.Android;
import pl.dordero.spedycja.R;
import pl.dordero.spedycja.model.DataStore;
import pl.dordero.spedycja.model.Order;
import pl.dordero.spedycja.model.OrderStatus;

/** Jobs 4 to 9 and 13: orders from the dispatcher to the list, the details, the map and back. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends WithDispatcher {

    /**
     * Filled by String.format with a msg_id suffix and the functionality number. configure passes
     * "C" plus the number as the suffix, so each configuration gets its own msg_id, for example
     * SRV-C7.
     */
    static final String CONFIGURATION = "<dordero_message type=\"configuration\"><msg_id>SRV-%s</msg_id><functionality>%d</functionality></dordero_message>";
    /**
     * Filled with a msg_id suffix, a timestamp in milliseconds and an order id. It holds one load
     * in Warszawa with one cargo, one unload in Berlin without app_no, and an empty trailer_id.
     * StatusTest and ServiceTest reuse it, so changing its fields changes their expectations too.
     */
    static final String ORDER_NEW = "<dordero_message type=\"order_new\"><msg_id>SRV-%s</msg_id><timestamp>%d</timestamp><order_id>%s</order_id><name>Warszawa-Berlin</name><contract>K/2013/05</contract><driver_id>DRV-5</driver_id><driver_name>Jan Kowalski</driver_name><vehicle_id>WX12345</vehicle_id><trailer_id></trailer_id><comment>Call before arrival</comment><loads><load><location_no>1</location_no><name>Magazyn A</name><street>Prosta</street><no>10</no><app_no>2</app_no><city>Warszawa</city><zip>00-850</zip><country>PL</country><lat>52.2297</lat><lon>21.0122</lon><start_time>2013.05.20 08:00 GMT+02:00</start_time><stop_time>2013.05.20 10:00 GMT+02:00</stop_time><comment>Gate 3</comment><cargos><cargo><order_id>ORD-17</order_id><cargo_name>Frozen fish</cargo_name><quantity>33</quantity><unit>pal</unit><total_weight>12500.5</total_weight><temp_control>1</temp_control><min_temp>-20</min_temp><max_temp>-18.5</max_temp><comment>Keep frozen</comment></cargo></cargos></load></loads><unloads><unload><location_no>3</location_no><name>Lager Berlin</name><street>Hauptstr.</street><no>5</no><city>Berlin</city><zip>10115</zip><country>DE</country><lat>52.52</lat><lon>13.405</lon></unload></unloads></dordero_message>";

    /**
     * Waits up to ten seconds for a main activity launched after the configuration, and replaces
     * main with it so later lookups see the tabs built from the new functionality.
     */
    private void configure(int functionality) {
        dispatcher.send(String.format(CONFIGURATION, "C" + functionality, functionality));
        main = Android.launchUntil(MainActivity.class, 10000);
    }

    private void newOrder(String msgId, long timestamp, String orderId) {
        dispatcher.send(String.format(ORDER_NEW, msgId, timestamp, orderId));
        // Blocks until the app acks SRV- plus the given suffix, so the message has been received
        // and answered before the test goes on.
        assertNotNull(dispatcher.await("<ack_msg_id>SRV-" + msgId + "</ack_msg_id>"));
    }

    /** The latest shown dialog with the message. */
    static AlertDialog dialogSaying(String text) {
        // Every dialog ever shown is visited and found is overwritten on each match, so the last
        // showing alert dialog whose message equals the text wins; with no match the result is
        // null.
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }

    private OrdersActivityGroup group() {
        return group(main);
    }

    static OrdersActivityGroup group(MainActivity main) {
        // The current tab's tag selects its activity from the main activity's local activity
        // manager; the cast fails if a tab other than the orders group is current.
        return (OrdersActivityGroup) main.mLocalActivityManager.getActivity(main.mTabHost.getCurrentTabTag());
    }

    /** Answers yes to the new order dialog and returns the details once they have loaded. */
    static OrderDetailsActivity openDetailsFromTheNewOrderDialog(MainActivity main) {
        // Waits up to ten seconds for the prompt; when two orders have been sent, dialogSaying
        // returns the newest prompt.
        assertTrue(Android.runUntil(() -> dialogSaying("A new order has arrived. Show it?") != null, 10000));
        dialogSaying("A new order has arrived. Show it?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The details fill in after the activity appears, so the wait ends only when the current
        // activity is the details screen and its order id field has text.
        assertTrue(Android.runUntil(() -> group(main).getCurrentActivity() instanceof OrderDetailsActivity
                && ((TextView) group(main).getCurrentActivity().findViewById(R.id.order_id)).length() > 0, 10000));
        return (OrderDetailsActivity) group(main).getCurrentActivity();
    }

    private OrderDetailsActivity openDetailsFromTheNewOrderDialog() {
        return openDetailsFromTheNewOrderDialog(main);
    }

    private Order stored(String orderId) {
        // Reads straight from the data store for the application context, bypassing the UI; the
        // last test expects null here once the order is deleted.
        return DataStore.instanceForContext(RuntimeEnvironment.getApplication()).getOrderByOrderId(orderId);
    }

    @Test
    public void configurationBitsChooseTheTabs() {
        // Before any configuration there is one tab; functionality 2 keeps one tab, which is the
        // orders group, and 3 gives two tabs.
        assertEquals(1, main.mTabHost.getTabWidget().getTabCount());
        configure(2);
        assertEquals(1, main.mTabHost.getTabWidget().getTabCount());
        assertTrue(group() != null);
        configure(3);
        assertEquals(2, main.mTabHost.getTabWidget().getTabCount());
    }

    @Test
    public void newOrderIsStoredAnnouncedListedAndShownInDetail() {
        configure(7);
        // Dated eight days back: 8 × 24 × 3600 × 1000 = 691,200,000 ms before now. The list
        // checked further down has a single row, so this older order is expected to stay off it.
        newOrder("OLD", System.currentTimeMillis() - 8L * 24 * 3600 * 1000, "ORD-1");
        newOrder("2", System.currentTimeMillis(), "ORD-17");
        // Checks that parsing reached storage: after fillOrderDetails the order has one load with
        // its cargo and one unload, as in ORDER_NEW.
        Order order = DataStore.instanceForContext(RuntimeEnvironment.getApplication()).fillOrderDetails(stored("ORD-17"));
        assertEquals(1, order.loads.size());
        assertEquals(1, order.unloads.size());
        assertEquals("Frozen fish", order.loads.get(0).cargos.get(0).cargoName);

        OrderDetailsActivity details = openDetailsFromTheNewOrderDialog();
        assertEquals("ORD-17", ((TextView) details.findViewById(R.id.order_id)).getText().toString());
        assertEquals("Jan Kowalski", ((TextView) details.findViewById(R.id.driver_name)).getText().toString());
        // The empty trailer_id hides its row. A new order shows the ack and deny buttons but not
        // terminate, and the map section is visible for stops that carry lat and lon.
        assertEquals(View.GONE, details.findViewById(R.id.trailer_id_layout).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.ack_deny_layout).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.status_terminate_layout).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.map_layout).getVisibility());
        ExpandableListView loads = (ExpandableListView) details.findViewById(R.id.loads_lv);
        assertEquals(1, loads.getExpandableListAdapter().getChildrenCount(0));
        // Views come straight from the adapter instead of laid-out children, so nothing needs
        // measuring; group 0 is the single load and child 0 is its cargo.
        View cargo = loads.getExpandableListAdapter().getChildView(0, 0, true, null, loads);
        assertEquals("Frozen fish", ((TextView) cargo.findViewById(R.id.cargo_name_label)).getText().toString());

        View load = loads.getExpandableListAdapter().getGroupView(0, false, null, loads);
        // The latitude 52.2297 is shown rounded to three decimals as 52.230, while the navigation
        // intent below keeps the full 52.2297,21.0122.
        assertEquals("Lat. 52.230", ((TextView) load.findViewById(R.id.load_lat_label)).getText().toString());
        load.findViewById(R.id.order_navigate_button).performClick();
        // Robolectric records started activities instead of running them, so the navigation intent
        // is read from the application shadow.
        Intent navigation = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("google.navigation:ll=52.2297,21.0122", navigation.getDataString());

        // Back inside the activity group goes from the details to the orders list.
        group().onBackPressed();
        ListView list = (ListView) group().getCurrentActivity().findViewById(R.id.ordersListView);
        // The list gets its adapter after the activity shows, so the test waits for it before
        // counting rows.
        assertTrue(Android.runUntil(() -> list.getAdapter() != null, 5000));
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Order ORD-17", ((TextView) row.findViewById(R.id.order_id_label)).getText().toString());
        assertEquals("New", ((TextView) row.findViewById(R.id.status_label)).getText().toString());
    }

    @Test
    public void denyNeedsACommentAndStaysQueuedUntilAcked() {
        configure(7);
        newOrder("2", System.currentTimeMillis(), "ORD-17");
        OrderDetailsActivity details = openDetailsFromTheNewOrderDialog();
        // Deny opens a comment dialog. Saving it empty sets an error on the field and keeps the
        // dialog open.
        details.findViewById(R.id.deny_button).performClick();
        EditText comment = (EditText) details.dialog.findViewById(R.id.comment);
        details.dialog.findViewById(R.id.save_btn).performClick();
        assertEquals("A comment is required", String.valueOf(comment.getError()));
        assertTrue(details.dialog.isShowing());

        comment.setText("No time");
        details.dialog.findViewById(R.id.save_btn).performClick();
        // The deny message has the order id followed directly by the comment. Sending it moves the
        // stored order to FINISH_REQUESTED and reveals the terminate section.
        String deny = dispatcher.await("order_deny");
        assertTrue(deny.contains("<order_id>ORD-17</order_id><comment>No time</comment>"));
        assertEquals(OrderStatus.FINISH_REQUESTED.getIndex(), stored("ORD-17").status);
        assertEquals(View.VISIBLE, details.findViewById(R.id.status_terminate_layout).getVisibility());

        DataStore store = DataStore.instanceForContext(RuntimeEnvironment.getApplication());
        // Long.MAX_VALUE matches every queued message, so this counts the whole queue; the deny
        // stays there until the dispatcher acks it.
        assertEquals(1, store.findQueuedMessagesOlderThanTimestamp(Long.MAX_VALUE).size());
        // The non-greedy group takes the first msg_id in the deny message, and the ack must quote
        // that id to clear the queued entry.
        Matcher msgId = Pattern.compile("<msg_id>(.*?)</msg_id>").matcher(deny);
        assertTrue(msgId.find());
        dispatcher.send("<dordero_message type=\"ack\"><msg_id>SRV-A</msg_id><ack_msg_id>" + msgId.group(1) + "</ack_msg_id></dordero_message>");
        assertTrue(Android.runUntil(() -> store.findQueuedMessagesOlderThanTimestamp(Long.MAX_VALUE).isEmpty(), 10000));
    }

    @Test
    public void ackSendsOrderAckAndTerminateNeedsACommentAndCanBeRefused() {
        configure(7);
        newOrder("2", System.currentTimeMillis(), "ORD-17");
        OrderDetailsActivity details = openDetailsFromTheNewOrderDialog();
        // Ack sends order_ack and sets IN_PROGRESS. Terminate then asks for a comment, and saving
        // it empty leaves the dialog showing.
        details.findViewById(R.id.ack_button).performClick();
        assertTrue(dispatcher.await("order_ack").contains("<order_id>ORD-17</order_id>"));
        assertEquals(OrderStatus.IN_PROGRESS.getIndex(), stored("ORD-17").status);

        details.findViewById(R.id.order_terminate_button).performClick();
        details.terminateDialog.findViewById(R.id.save_btn).performClick();
        assertTrue(details.terminateDialog.isShowing());
        ((EditText) details.terminateDialog.findViewById(R.id.comment)).setText("Broken truck");
        details.terminateDialog.findViewById(R.id.save_btn).performClick();
        // A terminate request goes out as order_deny with the comment and sets FINISH_REQUESTED.
        // The dispatcher's order_terminate with terminate 0 refuses it, and the order returns to
        // IN_PROGRESS.
        assertTrue(dispatcher.await("order_deny").contains("<comment>Broken truck</comment>"));
        assertEquals(OrderStatus.FINISH_REQUESTED.getIndex(), stored("ORD-17").status);
        dispatcher.send("<dordero_message type=\"order_terminate\"><msg_id>SRV-6</msg_id><order_id>ORD-17</order_id><terminate>0</terminate></dordero_message>");
        assertTrue(Android.runUntil(() -> stored("ORD-17").status == OrderStatus.IN_PROGRESS.getIndex(), 10000));
    }

    @Test
    public void editTerminateAndDeleteMessagesChangeTheOrder() {
        configure(7);
        newOrder("2", System.currentTimeMillis(), "ORD-17");
        OrderDetailsActivity details = openDetailsFromTheNewOrderDialog();
        // The edit adds load 4, which has no lat or lon, and rewrites unload 3 as Potsdam. The
        // open details screen refreshes, so the test waits on the comment field.
        dispatcher.send("<dordero_message type=\"order_edit\"><msg_id>SRV-3</msg_id><order_id>ORD-17</order_id><comment>Unload moved</comment><loads_new><load><location_no>4</location_no><name>Magazyn C</name><city>Poznan</city></load></loads_new><unloads_edit><unload><location_no>3</location_no><name>Lager Potsdam</name><city>Potsdam</city><lat>52.39</lat><lon>13.06</lon></unload></unloads_edit></dordero_message>");
        ExpandableListView unloads = (ExpandableListView) details.findViewById(R.id.unloads_lv);
        assertTrue(Android.runUntil(() -> "Unload moved".contentEquals(((TextView) details.findViewById(R.id.comment)).getText()), 10000));
        View unload = unloads.getExpandableListAdapter().getGroupView(0, false, null, unloads);
        assertEquals("Lager Potsdam", ((TextView) unload.findViewById(R.id.load_name_label)).getText().toString());
        // There are now two load groups, the original and the added one, and the map section is
        // expected hidden after the edit.
        assertEquals(2, ((ExpandableListView) details.findViewById(R.id.loads_lv)).getExpandableListAdapter().getGroupCount());
        assertEquals(View.GONE, details.findViewById(R.id.map_layout).getVisibility());

        // terminate 1 closes the order: it becomes FINISHED, and its list row reads Finished in
        // the order_in_end color.
        dispatcher.send("<dordero_message type=\"order_terminate\"><msg_id>SRV-5</msg_id><order_id>ORD-17</order_id><terminate>1</terminate><comment>Closed</comment></dordero_message>");
        assertTrue(Android.runUntil(() -> stored("ORD-17").status == OrderStatus.FINISHED.getIndex(), 10000));
        group().onBackPressed();
        ListView list = (ListView) group().getCurrentActivity().findViewById(R.id.ordersListView);
        // A one-element array lets the lambda hand back the status view it found, because a lambda
        // cannot assign a local variable.
        TextView[] status = new TextView[1];
        assertTrue(Android.runUntil(() -> list.getAdapter() != null && "Finished".contentEquals(
                (status[0] = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.status_label)).getText()), 5000));
        Spanned finished = (Spanned) status[0].getText();
        // The status text is a Spanned, and its first ForegroundColorSpan carries the color.
        assertEquals(main.getResources().getColor(R.color.order_in_end), finished.getSpans(0, finished.length(), ForegroundColorSpan.class)[0].getForegroundColor());

        dispatcher.send("<dordero_message type=\"order_delete\"><msg_id>SRV-4</msg_id><order_id>ORD-17</order_id></dordero_message>");
        // order_delete removes the order from the store, so the lookup returns null.
        assertTrue(Android.runUntil(() -> stored("ORD-17") == null, 10000));
    }

    @Test
    public void mapShowsAPinPerStopAndATapShowsTheAddress() {
        configure(7);
        newOrder("2", System.currentTimeMillis(), "ORD-17");
        OrderDetailsActivity details = openDetailsFromTheNewOrderDialog();
        // The map button in the details maps every stop: one load and one unload give two items in
        // the first overlay.
        details.findViewById(R.id.order_map_button).performClick();
        MapView orderMap = (MapView) group().getCurrentActivity().findViewById(R.id.mapView);
        assertTrue(Android.runUntil(() -> !orderMap.getOverlays().isEmpty(), 5000));
        assertEquals(2, ((ItemizedOverlay<?>) orderMap.getOverlays().get(0)).size());

        group().onBackPressed();
        ExpandableListView unloads = (ExpandableListView) group().getCurrentActivity().findViewById(R.id.unloads_lv);
        assertTrue(Android.runUntil(() -> unloads.getExpandableListAdapter() != null, 5000));
        // The map button in an unload row maps only that stop, so its overlay holds one item.
        unloads.getExpandableListAdapter().getGroupView(0, false, null, unloads).findViewById(R.id.order_map_button).performClick();
        MapView map = (MapView) group().getCurrentActivity().findViewById(R.id.mapView);
        assertTrue(Android.runUntil(() -> !map.getOverlays().isEmpty(), 5000));
        assertEquals(1, ((ItemizedOverlay<?>) map.getOverlays().get(0)).size());
        // Robolectric does not lay views out by itself. Measuring and laying out at 480 by 640
        // gives the map a size, so the tap can land on the single pin.
        map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 480, 640);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point form a tap. Android.run then lets the map handle it
        // and show the pin's dialog.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 312, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 240, 312, 0));
        Android.run(200);
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Lager Berlin", String.valueOf(shadowOf(pin).getTitle()));
        // The message is street, number, "lok." with the app number, then city and country; the
        // unload has no app_no, so that slot reads null.
        assertEquals("Hauptstr. 5, lok. null Berlin DE", String.valueOf(shadowOf(pin).getMessage()));
        // No shown dialog has the message "nothing", so the helper returns null.
        assertNull(dialogSaying("nothing"));
    }
}
