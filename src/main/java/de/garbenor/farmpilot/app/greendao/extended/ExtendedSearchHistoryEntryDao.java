/*
 * Stores and reads per-field search history. addToHistory splits the input into keywords and
 * stores each with the current time. It then trims that field's history to the newest
 * MAXIMUM_STORED_HISTORY_ENTIRES entries. Reads return one field's entries newest first, and the
 * LIKE variant is capped at MAX_HISTORY_RESULTS.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.SearchHistoryEntry;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.SearchHistoryEntryDao;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

public class ExtendedSearchHistoryEntryDao {
    public static final int MAX_HISTORY_RESULTS = 3;
    public static final int MAXIMUM_STORED_HISTORY_ENTIRES = 1000;

    public SearchHistoryEntryDao dao;

    public ExtendedSearchHistoryEntryDao(SearchHistoryEntryDao dao) {
        this.dao = dao;
    }

    public List<SearchHistoryEntry> getSearchHistory(int iFieldId) {
        QueryBuilder<SearchHistoryEntry> qb = dao.queryBuilder();
        qb.where(SearchHistoryEntryDao.Properties.FieldId.eq(iFieldId));
        qb.orderDesc(SearchHistoryEntryDao.Properties.Timestamp);
        return qb.list();
    }

    public List<SearchHistoryEntry> getSearchHistoryLike(String filterstring, int iFieldId) {
        // Lowercases the input and turns every character other than a-z, 0-9 and '.' into '_',
        // which LIKE treats as any single character. So "Field-1" becomes "field_1" and matches
        // both "field 1" and "field-1". A null filterstring throws here.
        String sFilterString = filterstring.toLowerCase().replaceAll("[^a-z0-9\\.]", "_");
        QueryBuilder<SearchHistoryEntry> qb = dao.queryBuilder();
        qb.where(SearchHistoryEntryDao.Properties.FieldId.eq(iFieldId), new WhereCondition.StringCondition("LOWER("
                + SearchHistoryEntryDao.Properties.SearchString.columnName + ") LIKE '%" + sFilterString + "%'"));
        qb.orderDesc(SearchHistoryEntryDao.Properties.Timestamp);
        return qb.limit(MAX_HISTORY_RESULTS).list();
    }

    public void addToHistory(String sFiltersValues, int iFieldId) {
        for (String sValue : ExtendedTaskDao.extractKeywords(sFiltersValues)) {
            SearchHistoryEntry oSearchHistoryEntry = new SearchHistoryEntry();
            oSearchHistoryEntry.setFieldId(iFieldId);
            oSearchHistoryEntry.setSearchString(sValue);
            oSearchHistoryEntry.setTimestamp(System.currentTimeMillis());

            // The entry is inserted before trimming, so it counts toward the limit. Trimming runs
            // once for each keyword.
            dao.insertOrReplace(oSearchHistoryEntry);

            // history should NEVER contain more that a thousand entries
            shortenHistory(iFieldId);
        }
    }

    private void shortenHistory(int iFieldId) {
        List<SearchHistoryEntry> aHistoryEntries = getSearchHistory(iFieldId);
        // The list is newest first, so starting at index 1000 deletes only the oldest entries.
        // With 1002 entries, indices 1000 and 1001 are removed.
        for (int i = MAXIMUM_STORED_HISTORY_ENTIRES; i < aHistoryEntries.size(); ++i) {
            SearchHistoryEntry oSearchHistoryEntry = aHistoryEntries.get(i);
            dao.delete(oSearchHistoryEntry);
        }
    }
}
