/*
 * Plain mutable record of one coordinate belonging to the field referenced by fieldRefId, with its
 * point type, way, tag and pile identifiers. Note that the constructor takes the field reference
 * first, then latitude before longitude.
 */
package de.garbenor.farmpilot.app.tasks;

public class SmallPartFieldPoint {

    public double latitude;
    public double longitude;
    public int pointType;
    public long wayId;
    public int tag;
    public long pileId;
    public String fieldRefId;

    public SmallPartFieldPoint(String fieldReference, double latitude, double longitude, int pointType, long wayId, int tag, long pileId) {
        this.fieldRefId = fieldReference;
        this.latitude = latitude;
        this.longitude = longitude;
        this.pointType = pointType;
        this.wayId = wayId;
        this.tag = tag;
        this.pileId = pileId;
    }
}
