/*
 * Adapts a list of orders into rows that show the order number, the name and a colored status
 * text, with alternating white and light grey backgrounds. It keeps its own list and overrides
 * getCount and getItem, so nothing is stored in ArrayAdapter's own item list. Tapping a row calls
 * orderSelected on the owning OrdersActivity with that order's database id.
 */
package pl.dordero.spedycja.activities;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pl.dordero.spedycja.R;
import pl.dordero.spedycja.model.Order;
import pl.dordero.spedycja.model.OrderStatus;
import pl.dordero.spedycja.utils.ResourcesUtils;

public class OrdersAdapter extends ArrayAdapter<Order>
{
	/**
	 * ARGB row backgrounds; position modulo the length picks one, so rows 0, 2, 4 are white and
	 * rows 1, 3 are grey.
	 */
	private int[]			colors	= new int[] { 0xFFFFFFFF, 0xFFDDDDDD };
	private OrdersActivity	ordersActivity;
	private List<Order>		orders;

	public OrdersAdapter(OrdersActivity ordersActivity, Context context, List<Order> orders)
	{
		// No items are passed to the superclass; only the context and row layout are given to it.
		super(context, R.layout.order_row);
		this.orders =  orders;
		this.ordersActivity = ordersActivity;
	}
	
	@Override
	public int getCount()
	{
		return this.orders.size();
	}

	@Override
	public Order getItem(int index)
	{
		return this.orders.get(index);
	}

	@Override
	public View getView(int position, View row, ViewGroup parent)
	{
		View view;
		final Order order = getItem(position);

		// Reuses the recycled row when one is given, else inflates a new row without attaching it
		// to parent.
		if (row == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(R.layout.order_row, parent, false);
		}
		else
		{
			view = row;
		}

		TextView orderIdLabel = (TextView) view.findViewById(R.id.order_id_label);
		orderIdLabel.setText(getContext().getString(R.string.orders_name_label) + " " + order.orderId);

		TextView orderNameLabel = (TextView) view.findViewById(R.id.order_name_label);
		orderNameLabel.setText(order.name);
		
		TextView orderStatusLabel = (TextView) view.findViewById(R.id.status_label);
		orderStatusLabel.setText(orderToOrderStatusString(order));

		// Set again on every bind, replacing the listener from the row's previous position, so a
		// tap reports the order currently shown.
		view.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				ordersActivity.orderSelected(order._id);
			}
		});

		// Example: position 5 gives 5 % 2 = 1, the grey entry.
		int colorPos = position % colors.length;
		view.setBackgroundColor(colors[colorPos]);
		return view;
	}

	/**
	 * Wraps the status text in a colored font tag. Statuses 0 and 3 get fixed colors and their
	 * descriptions. Any other status shows the current road status path when one was loaded, else
	 * the description.
	 */
	private CharSequence orderToOrderStatusString(Order order)
	{
		Spanned result = null;
		switch (order.status)
		{
			case 0:
				// ResourcesUtils turns the color resource into a string for the font tag's color
				// attribute, and Html.fromHtml turns the tag into a colored span.
				result = Html.fromHtml("<font color='"
						+ ResourcesUtils.getColorString(ordersActivity, R.color.order_new)
						+ "'>"
						+ getContext().getString(OrderStatus.initFromIndex(order.status).getDescriptionIndex())
						+ "</font>");
				break;
			case 3:
				result = Html.fromHtml("<font color='"
						+ ResourcesUtils.getColorString(ordersActivity, R.color.order_in_end)
						+ "'>"
						+ getContext().getString(OrderStatus.initFromIndex(order.status).getDescriptionIndex())
						+ "</font>");
				break;
			default:
				// The road status path is prefixed with a space; when currentOrderStatus is null
				// the status description is shown instead.
				result = Html.fromHtml("<font color='"
						+ ResourcesUtils.getColorString(ordersActivity, R.color.order_in_progress)
						+ "'>"
						+ (order.currentOrderStatus != null ? " " + order.currentOrderStatus.userReadablePath
								: getContext().getString(OrderStatus.initFromIndex(order.status).getDescriptionIndex()))
						+ "</font>");
				break;
		}

		return result;
	}
}
