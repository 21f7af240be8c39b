/*
 * Renders each requested map tile as a 512×512 PNG by drawing KML lines and placemark icons from
 * the files currently marked as displayed. getTile fetches those file ids, then drawTileCanvas
 * picks what to draw by zoom level. Both drawing methods compute a tile bounding box for their
 * database query and convert each coordinate to tile pixels with projectPoint. Icon bitmaps are
 * loaded from external storage by URL hash, shrunk to fit the marker box, and cached across tiles
 * in a concurrent map.
 */
package de.garbenor.farmpilot.app.map.kml;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.util.Log;

import androidx.core.util.Pair;

import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Tile;
import com.google.android.m4b.maps.model.TileProvider;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedTaskDao;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.KmlPlacemark;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KmlTileProvider implements TileProvider {

    /**
     * drawTileCanvas divides 2^zoom by this value, so at 1 the transform scale equals the number
     * of tiles per axis.
     */
    public static final int CANVAS_SCALE = 1;
    /**
     * drawTileCanvas compares zoom with these using >=, so lines are queried from zoom 5 and
     * markers from zoom 9.
     */
    public static final int MIN_ZOOM_TO_DISPLAY_MARKER = 9;
    public static final int MIN_ZOOM_TO_DISPLAY_LINES = 5;
    /**
     * The size of the tiles.
     */
    private static final int TILE_SIZE = 512;
    /**
     * projectPoint yields pixel coordinates from 0 to TILE_SIZE inside a tile, so this bitmap size
     * must stay equal to TILE_SIZE or drawings land at the wrong spot.
     */
    private static final int DIMENSION = 512;
    /**
     * Icons are scaled to fit inside this box and centred on their point using half of it, 25
     * pixels.
     */
    private static final int MARKER_WIDTH = 50;
    private static final int MARKER_HEIGHT = 50;
    private static final String LOGTAG = KmlTileProvider.class.getName();
    private final SphericalMercatorProjection projection = new SphericalMercatorProjection(TILE_SIZE);
    /**
     * Keyed by icon URL and shared by every tile, so each icon file is decoded once; loads that
     * fail are not stored and are tried again on the next tile.
     */
    private final Map<String, Bitmap> markerBitmapByUrl = new ConcurrentHashMap<>();
    /**
     * Both placeholders are created lazily on first use by their getters.
     */
    private Bitmap noIconUrlBitmap;
    Bitmap iconNotFoundBitmap;

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // Read once per tile and passed to both queries, so lines and markers come from the same
        // set of files.
        Long[] idsOfDisplayedFiles = DaoFactoryDeviceMemoryXml
                .getInstanceProductive()
                .getExtendedKmlFileDao()
                .getIdsOfDisplayedFiles();

        Matrix matrix = new Matrix();
        Bitmap bitmap = Bitmap.createBitmap(DIMENSION, DIMENSION, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // An identity matrix; all scaling and offsetting happens in projectPoint.
        canvas.setMatrix(matrix);

        drawTileCanvas(canvas, x, y, zoom, idsOfDisplayedFiles);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // The PNG bytes already hold the image, so the bitmap's memory can be released before the
        // Tile is built.
        bitmap.recycle();

        return new Tile(DIMENSION, DIMENSION, stream.toByteArray());
    }

    /**
     * One stroke paint per colour, with width and alpha taken from the zoom tables below, so every
     * line of a colour looks the same on a tile.
     */
    private Pair<Path, Paint> createNewPath(int color, int zoom) {
        Path path = new Path();
        Paint paint = new Paint();
        paint.setStrokeWidth(getLineWidth(zoom));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setShadowLayer(0, 0, 0, 0);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        int lineAlpha = getLineAlpha(zoom);
        paint.setAlpha(lineAlpha);


        Pair<Path, Paint> pair = new Pair<>(path, paint);
        return pair;
    }

    private Canvas drawTileCanvas(Canvas canvas, int x, int y, int zoom, Long[] idsOfDisplayedFiles) {
        double transformScale = Math.pow(2, zoom) / CANVAS_SCALE;

        if (zoom >= MIN_ZOOM_TO_DISPLAY_LINES) {
            drawKmlLinesOnCanvas(canvas, zoom, transformScale, x, y, idsOfDisplayedFiles);
        }
        if (zoom >= MIN_ZOOM_TO_DISPLAY_MARKER) {
            drawKmlMarkerOnCanvas(canvas, zoom, transformScale, x, y, idsOfDisplayedFiles);
        }
        return canvas;
    }

    private void drawKmlMarkerOnCanvas(Canvas canvas, int zoom, double transformScale, int x, int y, Long[] idsOfDisplayedFiles) {
        // Widens the marker query by a tenth of a tile on each side, about 51 pixels, so an icon
        // whose centre lies just outside still has its visible part drawn.
        double paddingBox = 0.1;
        ExtendedTaskDao.BoundingBox boundingBox = getBoundingBox(x, y, zoom, paddingBox);
        List<KmlPlacemark> allMarks = DaoFactoryDeviceMemoryXml
                .getInstanceProductive()
                .getExtendedKmlPlacemarkDao()
                .getAllMarks(idsOfDisplayedFiles, boundingBox);

        Paint paint = new Paint();
        paint.setShadowLayer(0, 0, 0, 0);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setAlpha(getMarkerAlpha(zoom));


        for (KmlPlacemark placeMark : allMarks) {
            // A marker's coordinates are "lat;lng"; any other number of parts is skipped without
            // drawing.
            String[] coordinates = placeMark.getCoordinates().split(";");
            if (coordinates.length == 2) {
                LatLng latLong = new LatLng(
                        Double.parseDouble(coordinates[0]),
                        Double.parseDouble(coordinates[1]));
                Point pxByLatLng = projectPoint(latLong, x, y, transformScale);
                // Icons are drawn only when zoom is above the threshold, which means from zoom 10
                // up.
                if (zoom > MIN_ZOOM_TO_DISPLAY_MARKER) {
                    canvas.drawBitmap(getMarkerBitmap(placeMark),
                            (float) pxByLatLng.x - MARKER_WIDTH / 2,
                            (float) pxByLatLng.y - MARKER_HEIGHT / 2,
                            paint);
                }
            }
        }
    }

    /**
     * Empty or missing URLs get the red placemark, unreadable files get the help icon, and
     * otherwise the cached or freshly loaded and resized icon is returned.
     */
    private Bitmap getMarkerBitmap(KmlPlacemark placeMark) {
        if (placeMark.getIconUrl() == null || placeMark.getIconUrl().trim().equals("")) {
            Log.e(LOGTAG, "Marker is missing image URL. Drawing Placeholder instead");
            return getNoIconUrlBitmap();
        }

        Bitmap result = markerBitmapByUrl.get(placeMark.getIconUrl());
        if (result != null) {
            return result;
        }
        // Icons are looked up on disk by the URL's hashCode, the same key getMarkerIconPath builds
        // the file name from.
        Bitmap loadedBitmap = BitmapFactory.decodeFile(getMarkerIconPath(placeMark.getIconUrl().hashCode()));
        if (loadedBitmap == null) {
            return getIconNotFoundBitmap();
        }
        Bitmap resizedBitmap = getResizedBitmap(loadedBitmap);
        markerBitmapByUrl.put(placeMark.getIconUrl(), resizedBitmap);
        return resizedBitmap;
    }

    public static String getMarkerIconPath(Integer iconUrlHashCode) {
        String filePath =
                MainActivity.getInstance()
                        .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                        .getAbsolutePath() +
                        "/kmlIcons/" + iconUrlHashCode + ".nomedia";
        return filePath;
    }

    public static Bitmap getResizedBitmap(Bitmap imageFromStorage) {
        int width = imageFromStorage.getWidth();
        int height = imageFromStorage.getHeight();
        // The smaller ratio keeps the aspect ratio within 50×50: a 200×100 image gives min(0.5,
        // 0.25) = 0.25, so 50×25.
        double scaleDown = Math.min(MARKER_HEIGHT / (double) height, MARKER_WIDTH / (double) width);
        return Bitmap.createScaledBitmap(imageFromStorage, (int) Math.round(width * scaleDown), (int) Math.round(height * scaleDown), false);
    }

    private void drawKmlLinesOnCanvas(Canvas canvas, int zoom, double transformScale, int x, int y, Long[] idsOfDisplayedFiles) {
        // Lines use no padding; a segment crossing the tile edge is only drawn if the query
        // returns its placemark for this box.
        double paddingBox = 0;
        ExtendedTaskDao.BoundingBox boundingBox = getBoundingBox(x, y, zoom, paddingBox);
        List<KmlPlacemark> allLines = DaoFactoryDeviceMemoryXml
                .getInstanceProductive()
                .getExtendedKmlPlacemarkDao()
                .getAllLines(idsOfDisplayedFiles, boundingBox);

        // All lines of one colour are appended to one Path, so each colour costs a single drawPath
        // call.
        Map<Integer, Pair<Path, Paint>> pathByLineColor = new HashMap<>();
        for (KmlPlacemark lineElement : allLines) {
            List<LatLng> coordinatesList = new ArrayList<>();
            // A line's points are separated by "/" and each point is "lat;lng"; a malformed number
            // throws from parseDouble and aborts the whole tile.
            String[] coordinates = lineElement.getCoordinates().split("/");
            for (String coordinate : coordinates) {
                String[] latLong = coordinate.split(";");
                LatLng latLng = new LatLng(
                        Double.parseDouble(latLong[0]),
                        Double.parseDouble(latLong[1]));
                coordinatesList.add(latLng);
            }
            // A single point cannot form a segment, so such lines are skipped.
            if (coordinatesList.size() > 1) {
                Pair<Path, Paint> pair = pathByLineColor.get(lineElement.getColor());
                if (pair == null) {
                    pair = createNewPath(lineElement.getColor(), zoom);
                    pathByLineColor.put(lineElement.getColor(), pair);
                }

                // moveTo starts a new subpath, so separate lines of the same colour are not joined
                // to each other.
                Point pxStart = projectPoint(coordinatesList.get(0), x, y, transformScale);
                pair.first.moveTo((float) pxStart.x, (float) pxStart.y);
                for (LatLng latLng : coordinatesList) {
                    Point pxByLatLng = projectPoint(latLng, x, y, transformScale);
                    pair.first.lineTo((float) pxByLatLng.x, (float) pxByLatLng.y);
                }
            }

        }

        // Paths are drawn only after every line is added, because a Path grows until it is drawn.
        for (Pair<Path, Paint> pair : pathByLineColor.values()) {
            canvas.drawPath(pair.first, pair.second);
        }


    }

    /**
     * Converts to world pixels in a 512-wide world, then scales by 2^zoom and subtracts the tile
     * origin: at zoom 1, tile x 1, a world x of 300 gives 300·2 − 512 = 88.
     */
    private Point projectPoint(LatLng latLng, int x, int y, double transformScale) {
        Point point = projection.toPoint(latLng);
        double pxX = (point.x - x / transformScale * TILE_SIZE) * transformScale;
        double pxY = (point.y - y / transformScale * TILE_SIZE) * transformScale;
        return new Point(pxX, pxY);
    }

    /**
     * Inverse Mercator for a y given in degrees: toLatitude(180) gives about 85.05, the north edge
     * of tile row 0.
     */
    public static double toLatitude(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.exp(Math.toRadians(mercatorY))) * 2.0) - 90.0;
    }

    /**
     * Retrieves the bounding box of a tile.
     *
     * @param x tile x
     * @param y tile y
     * @param z tile z
     * @param paddingInTile padding added on each side, in tiles
     * @return bounding box in longitude and latitude
     */
    private ExtendedTaskDao.BoundingBox getBoundingBox(double x, double y, int z, double paddingInTile) {
        ExtendedTaskDao.BoundingBox boundingBox = new ExtendedTaskDao.BoundingBox();
        // n is the number of tiles per axis: at zoom 2 tile x 1 without padding, longitudes run
        // from −90 to 0, and with 0.1 padding the west edge becomes −99.
        double n = Math.pow(2.0D, z);
        boundingBox.minPointLongitude = (double) ((x - paddingInTile)) / n * 360.0D - 180.0D;
        boundingBox.maxPointLongitude = (double) ((x + 1 + paddingInTile)) / n * 360.0D - 180.0D;
        // The east edge moves one ulp down. For example, at zoom 2 tile x 3 the edge 180 becomes
        // just below 180.
        boundingBox.maxPointLongitude = Math.nextAfter(boundingBox.maxPointLongitude, Double.NEGATIVE_INFINITY);
        // Tile rows count downward from the north, so row y gives the north edge and row y + 1 the
        // south edge.
        boundingBox.maxPointLatitude = toLatitude(180.0D - ((double) ((y - paddingInTile)) / n * 360.0D));
        boundingBox.minPointLatitude = toLatitude(180.0D - ((double) ((y + 1 + paddingInTile)) / n * 360.0D));
        // Adding one to the raw bits moves the south edge one ulp away from zero, which is
        // northward for positive latitudes and southward for negative ones.
        boundingBox.minPointLatitude = Double.longBitsToDouble(Double.doubleToLongBits(boundingBox.minPointLatitude) + 1L);
        return boundingBox;
    }

    private Bitmap getNoIconUrlBitmap() {
        if (noIconUrlBitmap == null) {
            noIconUrlBitmap = getResizedBitmap(BitmapFactory.decodeResource(MainActivity.getInstance().getResources(), R.drawable.placemark_red));
        }
        return noIconUrlBitmap;
    }

    private Bitmap getIconNotFoundBitmap() {
        if (iconNotFoundBitmap == null) {
            iconNotFoundBitmap = getResizedBitmap(BitmapFactory.decodeResource(MainActivity.getInstance().getResources(), R.drawable.ic_help_outline_black));
        }
        return iconNotFoundBitmap;
    }

    /**
     * Opacity grows with zoom: 0 up to zoom 5, then 20, 60, 100 and fully opaque above zoom 15.
     */
    private int getLineAlpha(int zoom) {
        if (zoom > 15) {
            return 255;
        }
        if (zoom > 11) {
            return 100;
        }
        if (zoom > 9) {
            return 60;
        }
        if (zoom > 5) {
            return 20;
        }
        return 0;
    }

    /**
     * Stroke widths in pixels: 1 for zoom 6 to 11, 2 up to 15, 4 above 15, and 0 at zoom 5 and
     * below.
     */
    private float getLineWidth(int zoom) {
        if (zoom > 15) {
            return 4;
        }
        if (zoom > 11) {
            return 2;
        }
        if (zoom > 9) {
            return 1;
        }
        if (zoom > 5) {
            return 1;
        }
        return 0;
    }

    /**
     * Markers are drawn at alpha 200 above zoom 9 and are fully transparent otherwise.
     */
    private int getMarkerAlpha(int zoom) {
        if (zoom > 10) {
            return 200;
        }
        if (zoom > 9) {
            return 200;
        }
        return 0;
    }
}
