// Stand-in for com.google.android.m4b.maps.CameraUpdateFactory (Maps for Business SDK, not served
// here). Written from the app's calls.
package com.google.android.m4b.maps;

import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.MercatorView;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(current -> position);
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate(current -> new CameraPosition(target, current.camera.zoom, current.camera.tilt, current.camera.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate(current -> new CameraPosition(target, zoom, current.camera.tilt, current.camera.bearing));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(current -> new CameraPosition(current.camera.target, zoom, current.camera.tilt, current.camera.bearing));
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(current -> new CameraPosition(current.camera.target, current.camera.zoom + 1, current.camera.tilt, current.camera.bearing));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(current -> new CameraPosition(current.camera.target, current.camera.zoom - 1, current.camera.tilt, current.camera.bearing));
    }

    /**
     * Centres the bounds, north up and untilted, at the highest zoom that fits them into the view
     * less the padding on each side. A view too small for the padding keeps its zoom.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(current -> {
            double west = MercatorView.x(bounds.southwest.longitude);
            double east = MercatorView.x(bounds.northeast.longitude);
            if (east < west) east += 1;
            double north = MercatorView.y(bounds.northeast.latitude);
            double south = MercatorView.y(bounds.southwest.latitude);
            LatLng center = new LatLng(MercatorView.latitude((north + south) / 2), MercatorView.longitude((west + east) / 2));
            double width = current.width - 2.0 * padding;
            double height = current.height - 2.0 * padding;
            float zoom = current.camera.zoom;
            if (width > 0 && height > 0) {
                // Pixels per world width at zoom 0 for this view.
                double zoom0 = current.worldSize / Math.pow(2.0, current.camera.zoom);
                double scale = Math.min(width / Math.max(east - west, 1e-12), height / Math.max(south - north, 1e-12));
                zoom = (float) (Math.log(scale / zoom0) / Math.log(2));
            }
            return new CameraPosition(center, zoom, 0f, 0f);
        });
    }
}
