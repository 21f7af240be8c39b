/*
 * Row object for the MEASURE_FORM table, with one nullable field per column. MeasureFormDao fills
 * it when reading and reads it when binding inserts and updates. A null _id marks a form that is
 * not stored yet; the DAO sets it after insert. The kept section adds enums that map the integers
 * stored in SUBMITTED_STATUS and the names stored in SEND_EVENT_VALUE to constants.
 */
package de.garbenor.farmpilot.app.greendao.generatedMeasure;

/**
 * Entity mapped to table "MEASURE_FORM".
 */
public class MeasureForm {

    /**
     * Row key, null until the form is inserted; the DAO then writes the new row id back into it.
     */
    private Long _id;
    private String templateGuid;
    private String customerIdRef;
    private String farmIdRef;
    private String partfieldIdRef;
    private String taskIdRef;
    /**
     * Form content as an XML string, stored as TEXT.
     */
    private String measureXML;
    private Boolean allRequiredFieldsFilled;
    /**
     * Expected to hold a SubmittedStatusEnum value (0, 1 or 2) or null; any other number reads as
     * NOT_SUBMITTED through getSubmittedStatusEnum.
     */
    private Integer submittedStatus;
    /**
     * Stored as milliseconds since the epoch in an INTEGER column.
     */
    private java.util.Date creationDate;
    private String sendEventValue;

    public MeasureForm() {
    }

    public MeasureForm(Long _id) {
        this._id = _id;
    }

    /**
     * Parameter order follows the column indexes 0 to 10 that readEntity passes in.
     */
    public MeasureForm(Long _id, String templateGuid, String customerIdRef, String farmIdRef, String partfieldIdRef, String taskIdRef, String measureXML, Boolean allRequiredFieldsFilled, Integer submittedStatus, java.util.Date creationDate, String sendEventValue) {
        this._id = _id;
        this.templateGuid = templateGuid;
        this.customerIdRef = customerIdRef;
        this.farmIdRef = farmIdRef;
        this.partfieldIdRef = partfieldIdRef;
        this.taskIdRef = taskIdRef;
        this.measureXML = measureXML;
        this.allRequiredFieldsFilled = allRequiredFieldsFilled;
        this.submittedStatus = submittedStatus;
        this.creationDate = creationDate;
        this.sendEventValue = sendEventValue;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getTemplateGuid() {
        return templateGuid;
    }

    public void setTemplateGuid(String templateGuid) {
        this.templateGuid = templateGuid;
    }

    public String getCustomerIdRef() {
        return customerIdRef;
    }

    public void setCustomerIdRef(String customerIdRef) {
        this.customerIdRef = customerIdRef;
    }

    public String getFarmIdRef() {
        return farmIdRef;
    }

    public void setFarmIdRef(String farmIdRef) {
        this.farmIdRef = farmIdRef;
    }

    public String getPartfieldIdRef() {
        return partfieldIdRef;
    }

    public void setPartfieldIdRef(String partfieldIdRef) {
        this.partfieldIdRef = partfieldIdRef;
    }

    public String getTaskIdRef() {
        return taskIdRef;
    }

    public void setTaskIdRef(String taskIdRef) {
        this.taskIdRef = taskIdRef;
    }

    public String getMeasureXML() {
        return measureXML;
    }

    public void setMeasureXML(String measureXML) {
        this.measureXML = measureXML;
    }

    public Boolean getAllRequiredFieldsFilled() {
        return allRequiredFieldsFilled;
    }

    public void setAllRequiredFieldsFilled(Boolean allRequiredFieldsFilled) {
        this.allRequiredFieldsFilled = allRequiredFieldsFilled;
    }

    public Integer getSubmittedStatus() {
        return submittedStatus;
    }

    public void setSubmittedStatus(Integer submittedStatus) {
        this.submittedStatus = submittedStatus;
    }

    public java.util.Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(java.util.Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getSendEventValue() {
        return sendEventValue;
    }

    public void setSendEventValue(String sendEventValue) {
        this.sendEventValue = sendEventValue;
    }

    // KEEP METHODS - put your custom methods here
    /** A status that is not stored (NULL) counts as not submitted. */
    public SubmittedStatusEnum getSubmittedStatusEnum() {
        for (SubmittedStatusEnum status : SubmittedStatusEnum.values()) {
            // The null check comes first because comparing with an int unboxes the Integer, which
            // would throw on null. For example, 2 returns PENDING, while 7 matches nothing and
            // falls through to NOT_SUBMITTED.
            if (submittedStatus != null && status.value == submittedStatus) {
                return status;
            }
        }
        return SubmittedStatusEnum.NOT_SUBMITTED;
    }

    /** Stored in SUBMITTED_STATUS as its value. */
    public enum SubmittedStatusEnum {
        /**
         * These numbers are what the column stores, so changing one reinterprets rows already
         * saved.
         */
        NOT_SUBMITTED(0), SUBMITTED(1), PENDING(2);

        public final int value;

        SubmittedStatusEnum(int value) {
            this.value = value;
        }

        /** Query parameters are bound as text, so a condition on SUBMITTED_STATUS compares with the value. */
        @Override
        public String toString() {
            // For example, PENDING prints as "2", which equals the stored column value when bound
            // as a query argument.
            return String.valueOf(value);
        }
    }

    /** Stored in SEND_EVENT_VALUE as its value. */
    public enum SendEventEnum {
        PAUSE, STOP;

        public String getValue() {
            // The constant's name, "PAUSE" or "STOP", is the stored text, so renaming a constant
            // leaves rows holding the old name unmatched.
            return name();
        }
    }
    // KEEP METHODS END
}
