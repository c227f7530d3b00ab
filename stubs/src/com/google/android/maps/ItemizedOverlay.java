/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: only
 * the members that OrderLoadMapActivity calls. MapView draws the overlays' pins on a plain
 * background and passes a tap on a pin to its overlay.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable marker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        marker = defaultMarker;
    }

    protected static Drawable boundCenterBottom(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        drawable.setBounds(-width / 2, -height, width - width / 2, 0);
        return drawable;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    protected boolean onTap(int index) {
        return false;
    }

    @Override
    void draw(Canvas canvas, MapView mapView) {
        for (Item item : items) {
            Point point = mapView.toPixels(item.getPoint());
            canvas.save();
            canvas.translate(point.x, point.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    boolean onTap(float x, float y, MapView mapView) {
        for (int i = items.size() - 1; i >= 0; i--) {
            Point point = mapView.toPixels(items.get(i).getPoint());
            if (marker.getBounds().contains((int) x - point.x, (int) y - point.y)) {
                return onTap(i);
            }
        }
        return false;
    }
}
