/*
 * Base for a point path edited on a map: it holds the points sorted by sequence number, paints
 * them plainly or as selected, and tracks the circles and polyline it added so removeFromMap can
 * clear them before each redraw. addPoint, deleteLastPoint and clear set isSaved to false and
 * repaint on request. Subclasses supply the colors, the marker sizes per index and the drawing of
 * a one-point path.
 */
package de.garbenor.farmpilot.app.tasks.taskfieldedit;

import android.content.Context;
import android.graphics.Color;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.Circle;
import com.google.android.m4b.maps.model.CircleOptions;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Polyline;
import com.google.android.m4b.maps.model.PolylineOptions;

import de.garbenor.farmpilot.app.enums.PointType;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class EditablePath {
    /**
     * Map objects added by the last paint; removeFromMap removes and forgets them.
     */
    protected List<Circle> circlesOnMap;
    protected Polyline polylineOnMap;
    /**
     * True on construction and false after any change made through the edit methods here.
     */
    public boolean isSaved;
    protected boolean isSelected;
    public List<PartfieldPoint> points;
    protected PointType pointType;
    protected GoogleMap googleMap;
    protected Context context;

    public EditablePath(PointType pointType, List<PartfieldPoint> points, GoogleMap googleMap,
                        Context context) {
        // The given list is copied, so the sort below leaves the caller's list order alone, though
        // the point objects themselves are shared.
        this.points = new ArrayList<>();
        circlesOnMap = new ArrayList<>();
        isSaved = true;
        isSelected = false;
        this.context = context;
        this.pointType = pointType;
        this.googleMap = googleMap;

        this.points.addAll(points);

        // Orders points by ascending sequence number, so drawing and deleteLastPoint follow that
        // order.
        Collections.sort(this.points, new Comparator<PartfieldPoint>() {
            @Override
            public int compare(PartfieldPoint lhs, PartfieldPoint rhs) {
                return lhs.getSequenceNumber().compareTo(rhs.getSequenceNumber());
            }
        });
    }

    protected abstract int getMarkerRadius(int i);

    protected abstract int getStrokeWidth(int i);

    public void reversePoints() {
    }

    public void repaint() {
        if (isSelected) {
            paintSelected();
        } else {
            paint();
        }
    }

    protected synchronized void paintSelected() {
        if (googleMap == null) {
            return;
        }
        removeFromMap();

        // Selected drawing gives every point a red circle sized by its index and joins the points
        // in list order with a clickable red line.
        PolylineOptions refPolyline = new PolylineOptions();
        refPolyline.width(getStrokeWidth(0));
        refPolyline.color(Color.RED);

        int sequenceNumber = 0;
        for (PartfieldPoint point : points) {
            Circle marker = googleMap.addCircle(new CircleOptions()
                .center(point.getLocation())
                .radius(getMarkerRadius(sequenceNumber))
                .strokeColor(Color.RED)
                .strokeWidth(getStrokeWidth(sequenceNumber)));

            circlesOnMap.add(marker);
            refPolyline.add(point.getLocation());
            sequenceNumber++;
        }

        refPolyline.clickable(true);
        polylineOnMap = googleMap.addPolyline(refPolyline);
    }

    private synchronized void paint() {
        if (googleMap == null) {
            return;
        }
        removeFromMap();

        // A single point cannot form a line, so subclasses draw it their own way. An empty list
        // goes to drawLine.
        if (points.size() == 1) {
            drawOnePointLine();
        } else {
            drawLine();
        }
    }

    protected void drawLine() {
        PolylineOptions refPolyline = new PolylineOptions();
        refPolyline.width(getStrokeWidth(0));
        refPolyline.color(getColor(pointType));

        for (PartfieldPoint point : points) {
            refPolyline.add(point.getLocation());
        }

        polylineOnMap = googleMap.addPolyline(refPolyline);
    }

    protected abstract int getColor(PointType pointType);

    protected abstract void drawOnePointLine();

    public void removeFromMap() {
        for (Circle marker : circlesOnMap) {
            marker.remove();
        }
        circlesOnMap.clear();
        if (polylineOnMap != null) {
            polylineOnMap.remove();
        }
        // Reset to null so that a second call does not remove the same polyline again.
        polylineOnMap = null;
    }

    public void addPoint(LatLng newPointLatLng, boolean repaint) {
        isSaved = false;

        PartfieldPoint newPoint = new PartfieldPoint();

        newPoint.setCodeEnum(pointType);
        newPoint.setLatitude(newPointLatLng.latitude);
        newPoint.setLongitude(newPointLatLng.longitude);

        newPoint.setCollection(0);
        // New numbers continue after the highest existing one, so the first point added to an
        // empty path gets 1.
        newPoint.setSequenceNumber(getHighestSequenceNumber() + 1);

        points.add(newPoint);

        if (repaint) {
            repaint();
        }
    }

    private int getHighestSequenceNumber() {
        // Starts at 0, so an empty list, or one holding only non-positive numbers, yields 0.
        int sequenceNumber = 0;
        for (PartfieldPoint point : points){
            int number = point.getSequenceNumber();
            if (number > sequenceNumber){
                sequenceNumber = number;
            }
        }
        return sequenceNumber;
    }

    public void deleteLastPoint(boolean repaint) {
        // On an empty path nothing changes and isSaved is kept, but a repaint still happens if
        // requested.
        if (!points.isEmpty()) {
            isSaved = false;
            points.remove(points.size() - 1);
        }
        if (repaint) {
            repaint();
        }
    }

    public void clear() {
        if (!points.isEmpty()) {
            points.clear();
            isSaved = false;
            removeFromMap();
        }
        // Repaints even when there was nothing to clear.
        repaint();
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
        repaint();
    }

    public int length() {
        return points.size();
    }
}
