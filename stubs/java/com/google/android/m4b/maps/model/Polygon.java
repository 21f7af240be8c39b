// Stand-in for com.google.android.m4b.maps.model.Polygon (Maps for Business SDK, not served here).
// The app only keeps a list of these and calls remove(); nothing in the app adds a polygon to a
// map, so the stand-in map has no polygons and this type has no instances.
package com.google.android.m4b.maps.model;

public final class Polygon {
    private Polygon() {
    }

    public void remove() {
    }
}
