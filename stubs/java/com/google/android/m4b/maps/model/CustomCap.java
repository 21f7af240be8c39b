// Stand-in for com.google.android.m4b.maps.model.CustomCap (Maps for Business SDK, not served
// here): a line end drawn with a bitmap. Kept with the line's options; the stand-in map draws
// round line ends.
package com.google.android.m4b.maps.model;

public final class CustomCap extends Cap {
    final BitmapDescriptor bitmapDescriptor;
    final float refWidth;

    public CustomCap(BitmapDescriptor bitmapDescriptor, float refWidth) {
        if (bitmapDescriptor == null) throw new NullPointerException("bitmapDescriptor");
        if (refWidth <= 0) throw new IllegalArgumentException("refWidth must be positive");
        this.bitmapDescriptor = bitmapDescriptor;
        this.refWidth = refWidth;
    }
}
