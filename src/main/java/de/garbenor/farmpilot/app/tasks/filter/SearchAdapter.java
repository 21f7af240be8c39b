/*
 * Feeds an autocomplete dropdown from a single published FilterResultDto that has two sections,
 * history entries first and live results after. The Filter splits the input into keywords and
 * completes the last one. It asks the subclass for history and live matches, drops suggestions
 * equal to typed keywords, and drops history that duplicates live results. publishResults then
 * replaces the whole DTO. Rows below the history count address history; later rows address live
 * results, offset by that count.
 */
package de.garbenor.farmpilot.app.tasks.filter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedTaskDao;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.SearchHistoryEntry;

import java.util.ArrayList;
import java.util.List;

/***
 * Adapter for text completion that takes into account already used words (e.g. do not show city name, if already autocompleted)
 * and that displays search history and autocomplete results in two section (search history first).
 * This is achieved by combining abstract method implementations of child classes with generic logic in this class
 */
public abstract class SearchAdapter extends BaseAdapter implements Filterable {

    public static final int VIEW_TYPE_SEARCH_HISTORY = 0;
    public static final int VIEW_TYPE_SEARCH_RESULT = 1;
    /**
     * Evaluates to 2; getItemViewType returns only these two values, so recycled views keep
     * history and result layouts apart.
     */
    public static final int VIEW_TYPE_COUNT = VIEW_TYPE_SEARCH_RESULT - VIEW_TYPE_SEARCH_HISTORY +1;

    /**
     * Replaced as a whole by publishResults and never edited in place, so getCount, getItem and
     * getView read one consistent result; it starts empty, giving zero rows before the first
     * filtering.
     */
    public FilterResultDto filterResult = new FilterResultDto();
    private Context mContext;

    protected abstract List<SearchHistoryEntry> getEntriesFromSearchHistory(Context context, String lastKeyword);

    protected abstract List<String> getSearchResults(Context context, String lastKeyword);

    public SearchAdapter(Context context) {
        mContext = context;
    }

    public int getCount() {
        return filterResult.entriesFromSearchHistory.size() + filterResult.searchResults.size();
    }

    @Override
   public long getItemId(int position) {
        return position;
    }

    @Override
    public String getItem(int position) {
        if (getItemViewType(position) == VIEW_TYPE_SEARCH_HISTORY) {
            // Example: with headingKeywords "wheat, " and history entry "barley", the item is
            // "wheat, barley, ", which keeps the earlier keywords and ends ready for the next one.
            return filterResult.headingKeywords + filterResult.entriesFromSearchHistory.get(position) + ", ";
        } else {
            return filterResult.headingKeywords + filterResult.searchResults.get(position - filterResult.entriesFromSearchHistory.size()) + ", ";
        }
    }

    public Spannable getAutocomplete(int position) {
        // Shows only the suggestion, without the heading keywords, and bolds the part matching the
        // keyword being completed; result rows are offset by the history count, as in getItem.
        return getHighlightedVersion("", (getItemViewType(position) == VIEW_TYPE_SEARCH_HISTORY) ? filterResult.entriesFromSearchHistory.get(position) : filterResult.searchResults.get(position-filterResult.entriesFromSearchHistory.size()), filterResult.lastKeyword);
    }

    public int getItemViewType(int position) {
        if (position < filterResult.entriesFromSearchHistory.size()) {
           return VIEW_TYPE_SEARCH_HISTORY;
        } else {
            return VIEW_TYPE_SEARCH_RESULT;
        }
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Only a new view is inflated by type; a recycled convertView is reused as it is, relying
        // on the list to pass a view of the type that getItemViewType reports.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (getItemViewType(position) == VIEW_TYPE_SEARCH_HISTORY) {
                v = vi.inflate(R.layout.suggestion_item_from_history, parent, false);
            } else {
                v = vi.inflate(R.layout.suggestion_item, parent, false);
            }
        }
        TextView tv = (TextView) v.findViewById(R.id.text1);
        tv.setText(getAutocomplete(position));
        return v;
    }

    /**
     * Compares whole strings case-insensitively, not substrings, so a suggestion is hidden only
     * when it equals a keyword or an entry exactly.
     */
    private boolean containsIgnoringCase(List<String> values, String searchValue) {
        for (String value : values) {
            if (value.toLowerCase().equals(searchValue.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence inputText) {
                FilterResults filteredResults = new FilterResults();
                FilterResultDto result = new FilterResultDto();

                // Null input returns FilterResults with count 0, which publishResults treats as no
                // results.
                if (inputText == null) {
                    return filteredResults;
                }

                List<String> keywords = ExtendedTaskDao.extractKeywords(inputText.toString());
                // With no keywords, lastKeyword stays empty and both sources are queried with the
                // empty string.
                if (!keywords.isEmpty()) {
                    // the keyword we are currently completing is the last one in the input (the new one we can't know before the next blank)
                    result.lastKeyword = keywords.get(keywords.size() - 1);
                    // the keywords before are appended always (they can't be replaced by autocompletion)
                    result.headingKeywords = "";
                    for (int i = 0; i < keywords.size() - 1; i++) {
                        result.headingKeywords += keywords.get(i) + ", ";
                    }
                }

                result.searchResults.clear();
                // Both subclass hooks run on the Filter's worker thread.
                List<SearchHistoryEntry> entriesFromSearchHistory = SearchAdapter.this.getEntriesFromSearchHistory(mContext, result.lastKeyword);
                List<String> searchResults = SearchAdapter.this.getSearchResults(mContext, result.lastKeyword);
                if (searchResults != null) {
                    for (String searchResult : searchResults) {
                        // hide autosuggestions already used in query
                        if (!containsIgnoringCase(keywords, searchResult)) {
                            result.searchResults.add(searchResult);
                        }
                    }
                }

                result.entriesFromSearchHistory.clear();
                for (SearchHistoryEntry historyEntry : entriesFromSearchHistory) {
                    String searchString = historyEntry.getSearchString();
                    // hide history already loaded in the live search
                    boolean containsHistoryString = containsIgnoringCase(keywords, searchString) || containsIgnoringCase(result.searchResults, searchString) || containsIgnoringCase(result.entriesFromSearchHistory, searchString);
                    if (!containsHistoryString) {
                        result.entriesFromSearchHistory.add(historyEntry.getSearchString());
                    }
                }

                // Assign values which are the entries that would appear in the drop-down menu:
                filteredResults.values = result;
                // count is used by the autocompletetextview to determine if the dropdown as to be shown (count > 0) or not (count == 0)
                filteredResults.count = result.entriesFromSearchHistory.size() + result.searchResults.size();
                return filteredResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                //  Filter Results returned from perform Filtering
                //  Let the adapter know about the updated list
                if (filterResults != null && filterResults.count > 0) {
                    // The DTO built in performFiltering is swapped in on the UI thread; with a
                    // zero count the old results stay and the list is only invalidated.
                    filterResult = (FilterResultDto) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Holds one filtering outcome: the keyword being completed, the earlier keywords joined with
     * ", " separators, and the two suggestion sections.
     */
    public class FilterResultDto {
        public String lastKeyword = "";
        public String headingKeywords = "";
        public List<String> entriesFromSearchHistory = new ArrayList<>();
        public List<String> searchResults = new ArrayList<>();
    }

    /**
     * Applies the single-string overload to each entry in order.
     */
    private static List<Spannable> getHighlightedVersion(String prefix, List<String> fullVersions, String highlight) {
        List<Spannable> result = new ArrayList<>();
        for (String fullVersion : fullVersions) {
            result.add(getHighlightedVersion(prefix, fullVersion.toString(), highlight));
        }
        return result;
    }

    private static Spannable getHighlightedVersion(String prefix, String fullVersion, String highlight) {
        Spannable name = new SpannableString(prefix + fullVersion);
        // Example: prefix "", "Barley" and keyword "ley" give a bold span from 3 to 6. When the
        // keyword is absent, indexOf gives -1, startSpan falls below the prefix length, and the
        // else branch sets both ends to 0.
        int startSpan = prefix.length() + fullVersion.toLowerCase().indexOf(highlight.toLowerCase());
        int endSpan = 0;

        if (startSpan >= prefix.length()) {
            endSpan = startSpan + highlight.length();
        } else {
            startSpan = 0;
        }

        name.setSpan(new StyleSpan(Typeface.BOLD), startSpan, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return name;
    }
}
