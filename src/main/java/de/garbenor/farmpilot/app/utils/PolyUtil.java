package de.garbenor.farmpilot.app.utils;

import com.google.android.m4b.maps.model.LatLng;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Point-in-polygon tests for field outlines. Coordinates are taken as a plane (latitude as y,
 * longitude as x), which is exact enough for polygons of field size.
 */
public class PolyUtil {

    /**
     * True when the location lies inside the field's outline (points of type FIELD) and in none
     * of its holes (points of type HOLE, one polygon per collection). A field without an outline
     * of at least three points contains nothing.
     */
    public static boolean isPointInField(LatLng location, Partfield field) {
        if (location == null || field == null) {
            return false;
        }
        if (!containsLocation(location, field.getFieldPointLocationsSorted(), false)) {
            return false;
        }
        for (List<PartfieldPoint> hole : field.getFieldHoleLines().values()) {
            if (containsLocation(location, toLatLngs(hole), false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ray casting test: true when the point lies inside the closed polygon (the last point joins
     * the first). A null polygon or one with fewer than three points contains nothing. The polygon
     * may wind either way. geodesic is accepted for the usual signature; the edges are always
     * taken as straight lines in latitude/longitude, which for field-sized polygons differs from
     * great-circle edges by far less than the GPS accuracy.
     */
    public static boolean containsLocation(LatLng point, List<LatLng> polygon, boolean geodesic) {
        if (point == null || polygon == null || polygon.size() < 3) {
            return false;
        }
        double x = point.longitude;
        double y = point.latitude;
        boolean inside = false;
        int size = polygon.size();
        for (int i = 0, j = size - 1; i < size; j = i++) {
            LatLng a = polygon.get(i);
            LatLng b = polygon.get(j);
            // The edge counts when it spans y (half-open, so a vertex on the ray is counted once)
            // and crosses the ray to the east of the point.
            if ((a.latitude > y) != (b.latitude > y)) {
                double crossingX = a.longitude + (y - a.latitude) * (b.longitude - a.longitude) / (b.latitude - a.latitude);
                if (x < crossingX) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    private static List<LatLng> toLatLngs(List<PartfieldPoint> points) {
        List<LatLng> latLngs = new ArrayList<>();
        if (points != null) {
            for (PartfieldPoint point : points) {
                latLngs.add(new LatLng(point.getLatitude(), point.getLongitude()));
            }
        }
        return latLngs;
    }
}
