/*
 * Shows an order's stops, or a single load or unload, as pins on a map. onCreate reads the ids
 * from the intent extras, builds a progress dialog on the top-most activity and starts
 * OrderLoadMapTask. The task collects the stops from DataStore in doInBackground. In onPostExecute
 * it turns each stop into a pin in a LoadOverlay, replaces the map's overlays with that overlay,
 * and zooms and centres the map on the pins' bounding box. Tapping a pin opens a dialog with its
 * name and address.
 */
package pl.dordero.spedycja.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.LinkedList;
import java.util.List;

import pl.dordero.spedycja.R;
import pl.dordero.spedycja.model.AbstractLoad;
import pl.dordero.spedycja.model.DataStore;

public class OrderLoadMapActivity extends MapActivity {
	private long orderId;
	private long loadId;
	private long unloadId;
	private ProgressDialog progress;
    private MapView mapView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.load_map);

		Bundle extras = getIntent().getExtras();
		// A missing key reads as 0, which the task treats as not requested, so any combination of
		// the three ids is added together.
		orderId = extras.getLong("orderId");
		loadId = extras.getLong("loadId");
		unloadId = extras.getLong("unloadId");

		mapView = (MapView) findViewById(R.id.mapView);
		mapView.setBuiltInZoomControls(true);

		// Built on the top-most activity's context so the dialog can be shown when this activity
		// is hosted inside a parent.
		progress = new ProgressDialog(getDialogContext());
		progress.setMessage(getApplicationContext().getString(
				R.string.loading_label));

		// Started last so that mapView and progress are already set when onPreExecute and
		// onPostExecute use them.
		new OrderLoadMapTask().execute();
	}

	// dialogs need the top-most activity when hosted inside a parent
	private Context getDialogContext() {
		Context context = this;
		// Climbs getParent until it reaches an activity with no parent. For an activity nested in
		// a host activity, this returns the host.
		while (((Activity) context).getParent() != null) {
			context = ((Activity) context).getParent();
		}
		return context;
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this method; false because no route is drawn.
		return false;
	}

	class OrderLoadMapTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Filled on the background thread in doInBackground and read only afterwards in
		 * onPostExecute, which AsyncTask runs after the background work.
		 */
		private List<AbstractLoad> loadsToShow;

		public OrderLoadMapTask() {
			loadsToShow = new LinkedList<AbstractLoad>();

		}

		@Override
		public void onPreExecute() {
			progress.show();
		}

		@Override
		protected Void doInBackground(Void... unused) {

			DataStore dataStore = DataStore.instanceForContext(OrderLoadMapActivity.this);

			// For an order id, all of the order's loads are added first and then all of its
			// unloads.
			if (orderId != 0) {
				loadsToShow.addAll(dataStore.findLoadsByOrderId(orderId));
				loadsToShow.addAll(dataStore.findUnloadsByOrderId(orderId));
			}

			// The per-stop map hands a load's or an unload's id as loadId.
			if (loadId != 0) {
				AbstractLoad load = dataStore.getLoad(loadId);
				// If no load has this id, the unload with the same id is used instead.
				loadsToShow.add(load != null ? load : dataStore.getUnload(loadId));
			}

			if (unloadId != 0) {
				loadsToShow.add(dataStore.getUnload(unloadId));
			}

			return null;
		}

		@Override
		public void onPostExecute(Void empty) {
			progress.dismiss();
			// add places to the map overlay to display them
			List<Overlay> mapOverlays = mapView.getOverlays();
			Drawable drawable = getResources().getDrawable(R.drawable.google_maps_pin);
			LoadOverlay loadOverlay = new LoadOverlay(drawable, getDialogContext());

			for (AbstractLoad load : loadsToShow) {
				// GeoPoint takes microdegrees, so a latitude of 52.2297 becomes 52229700; the int
				// cast drops any further fraction.
				GeoPoint geoPoint = new GeoPoint((int) (load.lat * 1E6),
						(int) (load.lon * 1E6));
				// The pin title is the stop name. The snippet joins street, number, "lok." with
				// the apartment number, city and country, separated by spaces.
				OverlayItem item = new OverlayItem(geoPoint,
						load.name,
						load.street + " " + load.no + ", lok. " + load.appNo
								+ " " + load.city + " " + load.country);
				loadOverlay.addOverlay(item);
			}

			// Cleared first so this overlay replaces anything shown before rather than stacking on
			// it.
			mapOverlays.clear();
			mapOverlays.add(loadOverlay);

			// update zoom level and map center
			int minLat = Integer.MAX_VALUE;
			int maxLat = Integer.MIN_VALUE;
			int minLon = Integer.MAX_VALUE;
			int maxLon = Integer.MIN_VALUE;

			// Computes the bounding box of all pins in microdegrees. The points are read back
			// through createItem.
			for (int i = 0; i < loadOverlay.size(); i++) {
				GeoPoint point = loadOverlay.createItem(i).getPoint();
				int lat = point.getLatitudeE6();
				int lon = point.getLongitudeE6();

				maxLat = Math.max(lat, maxLat);
				minLat = Math.min(lat, minLat);
				maxLon = Math.max(lon, maxLon);
				minLon = Math.min(lon, minLon);
			}

			// Asks for 1.5 times the span so pins are not at the screen edge. A latitude span of
			// 10000 becomes a requested span of 15000.
			final double fitFactor = 1.5;
			mapView.getController().zoomToSpan(
					(int) (Math.abs(maxLat - minLat) * fitFactor),
					(int) (Math.abs(maxLon - minLon) * fitFactor));

			while (mapView.getZoomLevel() > 16)	mapView.getController().zoomOut();

			// Centres the map on the middle of the box. For example, latitudes 52000000 and
			// 52100000 give 52050000.
			mapView.getController().animateTo(
					new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
		}
	}

	/**
	 * ItemizedOverlay backed by a plain list. The base class reads the items through size and
	 * createItem, and it only sees new items after populate runs.
	 */
	class LoadOverlay extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> mOverlays;
		private Context context;

		public LoadOverlay(Drawable defaultMarker, Context context) {
			// boundCenterBottom places the marker so that the bottom centre of the pin image sits
			// on the point.
			super(boundCenterBottom(defaultMarker));
			this.context = context;
			mOverlays = new LinkedList<OverlayItem>();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			// Called after each add so the base class re-reads the items; adding to mOverlays
			// without this would leave the new pin undrawn.
			populate();
		}

		@Override
		protected boolean onTap(int index) {
			OverlayItem item = mOverlays.get(index);
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle(item.getTitle());
			dialog.setMessage(item.getSnippet());
			dialog.show();
			return true;
		}
	}

}
