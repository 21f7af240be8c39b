/*
 * Holds the criteria of a task search: text fields, a start date range, a sorting type, SPC
 * measure filter data, and a sparse map of extra string filters keyed by int. The
 * SZ_DEFAULT_*_POSITION constants are keys 0 to 3. Setters only store values. isEveryFieldEmpty
 * decides whether the filter constrains anything, and SortingType maps each sort order to a stored
 * int and back.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import android.util.SparseArray;

import java.util.Date;

public class Filter {
    public static final int SZ_DEFAULT_VEHICLE_FILTER_POSITION = 0;
    public static final int SZ_DEFAULT_ROUND_FILTER_POSITION = 1;
    public static final int SZ_DEFAULT_PLANING_FILTER_POSITION = 2;
    public static final int SZ_DEFAULT_ROUTE_FILTER_POSITION = 3;

    private String taskSequenceNumber;
    private String customerDescription;
    private String cropType;
    private String fieldName;
    private String taskDescription;
    private String keyword;

    private Date startDateFrom;
    private Date startDateTo;

    private SortingType sortingType;

    private SpcMeasureFilterData spcSpcMeasureFilterData;

    /**
     * Keys are filter IDs such as the SZ_DEFAULT_*_POSITION constants. SparseArray keeps the int
     * keys unboxed.
     */
    private SparseArray<String> szFilters = new SparseArray<>();

    /**
     * Returns the map itself, so changes made by the caller affect this filter.
     */
    public SparseArray<String> getsZFilters() {
        return this.szFilters;
    }

    /**
     * A missing key and a stored null both come back as "", so this getter never returns null.
     */
    public String getSzFilter(int szFilterId) {
        String szFilter = this.szFilters.get(szFilterId);
        if (null == szFilter) {
            szFilter = "";
        }
        return szFilter;
    }

    public SpcMeasureFilterData getSpcSpcMeasureFilterData() {
        return spcSpcMeasureFilterData;
    }

    /**
     * Replaces any earlier SPC measure filter with a new one built from the text and ID.
     */
    public void setSpcMeasureFilterData(String filterString, int iId) {
        spcSpcMeasureFilterData = new SpcMeasureFilterData(filterString, iId);
    }

    public void setSpcMeasureFilterData(SpcMeasureFilterData filter) {
        spcSpcMeasureFilterData = filter;
    }

    public void setSzFilter(int szFilterId, String szFilter) {
        this.szFilters.put(szFilterId, szFilter);
    }

    /**
     * After removal, getSzFilter returns "" for that ID.
     */
    public void deleteSzFilter(int szFilterId) {
        this.szFilters.remove(szFilterId);
    }

    public String getTaskSequenceNumber() {
        return taskSequenceNumber;
    }

    public void setTaskSequenceNumber(String taskSequenceNumber) {
        this.taskSequenceNumber = taskSequenceNumber;
    }

    public String getCustomerDescription() {
        return customerDescription;
    }

    public void setCustomerDescription(String customerDescription) {
        this.customerDescription = customerDescription;
    }

    public String getCropType() {
        return cropType;
    }

    public void setCropType(String cropType) {
        this.cropType = cropType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getTaskDescription() {
        return taskDescription;
    }

    public void setTaskDescription(String taskDescription) {
        this.taskDescription = taskDescription;
    }

    public Date getStartDateFrom() {
        return startDateFrom;
    }

    public void setStartDateFrom(Date startDateFrom) {
        this.startDateFrom = startDateFrom;
    }

    public Date getStartDateTo() {
        return startDateTo;
    }

    public void setStartDateTo(Date startDateTo) {
        this.startDateTo = startDateTo;
    }

    public SortingType getSortingType() {
        return sortingType;
    }

    public void setSortingType(SortingType sortingType) {
        this.sortingType = sortingType;
    }

    @Override
    public String toString() {
        String returnValue = "taskSequenceNumber=" + taskSequenceNumber + ", customerDescription=" + customerDescription + ", cropType=" + cropType
                + ", fieldName=" + fieldName + ", keyword=" + keyword + ", taskDescription=" + taskDescription + ", spcMeasure=" + spcSpcMeasureFilterData
                + ", startDateFrom=" + startDateFrom + ", startDateTo=" + startDateTo;
        for (int i = 0; i < szFilters.size(); ++i) {
            returnValue += ", szDateFrom=" + szFilters.get(i);
        }

        // Prints the sorting type's int value, or null when none is set.
        return returnValue + ", sortingType=" + (sortingType == null ? null : sortingType.value);
    }

    /**
     * Returns true only when all of these hold: no text field has non-blank text, the SPC filter
     * is null or empty, every extra filter is blank, neither date lies after the epoch start, and
     * sorting is unset or SEQUENCE_NUMBER. A filter with only sortingType STARTDATE returns false.
     * One with fieldName "  " and startDateFrom new Date(0) returns true.
     */
    public boolean isEveryFieldEmpty() {
        return !((taskSequenceNumber != null && taskSequenceNumber.trim().length() > 0)
                || (customerDescription != null && customerDescription.trim().length() > 0)
                || (cropType != null && cropType.trim().length() > 0) || (keyword != null && keyword.trim().length() > 0)
                || (fieldName != null && fieldName.trim().length() > 0)
                || (taskDescription != null && taskDescription.trim().length() > 0)
                || (spcSpcMeasureFilterData != null && !spcSpcMeasureFilterData.isEmpty()) || !szFiltersAreEmpty() || (startDateFrom != null && startDateFrom
                .getTime() > 0) || (startDateTo != null && startDateTo.getTime() > 0))
                && (sortingType == null || sortingType == SortingType.SEQUENCE_NUMBER);
    }

    /**
     * Unlike toString, this checks every stored entry, whatever its key.
     */
    private boolean szFiltersAreEmpty() {
        for (int i = 0; i < szFilters.size(); ++i) {
            String szFilter = szFilters.valueAt(i);
            // Whitespace-only values count as empty, the same way the text fields are judged.
            if (null != szFilter && szFilter.trim().length() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each sort order carries its stored int. fromValue(1) gives STARTDATE, and a value with no
     * constant, such as 2, gives null.
     */
    public enum SortingType {
        SEQUENCE_NUMBER(0), STARTDATE(1);

        private int value;

        SortingType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static SortingType fromValue(int value) {
            for (SortingType typeValue : SortingType.values()) {
                if (typeValue.value == value) {
                    return typeValue;
                }
            }

            return null;
        }
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
