/*
 * Holds one job template as nullable fields mapped to JOB_TEMPLATE; employeeId ties a template to
 * an Employee, whose getJobTemplates loads all templates with a matching id.
 */
package de.garbenor.farmpilot.app.greendao.generatedJob;

/**
 * Entity mapped to table "JOB_TEMPLATE".
 */
public class JobTemplate {

    private Long _id;
    /**
     * Compared as text with Employee's employeeId, not with its numeric _id.
     */
    private String employeeId;
    private String name;
    private String color;
    /**
     * Boxed so that an unset mode stays null; JobTemplateDao stores true as 1 and false as 0.
     */
    private Boolean isSingleMode;

    public JobTemplate() {
    }

    public JobTemplate(Long _id) {
        this._id = _id;
    }

    public JobTemplate(Long _id, String employeeId, String name, String color, Boolean isSingleMode) {
        this._id = _id;
        this.employeeId = employeeId;
        this.name = name;
        this.color = color;
        this.isSingleMode = isSingleMode;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Boolean getIsSingleMode() {
        return isSingleMode;
    }

    public void setIsSingleMode(Boolean isSingleMode) {
        this.isSingleMode = isSingleMode;
    }
}
