/*
 * Plain holder for one SZ_VARIABLE row: a label and value pair with a position and a task
 * reference, all nullable so NULL columns come back as null. SzVariableDao lists a task's
 * variables ordered by position.
 */
package de.garbenor.farmpilot.app.greendao.generatedIsoXml;

/**
 * Entity mapped to table "SZ_VARIABLE".
 */
public class SzVariable {

    private Long _id;
    private String label;
    private String value;
    private Integer position;
    private String taskIdRef;

    public SzVariable() {
    }

    public SzVariable(Long _id) {
        this._id = _id;
    }

    /**
     * Parameter order matches the order SzVariableDao.readEntity reads columns, so swapping label
     * and value here would swap them on every load.
     */
    public SzVariable(Long _id, String label, String value, Integer position, String taskIdRef) {
        this._id = _id;
        this.label = label;
        this.value = value;
        this.position = position;
        this.taskIdRef = taskIdRef;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getTaskIdRef() {
        return taskIdRef;
    }

    public void setTaskIdRef(String taskIdRef) {
        this.taskIdRef = taskIdRef;
    }
}
