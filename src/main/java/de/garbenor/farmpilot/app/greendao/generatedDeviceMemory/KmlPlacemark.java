/*
 * Holds one row of the KML_PLACEMARK table: an icon URL, a name, four bounding values, a
 * coordinates string, a KML file id, a color and a line flag. Most fields are nullable wrappers.
 * kmlFileId and color are primitives and always hold a number, matching their NOT NULL columns in
 * KmlPlacemarkDao.
 */
package de.garbenor.farmpilot.app.greendao.generatedDeviceMemory;

/**
 * Entity mapped to table "KML_PLACEMARK".
 */
public class KmlPlacemark {

    private Long _id;
    private String iconUrl;
    private String name;
    /**
     * Each of the four bounds is a separate nullable REAL column, and any one of them can be null
     * on its own.
     */
    private Double maxLatitude;
    private Double maxLongitude;
    private Double minLatitude;
    private Double minLongitude;
    /**
     * Kept as a single String in a TEXT column; this class does not parse it.
     */
    private String coordinates;
    /** Not-null value. */
    private long kmlFileId;
    /**
     * Primitive int in a NOT NULL column. It defaults to 0 in the same way and is always written.
     */
    private int color;
    /**
     * Boolean, so null, true and false are kept apart; stored as NULL, 1 or 0.
     */
    private Boolean isLine;

    public KmlPlacemark() {
    }

    public KmlPlacemark(Long _id) {
        this._id = _id;
    }

    /**
     * Parameter order matches column ordinals 0 to 10, which KmlPlacemarkDao.readEntity depends on
     * when it passes cursor values by position.
     */
    public KmlPlacemark(Long _id, String iconUrl, String name, Double maxLatitude, Double maxLongitude, Double minLatitude, Double minLongitude, String coordinates, long kmlFileId, int color, Boolean isLine) {
        this._id = _id;
        this.iconUrl = iconUrl;
        this.name = name;
        this.maxLatitude = maxLatitude;
        this.maxLongitude = maxLongitude;
        this.minLatitude = minLatitude;
        this.minLongitude = minLongitude;
        this.coordinates = coordinates;
        this.kmlFileId = kmlFileId;
        this.color = color;
        this.isLine = isLine;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getMaxLatitude() {
        return maxLatitude;
    }

    public void setMaxLatitude(Double maxLatitude) {
        this.maxLatitude = maxLatitude;
    }

    public Double getMaxLongitude() {
        return maxLongitude;
    }

    public void setMaxLongitude(Double maxLongitude) {
        this.maxLongitude = maxLongitude;
    }

    public Double getMinLatitude() {
        return minLatitude;
    }

    public void setMinLatitude(Double minLatitude) {
        this.minLatitude = minLatitude;
    }

    public Double getMinLongitude() {
        return minLongitude;
    }

    public void setMinLongitude(Double minLongitude) {
        this.minLongitude = minLongitude;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }

    /** Not-null value. */
    public long getKmlFileId() {
        return kmlFileId;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setKmlFileId(long kmlFileId) {
        this.kmlFileId = kmlFileId;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Boolean getIsLine() {
        return isLine;
    }

    public void setIsLine(Boolean isLine) {
        this.isLine = isLine;
    }
}
