/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: only
 * the members that OrderLoadMapActivity calls. MapView draws the overlays' pins on a plain
 * background and passes a tap on a pin to its overlay.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    void draw(Canvas canvas, MapView mapView) {
    }

    /**
     * Library's onTap takes a GeoPoint, not pixels.
     */
    boolean onTap(float x, float y, MapView mapView) {
        return false;
    }
}
