// Stand-in for com.google.maps.android.projection.SphericalMercatorProjection (maps-utils on Maps
// for Business types, not served here): Web Mercator onto a square world `worldWidth` units wide,
// x from the 180th meridian eastwards, y from the north. toPoint(lat, lng) is an overload the app
// calls besides toPoint(LatLng).
package com.google.maps.android.projection;

import com.google.android.m4b.maps.model.LatLng;
import com.google.maps.android.geometry.Point;

public class SphericalMercatorProjection {
    private final double worldWidth;

    public SphericalMercatorProjection(double worldWidth) {
        this.worldWidth = worldWidth;
    }

    public Point toPoint(LatLng latLng) {
        return toPoint(latLng.latitude, latLng.longitude);
    }

    public Point toPoint(double latitude, double longitude) {
        double x = longitude / 360.0 + 0.5;
        double sin = Math.sin(Math.toRadians(latitude));
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        return new Point(x * worldWidth, y * worldWidth);
    }
}
