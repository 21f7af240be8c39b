/*
 * Holds one job record as plain nullable fields, one per column of JOB_RECORD, with _id as the key
 * that JobRecordDao fills in after insert.
 */
package de.garbenor.farmpilot.app.greendao.generatedJob;

/**
 * Entity mapped to table "JOB_RECORD".
 */
public class JobRecord {

    /**
     * Left null for a new record; the database assigns the value on insert and JobRecordDao writes
     * it back here.
     */
    private Long _id;
    private String jobTypeName;
    private String jobTypeColor;
    private String employeeName;
    /**
     * Employee id and name are plain text columns on the record; JOB_RECORD declares no link to
     * the EMPLOYEE table.
     */
    private String employeeID;
    /**
     * Stored as milliseconds since the epoch in an INTEGER column; null round-trips as null.
     */
    private java.util.Date startTime;
    private java.util.Date endTime;
    /**
     * Free text with no range enforced in this class or its table.
     */
    private String state;
    private String comment;
    /**
     * A boxed Integer, so an absent distance is null rather than 0.
     */
    private Integer distanceInMeters;

    public JobRecord() {
    }

    public JobRecord(Long _id) {
        this._id = _id;
    }

    /**
     * Argument order matches column order; JobRecordDao.readEntity relies on it when building a
     * record from a cursor row.
     */
    public JobRecord(Long _id, String jobTypeName, String jobTypeColor, String employeeName, String employeeID, java.util.Date startTime, java.util.Date endTime, String state, String comment, Integer distanceInMeters) {
        this._id = _id;
        this.jobTypeName = jobTypeName;
        this.jobTypeColor = jobTypeColor;
        this.employeeName = employeeName;
        this.employeeID = employeeID;
        this.startTime = startTime;
        this.endTime = endTime;
        this.state = state;
        this.comment = comment;
        this.distanceInMeters = distanceInMeters;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getJobTypeName() {
        return jobTypeName;
    }

    public void setJobTypeName(String jobTypeName) {
        this.jobTypeName = jobTypeName;
    }

    public String getJobTypeColor() {
        return jobTypeColor;
    }

    public void setJobTypeColor(String jobTypeColor) {
        this.jobTypeColor = jobTypeColor;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public String getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(String employeeID) {
        this.employeeID = employeeID;
    }

    public java.util.Date getStartTime() {
        return startTime;
    }

    public void setStartTime(java.util.Date startTime) {
        this.startTime = startTime;
    }

    public java.util.Date getEndTime() {
        return endTime;
    }

    public void setEndTime(java.util.Date endTime) {
        this.endTime = endTime;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Integer getDistanceInMeters() {
        return distanceInMeters;
    }

    public void setDistanceInMeters(Integer distanceInMeters) {
        this.distanceInMeters = distanceInMeters;
    }
}
