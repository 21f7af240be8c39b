/*
 * Draws a path in a single blue color with fixed 10-pixel strokes and radius-5 markers. A
 * one-point path becomes a small closed triangle around the point.
 */
package de.garbenor.farmpilot.app.tasks.taskfieldedit;

import android.content.Context;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.PolylineOptions;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.enums.PointType;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPoint;

import java.util.List;

public class FieldLinePath extends EditablePath {
    private static final int MARKER_STROKE_WIDTH = 10;
    private static final int MARKER_RADIUS = 5;

    public FieldLinePath(PointType pointType, List<PartfieldPoint> points,
                         GoogleMap googleMap, Context context) {
        super(pointType, points, googleMap, context);
    }

    @Override
    protected int getStrokeWidth(int i) {
        return MARKER_STROKE_WIDTH;
    }

    @Override
    protected int getMarkerRadius(int i) {
        return MARKER_RADIUS;
    }

    @Override
    protected int getColor(PointType pointType) {
        // The pointType argument is not consulted; every FieldLinePath uses fp_blue.
        return context.getResources().getColor(R.color.fp_blue);
    }

    @Override
    protected void drawOnePointLine() {
        LatLng point = points.get(0).getLocation();

        // h is roughly 1.06e-4 degrees, so the triangle spans about 2.5e-4 degrees of longitude
        // and 1.7e-4 degrees of latitude.
        double h = Math.sqrt(5000) * 1.5e-6f;
        PolylineOptions refPolyline = new PolylineOptions();
        refPolyline.width(getStrokeWidth(0));
        refPolyline.color(getColor(pointType));

        // closed triangle around the single point
        double a = 0.8 * h;
        double b = 1.2 * h;

        // Three corners plus a repeat of the first one, so the polyline draws the closing edge
        // back to the start.
        refPolyline.add(new LatLng(point.latitude - a, point.longitude + b));
        refPolyline.add(new LatLng(point.latitude - a, point.longitude - b));
        refPolyline.add(new LatLng(point.latitude + a, point.longitude + 0));
        refPolyline.add(new LatLng(point.latitude - a, point.longitude + b));
        polylineOnMap = googleMap.addPolyline(refPolyline);
    }
}
