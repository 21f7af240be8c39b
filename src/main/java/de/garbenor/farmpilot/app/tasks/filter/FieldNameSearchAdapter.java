/*
 * Supplies field name suggestions to SearchAdapter's filter. History entries come from the
 * device-memory store, filtered by the field name key, and live results are part field names
 * matching the keyword being completed. The parent removes entries equal to typed keywords and
 * history entries already among the live results.
 */
package de.garbenor.farmpilot.app.tasks.filter;

import android.content.Context;

import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.SearchHistoryEntry;

import java.util.List;

public class FieldNameSearchAdapter extends SearchAdapter {
    public FieldNameSearchAdapter(Context context) {
        super(context);
    }

    @Override
    protected List<SearchHistoryEntry> getEntriesFromSearchHistory(Context context, String lastKeyword) {
        return DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedSearchHistoryEntryDao().getSearchHistoryLike(lastKeyword, SearchFieldId.FIELD_NAME);
    }

    @Override
    protected List<String> getSearchResults(Context context, String lastKeyword) {
        return  DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldDao().getFieldNamesLike(lastKeyword);
    }
}
