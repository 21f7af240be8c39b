package de.garbenor.farmpilot.app.spc;

/**
 * special class, only used in this case for gson to parse corrctly directly from the json the data
 * and to avoid making this from the field object
 */
public class SpcHistoryEntry {

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getMeasureId() {
        return measureId;
    }

    public void setMeasureId(String measureId) {
        this.measureId = measureId;
    }

    /**
     * Gson fills these by field name, so renaming a field breaks parsing unless the JSON key
     * changes too.
     */
    String fieldId;
    String measureId;

    public long getPlanDate() {
        return planDate;
    }

    public void setPlanDate(long planDate) {
        this.planDate = planDate;
    }

    long planDate;
    public long getHandeled() {
        return handeled;
    }

    public void setHandeled(long handeled) {
        this.handeled = handeled;
    }

    /**
     * Spelled as it stands because the name must match the JSON key.
     */
    long handeled;

}
