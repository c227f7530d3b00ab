/*
 * Adapts a list of Option objects for a spinner, using status_item for the closed view and
 * status_dropdown_item for the open list.
 */
package pl.dordero.spedycja.activities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pl.dordero.spedycja.R;
import pl.dordero.spedycja.model.Option;

/**
 * Shows the options of a status field by name.
 */
public class RoadStatusOptionAdapter extends ArrayAdapter<Option> {

	/**
	 * isForOrders tells which status tree the options come from; both are shown alike.
	 */
	public RoadStatusOptionAdapter(Context context, List<Option> options, boolean isForOrders) {
		super(context, R.layout.status_item, options);
		setDropDownViewResource(R.layout.status_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass inflates or reuses the row and fills it from toString. Setting the text
		// afterwards replaces that with the option's name field, so the layout's root must be a
		// TextView.
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(getItem(position).name);
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getDropDownView(position, convertView, parent);
		view.setText(getItem(position).name);
		return view;
	}
}
