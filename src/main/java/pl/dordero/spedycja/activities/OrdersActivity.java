/*
 * Lists orders from the past seven days and opens an order's details when a row is tapped.
 * onCreate registers two receivers on the application context, one for added-order and one for
 * edited-order broadcasts, and both rerun OrdersLoadTask; onDestroy unregisters them. Each load
 * shows a progress dialog, queries DataStore on a background thread into the shared orders field,
 * attaches each order's current road status, then builds a fresh OrdersAdapter on the UI thread
 * and dismisses the dialog.
 */
package pl.dordero.spedycja.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import java.util.Calendar;
import java.util.List;

import pl.dordero.spedycja.R;
import pl.dordero.spedycja.model.DataStore;
import pl.dordero.spedycja.model.Order;

public class OrdersActivity extends Activity
{
	protected List<Order>		orders;
	protected BroadcastReceiver addedOrderBroadcastReciever;
	protected BroadcastReceiver editedOrderBroadcastReciever;
	private ProgressDialog		progress;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orders);

		IntentFilter addedOrderIntentFilter = new IntentFilter("pl.dordero.spedycja.ADDED_ORDER");
		addedOrderBroadcastReciever = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				refreshData();
			}
		};
		// Registered on the application context, so the unregister calls in onDestroy must use
		// that same context.
		this.getApplicationContext().registerReceiver(addedOrderBroadcastReciever, addedOrderIntentFilter);

		IntentFilter orderIntentFilter = new IntentFilter("pl.dordero.spedycja.EDITED_ORDER");
		editedOrderBroadcastReciever = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				refreshData();
			}
		};
		this.getApplicationContext().registerReceiver(editedOrderBroadcastReciever, orderIntentFilter);

		// Built on the topmost parent activity, because this activity runs as a child inside an
		// activity group.
		progress = new ProgressDialog(getDialogContext());
		progress.setMessage(this.getApplicationContext().getString(R.string.loading_label));

		new OrdersLoadTask().execute();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Dismissed here so the dialog does not outlive the activity while a load is still
		// running.
		if(progress.isShowing())
		{
			progress.dismiss();
		}
		this.getApplicationContext().unregisterReceiver(addedOrderBroadcastReciever);
		this.getApplicationContext().unregisterReceiver(editedOrderBroadcastReciever);
	}

	// topmost parent activity, used as the context for dialogs
	private Context getDialogContext()
	{
		Activity topParent = this;

		// Climbs getParent until it returns null; for an activity without a parent the loop is
		// skipped and this is returned.
		while(topParent.getParent() != null)
		{
			topParent = topParent.getParent();
		}

		return topParent;
	}

	// intent to details activity, with given order
	public void orderSelected(long id)
	{
		// Requires the parent to be an OrdersActivityGroup; the details activity is started as its
		// child under the tag OrderDetails, with the database id in the orderId extra.
		Intent intent = new Intent(getParent(), OrderDetailsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putLong("orderId", id);
		intent.putExtras(bundle);
		((OrdersActivityGroup) getParent()).startChildActivity("OrderDetails", intent);
	}

	// refresh data, called when an order is added or edited
	private void refreshData()
	{
		new OrdersLoadTask().execute();
	}

	// async task, which loads orders from last week (predicted from current time) to now
	class OrdersLoadTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		public void onPreExecute()
		{
			progress.show();
		}

		@Override
		protected Void doInBackground(Void... dunno)
		{
			DataStore store = DataStore.instanceForContext(getApplicationContext());

			Calendar lastWeek = Calendar.getInstance();
			// Example: at noon on a Friday the cutoff becomes noon on the previous Friday, passed
			// on as milliseconds since the epoch.
			lastWeek.add(Calendar.DATE, -7);

			orders = store.findOrdersAfterTimestampOrderByTimestamp(lastWeek.getTimeInMillis());

			// When the store returns null the loop is skipped and the adapter is later built with
			// null.
			if(orders != null)
			{
				for(Order lOrder : orders)
				{
					lOrder.currentOrderStatus = store.getCurrentRoadStatusForOrderId(lOrder._id);
				}
			}

			return null;
		}

		@Override
		public void onPostExecute(Void dunno)
		{
			// A new adapter is built on every load and replaces the list contents wholesale.
			OrdersAdapter adapter = new OrdersAdapter(OrdersActivity.this, OrdersActivity.this.getApplicationContext(), orders);

			ListView lv = (ListView) findViewById(R.id.ordersListView);
			lv.setAdapter(adapter);

			progress.dismiss();
		}
	}
}
