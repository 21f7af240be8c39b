// Stand-in for com.google.android.m4b.maps.CameraUpdate (Maps for Business SDK, not served here):
// a change of the camera, worked out against the map's current camera and size when applied.
package com.google.android.m4b.maps;

import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.MercatorView;

public final class CameraUpdate {
    interface Change {
        CameraPosition apply(MercatorView current);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
