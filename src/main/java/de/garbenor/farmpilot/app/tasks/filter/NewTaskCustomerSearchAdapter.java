/*
 * Suggests customers from a list handed in at construction instead of querying a store, and
 * records which list position each visible row came from. A blank text lists every customer;
 * otherwise a customer is shown when its joined fields contain the text, ignoring case.
 * getSelectedIndex turns a clicked row back into an index into that list. History is always empty,
 * so every row is a live result.
 */
package de.garbenor.farmpilot.app.tasks.filter;

import android.content.Context;
import android.widget.Filter;

import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.SearchHistoryEntry;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Customer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewTaskCustomerSearchAdapter extends SearchAdapter {

    List<Customer> customers;
    volatile Map<Integer, Integer> resultListIndexMapping = new HashMap<>();

    public NewTaskCustomerSearchAdapter(Context context, List<Customer> customers) {
        super(context);
        this.customers = customers;
    }

    @Override
    protected List<SearchHistoryEntry> getEntriesFromSearchHistory(Context context, String lastKeyword) {
        return Collections.emptyList();
    }

    @Override
    protected List<String> getSearchResults(Context context, String searchText) {
        List<String> result = new ArrayList<>();

        // Built locally and assigned to the volatile field only at the end, so getSelectedIndex,
        // which is called from the UI thread, never reads a half-filled mapping while filtering
        // runs on the Filter's worker thread.
        Map<Integer, Integer> resultListIndexMapping = new HashMap<>();

        int resultListIndex = 0;
        int listIndex=0;

        // listIndex advances for every customer, and resultListIndex only for customers that are
        // shown.
        if (searchText == null || searchText.trim().length() == 0) {
            for (Customer customer : customers) {
                result.add(customerToSearchResult(customer));
                resultListIndexMapping.put(resultListIndex++, listIndex++);

            }

        } else {

            // search a field and put into the result and resultIndexMapping-List
            for (Customer customer : customers) {
                // Example: for customers A (no match), B (match) and C (match), row 0 maps to list
                // index 1 and row 1 maps to list index 2.
                boolean isCustomerMatching = customerToString(customer).toUpperCase().contains(searchText.toUpperCase());
                if (isCustomerMatching) {
                    result.add(customerToSearchResult(customer));
                    resultListIndexMapping.put(resultListIndex++, listIndex++);
                } else {
                    listIndex++;
                }
            }
        }
        this.resultListIndexMapping = resultListIndexMapping;
        return result;
    }

    private String customerToString(Customer c) {
        if (c == null)
            return "";

        // Fields are concatenated without separators, so a search text can also match across the
        // boundary of two adjacent fields.
        return c.getFirstname() + c.getCity() + c.getCountry() + c.getFullName() + c.getEmail() + c.getFax() + c.getPostalcode() + c.getPobox() + c.getState() + c.getStreet() + c.getEmail();
    }

    private String customerToSearchResult(Customer c) {
        // The row shows the full name, then a second line with postal code and city; a null postal
        // code or city becomes an empty string.
        return c.getFullName() + "\n" + (c.getPostalcode() == null ? "" : c.getPostalcode()) + " "
                + (c.getCity() == null ? "" : c.getCity());
    }

    /**
     * This is needed because an item in the resultlist doesn't map on the list of customers
     * because of search operations
     */
    public int getSelectedIndex(int position) {
        // position must be a row from the latest search; an unmapped position yields null, and
        // unboxing that null throws.
        return resultListIndexMapping.get(position);
    }

    public Filter getFilter() {
        return super.getFilter();
    }
}
