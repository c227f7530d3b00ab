/*
 * Shows one order, whose id comes from the "orderId" intent extra. OrderDetailsLoadTask loads the
 * order and its current road status from DataStore off the UI thread into the order and
 * currentOrderStatus fields; fillViewWithDetails and two expandable lists of loads and unloads
 * then render them. Buttons acknowledge the order, deny or terminate it through dialogs that call
 * back into this class, or open the status and map screens as children of the OrdersActivityGroup
 * parent. A receiver for the EDITED_ORDER broadcast reloads the data; it is registered on the
 * application context in onCreate and unregistered in onDestroy. The button handlers read order,
 * which is null until the first load task has finished.
 */
package pl.dordero.spedycja.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;

import pl.dordero.spedycja.R;
import pl.dordero.spedycja.model.AbstractLoad;
import pl.dordero.spedycja.model.CurrentRoadStatus;
import pl.dordero.spedycja.model.DataStore;
import pl.dordero.spedycja.model.Load;
import pl.dordero.spedycja.model.Order;
import pl.dordero.spedycja.model.OrderStatus;
import pl.dordero.spedycja.model.Unload;
import pl.dordero.spedycja.utils.ExpandableListUtils;
import pl.dordero.spedycja.utils.StringUtils;

public class OrderDetailsActivity extends AbstractConnectionAwareActivity implements OrderDenyDialog.OrderDenyDialogDelegate, OrderTerminateDialog.OrderTerminateDialogDelegate {

    /**
     * Written by OrderDetailsLoadTask on a worker thread and read on the UI thread after that
     * task's onPostExecute.
     */
    protected Order order;
    /**
     * May stay null when DataStore has no road status for the order; the status button's text is
     * replaced only when it is set.
     */
    protected CurrentRoadStatus currentOrderStatus;
    protected OrderDenyDialog dialog;
    protected OrderTerminateDialog terminateDialog;
    protected BroadcastReceiver editedOrderBroadcastReciever;
    /**
     * Shared by every load task: each onPreExecute shows it and each onPostExecute dismisses it.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated from the parent activity's context. This, like the casts to OrdersActivityGroup
        // below, expects the activity to be hosted inside a parent.
        View viewToLoad = LayoutInflater.from(getParent()).inflate(R.layout.order_details, null);
        setContentView(viewToLoad);

        Bundle extras = getIntent().getExtras();
        // Bundle.getLong returns 0 when the key is absent.
        long orderId = extras.getLong("orderId");

        // Dialogs are created with the topmost activity's context, which getDialogContext finds.
        progress = new ProgressDialog(getDialogContext());
        progress.setMessage(getApplicationContext().getString(R.string.loading_label));
        new OrderDetailsLoadTask(orderId).execute();
        
        Button ackButton = (Button) findViewById(R.id.ack_button);
        ackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no communication manager is available the click does nothing. After
                // acknowledge, the view is re-rendered from the same order object without
                // reloading from DataStore.
                if (connectionService.getCommunicationManager() != null) {
                    connectionService.getCommunicationManager().acknowledge(order);
                    fillViewWithDetails();
                }
            }
        });
        
        Button denyAckButton = (Button) findViewById(R.id.deny_button);
        denyAckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is created on every click and replaces the field, which
                // onSaveClicked and onCancelClicked later dismiss.
                dialog = new OrderDenyDialog(getDialogContext(), OrderDetailsActivity.this);
                dialog.show();
            }
        });
        
        Button currentOrderStatusButton = (Button) findViewById(R.id.order_status_button);
        currentOrderStatusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getParent(), OrderStatusActivity.class);
				Bundle bundle = new Bundle();
				bundle.putLong("orderId", order._id);
				intent.putExtras(bundle);
				((OrdersActivityGroup)getParent()).startChildActivity("OrderStatus", intent);
			}
		});

        Button currentOrderTerminateButton = (Button) findViewById(R.id.order_terminate_button);
        currentOrderTerminateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                terminateDialog = new OrderTerminateDialog(getDialogContext(), OrderDetailsActivity.this);
                terminateDialog.show();
            }
        });
        
        Button orderMapButton = (Button) findViewById(R.id.order_map_button);
        orderMapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getParent(), OrderLoadMapActivity.class);
                Bundle bundle = new Bundle();
                // The whole-order map gets both parentOrderId and orderId set to the order's id,
                // while a single load's map (from the loads list) gets loadId instead of orderId.
                bundle.putLong("parentOrderId", order._id);
                bundle.putLong("orderId", order._id);
                intent.putExtras(bundle);
                ((OrdersActivityGroup)getParent()).startChildActivity("OrderLoadMap", intent);
            }
        });
        
        // The action string has to match exactly what the sender of the edit broadcast uses.
        IntentFilter orderIntentFilter = new IntentFilter("pl.dordero.spedycja.EDITED_ORDER");
        editedOrderBroadcastReciever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshData();
    		}
        };
        // Registered on the application context, so onDestroy must unregister on that same
        // context.
        getApplicationContext().registerReceiver(editedOrderBroadcastReciever, orderIntentFilter);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so a dialog still showing when the activity is destroyed is closed.
        if (progress.isShowing()) {
            progress.dismiss();
        }
        
        getApplicationContext().unregisterReceiver(editedOrderBroadcastReciever);
    }

    protected void fillViewWithDetails() {
        TextView orderId = (TextView) findViewById(R.id.order_id);
        TextView vehicleId = (TextView) findViewById(R.id.vehicle_id);
        TextView trailerId = (TextView) findViewById(R.id.trailer_id);
        TextView driverId = (TextView) findViewById(R.id.driver_id);
        TextView date = (TextView) findViewById(R.id.date);
        TextView name = (TextView) findViewById(R.id.name);
        TextView driverName = (TextView) findViewById(R.id.driver_name);
        TextView contract = (TextView) findViewById(R.id.contract);
        TextView comment = (TextView) findViewById(R.id.comment);
        
        orderId.setText(order.orderId);

        // The date pattern comes from a string resource, so it can change per locale.
        DateFormat dateFormat = new SimpleDateFormat(getApplicationContext().getString(R.string.orders_date_format));
        date.setText(dateFormat.format(order.creationTime));
        
        vehicleId.setText(order.vehicleId);
        trailerId.setText(order.trailerId);
        driverId.setText(order.driverId);
        name.setText(order.name);
        driverName.setText(order.driverName);
        contract.setText(order.contract);
        comment.setText(order.comment);
        
        // Each optional field's whole row is hidden when the field is empty, and made visible
        // again otherwise, because this method also runs again on an already-filled view.
        if (StringUtils.isEmpty(order.vehicleId)) {
        	findViewById(R.id.vehicle_id_layout).setVisibility(View.GONE);
        } else {
        	findViewById(R.id.vehicle_id_layout).setVisibility(View.VISIBLE);
        }
        
        if (StringUtils.isEmpty(order.trailerId)) {
        	findViewById(R.id.trailer_id_layout).setVisibility(View.GONE);
        } else {
        	findViewById(R.id.trailer_id_layout).setVisibility(View.VISIBLE);
        }
        
        if (StringUtils.isEmpty(order.driverId)) {
        	findViewById(R.id.driver_id_layout).setVisibility(View.GONE);
        } else {
        	findViewById(R.id.driver_id_layout).setVisibility(View.VISIBLE);
        }
        
        if (StringUtils.isEmpty(order.name)) {
        	findViewById(R.id.name_layout).setVisibility(View.GONE);
        } else {
        	findViewById(R.id.name_layout).setVisibility(View.VISIBLE);
        }

        if (StringUtils.isEmpty(order.driverName)) {
        	findViewById(R.id.driver_name_layout).setVisibility(View.GONE);
        } else {
        	findViewById(R.id.driver_name_layout).setVisibility(View.VISIBLE);
        }
        
        if (StringUtils.isEmpty(order.contract)) {
        	findViewById(R.id.contract_layout).setVisibility(View.GONE);
        } else {
        	findViewById(R.id.contract_layout).setVisibility(View.VISIBLE);
        }
        
        if (StringUtils.isEmpty(order.comment)) {
        	findViewById(R.id.comment_layout).setVisibility(View.GONE);
        } else {
        	findViewById(R.id.comment_layout).setVisibility(View.VISIBLE);
        }
        
        // show ack / deny line only
        // if the order is new (waiting for ack)
        if (order.status == OrderStatus.NEW.getIndex()) {
            findViewById(R.id.ack_deny_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.status_terminate_layout).setVisibility(View.GONE);
        } else if (order.status == OrderStatus.FINISHED.getIndex()) {
            findViewById(R.id.ack_deny_layout).setVisibility(View.GONE);
        	findViewById(R.id.status_terminate_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ack_deny_layout).setVisibility(View.GONE);
            findViewById(R.id.status_terminate_layout).setVisibility(View.VISIBLE);
        }
        
        // The map button needs every load and unload to have nonzero lat and lon, plus at least
        // one of them to exist. For example, two loads where one has lat 0.0 hide it, and an order
        // with no loads and no unloads hides it too.
        boolean mapVisible = true;
        if (order.loads != null) {
            for (Load load : order.loads) {
                if (load.lon == 0.0 || load.lat == 0.0) {
                    mapVisible = false; 
                }
            }
        }
        if (order.unloads != null) {
        	for (Unload unload : order.unloads) {
        		if (unload.lon == 0.0 || unload.lat == 0.0) {
        			mapVisible = false; 
        		}
        	}
        }
        
        if (mapVisible && ((order.loads != null && order.loads.size() > 0) || (order.unloads != null && order.unloads.size() > 0))) {
            findViewById(R.id.map_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.map_layout).setVisibility(View.GONE);
        }
    }
    
    /**
     * Follows getParent to the outermost activity: with no parent it returns this, and with one
     * parent it returns that parent.
     */
    private Context getDialogContext() {
        Activity currentActivity = this;
        while (currentActivity.getParent() != null) {
            currentActivity = currentActivity.getParent();
        }
        return currentActivity;
    }
    
    private void refreshData() {
    	// The intent's order id, so a refresh that comes before the first load has ended works too.
    	new OrderDetailsLoadTask(getIntent().getExtras().getLong("orderId")).execute();
    }
    
    /**
     * Loads one order by id; the id is fixed when the task is built, so a refresh always reloads
     * the same order.
     */
    class OrderDetailsLoadTask extends AsyncTask<Void, Void, Void> {
        private long orderIdToFill;
        
        public OrderDetailsLoadTask(long orderIdToFill) {
            this.orderIdToFill = orderIdToFill;
        }
        @Override
        public void onPreExecute() {
            progress.show();
        }
        @Override
        protected Void doInBackground(Void... unused) {
            DataStore dataStore = DataStore.instanceForContext(OrderDetailsActivity.this);
            // fillOrderDetails adds the details to the order returned by getOrder before it is
            // stored in the field.
            OrderDetailsActivity.this.order = dataStore.fillOrderDetails(dataStore.getOrder(orderIdToFill));
            OrderDetailsActivity.this.currentOrderStatus = dataStore.getCurrentRoadStatusForOrderId(orderIdToFill);
            return null;
        }
        
        /**
         * Runs on the UI thread once doInBackground has set the fields, so rendering can read
         * them.
         */
        public void onPostExecute(Void unused) {
            fillViewWithDetails();
            progress.dismiss();
            // One listener is shared by the loads list and the unloads list.
            OrderLoadsAdapter.OrderLoadsAdapterListener loadsAdapterListener = new OrderLoadsAdapter.OrderLoadsAdapterListener() {
                
                @Override
                public void onShowMapClicked(long loadId) {
                    Intent intent = new Intent(getParent(), OrderLoadMapActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putLong("parentOrderId", order._id);
                    bundle.putLong("loadId", loadId);
                    intent.putExtras(bundle);
                    ((OrdersActivityGroup)getParent()).startChildActivity("OrderLoadMap", intent);
                }
                
                @Override
                public void onShowNavigationClicked(long loadId) {
                    // The id may belong to either a load or an unload; loads are looked up first.
                    AbstractLoad load = DataStore.instanceForContext(getApplicationContext()).getLoad(loadId);
					if (load == null) {
						load = DataStore.instanceForContext(getApplicationContext()).getUnload(loadId);
					}
                    // A '.' separator keeps the URI valid in locales that use a comma. For
                    // example, 52.123456 is formatted as "52.1235".
                    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
                    otherSymbols.setDecimalSeparator('.');
                    DecimalFormat df = new DecimalFormat("#0.0000", otherSymbols);
                    // The google.navigation scheme with ll=lat,lon asks a navigation app to route
                    // to that point.
                    String locationString = String.format("google.navigation:ll=%s,%s", df.format(load.lat), df.format(load.lon));
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(locationString));
                    startActivity(myIntent);
                }
            };
            ExpandableListView loadsView = (ExpandableListView) findViewById(R.id.loads_lv);
            loadsView.setAdapter(new OrderLoadsAdapter(getApplicationContext(), order.loads, loadsView, loadsAdapterListener));
            ExpandableListUtils.setListHeight(loadsView);
            ExpandableListView unloadsView = (ExpandableListView) findViewById(R.id.unloads_lv);
            unloadsView.setAdapter(new OrderLoadsAdapter(getApplicationContext(), order.unloads, unloadsView, loadsAdapterListener));
            ExpandableListUtils.setListHeight(unloadsView);
            
            final ScrollView scrollView = (ScrollView)findViewById(R.id.order_scroll_view);
            // Posted so it runs after the pending layout of the filled lists, leaving the screen
            // scrolled to the top.
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0, 0);
                }
            });
            
            if (currentOrderStatus != null) {
                Button currentOrderStatusButton = (Button) findViewById(R.id.order_status_button);
                currentOrderStatusButton.setText(currentOrderStatus.userReadablePath);
            }
        }
    }
   
	@Override
	public void onSaveClicked(String comment) {
		// The dialog is dismissed even when no communication manager is available, in which case
		// nothing is sent.
		if (connectionService.getCommunicationManager() != null) {
			connectionService.getCommunicationManager().deny(order, comment);
			fillViewWithDetails();
		}
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onCancelClicked() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	@Override
    public void onTerminateSaveClicked(String comment) {
        // Mirrors onSaveClicked: send the terminate request if a manager exists, re-render from
        // the same order, and always dismiss the dialog.
        if (connectionService.getCommunicationManager() != null) {
            connectionService.getCommunicationManager().terminate(order, comment);
            fillViewWithDetails();
        }
        if (terminateDialog != null) {
            terminateDialog.dismiss();
        }	    
    }
    @Override
    public void onTerminateCancelClicked() {
        if (terminateDialog != null) {
            terminateDialog.dismiss();
        }	    
    }
}
