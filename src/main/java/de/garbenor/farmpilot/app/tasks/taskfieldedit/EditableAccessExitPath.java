/*
 * Draws an access or exit way of a field as one map polyline with arrow bitmaps as caps at both
 * ends. Which end gets the arrow rotated by 180 degrees depends on the first point's tag, the
 * point type and a customer check. Every repaint first hands the field's FIELD points and this
 * path's points to a TaskFieldProcessor. The base class then picks selected or normal drawing, and
 * both build the line through addPolylinesForWay, buildLineSegment and stylePolyline. Map objects
 * added here are tracked in polylinesOnMap, circlesOnMap and the direction-switch marker so
 * removeFromMap can take them off again. Arrow descriptors are static and shared by every
 * instance, while the marker icon is cached per instance.
 */
package de.garbenor.farmpilot.app.tasks.taskfieldedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.BitmapDescriptor;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.Circle;
import com.google.android.m4b.maps.model.CircleOptions;
import com.google.android.m4b.maps.model.CustomCap;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.android.m4b.maps.model.Polyline;
import com.google.android.m4b.maps.model.PolylineOptions;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.enums.CustomerIdentification;
import de.garbenor.farmpilot.app.enums.PointTag;
import de.garbenor.farmpilot.app.enums.PointType;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPoint;
import de.garbenor.farmpilot.app.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class EditableAccessExitPath extends EditablePath {
    private static final int CUSTOM_CAP_STROKE_WIDTH = 40;
    private static final int MARKER_STROKE_WIDTH = 10;
    private static final int MARKER_RADIUS = 5;
    /**
     * Arrow cap descriptors are decoded lazily on first request from the green (access) or blue
     * (exit) drawable. They are then shared by all instances of this class.
     */
    private static BitmapDescriptor exitArrowBitmap;
    private static BitmapDescriptor rotatedAccessArrowBitmap;
    private static BitmapDescriptor rotatedExitArrowBitmap;
    private static BitmapDescriptor accessArrowBitmap;

    /**
     * Used only by updateWayDirection.
     */
    private final TaskFieldProcessor taskFieldProcessor = new TaskFieldProcessor(null);
    /**
     * Polylines added by drawLine and paintSelected are kept here rather than in the base
     * polylineOnMap, which is why removeFromMap is overridden to remove them.
     */
    private List<Polyline> polylinesOnMap;

    /**
     * Placed on the first point only while selected with two or more points, and removed again in
     * removeFromMap.
     */
    private Marker switchDrawingDirectionMarker;
    private MarkerOptions switchDrawingDirectionMarkerOptions;

    /**
     * Built once per instance by getSwitchDrawingDirectionMarkerIcon, then rescaled on each use to
     * the current zoom.
     */
    private Bitmap switchDrawingDirectionMarkerIcon;
    private final Partfield partfield;

    public EditableAccessExitPath(Partfield partfield, PointType pointType, List<PartfieldPoint> points, GoogleMap googleMap,
                                  Context context) {
        super(pointType, points, googleMap, context);
        this.partfield = partfield;
        polylinesOnMap = new ArrayList<>();
    }

    @Override
    protected int getStrokeWidth(int i) {
        // The last point is emphasised with a doubled stroke of 20 instead of 10. In a one-point
        // path index 0 is also the last point, so it gets 20.
        if (i == points.size() - 1) {
            return MARKER_STROKE_WIDTH * 2;
        } else {
            return MARKER_STROKE_WIDTH;
        }
    }

    @Override
    protected int getMarkerRadius(int i) {
        // Likewise the last point's circle radius is 10 instead of 5.
        if (i == points.size() - 1) {
            return MARKER_STROKE_WIDTH;
        } else {
            return MARKER_RADIUS;
        }
    }

    private void updateWayDirection() {
        // Runs on every repaint before any drawing, so whatever the processor changes on these
        // points is in place before addPolylinesForWay reads the first point's tag.
        taskFieldProcessor.determineFieldAccessAndExitStartAndEndPointsForLine(partfield.getPoints(PointType.FIELD), points, partfield);
    }

    @Override
    protected int getColor(PointType pointType) {
        if (pointType == PointType.ACCESS) {
            return context.getResources().getColor(R.color.fp_green_light);
        } else {
            return context.getResources().getColor(R.color.fp_blue_light);
        }
    }

    @Override
    protected void drawOnePointLine() {
        // Removes earlier polylines, circles and the marker first.
        removeFromMap();
        PartfieldPoint startPoint = points.get(0);
        int color = getColor(pointType);
        // Selection turns the circle red; otherwise it is green for ACCESS and light blue for any
        // other type.
        if (isSelected){
            color = context.getResources().getColor(R.color.alwaysRed);
        }

        // The circle radius is in meters while the stroke width is in pixels, so the ring scales
        // with the map but its stroke keeps its screen thickness.
        Circle marker = googleMap.addCircle(new CircleOptions()
            .center(startPoint.getLocation())
            .radius(getMarkerRadius(0))
            .strokeColor(color)
            .strokeWidth(getStrokeWidth(0)));
        circlesOnMap.add(marker);
    }

    @Override
    public void addPoint(LatLng latLng, boolean repaint) {
        // The base call skips repainting so that the repaint below goes through this class's
        // repaint, and thus through updateWayDirection.
        super.addPoint(latLng, false);
        if (repaint) {
            repaint();
        }
    }

    @Override
    public void repaint() {
        updateWayDirection();
        super.repaint();
    }

    @Override
    public void deleteLastPoint(boolean repaint) {
        super.deleteLastPoint(false);
        if (repaint) {
            repaint();
        }
    }

    @Override
    protected void drawLine() {
        // Unlike the base drawLine, this builds the styled polyline with arrow caps and draws no
        // per-point circles.
        List<PolylineOptions> polylineOptions = new ArrayList<>();
        addPolylinesForWay(context, polylineOptions);

        for (PolylineOptions polylineOption : polylineOptions) {
            polylinesOnMap.add(googleMap.addPolyline(polylineOption));
        }
    }

    @Override
    protected synchronized void paintSelected() {
        if (googleMap == null) {
            return;
        }
        removeFromMap();

        List<PolylineOptions> polylineOptions = new ArrayList<>();
        addPolylinesForWay(context, polylineOptions);

        for (PolylineOptions polylineOption : polylineOptions) {
            // Selection recolors the arrow polyline red but keeps its caps and its zoom-dependent
            // width.
            polylineOption.color(context.getResources().getColor(R.color.alwaysRed));
            Polyline polyline = googleMap.addPolyline(polylineOption);

            polylinesOnMap.add(polyline);
        }

        // Only the last point gets a circle. With two or more points, the direction-switch marker
        // is also placed on the first point.
        if (points != null && points.size() != 0) {
            Circle marker = googleMap.addCircle(new CircleOptions()
                    .center(points.get(points.size() - 1).getLocation())
                    .radius(getMarkerRadius(points.size() - 1))
                    .strokeColor(context.getResources().getColor(R.color.alwaysRed))
                    .strokeWidth(getStrokeWidth(points.size() - 1)));
            circlesOnMap.add(marker);

            if (points.size() > 1){
                switchDrawingDirectionMarker = googleMap.addMarker(getSwitchDirectionMarkerOptionsForLocation(points.get(0).getLocation()));
            }
        }
    }

    /***
     * inverts the order of all points
     */
    @Override
    public void reversePoints() {
        // Builds a new list from last to first and renumbers the sequence numbers from 0. For
        // example, A,B,C becomes C=0, B=1, A=2, so a later addPoint continues at 3.
        List<PartfieldPoint> reversed = new ArrayList<>();
        for (int i = points.size() - 1; i >= 0; i--) {
            PartfieldPoint partfieldPoint = points.get(i);
            partfieldPoint.setSequenceNumber(points.size() - 1 - i);
            reversed.add(partfieldPoint);
        }
        points = reversed;
        // The repaint reruns updateWayDirection on the new order.
        repaint();
    }


    private MarkerOptions getSwitchDirectionMarkerOptionsForLocation(LatLng latLng) {
            // One MarkerOptions object is reused. Its icon and position are overwritten on each
            // call, and the icon is rescaled to the current camera zoom.
            if(switchDrawingDirectionMarkerOptions == null) {
            switchDrawingDirectionMarkerOptions = new MarkerOptions();
        }
        switchDrawingDirectionMarkerOptions.icon(getScaledDrawingSwitchDirectionMarker(googleMap.getCameraPosition().zoom));
        switchDrawingDirectionMarkerOptions.position(latLng);
        return switchDrawingDirectionMarkerOptions;
    }

    /**
     * Icon side is max(20dp, 64dp / max(1, 10 - zoom/2)), cast to pixels. At zoom 16 this is 64/2
     * = 32dp; at zoom 18 or more it is the full 64dp; at zoom 10 the 12.8dp result is raised to
     * the 20dp floor.
     */
    private BitmapDescriptor getScaledDrawingSwitchDirectionMarker(float zoom) {
        // scale markers based on map zoom level
        int size = (int) Math.max(AndroidUtils.convertDpToPixel(20F, MyApplicationContext.getInstance()),
                AndroidUtils.convertDpToPixel(64F, MyApplicationContext.getInstance()) / Math.max(1.0, 10.0 - zoom / 2));
        return BitmapDescriptorFactory.fromBitmap(
                Bitmap.createScaledBitmap(getSwitchDrawingDirectionMarkerIcon(), size, size, true));
    }

    private Bitmap getSwitchDrawingDirectionMarkerIcon() {
        // Built once per instance: the edit icon, scaled to 80 percent, is drawn centered onto a
        // mutable ARGB_8888 copy of the background, because a Canvas can only draw into a mutable
        // bitmap.
        if(switchDrawingDirectionMarkerIcon == null) {
            // render drawable to bitmap
            Bitmap bmDrawable = BitmapFactory.decodeResource(context.getResources(), R.drawable.baseline_edit_white_36);

            Bitmap bmMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_icon_background_36)
                    .copy(Bitmap.Config.ARGB_8888, true);


            Bitmap bmAccessExitDrawable = Bitmap.createScaledBitmap(bmDrawable, (int) (bmDrawable.getWidth() * 0.8), (int) (bmDrawable.getHeight() * 0.8), true);
            putOverlayBitmap(bmMarker, bmAccessExitDrawable);
            switchDrawingDirectionMarkerIcon = bmMarker;
        }
        return switchDrawingDirectionMarkerIcon;
    }

    private void putOverlayBitmap(Bitmap inputBitmap, Bitmap bmOverlay) {
        Canvas canvas = new Canvas(inputBitmap);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Offsets center the overlay using integer division. For example, a 36-pixel background
        // with a 28-pixel overlay gives an offset of 4 on each axis.
        canvas.drawBitmap(bmOverlay, (inputBitmap.getWidth() - bmOverlay.getWidth()) / 2, (inputBitmap.getHeight() - bmOverlay.getHeight()) / 2, paint);
    }

    private void addPolylinesForWay(Context context, List<PolylineOptions> polylineOptions) {
        // A null or empty point list adds no polyline.
        if (points != null && points.size() != 0) {
            // Access arrows flip when isAnySZTaskset() is true or when an ACCESS path starts at a
            // MOST_DISTANT_TO_FIELD point. The first condition alone sets the flag for either
            // point type.
            boolean rotateAccessBitmap = CustomerIdentification.isAnySZTaskset() || (pointType == PointType.ACCESS && (points.get(0).getTagEnum() == PointTag.MOST_DISTANT_TO_FIELD));
            // Exit arrows flip when an EXIT path starts at a point tagged MOST_NEAR_TO_FIELD.
            boolean rotateExitBitmap = pointType == PointType.EXIT && (points.get(0).getTagEnum() == PointTag.MOST_NEAR_TO_FIELD);
            boolean rotateRequired = rotateAccessBitmap || rotateExitBitmap;
            buildLineSegment(context, pointType, polylineOptions, rotateRequired);
        }
    }

    private void buildLineSegment(Context context, PointType pointType, List<PolylineOptions> polylineOptions, boolean rotateRequired) {
        PolylineOptions linePath = new PolylineOptions();

        if (pointType == PointType.ACCESS){
            linePath.color(context.getResources().getColor(R.color.field_access));
            // The width is an integer resource divided by the zoom factor computed in
            // getArrowWidth.
            linePath.width(getArrowWidth(context, googleMap.getCameraPosition().zoom, R.integer.field_access_width));
        } else {
            linePath.color(context.getResources().getColor(R.color.field_exit));
            linePath.width(getArrowWidth(context, googleMap.getCameraPosition().zoom, R.integer.field_exit_width));
        }

        // The options object is added before its points are filled and is changed afterwards, so
        // the caller's list ends up holding the finished line.
        polylineOptions.add(linePath);

        for (PartfieldPoint point : points) {
            linePath.add(point.getLocation());
        }
        stylePolyline(context, linePath, pointType, rotateRequired);
    }

    private float getArrowWidth(Context context, float zoom, int resId) {
        // scale arrows based on zoom level
        float arrowWidthMultiplier = Math.max(1, 10 - zoom / 2);
        return context.getResources().getInteger(resId) / arrowWidthMultiplier;
    }

    private void stylePolyline(Context context, PolylineOptions polyline, PointType pointType, boolean rotateRequired) {
        if (polyline.getPoints().size() == 0) return;
        // for exit markers the rotated icon has the default state
        if (pointType == PointType.EXIT) {
            // Together with the EXIT negation in getBitmapDescriptor, the start cap gets the
            // rotated arrow exactly when the incoming rotateRequired is true, for both types. For
            // example, an EXIT path starting at MOST_NEAR_TO_FIELD gets the rotated blue arrow at
            // its start and the plain one at its end.
            rotateRequired = !rotateRequired;
        }
        BitmapDescriptor startArrowBitmap = getBitmapDescriptor(context, pointType, rotateRequired);
        BitmapDescriptor endArrowBitmap = getBitmapDescriptor(context, pointType, !rotateRequired);
        // Cap bitmaps are scaled relative to the reference stroke width of 40, so the caps follow
        // the zoom-dependent line width.
        CustomCap startCustomCap = new CustomCap(startArrowBitmap, CUSTOM_CAP_STROKE_WIDTH);
        CustomCap endCustomCap = new CustomCap(endArrowBitmap, CUSTOM_CAP_STROKE_WIDTH);
        polyline.startCap(startCustomCap);
        polyline.endCap(endCustomCap);
        // round joints
        polyline.jointType(2);
    }

    private BitmapDescriptor getBitmapDescriptor(Context context, PointType pointType, boolean rotated) {
        if (pointType == PointType.ACCESS) {
            return getAccessBitmapDescriptor(context, rotated);
        } else {
            // Exit descriptors take the inverted flag.
            return getExitBitmapDescriptor(context, !rotated);
        }
    }

    private BitmapDescriptor getAccessBitmapDescriptor(Context context, boolean rotated) {
        return rotated ? getRotatedAccessArrowBitmap(context) : getAccessArrowBitmap(context);
    }

    private BitmapDescriptor getExitBitmapDescriptor(Context context, boolean rotated) {
        return rotated ? getRotatedExitArrowBitmap(context) : getExitArrowBitmap(context);
    }

    /*
     this method rotates a bitmap by 180 degrees
     */
    private Bitmap rotateBitmap(Bitmap original) {
        Matrix matrix = new Matrix();
        matrix.postRotate(180f);
        // Filtering smooths the resampled pixels; a 180-degree turn keeps the bitmap's width and
        // height.
        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
    }

    private BitmapDescriptor getAccessArrowBitmap(Context context) {
        if (accessArrowBitmap == null) {
            Bitmap arrowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_arrow_karte_green_small);
            accessArrowBitmap = BitmapDescriptorFactory.fromBitmap(arrowBitmap);
        }
        return accessArrowBitmap;
    }

    private BitmapDescriptor getRotatedAccessArrowBitmap(Context context) {
        if (rotatedAccessArrowBitmap == null) {
            Bitmap originalArrowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_arrow_karte_green_small);
            rotatedAccessArrowBitmap = BitmapDescriptorFactory.fromBitmap(rotateBitmap(originalArrowBitmap));
        }
        return rotatedAccessArrowBitmap;
    }

    private BitmapDescriptor getExitArrowBitmap(Context context) {
        if (exitArrowBitmap == null) {
            Bitmap arrowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_arrow_karte_blue_small);
            exitArrowBitmap = BitmapDescriptorFactory.fromBitmap(arrowBitmap);
        }
        return exitArrowBitmap;
    }

    private BitmapDescriptor getRotatedExitArrowBitmap(Context context){
        if (rotatedExitArrowBitmap == null){
            Bitmap originalArrowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_arrow_karte_blue_small);
            rotatedExitArrowBitmap = BitmapDescriptorFactory.fromBitmap(rotateBitmap(originalArrowBitmap));
        }
        return rotatedExitArrowBitmap;
    }

    @Override
    public void removeFromMap() {
        // The arrow polylines are removed first, then the base class clears circles and its own
        // polyline, and finally the direction marker goes.
        for (Polyline polyline : polylinesOnMap) {
            polyline.remove();
        }
        super.removeFromMap();
        if (switchDrawingDirectionMarker != null) {
            switchDrawingDirectionMarker.remove();
        }
    }
}
