// Stand-in for com.google.android.m4b.maps.model.TileProvider (Maps for Business SDK, not served
// here). The stand-in map asks it for the tiles of the current camera (Google tile numbering:
// x from the 180th meridian eastwards, y from the north, 2^zoom tiles a side).
package com.google.android.m4b.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
