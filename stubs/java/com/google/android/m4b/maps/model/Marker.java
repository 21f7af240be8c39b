// Stand-in for com.google.android.m4b.maps.model.Marker (Maps for Business SDK, not served here).
// A marker on the stand-in map (see MapContent): its changes redraw the map view.
package com.google.android.m4b.maps.model;

public final class Marker {
    private final MapContent content;
    private volatile LatLng position;
    final String title;
    final BitmapDescriptor icon;
    final float anchorU;
    final float anchorV;
    final float zIndex;
    volatile float alpha = 1.0f;

    Marker(MapContent content, MarkerOptions options) {
        if (options.position == null) throw new IllegalArgumentException("no position");
        this.content = content;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.zIndex = options.zIndex;
    }

    public void remove() {
        content.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        content.changed();
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        content.changed();
    }

    /** Shows the title in a box above the marker; a marker without a title shows none. */
    public void showInfoWindow() {
        content.showInfoWindow(this);
    }
}
