/*
 * Decides how FieldMarker items and clusters appear on a map, using the owning ClusterMapFragment
 * for the visible area, zoom and visible marker count. A single item gets a bitmap icon built from
 * its texts, values, appearances and icon ids, but only when it lies inside the enlarged visible
 * area, so off-screen items cost no icon generation. Items whose icon is hidden share one lazily
 * created 1x1 transparent bitmap. Before a cluster is drawn, the bitmaps of its members are
 * cleared and the superclass draws the cluster marker.
 */
package de.garbenor.farmpilot.fieldmap;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.BitmapDescriptor;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class FieldClusterRenderer extends DefaultClusterRenderer<FieldMarker> {

    public static final String TAG = FieldClusterRenderer.class.getSimpleName();

    private GoogleMap map;
    private FieldIconGenerator iconFactory;
    private ClusterMapFragment mapFragment;
    private BitmapDescriptor emptyMarker;
    private int minClusterItemCunt = 3;
    private Context context;
    //with more visible markers than this we render clusters
    private static final double MAX_MARKER_COUNT_VISIBLE = 35;

    /**
     * At or below this zoom everything is clustered, whatever the marker count.
     */
    private static final double MAX_ZOOM_CLUSTER= 10.5f;

    // the min zoom where we render all details
    private static final int MIN_ZOOM_FULL_DETAILS = 16;
    //max amount with full details
    private static final int MAX_AMOUNT_MARKERS_FULL_DETAILS = 10;
    //min amount for no label or not icons
    private static final int MIN_AMOUNT_MARKERS_LOW_DETAILS = 5;

    public FieldClusterRenderer(Context context, GoogleMap map, ClusterManager<FieldMarker> clusterManager, ClusterMapFragment mapFragment) {
        super(context, map, clusterManager);
        this.map = map;
        this.mapFragment = mapFragment;
        // One icon generator is built per renderer and reused for every item.
        iconFactory = new FieldIconGenerator(context);
        this.context = context;
    }

    @Override
    protected void onBeforeClusterItemRendered(final FieldMarker item, final MarkerOptions markerOptions) {
        final ClusterMapFragment mapFragment = this.mapFragment;

        // Outside the enlarged area neither icon nor anchor is set here, which skips the costly
        // bitmap generation for items that are not shown.
        if (mapFragment.isInBoundingBox(item, mapFragment.getEnlargedVisibleArea())) {
            final BitmapDescriptor markerDescriptor = getIconFromIconGenerator(item);
            markerOptions.icon(markerDescriptor);
            markerOptions.anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());
        }

        // The position and the stored options are set for every item, whether or not an icon was
        // generated.
        markerOptions.position(item.getPosition());
        item.setMarkerOptions(markerOptions);
    }

    private BitmapDescriptor getIconFromIconGenerator(FieldMarker item) {
        final FieldIconGenerator.IconParams iconParams = new FieldIconGenerator.IconParams();
        // Only items with a visible icon get a generated bitmap filled from all of their text,
        // value and appearance getters.
        if(item.isIconVisible()) {

            iconParams.fieldNameTextAppearance = item.getFieldNameTextAppearence();
            iconParams.markerNumberTextAppearance = item.getMarkerNumberTextAppearence();
            iconParams.farmerNameTextApearance = item.getFarmerNameTextAppearence();
            iconParams.commentTextApearance = item.getCommentTextAppearence();
            iconParams.cropTypeTextApearance = item.getCropTypeTextAppearence();
            iconParams.keywordsTextAppearance = item.getKeywordsTextAppearence();
            iconParams.fieldSizeTextAppearance = item.getFieldSizeTextAppearance();
            iconParams.currentRoundTextAppearance = item.getCurrentRoundTextAppearance();
            iconParams.planNumberTextAppearance = item.getPlanNumberTextAppearance();
            iconParams.backgroundColor = item.getMarkerBgColor();
            iconParams.fieldName = item.getFieldName();
            iconParams.farmerName = item.getFarmerName();
            iconParams.markerNumber = item.getMarkerNumber();
            iconParams.comment = item.getComment();
            iconParams.cropType = item.getCropType();
            iconParams.keywords = item.getKeywords();
            iconParams.iconResIds = item.getIconResIds();
            iconParams.fieldSize = item.getFieldSize();
            iconParams.currentRound = item.getCurrentRound();
            iconParams.variableValue = item.getVariableValue();
            iconParams.isAddButtonVisible = item.isAddButtonVisible();
            iconParams.isRemoveButtonVisible = item.isRemoveButtonVisible();

            return iconFactory.makeIcon(iconParams);
        }
        // Created on first need and reused for every hidden item, because a new Bitmap of this
        // config starts fully transparent.
        if(emptyMarker==null) {
            emptyMarker = BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }
        return emptyMarker;
    }


    @Override
    protected void onBeforeClusterRendered(Cluster<FieldMarker> cluster, MarkerOptions markerOptions) {
        /*
        saving time and resources by recycling the bitmap images
         */
        for (FieldMarker fieldMarker : cluster.getItems()) {
            // Member bitmaps are released because, while the cluster is shown, its members are
            // represented by the single cluster marker instead.
            fieldMarker.clearMarkerBitmap();
        }
        super.onBeforeClusterRendered(cluster, markerOptions);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<FieldMarker> cluster) {
        // Ignores the cluster's own size. Example: at zoom 12 with 40 visible markers the result
        // is true because 40 > 35; at zoom 12 with 20 it is false; at zoom 10 it is true
        // regardless of count.
        final int visibleMarkerCount = mapFragment.visibleMarkerCount();
        if(mapFragment.getCurrentZoom() <= MAX_ZOOM_CLUSTER || visibleMarkerCount > MAX_MARKER_COUNT_VISIBLE){
            return true;
        }else {
            return false;
        }
    }




    public void setMinClusterItemCount(int minClusterItemCunt) {
        this.minClusterItemCunt = minClusterItemCunt;
    }
}
