// Stand-in for com.google.android.m4b.maps.model.BitmapDescriptorFactory (Maps for Business SDK,
// not served here). Needs no map initialisation.
package com.google.android.m4b.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) throw new NullPointerException("image");
        return new BitmapDescriptor(image, 0);
    }
}
