/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: only
 * the members that OrderLoadMapActivity calls. MapView draws the overlays' pins on a plain
 * background and passes a tap on a pin to its overlay.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
