/*
 * Suggests values for one of the indexed filters, chosen by the position given at construction.
 * History is looked up under SearchFieldId.getSzFilterId(position), and live results are task
 * filter values for that same position matching the keyword being completed. Each filter index
 * therefore keeps its own history and its own results.
 */
package de.garbenor.farmpilot.app.tasks.filter;

import android.content.Context;

import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.SearchHistoryEntry;

import java.util.List;

/**
 * SearchAdapter for the SZ Filters
 */
public class SzFilterSearchAdapter extends SearchAdapter {
    private int position;

    public SzFilterSearchAdapter(Context context, int position) {
        super(context);
        this.position = position;
    }

    @Override
    protected List<SearchHistoryEntry> getEntriesFromSearchHistory(Context context, String lastKeyword) {
        return DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedSearchHistoryEntryDao().getSearchHistoryLike(lastKeyword, SearchFieldId.getSzFilterId(position));
    }

    @Override
    protected List<String> getSearchResults(Context context, String lastKeyword) {
        return DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getFilterValuesLike(lastKeyword, this.position);
    }

}
