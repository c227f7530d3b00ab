/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: only
 * the members that OrderLoadMapActivity calls. MapView draws the overlays' pins on a plain
 * background and passes a tap on a pin to its overlay.
 */
package com.google.android.maps;

public class MapController {

    static final int MAX_ZOOM = 21;

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /** The closest zoom at which the span fits the view. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int zoom = MAX_ZOOM;
        while (zoom > 1 && (latSpanE6 * MapView.pixelsPerE6(zoom) > mapView.height()
                || lonSpanE6 * MapView.pixelsPerE6(zoom) > mapView.width())) {
            zoom--;
        }
        mapView.setZoom(zoom);
    }

    public boolean zoomOut() {
        mapView.setZoom(Math.max(1, mapView.getZoomLevel() - 1));
        // Always true here, even at the lowest zoom; the library returns false when nothing
        // changed.
        return true;
    }

    public void animateTo(GeoPoint point) {
        mapView.setCenter(point);
    }
}
