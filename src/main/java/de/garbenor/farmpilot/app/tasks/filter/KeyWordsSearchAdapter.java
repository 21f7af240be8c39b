/*
 * Supplies keyword suggestions to SearchAdapter's filter. History entries come from the
 * device-memory store, filtered by the KEYWORD field key, and live results are keyword names of
 * part fields matching the keyword being completed. The parent drops any suggestion equal to a
 * keyword already typed.
 */
package de.garbenor.farmpilot.app.tasks.filter;

import android.content.Context;

import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.SearchHistoryEntry;

import java.util.List;

public class KeyWordsSearchAdapter extends SearchAdapter {


    public KeyWordsSearchAdapter(Context context) {
        super(context);
    }

    @Override
    protected List<SearchHistoryEntry> getEntriesFromSearchHistory(Context context, String lastKeyword) {
        return DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedSearchHistoryEntryDao().getSearchHistoryLike(lastKeyword, SearchFieldId.KEYWORD);
    }

    @Override
    protected List<String> getSearchResults(Context context, String lastKeyword) {
        return DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldDao().getKeyWordsNamesLike(lastKeyword);
    }

}
