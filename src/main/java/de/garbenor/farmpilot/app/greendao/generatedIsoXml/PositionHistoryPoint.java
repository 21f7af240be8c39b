/*
 * Holds one stored point as a nullable latitude and longitude, plus a sequence number, a task
 * reference, a task-started flag and a vehicle location history id. Each field has a getter and a
 * setter, and getPosition turns the coordinate pair into a LatLng.
 */
package de.garbenor.farmpilot.app.greendao.generatedIsoXml;

// KEEP INCLUDES - put your custom includes here
import com.google.android.m4b.maps.model.LatLng;
// KEEP INCLUDES END
/**
 * Entity mapped to table "POSITION_HISTORY_POINT".
 */
public class PositionHistoryPoint {

    private Long _id;
    /**
     * All fields are boxed, so each can be null to mean unset, which stays distinct from 0, 0.0 or
     * false.
     */
    private Double latitude;
    private Double longitude;
    private Integer sequenceNumber;
    private String taskIdRef;
    private Boolean isTaskStarted;
    private Long vehicleLocationHistoryId;

    public PositionHistoryPoint() {
    }

    public PositionHistoryPoint(Long _id) {
        this._id = _id;
    }

    /**
     * Sets every field at once, with the arguments in the same order as the field declarations.
     */
    public PositionHistoryPoint(Long _id, Double latitude, Double longitude, Integer sequenceNumber, String taskIdRef, Boolean isTaskStarted, Long vehicleLocationHistoryId) {
        this._id = _id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.sequenceNumber = sequenceNumber;
        this.taskIdRef = taskIdRef;
        this.isTaskStarted = isTaskStarted;
        this.vehicleLocationHistoryId = vehicleLocationHistoryId;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Integer getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(Integer sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getTaskIdRef() {
        return taskIdRef;
    }

    public void setTaskIdRef(String taskIdRef) {
        this.taskIdRef = taskIdRef;
    }

    public Boolean getIsTaskStarted() {
        return isTaskStarted;
    }

    public void setIsTaskStarted(Boolean isTaskStarted) {
        this.isTaskStarted = isTaskStarted;
    }

    public Long getVehicleLocationHistoryId() {
        return vehicleLocationHistoryId;
    }

    public void setVehicleLocationHistoryId(Long vehicleLocationHistoryId) {
        this.vehicleLocationHistoryId = vehicleLocationHistoryId;
    }

    // KEEP METHODS - put your custom methods here
    public LatLng getPosition() {
        // Unboxes both coordinates, so both must be set: a null latitude or longitude throws
        // NullPointerException here. A new LatLng is created on each call, so latitude 52.5 and
        // longitude 13.4 give LatLng(52.5, 13.4).
        return new LatLng(latitude, longitude);
    }
    // KEEP METHODS END
}
