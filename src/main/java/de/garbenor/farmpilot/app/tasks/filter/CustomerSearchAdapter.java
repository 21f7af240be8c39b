/*
 * Supplies customer suggestions to SearchAdapter: history entries stored under the customer field
 * key, and the full names of customers matching the keyword being completed. Both methods return
 * an empty list for a null or blank keyword, so no store query runs until a non-space character
 * has been typed.
 */
package de.garbenor.farmpilot.app.tasks.filter;

import android.content.Context;

import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.SearchHistoryEntry;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Customer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomerSearchAdapter extends SearchAdapter {


    public CustomerSearchAdapter(Context context) {
        super(context);
    }

    @Override
    protected List<SearchHistoryEntry> getEntriesFromSearchHistory(Context context, String lastKeyword) {
        if (lastKeyword == null || lastKeyword.trim().equals("")) {
            return Collections.emptyList();
        }
        return DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedSearchHistoryEntryDao().getSearchHistoryLike(lastKeyword, SearchFieldId.CUSTOMER);
    }

    @Override
    protected List<String> getSearchResults(Context context, String lastKeyword) {
        List<String> result = new ArrayList<>();
        if (lastKeyword == null || lastKeyword.trim().equals("")) {
            return result;
        }

        // Each matching customer adds one name, so two customers with the same full name produce
        // two identical live suggestions.
        for (Customer customer : DaoFactoryIsoXml.getInstanceProductive().getExtendedCustomerDao().getCustomersLike(lastKeyword)) {
            result.add(customer.getFullName());
        }
        return result;
    }
}
