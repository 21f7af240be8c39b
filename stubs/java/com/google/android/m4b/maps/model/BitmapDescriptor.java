// Stand-in for com.google.android.m4b.maps.model.BitmapDescriptor (Maps for Business SDK, not served
// here). Holds the bitmap or the drawable resource id an icon was made from; the map view loads
// the resource when it first draws it.
package com.google.android.m4b.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
    final Bitmap bitmap;
    final int resourceId;
    private Bitmap loaded;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The icon as a bitmap; a resource is drawn once at its intrinsic size. */
    Bitmap toBitmap(Context context) {
        if (bitmap != null) return bitmap;
        if (loaded == null) {
            Drawable drawable = context.getResources().getDrawable(resourceId, context.getTheme());
            int w = Math.max(1, drawable.getIntrinsicWidth());
            int h = Math.max(1, drawable.getIntrinsicHeight());
            loaded = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(new Canvas(loaded));
        }
        return loaded;
    }
}
