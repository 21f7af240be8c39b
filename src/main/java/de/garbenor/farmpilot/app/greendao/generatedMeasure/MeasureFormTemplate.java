/*
 * Holds one form template row as plain mutable fields: a numeric key, text identifiers, a name, a
 * description, an XML body, a task reference and a selectable flag. Every field is a boxed type or
 * a String, so each may be null. MeasureFormTemplateDao builds instances with the seven-argument
 * constructor when reading rows, and sets the key through set_id after an insert.
 */
package de.garbenor.farmpilot.app.greendao.generatedMeasure;

public class MeasureFormTemplate {

    /**
     * SQLite row key. It stays null until the DAO copies in the row id produced by an insert.
     */
    private Long _id;
    private String guid;
    private String name;
    private String description;
    private String measureXML;
    private String taskRefId;
    /**
     * A Boolean rather than a boolean, so that a NULL column stays distinct from false.
     */
    private Boolean isSelectable;

    public MeasureFormTemplate() {
    }

    public MeasureFormTemplate(Long _id) {
        this._id = _id;
    }

    /**
     * The argument order matches the column order that readEntity reads, from index 0 to 6.
     */
    public MeasureFormTemplate(Long _id, String guid, String name, String description, String measureXML, String taskRefId, Boolean isSelectable) {
        this._id = _id;
        this.guid = guid;
        this.name = name;
        this.description = description;
        this.measureXML = measureXML;
        this.taskRefId = taskRefId;
        this.isSelectable = isSelectable;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMeasureXML() {
        return measureXML;
    }

    public void setMeasureXML(String measureXML) {
        this.measureXML = measureXML;
    }

    public String getTaskRefId() {
        return taskRefId;
    }

    public void setTaskRefId(String taskRefId) {
        this.taskRefId = taskRefId;
    }

    public Boolean getIsSelectable() {
        return isSelectable;
    }

    public void setIsSelectable(Boolean isSelectable) {
        this.isSelectable = isSelectable;
    }
}
