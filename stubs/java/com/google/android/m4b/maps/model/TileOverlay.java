// Stand-in for com.google.android.m4b.maps.model.TileOverlay (Maps for Business SDK, not served
// here). Keeps the decoded tiles its provider gave (at most 64) until clearTileCache or remove.
package com.google.android.m4b.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TileOverlay {
    private static final int CACHED_TILES = 64;
    private final MapContent content;
    private final TileProvider provider;
    private final Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > CACHED_TILES;
        }
    };

    TileOverlay(MapContent content, TileOverlayOptions options) {
        if (options.tileProvider == null) throw new IllegalArgumentException("no tile provider");
        this.content = content;
        this.provider = options.tileProvider;
    }

    public void remove() {
        content.remove(this);
    }

    public void clearTileCache() {
        synchronized (cache) {
            cache.clear();
        }
        content.changed();
    }

    /** The tile's image, asked from the provider once; null where it has none. */
    Bitmap tile(int x, int y, int zoom) {
        String key = zoom + "/" + x + "/" + y;
        synchronized (cache) {
            if (cache.containsKey(key)) return cache.get(key);
        }
        Tile tile = provider.getTile(x, y, zoom);
        Bitmap bitmap = tile == null || tile.data == null ? null
                : BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        synchronized (cache) {
            cache.put(key, bitmap);
        }
        return bitmap;
    }
}
