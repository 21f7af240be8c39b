/*
 * Holds one row of the GENERAL_INFORMATION table as a nullable id plus a free-form key and value
 * string, which GeneralInformationDao reads and writes column by column.
 */
package de.garbenor.farmpilot.app.greendao.generatedIsoXml;

/**
 * Entity mapped to table "GENERAL_INFORMATION".
 */
public class GeneralInformation {

    /**
     * Null until inserted; GeneralInformationDao.updateKeyAfterInsert then fills in the new row
     * id.
     */
    private Long _id;
    private String key;
    private String value;

    public GeneralInformation() {
    }

    public GeneralInformation(Long _id) {
        this._id = _id;
    }

    public GeneralInformation(Long _id, String key, String value) {
        this._id = _id;
        this.key = key;
        this.value = value;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
