// Stand-in for com.google.android.m4b.maps.Projection (Maps for Business SDK, not served here):
// screen geometry of the map for the camera and view size at the time it was taken.
package com.google.android.m4b.maps;

import android.graphics.Point;

import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.MercatorView;
import com.google.android.m4b.maps.model.VisibleRegion;

public final class Projection {
    private final MercatorView view;

    Projection(MercatorView view) {
        this.view = view;
    }

    public Point toScreenLocation(LatLng location) {
        double[] p = view.toScreen(location);
        return new Point((int) Math.round(p[0]), (int) Math.round(p[1]));
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(view.visibleBounds());
    }
}
