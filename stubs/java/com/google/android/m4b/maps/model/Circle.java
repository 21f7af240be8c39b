// Stand-in for com.google.android.m4b.maps.model.Circle (Maps for Business SDK, not served here).
// A circle on the stand-in map (see MapContent): its changes redraw the map view.
package com.google.android.m4b.maps.model;

public final class Circle {
    private final MapContent content;
    private volatile LatLng center;
    private volatile double radius;
    final int fillColor;
    final int strokeColor;
    final float strokeWidth;

    Circle(MapContent content, CircleOptions options) {
        if (options.center == null) throw new IllegalArgumentException("no center");
        this.content = content;
        this.center = options.center;
        this.radius = options.radius;
        this.fillColor = options.fillColor;
        this.strokeColor = options.strokeColor;
        this.strokeWidth = options.strokeWidth;
    }

    public void remove() {
        content.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        content.changed();
    }

    /** Radius in metres. */
    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        content.changed();
    }
}
