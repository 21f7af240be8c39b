/*
 * Supplies crop type suggestions to SearchAdapter's filter. History entries come from the
 * device-memory store, filtered by the crop type field key, and live results are crop type names
 * of part fields matching the keyword being completed. Both lists pass through the parent's
 * duplicate removal before they are shown.
 */
package de.garbenor.farmpilot.app.tasks.filter;

import android.content.Context;

import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.SearchHistoryEntry;

import java.util.List;

public class CropTypeSearchAdapter extends SearchAdapter {

    public CropTypeSearchAdapter(Context context) {
        super(context);
    }

    @Override
    protected List<SearchHistoryEntry> getEntriesFromSearchHistory(Context context, String lastKeyword) {
        return DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedSearchHistoryEntryDao().getSearchHistoryLike(lastKeyword, SearchFieldId.CROP_TYPE);
    }

    @Override
    protected List<String> getSearchResults(Context context, String lastKeyword) {
        return DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldDao().getCropTypeNamesLike(lastKeyword);
    }

}
