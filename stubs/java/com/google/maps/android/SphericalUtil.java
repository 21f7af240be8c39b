// Stand-in for com.google.maps.android.SphericalUtil (maps-utils on Maps for Business types, not
// served here): great-circle math on a sphere of the earth's mean radius.
package com.google.maps.android;

import com.google.android.m4b.maps.model.LatLng;

public final class SphericalUtil {
    private static final double EARTH_RADIUS_M = 6371008.8;

    private SphericalUtil() {
    }

    /** The point reached from `from` after `distance` metres on the initial compass heading (degrees). */
    public static LatLng computeOffset(LatLng from, double distance, double heading) {
        double delta = distance / EARTH_RADIUS_M;
        double theta = Math.toRadians(heading);
        double phi1 = Math.toRadians(from.latitude);
        double lambda1 = Math.toRadians(from.longitude);
        double sinPhi2 = Math.sin(phi1) * Math.cos(delta) + Math.cos(phi1) * Math.sin(delta) * Math.cos(theta);
        double phi2 = Math.asin(Math.max(-1, Math.min(1, sinPhi2)));
        double lambda2 = lambda1 + Math.atan2(Math.sin(theta) * Math.sin(delta) * Math.cos(phi1),
                Math.cos(delta) - Math.sin(phi1) * sinPhi2);
        return new LatLng(Math.toDegrees(phi2), Math.toDegrees(lambda2));
    }

    /** Great-circle distance in metres (haversine). */
    public static double computeDistanceBetween(LatLng from, LatLng to) {
        double phi1 = Math.toRadians(from.latitude);
        double phi2 = Math.toRadians(to.latitude);
        double dPhi = phi2 - phi1;
        double dLambda = Math.toRadians(to.longitude - from.longitude);
        double h = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
