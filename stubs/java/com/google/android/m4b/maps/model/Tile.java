// Stand-in for com.google.android.m4b.maps.model.Tile (Maps for Business SDK, not served here): an
// encoded (PNG/JPEG) tile image and its size in pixels.
package com.google.android.m4b.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
