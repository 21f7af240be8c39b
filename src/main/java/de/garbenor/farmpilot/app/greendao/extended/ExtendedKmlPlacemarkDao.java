/*
 * Reads and writes KML placemarks through the greenDAO KmlPlacemarkDao held in the public dao
 * field. Point markers and lines share one table and are told apart by the IsLine flag. Map
 * queries all go through the private getAll, which keeps placemarks whose stored min/max extent
 * overlaps a bounding box and which belong to one of the given KML file ids. It returns at most
 * MAX_PLACEMARKS_FOR_QUERY rows in random order. getMarksNearClick builds that box around a tapped
 * point and sizes it by the zoom level.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import android.database.Cursor;
import android.util.Log;

import com.google.android.m4b.maps.model.LatLng;

import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.KmlPlacemark;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.KmlPlacemarkDao;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.List;

public class ExtendedKmlPlacemarkDao {

    private static final String TAG = ExtendedKmlPlacemarkDao.class.getName();
    /**
     * Half-width in degrees of the tap box at zoom level 0; getMarksNearClick halves it for each
     * zoom level.
     */
    public static final float KML_MARKER_CLICK_RADIUS = 20;
    /**
     * Row cap for each getAll query, so one map refresh loads at most this many placemarks.
     */
    public static final int MAX_PLACEMARKS_FOR_QUERY = 5000;
    public KmlPlacemarkDao dao;


    public ExtendedKmlPlacemarkDao(KmlPlacemarkDao kmlPlacemarkDao) {
        dao = kmlPlacemarkDao;
    }

    public void deleteAll() {
        dao.deleteAll();
    }

    /**
     * <p>Delete all {@link KmlPlacemark}s belonging to the KmlFile with the id specified by {@code kmlFileId}</p>
     *
     * @param kmlFileId the kmlFile Id
     */
    public void deleteAllForFile(Long kmlFileId) {
        QueryBuilder queryBuilder = dao.queryBuilder();
        queryBuilder.where(KmlPlacemarkDao.Properties.KmlFileId.eq(kmlFileId));
        // Deletes the matching rows directly in the database without detaching already loaded
        // KmlPlacemark entities from the DAO session.
        queryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();
        Log.d(TAG, "deleted kmlfile " + kmlFileId);
        Log.d(TAG, countAllPlacemarks() + " placemarks left in db" + kmlFileId);
    }

    public long countAllPlacemarks() {
        return dao.queryBuilder().count();
    }

    public void insertOrReplace(KmlPlacemark kmlPlacemark) {
        dao.insertOrReplace(kmlPlacemark);
    }

    /**
     * <p>Get all {@link KmlPlacemark}s (markers/points) limited to at most {@link ExtendedKmlPlacemarkDao#MAX_PLACEMARKS_FOR_QUERY} per request</p>
     *
     * @param allKmlFiles                          the kmlFiles
     * @param boundingBoxGoogleMapsViewBoundingBox the bbox
     * @return all marks
     */
    public List<KmlPlacemark> getAllMarks(Long[] allKmlFiles, ExtendedTaskDao.BoundingBox boundingBoxGoogleMapsViewBoundingBox) {
        return getAll(allKmlFiles, boundingBoxGoogleMapsViewBoundingBox, false);
    }

    /**
     * <p>Get all {@link KmlPlacemark}s (LineStrings) limited to at most {@link ExtendedKmlPlacemarkDao#MAX_PLACEMARKS_FOR_QUERY} per request</p>
     *
     * @param allKmlFiles                          the kmlFiles
     * @param boundingBoxGoogleMapsViewBoundingBox the bbox
     * @return all LineStrings
     */
    public List<KmlPlacemark> getAllLines(Long[] allKmlFiles, ExtendedTaskDao.BoundingBox boundingBoxGoogleMapsViewBoundingBox) {
        return getAll(allKmlFiles, boundingBoxGoogleMapsViewBoundingBox, true);
    }

    /**
     * Shared by getAllMarks, getAllLines and getMarksNearClick; lines selects rows with IsLine
     * true or false.
     */
    private List<KmlPlacemark> getAll(Long[] allKmlFiles, ExtendedTaskDao.BoundingBox boundingBoxGoogleMapsViewBoundingBox, boolean lines) {
        // Without this early return no file condition would be added below, and the query would
        // match placemarks of every file.
        if (allKmlFiles.length == 0) {
            return new ArrayList<>();
        }
        QueryBuilder queryBuilder = dao.queryBuilder();
        WhereCondition isMarkOrLine = KmlPlacemarkDao.Properties.IsLine.eq(lines);
        // The four raw conditions form a rectangle overlap test: a placemark is kept when its
        // extent and the box overlap on both axes. For example, a box with latitude 50..51 keeps a
        // line spanning 50.8..52, since 51 >= 50.8 and 50 <= 52, but drops one spanning 51.2..52.
        // The box values are written into the SQL text as Java double strings.
        WhereCondition withInBboxLatitudeGreatherThanMinPointLat = new WhereCondition.StringCondition(boundingBoxGoogleMapsViewBoundingBox.maxPointLatitude + " >= " + KmlPlacemarkDao.Properties.MinLatitude.columnName);
        WhereCondition withInBboxLatitudeSmallerThanMaxPointLat = new WhereCondition.StringCondition(boundingBoxGoogleMapsViewBoundingBox.minPointLatitude + " <= " + KmlPlacemarkDao.Properties.MaxLatitude.columnName);
        WhereCondition withInBboxLongitudeSmallerThanMaxPointLon = new WhereCondition.StringCondition(boundingBoxGoogleMapsViewBoundingBox.maxPointLongitude + " >= " + KmlPlacemarkDao.Properties.MinLongitude.columnName);
        WhereCondition withInBboxLongitudeGreatherThanMinPointLon = new WhereCondition.StringCondition(boundingBoxGoogleMapsViewBoundingBox.minPointLongitude + " <= " + KmlPlacemarkDao.Properties.MaxLongitude.columnName);
        // Later where calls are ANDed with this one, so the file filter added below narrows this
        // result.
        queryBuilder.where(queryBuilder.and(isMarkOrLine, withInBboxLatitudeGreatherThanMinPointLat, withInBboxLatitudeSmallerThanMaxPointLat, withInBboxLongitudeSmallerThanMaxPointLon, withInBboxLongitudeGreatherThanMinPointLon));
        List<WhereCondition> ret = new ArrayList<>();
        for (Long anAllKmlFiles : allKmlFiles) {
            ret.add(KmlPlacemarkDao.Properties.KmlFileId.eq(anAllKmlFiles));
        }
        // The file id conditions are ORed into one group, so a placemark of any listed file
        // matches.
        addOrConditionsToQueryBuilder(queryBuilder, ret);
        // With random order, when more rows match than the limit, each call returns a different
        // subset rather than always the same rows.
        queryBuilder.orderRaw("RANDOM()");
        queryBuilder.limit(MAX_PLACEMARKS_FOR_QUERY);
        return queryBuilder.list();
    }

    private void addOrConditionsToQueryBuilder(QueryBuilder queryBuilder, List<WhereCondition> ret) {
        // One id needs a plain where because whereOr takes at least two conditions; an empty list
        // adds no condition.
        if (ret.size() == 1) {
            queryBuilder.where(ret.get(0));
        } else if (ret.size() == 2) {
            queryBuilder.whereOr(ret.get(0), ret.get(1));
        } else if (ret.size() > 2) {
            queryBuilder.whereOr(ret.get(0), ret.get(1), ret.toArray(new WhereCondition[ret.size()]));
        }
    }

    public List<KmlPlacemark> getMarksNearClick(Long[] allKmlFiles, int zoomFactor, LatLng tapLatLng) {
        ExtendedTaskDao.BoundingBox boundingBoxClick = new ExtendedTaskDao.BoundingBox();
        // Example: at zoom 10 the scale is 20 / 1024 ≈ 0.0195 degrees, so the box reaches that far
        // on each side of the tap; each zoom step halves it.
        double scale = KML_MARKER_CLICK_RADIUS / Math.pow(2, zoomFactor);
        boundingBoxClick.maxPointLatitude = tapLatLng.latitude + scale;
        boundingBoxClick.maxPointLongitude = tapLatLng.longitude + scale;
        boundingBoxClick.minPointLatitude = tapLatLng.latitude - scale;
        boundingBoxClick.minPointLongitude = tapLatLng.longitude - scale;
        // Only point markers are searched, never lines.
        return getAll(allKmlFiles, boundingBoxClick, false);
    }

    private List<KmlPlacemark> getAll() {
        return dao.queryBuilder().list();
    }

    /**
     * <p>Get all unique icon urls from the entities inside the KML_PLACEMARK table</p>
     *
     * @return the urls of all available icons
     */
    public List<String> getAllIconUrls() {
        ArrayList<String> ret = new ArrayList<>();
        String sql = "SELECT DISTINCT "
                + KmlPlacemarkDao.Properties.IconUrl.columnName
                + " FROM KML_PLACEMARK "
                + "WHERE " + KmlPlacemarkDao.Properties.IconUrl.columnName + " IS NOT null";
        // Raw query with no bind arguments; the icon url is the only selected column, read at
        // index 0.
        Cursor cursor = dao.getDatabase().rawQuery(sql, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    String iconUrl = cursor.getString(0);
                    ret.add(iconUrl);
                } while (cursor.moveToNext());
            }
        } finally {
            // Closed in finally, so the cursor is released even when reading a row throws.
            cursor.close();
        }
        return ret;
    }

}
