/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: only
 * the members that OrderLoadMapActivity calls. MapView draws the overlays' pins on a plain
 * background and passes a tap on a pin to its overlay.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private int zoomLevel = 1;
    private GeoPoint center = new GeoPoint(0, 0);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE6E2D3);
    }

    /**
     * Ignores the flag; the library shows its zoom buttons when it is true.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    static double pixelsPerE6(int zoom) {
        return 256 * Math.pow(2, zoom) / 360e6;
    }

    int width() {
        return getWidth() > 0 ? getWidth() : 256;
    }

    int height() {
        return getHeight() > 0 ? getHeight() : 256;
    }

    void setZoom(int zoom) {
        zoomLevel = zoom;
        invalidate();
    }

    void setCenter(GeoPoint point) {
        center = point;
        invalidate();
    }

    Point toPixels(GeoPoint point) {
        double scale = pixelsPerE6(zoomLevel);
        return new Point((int) (width() / 2 + (point.getLongitudeE6() - center.getLongitudeE6()) * scale),
                (int) (height() / 2 - (point.getLatitudeE6() - center.getLatitudeE6()) * scale));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Overlay overlay : overlays) {
            // Calls each overlay once with no shadow flag, where the library draws every overlay
            // twice, shadow pass first.
            overlay.draw(canvas, this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (overlays.get(i).onTap(event.getX(), event.getY(), this)) {
                    break;
                }
            }
        }
        return true;
    }
}
