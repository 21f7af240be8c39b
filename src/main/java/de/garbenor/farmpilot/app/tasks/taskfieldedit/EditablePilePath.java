/*
 * Draws pile position paths with fixed marker sizes: red for PILE_POSITION_REAL and yellow for any
 * other type. A single point is shown as a small closed triangle. The path also carries a name
 * that drawing never uses.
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

public class EditablePilePath extends EditablePath {
    private static final int MARKER_STROKE_WIDTH = 10;
    private static final int MARKER_RADIUS = 5;

    /**
     * Only stored and returned by the accessors.
     */
    private String name;
    public EditablePilePath(PointType pointType, List<PartfieldPoint> points,
                            GoogleMap googleMap, Context context, String name) {
        super(pointType, points, googleMap, context);
        this.name = name;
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
        if (pointType == PointType.PILE_POSITION_REAL) {
            return context.getResources().getColor(R.color.fp_red);
        } else {
            return context.getResources().getColor(R.color.fp_yellow);
        }
    }

    @Override
    protected void drawOnePointLine() {
        LatLng point = points.get(0).getLocation();

        // h is about 70.71 × 1.5e-6, roughly 1.06e-4 degrees. This gives a half-height a of about
        // 8.5e-5 and a half-width b of about 1.27e-4.
        double h = Math.sqrt(5000) * 1.5e-6f;
        PolylineOptions refPolyline = new PolylineOptions();
        refPolyline.width(getStrokeWidth(0));
        refPolyline.color(getColor(pointType));

        // closed triangle around the single point
        double a = 0.8 * h;
        double b = 1.2 * h;

        // Vertices run bottom-right, bottom-left, top-center and back to bottom-right, which
        // closes the outline. The offsets are fixed in degrees, so the triangle scales with the
        // map zoom.
        refPolyline.add(new LatLng(point.latitude - a, point.longitude + b));
        refPolyline.add(new LatLng(point.latitude - a, point.longitude - b));
        refPolyline.add(new LatLng(point.latitude + a, point.longitude + 0));
        refPolyline.add(new LatLng(point.latitude - a, point.longitude + b));
        polylineOnMap = googleMap.addPolyline(refPolyline);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
