/*
 * Plain holder for one TASK_SEQUENCE row, pairing a task reference with a sequence number; both
 * are nullable so NULL columns load as null, and nothing here checks their values.
 */
package de.garbenor.farmpilot.app.greendao.generatedIsoXml;

/**
 * Entity mapped to table "TASK_SEQUENCE".
 */
public class TaskSequence {

    private Long _id;
    private String taskIdRef;
    private Integer sequenceNumber;

    public TaskSequence() {
    }

    public TaskSequence(Long _id) {
        this._id = _id;
    }

    /**
     * Argument order matches the column order TaskSequenceDao.readEntity passes: key, taskIdRef,
     * sequenceNumber.
     */
    public TaskSequence(Long _id, String taskIdRef, Integer sequenceNumber) {
        this._id = _id;
        this.taskIdRef = taskIdRef;
        this.sequenceNumber = sequenceNumber;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getTaskIdRef() {
        return taskIdRef;
    }

    public void setTaskIdRef(String taskIdRef) {
        this.taskIdRef = taskIdRef;
    }

    public Integer getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(Integer sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
