/*
 * SearchAdapter that never suggests anything: both sources return empty lists, so filtering always
 * reports a count of zero and publishResults only invalidates the list instead of showing a
 * dropdown.
 */
package de.garbenor.farmpilot.app.tasks.filter;

import android.content.Context;

import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.SearchHistoryEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DummySearchAdapter extends SearchAdapter {
    public DummySearchAdapter(Context context) {
        super(context);
    }

    @Override
    protected List<SearchHistoryEntry> getEntriesFromSearchHistory(Context context, String lastKeyword) {
        return Collections.emptyList();
    }

    @Override
    protected List<String> getSearchResults(Context context, String lastKeyword) {
        return new ArrayList<>();
    }
}
