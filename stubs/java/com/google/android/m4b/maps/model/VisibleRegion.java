// Stand-in for com.google.android.m4b.maps.model.VisibleRegion (Maps for Business SDK, not served
// here). The app reads only latLngBounds, the box around the map view's corners.
package com.google.android.m4b.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
