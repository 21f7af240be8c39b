package de.garbenor.farmpilot.fieldmap;

import android.graphics.Color;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.List;

/**
 * Cluster item for one field, positioned at its centre. Equality and hash use only the centre and
 * the bounding box.
 */
public abstract class FieldMarker implements ClusterItem {

    protected LatLng center;
    private LatLngBounds boundingBox;
    private boolean isSmall;
    /**
     * Each marker has its own options instance unless setMarkerOptions passes in another one.
     */
    private MarkerOptions markerOptions = new MarkerOptions();

    @Deprecated
    public void deletePolygons() {
    }

    /**
     * Needs both centre and box to be set. The no-argument constructor leaves them null, and then
     * hashCode and equals throw NullPointerException.
     */
    @Override
    public int hashCode() {
        int result = center.hashCode() + 17;
        result = 31 * result + boundingBox.hashCode();
        return 31 * result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses instanceof, so markers of different subclasses compare equal when their centre and
        // box match.
        if (!(o instanceof FieldMarker)) {
            return false;
        }
        FieldMarker fm = (FieldMarker) o;
        return this.center.equals(fm.center) && this.boundingBox.equals(fm.boundingBox);
    }

    public LatLngBounds getBoundingBox() {
        return boundingBox;
    }

    public FieldMarker(){
    }

    public FieldMarker(LatLngBounds area, LatLng center) {
        this.center = center;
        this.boundingBox = area;
    }

    /**
     * Returns a copy of the current {@code FieldMarker} instance.
     */
    @Override
    public abstract FieldMarker clone();

    /**
     * Returns the marker position for this marker.
     */
    @Override
    public LatLng getPosition() {
        return center;
    }

    /**
     * Removes only the icon; the other marker options stay as they are.
     */
    public void clearMarkerBitmap() {
        markerOptions.icon(null);
    }

    public MarkerOptions getMarkerOptions() {
        return markerOptions;
    }

    public void setMarkerOptions(MarkerOptions markerOptions) {
        this.markerOptions = markerOptions;
    }

    /**
     * Only the cluster manager receives the marker; the map argument is unused here.
     */
    public void addToMap(ClusterManager<FieldMarker> clusterManager, GoogleMap map) {
        clusterManager.addItem(this);
    }

    public boolean isIconVisible() {
        return true;
    }

    /**
     * Returns the field name for this marker.
     */
    public abstract String getFieldName();

    /**
     * Returns the marker number for this marker.
     */
    public abstract String getMarkerNumber();

    /**
     * Returns the crop type for this marker.
     */
    public abstract String getCropType();

    /**
     * Returns the variable value for this marker.
     */
    public abstract String getVariableValue();

    /**
     * Returns the current round for this marker.
     */
    public abstract String getCurrentRound();

    public abstract String getComment();

    public abstract String getKeywords();

    /**
     * Returns the farmer name for this marker.
     */
    public abstract String getFarmerName();

    /**
     * Returns the field size for this marker.
     */
    public abstract String getFieldSize();

    /**
     * Returns the Icons for this marker.
     */
    public abstract List<Integer> getIconResIds();

    /**
     * Returns whether this marker contains active tasks.
     */
    public abstract boolean containsActiveTask();

    public int getMarkerBgColor() {
        return Color.WHITE;
    }

    public int getFieldNameTextAppearence() {
        return Color.BLACK;
    }

    public int getMarkerNumberTextAppearence() {
        return Color.BLACK;
    }

    public int getFarmerNameTextAppearence() {
        return Color.BLACK;
    }

    public int getCommentTextAppearence() {
        return Color.BLACK;
    }

    public int getCropTypeTextAppearence() {
        return Color.BLACK;
    }

    public int getKeywordsTextAppearence() {
        return Color.BLACK;
    }

    public int getFieldSizeTextAppearance() {
        return Color.BLACK;
    }

    public int getPlanNumberTextAppearance() {
        return Color.BLACK;
    }

    public int getCurrentRoundTextAppearance() {
        return Color.BLACK;
    }

    public abstract boolean isAddButtonVisible();

    public abstract boolean isRemoveButtonVisible();
}
