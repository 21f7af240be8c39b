// Stand-in for com.google.android.m4b.maps.model.Polyline (Maps for Business SDK, not served here).
// A line on the stand-in map (see MapContent): its changes redraw the map view.
package com.google.android.m4b.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final MapContent content;
    private volatile List<LatLng> points;
    final int color;
    final float width;
    final float zIndex;
    final List<PatternItem> pattern;

    Polyline(MapContent content, PolylineOptions options) {
        this.content = content;
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
        this.width = options.width;
        this.zIndex = options.zIndex;
        this.pattern = options.pattern == null ? null : new ArrayList<>(options.pattern);
    }

    public void remove() {
        content.remove(this);
    }

    public int getColor() {
        return color;
    }

    /** A copy: changing it does not change the line. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        content.changed();
    }
}
