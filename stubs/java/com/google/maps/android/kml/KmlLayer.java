// Stand-in for com.google.maps.android.kml.KmlLayer (maps-utils on Maps for Business types, not
// served here). Reads the coordinates of the KML's placemarks with the platform pull parser: a
// Point becomes a marker (titled with the placemark's name), a LineString a line, and each ring
// (LinearRing) of a Polygon a closed line; addLayerToMap puts them on the map and
// removeLayerFromMap takes them off again. KML styles are not read: lines are black, 3 px.
package com.google.maps.android.kml;

import android.content.Context;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.android.m4b.maps.model.Polyline;
import com.google.android.m4b.maps.model.PolylineOptions;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's layer, which adds each Polygon to the map as a polygon and also shows
 * ground overlays, this stub reads nothing but the coordinates and names of placemarks.
 */
public class KmlLayer {
    private final GoogleMap map;
    private final List<MarkerOptions> points = new ArrayList<>();
    private final List<PolylineOptions> lines = new ArrayList<>();
    private final List<Marker> markersOnMap = new ArrayList<>();
    private final List<Polyline> linesOnMap = new ArrayList<>();

    public KmlLayer(GoogleMap map, InputStream stream, Context context) throws XmlPullParserException, IOException {
        this.map = map;
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(stream, null);
        List<String> path = new ArrayList<>();
        String placemarkName = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("Placemark")) placemarkName = null;
                if (tag.equals("name") && !path.isEmpty() && path.get(path.size() - 1).equals("Placemark")) {
                    placemarkName = parser.nextText().trim();
                    continue;
                }
                if (tag.equals("coordinates") && path.contains("Placemark")) {
                    String geometry = path.get(path.size() - 1);
                    addGeometry(geometry, parseCoordinates(parser.nextText()), placemarkName);
                    continue;
                }
                path.add(tag);
            } else if (event == XmlPullParser.END_TAG && !path.isEmpty()) {
                path.remove(path.size() - 1);
            }
        }
    }

    /** "lng,lat[,alt]" tuples separated by white space. */
    private static List<LatLng> parseCoordinates(String text) {
        List<LatLng> result = new ArrayList<>();
        for (String tuple : text.trim().split("\\s+")) {
            String[] parts = tuple.split(",");
            if (parts.length >= 2) {
                result.add(new LatLng(Double.parseDouble(parts[1].trim()), Double.parseDouble(parts[0].trim())));
            }
        }
        return result;
    }

    private void addGeometry(String geometry, List<LatLng> coordinates, String name) {
        if (coordinates.isEmpty()) return;
        if (geometry.equals("Point")) {
            points.add(new MarkerOptions().position(coordinates.get(0)).title(name));
        } else if (geometry.equals("LineString") || geometry.equals("LinearRing")) {
            PolylineOptions line = new PolylineOptions().color(0xff000000).width(3f);
            for (LatLng point : coordinates) line.add(point);
            if (geometry.equals("LinearRing") && !coordinates.get(0).equals(coordinates.get(coordinates.size() - 1))) {
                line.add(coordinates.get(0));
            }
            lines.add(line);
        }
    }

    public void addLayerToMap() {
        for (PolylineOptions line : lines) linesOnMap.add(map.addPolyline(line));
        for (MarkerOptions point : points) markersOnMap.add(map.addMarker(point));
    }

    public void removeLayerFromMap() {
        for (Polyline line : linesOnMap) line.remove();
        for (Marker marker : markersOnMap) marker.remove();
        linesOnMap.clear();
        markersOnMap.clear();
    }
}
