/*
 * Expandable list adapter in which each group is a stop (AbstractLoad) and its children are that
 * stop's cargos. Group rows show the name, a two-line address, coordinates, start and end times
 * and a comment. Each empty block is hidden, and the map and navigation buttons report the stop's
 * _id to the listener. Child rows show the cargo name, order number, quantity, weight, temperature
 * range and comment. Rows get alternating backgrounds, and each expand or collapse recomputes the
 * list's height through ExpandableListUtils.
 */
package pl.dordero.spedycja.activities;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.List;

import pl.dordero.spedycja.R;
import pl.dordero.spedycja.model.AbstractLoad;
import pl.dordero.spedycja.model.Cargo;
import pl.dordero.spedycja.utils.ExpandableListUtils;
import pl.dordero.spedycja.utils.StringUtils;

public class OrderLoadsAdapter extends BaseExpandableListAdapter {

	/**
	 * Callbacks for the per-row buttons. Both receive the _id of the stop whose row was clicked.
	 */
	public static interface OrderLoadsAdapterListener {

		void onShowMapClicked(long loadId);

		void onShowNavigationClicked(long loadId);
	}

	/**
	 * Used only to recompute the list height when a group expands or collapses.
	 */
	private ExpandableListView listView;

	private Context context;
	/**
	 * Stored as given; group positions index straight into this list, so its order is the
	 * on-screen order.
	 */
	private List<? extends AbstractLoad> loads;

	private DecimalFormat coordinatesDecimalFormat;

	private DecimalFormat temperatureDecimalFormat;

	private DecimalFormat quantityDecimalFormat;

	private DecimalFormat weightDecimalFormat;

	private SimpleDateFormat dateFormat;
	/**
	 * Groups alternate by position: even rows are white and odd rows are light grey. Children
	 * alternate in the same way by child position.
	 */
	private int[] groupColors = { Color.WHITE, 0xFFDDDDDD };
	private int[] childColors = { 0xFFf6f6f6, 0xFFf0f0f0 };
	private OrderLoadsAdapterListener listener;

	@Override
	public int getGroupCount() {
		return loads.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A stop with a null cargo list has no children, so getChild is never asked for its
		// cargos.
		return loads.get(groupPosition).cargos != null ?
		         loads.get(groupPosition).cargos.size() :
		         0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return loads.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return loads.get(groupPosition).cargos.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are just positions, so they shift when the list changes; this is why hasStableIds
		// returns false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final AbstractLoad load = (AbstractLoad) getGroup(groupPosition);

		View row = convertView;
		// A recycled row keeps the old stop's texts and visibilities. Every field and visibility
		// is therefore set below on every call, and skipping any branch would show stale data.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.load_row, parent, false);
		}

		TextView loadNameLabel;

		loadNameLabel = (TextView) (row.findViewById(R.id.load_name_label));
		loadNameLabel.setText(load.name);

		TextView loadStreetLabel;
		loadStreetLabel = (TextView) (row.findViewById(R.id.load_street_label));
		loadStreetLabel.setText(load.street);

		TextView noLabel;
		noLabel = (TextView) (row.findViewById(R.id.load_no_label));
		noLabel.setText(load.no);

		TextView noAppLabel;
		noAppLabel = (TextView) (row.findViewById(R.id.load_app_no_label));
		// The apartment number is prefixed with a localized label.
		noAppLabel.setText(context.getString(R.string.loads_place_no_label) +
				" " + load.appNo);

		// The first address line is hidden only when street, number and apartment are all empty.
		if (StringUtils.isEmpty(load.street) && StringUtils.isEmpty(load.no) &&
		        StringUtils.isEmpty(load.appNo)) {
			row.findViewById(R.id.address_line_1_layout).setVisibility(View.GONE);
		} else {
			row.findViewById(R.id.address_line_1_layout).setVisibility(View.VISIBLE);
		}

		TextView zipLabel;
		zipLabel = (TextView) (row.findViewById(R.id.load_zip_label));
		zipLabel.setText(load.zip);

		TextView cityLabel;
		cityLabel = (TextView) (row.findViewById(R.id.load_city_label));
		cityLabel.setText(load.city);

		TextView countryLabel;
		countryLabel = (TextView) (row.findViewById(R.id.load_country_label));
		countryLabel.setText(load.country);

		if (StringUtils.isEmpty(load.zip) && StringUtils.isEmpty(load.city) &&
		        StringUtils.isEmpty(load.country)) {
			row.findViewById(R.id.address_line_2_layout).setVisibility(View.GONE);
		} else {
			row.findViewById(R.id.address_line_2_layout).setVisibility(View.VISIBLE);
		}

		TextView lonLabel;
		lonLabel = (TextView) (row.findViewById(R.id.load_lon_label));
		lonLabel.setText(context.getString(R.string.loads_lognitude_label) + " " +
				coordinatesDecimalFormat.format(load.lon));

		TextView latLabel;
		latLabel = (TextView) (row.findViewById(R.id.load_lat_label));
		latLabel.setText(context.getString(R.string.loads_latitude_label) + " " +
				coordinatesDecimalFormat.format(load.lat));

		// A position of exactly 0,0 is treated as having no coordinates. That case hides the
		// coordinates and both the map and navigation buttons, so neither listener call can fire
		// for such a stop.
		if ((load.lat == 0.0) && (load.lon == 0.0)) {
			row.findViewById(R.id.lon_lat_layout).setVisibility(View.GONE);
			row.findViewById(R.id.order_map_button).setVisibility(View.GONE);
			row.findViewById(R.id.order_navigate_button).setVisibility(View.GONE);
		} else {
			row.findViewById(R.id.lon_lat_layout).setVisibility(View.VISIBLE);
			row.findViewById(R.id.order_map_button).setVisibility(View.VISIBLE);
			row.findViewById(R.id.order_navigate_button).setVisibility(View.VISIBLE);
		}

		TextView startTimeLabel;
		startTimeLabel = ((TextView) row.findViewById(R.id.load_start_time_label));
		// A null start time hides the label; otherwise the label shows the time formatted with
		// dateFormat.
		if (load.startTime != null) {
			startTimeLabel.setVisibility(View.VISIBLE);
			startTimeLabel
					.setText(context.getString(R.string.loads_start_label) + " " +
							dateFormat.format(load.startTime));
		} else {
			startTimeLabel.setVisibility(View.GONE);
		}

		TextView stopTimeLabel;
		stopTimeLabel = (TextView) (row.findViewById(R.id.load_stop_time_label));
		if (load.stopTime != null) {
			stopTimeLabel.setVisibility(View.VISIBLE);
			stopTimeLabel
					.setText(context.getString(R.string.loads_end_label) + " " +
							dateFormat.format(load.stopTime));
		} else {
			stopTimeLabel.setVisibility(View.GONE);
		}

		TextView commentLabel = (TextView) row.findViewById(R.id.load_comment_label);
		commentLabel.setText(load.comment);
		if (StringUtils.isEmpty(load.comment)) {
			commentLabel.setVisibility(View.GONE);
		} else {
			commentLabel.setVisibility(View.VISIBLE);
		}

		// The icon shows the collapse image when the group is open and the expand image when it is
		// closed. It is hidden entirely when the stop has no cargo.
		if (isExpanded) {
			((ImageView) row.findViewById(R.id.expand_group))
					.setImageResource(R.drawable.collapse);
		} else {
			((ImageView) row.findViewById(R.id.expand_group))
					.setImageResource(R.drawable.expand);
		}
		if ((load.cargos != null) && (load.cargos.size() != 0)) {
			row.findViewById(R.id.expand_group).setVisibility(View.VISIBLE);
		} else {
			row.findViewById(R.id.expand_group).setVisibility(View.GONE);
		}

		// For example, group position 3 gives 3 % 2 = 1, which selects 0xFFDDDDDD.
		int colorPos = groupPosition % groupColors.length;
		row.setBackgroundColor(groupColors[colorPos]);

		// Listeners are replaced on every bind so that a recycled row's buttons report this row's
		// stop, captured through the final load. When listener is null, clicks do nothing.
		row.findViewById(R.id.order_map_button)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) listener.onShowMapClicked(load._id);
					}
				});

		row.findViewById(R.id.order_navigate_button)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) listener.onShowNavigationClicked(load._id);
					}
				});

		return row;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		final Cargo cargo = (Cargo) getChild(groupPosition, childPosition);

		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.cargo_row, parent, false);
		}

		TextView cargoNameLabel;
		cargoNameLabel = (TextView) (row.findViewById(R.id.cargo_name_label));
		cargoNameLabel.setText(cargo.cargoName);
		// Each cargo text block below is hidden when its value is empty, so a recycled row never
		// shows the previous cargo's text.
		if (StringUtils.isEmpty(cargo.cargoName)) {
			cargoNameLabel.setVisibility(View.GONE);
		} else {
			cargoNameLabel.setVisibility(View.VISIBLE);
		}

		TextView cargoOrderIdLabel;
		cargoOrderIdLabel = (TextView) (row.findViewById(R.id.cargo_order_id_label));
		// The order number is a string here; an empty one hides the whole label, including its
		// prefix.
		cargoOrderIdLabel.setText(context
				.getString(R.string.cargo_order_number_label) +
				" " + cargo.orderId);
		if (StringUtils.isEmpty(cargo.orderId)) {
			cargoOrderIdLabel.setVisibility(View.GONE);
		} else {
			cargoOrderIdLabel.setVisibility(View.VISIBLE);
		}

		TextView quantityLabel;
		quantityLabel = (TextView) (row.findViewById(R.id.cargo_quantity_label));
		quantityLabel.setText(quantityDecimalFormat.format(cargo.quantity));

		TextView unitLabel;
		unitLabel = (TextView) (row.findViewById(R.id.cargo_unit_label));
		unitLabel.setText(cargo.unit);
		// The quantity block is hidden only when the quantity is 0 and the unit is also empty. A 0
		// with a unit still shows as "0.00".
		if ((cargo.quantity == 0.0) && (StringUtils.isEmpty(cargo.unit))) {
			row.findViewById(R.id.cargo_quantity_layout).setVisibility(View.GONE);
		} else {
			row.findViewById(R.id.cargo_quantity_layout).setVisibility(View.VISIBLE);
		}

		TextView weightLabel;
		weightLabel = (TextView) (row.findViewById(R.id.cargo_weight_label));
		// The "#0" pattern rounds to whole kilograms, so 12.6 shows as "13". A weight of 0 hides
		// the label.
		weightLabel.setText(weightDecimalFormat.format(cargo.totalWeight) + " " +
				context.getString(R.string.cargo_kg_label));
		if (cargo.totalWeight == 0.0) {
			weightLabel.setVisibility(View.GONE);
		} else {
			weightLabel.setVisibility(View.VISIBLE);
		}

		TextView minTempLabel;
		minTempLabel = (TextView) (row.findViewById(R.id.cargo_min_temp_label));
		// Temperatures use "#0.00", so -18 shows as "-18.00". The block holding both labels is
		// visible only when tempControl is set.
		minTempLabel.setText("min.: " +
				temperatureDecimalFormat.format(cargo.minTemp) +
				context.getString(R.string.cargo_celsius_label));

		TextView maxTempLabel;
		maxTempLabel = (TextView) (row.findViewById(R.id.cargo_max_temp_label));
		maxTempLabel.setText("max.: " +
				temperatureDecimalFormat.format(cargo.maxTemp) +
				context.getString(R.string.cargo_celsius_label));

		if (!cargo.tempControl) {
			row.findViewById(R.id.cargo_temperature_layout).setVisibility(View.GONE);
		} else {
			row.findViewById(R.id.cargo_temperature_layout).setVisibility(View.VISIBLE);
		}

		TextView commentLabel = (TextView) row.findViewById(R.id.cargo_comment_label);
		commentLabel.setText(cargo.comment);
		if (StringUtils.isEmpty(cargo.comment)) {
			commentLabel.setVisibility(View.GONE);
		} else {
			commentLabel.setVisibility(View.VISIBLE);
		}

		// For example, child position 2 gives 2 % 2 = 0, which selects 0xFFf6f6f6.
		int colorPos = childPosition % childColors.length;
		row.setBackgroundColor(childColors[colorPos]);

		return row;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children only display cargo, so they cannot be selected.
		return false;
	}

	public OrderLoadsAdapter(Context context, List<? extends AbstractLoad> loads,
			ExpandableListView listView, OrderLoadsAdapterListener listener) {
		this.context = context;
		this.loads = loads;
		this.listView = listView;
		this.listener = listener;

		// Default DecimalFormatSymbols follow the device locale for the decimal separator. With
		// "#0.000", 21.0123456 becomes "21.012" where the separator is a dot.
		coordinatesDecimalFormat = new DecimalFormat();
		DecimalFormatSymbols coordinatesDecimalFormatSymbols = new DecimalFormatSymbols();
		coordinatesDecimalFormat
				.setDecimalFormatSymbols(coordinatesDecimalFormatSymbols);
		coordinatesDecimalFormat.applyPattern("#0.000");

		temperatureDecimalFormat = new DecimalFormat();
		DecimalFormatSymbols temperatureDecimalFormatSymbols = new DecimalFormatSymbols();
		temperatureDecimalFormat
				.setDecimalFormatSymbols(temperatureDecimalFormatSymbols);
		temperatureDecimalFormat.applyPattern("#0.00");

		quantityDecimalFormat = new DecimalFormat();
		DecimalFormatSymbols quantityDecimalFormatSymbols = new DecimalFormatSymbols();
		quantityDecimalFormat
				.setDecimalFormatSymbols(quantityDecimalFormatSymbols);
		quantityDecimalFormat.applyPattern("#0.00");

		weightDecimalFormat = new DecimalFormat();
		DecimalFormatSymbols weightDecimalFormatSymbols = new DecimalFormatSymbols();
		weightDecimalFormat.setDecimalFormatSymbols(weightDecimalFormatSymbols);
		weightDecimalFormat.applyPattern("#0");

		// The date pattern comes from a string resource, so each app locale can define its own
		// format.
		dateFormat = new SimpleDateFormat(
				context.getString(R.string.orders_date_format));
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
		// Recomputed after the base class records the collapse, and likewise after an expand
		// below, so the list's height follows the number of visible rows.
		ExpandableListUtils.setListHeight(listView);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
		ExpandableListUtils.setListHeight(listView);
	}
}
