// Stand-in for com.google.android.m4b.maps.model.TileOverlayOptions (Maps for Business SDK, not
// served here).
package com.google.android.m4b.maps.model;

public final class TileOverlayOptions {
    TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
