/*
 * Holds one row of the search history table in memory: a nullable numeric id, an Integer fieldId,
 * the search string and a Long timestamp, each of which may be null. SearchHistoryEntryDao builds
 * it through the four-argument constructor in column order. After an insert, the DAO stores the id
 * SQLite assigned by calling set_id.
 */
package de.garbenor.farmpilot.app.greendao.generatedDeviceMemory;

/**
 * Entity mapped to table "SEARCH_HISTORY_ENTRY".
 */
public class SearchHistoryEntry {

    private Long _id;
    private Integer fieldId;
    private String searchString;
    private Long timestamp;

    public SearchHistoryEntry() {
    }

    public SearchHistoryEntry(Long _id) {
        this._id = _id;
    }

    /**
     * Argument order matches the SEARCH_HISTORY_ENTRY column order, which
     * SearchHistoryEntryDao.readEntity depends on.
     */
    public SearchHistoryEntry(Long _id, Integer fieldId, String searchString, Long timestamp) {
        this._id = _id;
        this.fieldId = fieldId;
        this.searchString = searchString;
        this.timestamp = timestamp;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public Integer getFieldId() {
        return fieldId;
    }

    public void setFieldId(Integer fieldId) {
        this.fieldId = fieldId;
    }

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
