/*
 * Holds integer keys that tag search history entries by search field; the indexed filters get keys
 * starting at SZ_FILTER_BASE.
 */
package de.garbenor.farmpilot.app.tasks.filter;

/**
 * Keys to identify search fields, e.g. in searchHistory
 */
public class SearchFieldId {
    public static final int CUSTOMER = 0;
    public static final int CROP_TYPE = 1;
    public static final int FIELD_NAME = 2;
    public static final int MEASURE = 3;
    public static final int KEYWORD = 3;
    public static final int COMPANY_NAME = 4;
    public static final int PARTNER = 5;
    public static final int POST_CODE = 6;
    public static final int CITY = 7;
    public static final int FRUIT = 8;
    public static final int UNIT = 9;
    public static final int WEIGHT = 10;
    public static final int STREET = 11;
    public static final int COUNTRY_CODE = 12;
    private static final int SZ_FILTER_BASE = 90;

    /**
     * Example: index 2 gives key 92.
     */
    public static int getSzFilterId(int index) {
        return SZ_FILTER_BASE + index;
    }
}
