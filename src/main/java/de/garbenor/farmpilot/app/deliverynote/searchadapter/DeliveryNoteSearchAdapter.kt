/*
 * Supplies suggestions for a delivery-note search field. History entries come from the
 * device-memory DAO, filtered by this adapter's searchFieldId, and this adapter produces no live
 * search results of its own. getItem prefixes every row with the current heading keywords.
 */
package de.garbenor.farmpilot.app.deliverynote.searchadapter

import android.content.Context

import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.SearchHistoryEntry
import de.garbenor.farmpilot.app.tasks.filter.SearchAdapter

class DeliveryNoteSearchAdapter(context: Context, val searchFieldId: Int) : SearchAdapter(context) {
    override fun getEntriesFromSearchHistory(context: Context, searchString: String): List<SearchHistoryEntry> {
        return DaoFactoryDeviceMemoryXml.getInstanceProductive().extendedSearchHistoryEntryDao
                .getSearchHistoryLike(searchString, searchFieldId)
    }

    /**
     * Returns no search results, so the suggestions offered by this adapter are history entries
     * only.
     */
    override fun getSearchResults(context: Context, searchString: String): List<String>? {
        return null
    }

    override fun getItem(index: Int): String {
        // View type 0 indexes straight into the history list. Other types skip past the history
        // rows, so with 3 history entries index 4 maps to searchResults[1].
        return when (getItemViewType(index)) {
            0 -> filterResult.headingKeywords + filterResult.entriesFromSearchHistory[index]
            1 -> filterResult.headingKeywords + filterResult.searchResults[index - filterResult.entriesFromSearchHistory.size]
            else -> filterResult.headingKeywords + filterResult.searchResults[index - filterResult.entriesFromSearchHistory.size]
        }
    }
}
