// Part of the stand-in for the Maps for Business SDK (not an SDK class): what the app put on one
// map (tile overlays, lines, circles, markers, the open info window), and how the map view draws
// it for a camera: tiles from each overlay's provider, then lines and circles, then marker icons,
// over the plain background the view paints. No base map.
package com.google.android.m4b.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MapContent {
    private final List<Object> objects = new CopyOnWriteArrayList<>();
    private final Runnable onChange;
    private volatile Marker infoWindowMarker;
    private volatile MapStyleOptions style;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap defaultPin;

    /** onChange runs after every change (any thread), to redraw the view. */
    public MapContent(Runnable onChange) {
        this.onChange = onChange;
    }

    public Marker addMarker(MarkerOptions options) {
        return add(new Marker(this, options));
    }

    public Polyline addPolyline(PolylineOptions options) {
        return add(new Polyline(this, options));
    }

    public Circle addCircle(CircleOptions options) {
        return add(new Circle(this, options));
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return add(new TileOverlay(this, options));
    }

    private <T> T add(T object) {
        objects.add(object);
        changed();
        return object;
    }

    public void clear() {
        objects.clear();
        infoWindowMarker = null;
        changed();
    }

    void remove(Object object) {
        objects.remove(object);
        if (object == infoWindowMarker) infoWindowMarker = null;
        changed();
    }

    void changed() {
        onChange.run();
    }

    void showInfoWindow(Marker marker) {
        if (objects.contains(marker) && marker.title != null) {
            infoWindowMarker = marker;
            changed();
        }
    }

    public void hideInfoWindow() {
        if (infoWindowMarker != null) {
            infoWindowMarker = null;
            changed();
        }
    }

    /** Keeps a base-map style (there is no base map to apply it to); false if it is no JSON array. */
    public boolean setStyle(MapStyleOptions style) {
        this.style = style;
        try {
            if (style != null) new org.json.JSONArray(style.json);
            return true;
        } catch (org.json.JSONException e) {
            return false;
        }
    }

    public void clearTileCaches() {
        for (Object o : objects) {
            if (o instanceof TileOverlay) ((TileOverlay) o).clearTileCache();
        }
    }

    private <T> List<T> all(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Object o : objects) {
            if (type.isInstance(o)) result.add(type.cast(o));
        }
        return result;
    }

    /** Markers in drawing order: by z-index, then in the order they were added. */
    private List<Marker> markers() {
        List<Marker> markers = all(Marker.class);
        Collections.sort(markers, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(a.zIndex, b.zIndex);
            }
        });
        return markers;
    }

    private Bitmap icon(Marker marker, Context context) {
        if (marker.icon != null) return marker.icon.toBitmap(context);
        if (defaultPin == null) {
            float d = context.getResources().getDisplayMetrics().density;
            int w = Math.round(22 * d), h = Math.round(36 * d);
            defaultPin = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(defaultPin);
            Path pin = new Path();
            pin.moveTo(w / 2f, h);
            pin.lineTo(w * 0.1f, w * 0.7f);
            pin.lineTo(w * 0.9f, w * 0.7f);
            pin.close();
            pin.addCircle(w / 2f, w / 2f, w / 2f - d, Path.Direction.CW);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(0xffea4335);
            c.drawPath(pin, p);
            p.setColor(0xff7a1a12);
            c.drawCircle(w / 2f, w / 2f, w / 6f, p);
        }
        return defaultPin;
    }

    private RectF iconRect(Marker marker, Bitmap icon, MercatorView view) {
        double[] p = view.toScreen(marker.getPosition());
        float left = (float) (p[0] - marker.anchorU * icon.getWidth());
        float top = (float) (p[1] - marker.anchorV * icon.getHeight());
        return new RectF(left, top, left + icon.getWidth(), top + icon.getHeight());
    }

    /** The topmost marker whose icon covers the screen pixel, or null. */
    public Marker markerAt(MercatorView view, float x, float y, Context context) {
        List<Marker> markers = markers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (iconRect(marker, icon(marker, context), view).contains(x, y)) return marker;
        }
        return null;
    }

    public void draw(Canvas canvas, MercatorView view, Context context) {
        // Tiles always lie under every line and circle here, whatever their z-indices, where the
        // SDK orders tile overlays among lines and circles by z-index.
        drawTiles(canvas, view);
        List<Object> shapes = new ArrayList<>();
        for (Object o : objects) {
            if (o instanceof Polyline || o instanceof Circle) shapes.add(o);
        }
        Collections.sort(shapes, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return Float.compare(a instanceof Polyline ? ((Polyline) a).zIndex : 0f,
                        b instanceof Polyline ? ((Polyline) b).zIndex : 0f);
            }
        });
        for (Object shape : shapes) {
            if (shape instanceof Polyline) drawPolyline(canvas, view, (Polyline) shape);
            else drawCircle(canvas, view, (Circle) shape);
        }
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        for (Marker marker : markers()) {
            Bitmap icon = icon(marker, context);
            paint.setAlpha(Math.round(Math.max(0f, Math.min(1f, marker.alpha)) * 255));
            canvas.drawBitmap(icon, null, iconRect(marker, icon, view), paint);
        }
        Marker info = infoWindowMarker;
        if (info != null) drawInfoWindow(canvas, view, info, context);
    }

    /** The tiles of the zoom level below the camera's, scaled to it, over the whole view. */
    private void drawTiles(Canvas canvas, MercatorView view) {
        List<TileOverlay> overlays = all(TileOverlay.class);
        if (overlays.isEmpty() || view.width == 0 || view.height == 0) return;
        int zoom = Math.max(0, Math.min(22, (int) Math.floor(view.camera.zoom)));
        int count = 1 << zoom;
        double tileSize = view.worldSize / count;
        double reach = Math.hypot(view.width, view.height) / 2;
        int x0 = (int) Math.floor((view.centerX - reach) / tileSize);
        int x1 = (int) Math.floor((view.centerX + reach) / tileSize);
        int y0 = Math.max(0, (int) Math.floor((view.centerY - reach) / tileSize));
        int y1 = Math.min(count - 1, (int) Math.floor((view.centerY + reach) / tileSize));
        canvas.save();
        canvas.translate(view.width / 2f, view.height / 2f);
        canvas.rotate(-view.camera.bearing);
        paint.reset();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        RectF rect = new RectF();
        for (TileOverlay overlay : overlays) {
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    Bitmap tile = overlay.tile(((x % count) + count) % count, y, zoom);
                    if (tile == null) continue;
                    rect.set((float) (x * tileSize - view.centerX), (float) (y * tileSize - view.centerY),
                            (float) ((x + 1) * tileSize - view.centerX), (float) ((y + 1) * tileSize - view.centerY));
                    canvas.drawBitmap(tile, null, rect, paint);
                }
            }
        }
        canvas.restore();
    }

    private void drawPolyline(Canvas canvas, MercatorView view, Polyline line) {
        List<LatLng> points = line.getPoints();
        if (points.size() < 2) return;
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            double[] p = view.toScreen(points.get(i));
            if (i == 0) path.moveTo((float) p[0], (float) p[1]);
            else path.lineTo((float) p[0], (float) p[1]);
        }
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // Ends and joins are always drawn round, whatever caps the line's options name; the SDK's
        // defaults are butt ends and mitred joins.
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(line.color);
        paint.setStrokeWidth(line.width);
        // Only a pattern with an even number of items is drawn, as alternating lengths; the SDK
        // repeats a pattern of any length, while here an odd one leaves the line solid.
        if (line.pattern != null && line.pattern.size() >= 2 && line.pattern.size() % 2 == 0) {
            float[] intervals = new float[line.pattern.size()];
            for (int i = 0; i < intervals.length; i++) intervals[i] = line.pattern.get(i).length;
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setPathEffect(new DashPathEffect(intervals, line.pattern.get(0).stroke ? 0 : intervals[0]));
        }
        canvas.drawPath(path, paint);
    }

    private void drawCircle(Canvas canvas, MercatorView view, Circle circle) {
        LatLng center = circle.getCenter();
        double[] p = view.toScreen(center);
        float radius = (float) (circle.getRadius() * view.pixelsPerMetre(center.latitude));
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circle.fillColor);
        canvas.drawCircle((float) p[0], (float) p[1], radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(circle.strokeColor);
        paint.setStrokeWidth(circle.strokeWidth);
        canvas.drawCircle((float) p[0], (float) p[1], radius, paint);
    }

    /** The marker's title, one line per text line, in a white box above its icon. */
    private void drawInfoWindow(Canvas canvas, MercatorView view, Marker marker, Context context) {
        float d = context.getResources().getDisplayMetrics().density;
        RectF iconRect = iconRect(marker, icon(marker, context), view);
        // Only the title is shown; the SDK's default info window also shows the marker's snippet.
        String[] lines = marker.title.split("\n");
        paint.reset();
        paint.setAntiAlias(true);
        paint.setTextSize(14 * d);
        float lineHeight = paint.getFontSpacing();
        float textWidth = 0;
        for (String line : lines) textWidth = Math.max(textWidth, paint.measureText(line));
        float pad = 8 * d;
        RectF box = new RectF(iconRect.centerX() - textWidth / 2 - pad, iconRect.top - lines.length * lineHeight - 2 * pad,
                iconRect.centerX() + textWidth / 2 + pad, iconRect.top);
        paint.setColor(0xffffffff);
        canvas.drawRoundRect(box, 4 * d, 4 * d, paint);
        paint.setColor(0xff202020);
        float baseline = box.top + pad - paint.ascent();
        for (String line : lines) {
            canvas.drawText(line, box.left + pad, baseline, paint);
            baseline += lineHeight;
        }
    }
}
