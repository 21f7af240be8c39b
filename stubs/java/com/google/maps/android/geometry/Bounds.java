// Stand-in for com.google.maps.android.geometry.Bounds (maps-utils, not served here): an
// axis-aligned rectangle, edges included.
package com.google.maps.android.geometry;

public class Bounds {
    public final double minX;
    public final double maxX;
    public final double minY;
    public final double maxY;

    public Bounds(double minX, double maxX, double minY, double maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }
}
