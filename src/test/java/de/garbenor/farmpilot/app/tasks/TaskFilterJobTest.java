/*
 * Opens the filter dialog from the overflow menu and types into its Customer field. "Schu" must
 * yield one suggestion containing "Anna Schulte". Applying "Schulte" must narrow the list to "Cut
 * grass" and "Transport grass", store "Schulte" as the newest customer search, and show the filter
 * action button. The dialog is then reopened and a start date is picked. Clear followed by Apply
 * must leave no stored start date and show all four tasks again.
 */
package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.TaskJobs.find;
import static de.garbenor.farmpilot.app.tasks.TaskJobs.list;
import static de.garbenor.farmpilot.app.tasks.TaskJobs.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.tasks.filter.FilterDateAndTimeView;
import de.garbenor.farmpilot.app.tasks.filter.FilterEditText;
import de.garbenor.farmpilot.app.tasks.filter.SearchAdapter;
import de.garbenor.farmpilot.app.tasks.filter.SearchFieldId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class TaskFilterJobTest {

    /** Suggestions for a customer typed into the filter dialog; the customer the filter dialog (overflow menu, Filter), applied, narrows the task list and joins the search history. */
    @Test
    public void customerFilterNarrowsTheList() throws Exception {
        AppHost host = TaskJobs.startWithTaskList();
        TaskJobs.overflowMenu(host, "Filter");
        // The customer input is found by its hint "Customer" among the FilterEditText views of the
        // newest dialog, not by a view id.
        FilterEditText customer = (FilterEditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof FilterEditText && "Customer".equals(String.valueOf(((FilterEditText) v).filterText.getHint())));
        SearchAdapter suggestions = (SearchAdapter) customer.filterText.getAdapter();
        customer.filterText.setText("Schu");
        // Suggestions are built asynchronously, so the test polls until exactly one is present for
        // "Schu".
        assertTrue(host.runUntil(() -> suggestions.getCount() == 1, 10000));
        assertTrue(suggestions.getItem(0).contains("Anna Schulte"));
        customer.filterText.setText("Schulte");
        TaskJobs.tapInDialog(host, "Apply");

        assertTrue(host.runUntil(() -> list(host).getAdapter().getItemCount() == 2, 20000));
        assertNotNull(row(list(host), "Cut grass"));
        assertNotNull(row(list(host), "Transport grass"));
        assertNull(row(list(host), "Harvest wheat"));
        // Entry 0 of the customer search history must be the applied text, so the newest search
        // comes first.
        assertEquals("Schulte", DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedSearchHistoryEntryDao()
                .getSearchHistory(SearchFieldId.CUSTOMER).get(0).getSearchString());
        // The filter action button being visible is how the toolbar shows that a filter is active.
        assertEquals(View.VISIBLE, host.activity().findViewById(de.garbenor.farmpilot.app.R.id.actionbutton_filter).getVisibility());

        // Clear empties the dialog, a start date picked in it too: applied, no filter stays stored and the list shows all tasks.
        TaskJobs.overflowMenu(host, "Filter");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Of the date views, the one whose isDateFrom() is true is the start date field.
        FilterDateAndTimeView dateFrom = (FilterDateAndTimeView) find(dialog,
                v -> v instanceof FilterDateAndTimeView && ((FilterDateAndTimeView) v).isDateFrom());
        dateFrom.filterText.performClick();
        host.runUntil(() -> true, 0);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // With months counted from zero, this picks 20 September 2030; only a non-null date
        // matters here.
        picker.updateDate(2030, 8, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> dateFrom.getDate() != null, 5000));
        // Clear and Apply are found by their TextView text in the dialog view kept from before the
        // picker opened, since the latest dialog is now the picker.
        find(dialog, v -> v instanceof TextView && "Clear".equals(((TextView) v).getText().toString())).performClick();
        find(dialog, v -> v instanceof TextView && "Apply".equals(((TextView) v).getText().toString())).performClick();
        // Clear must have emptied the picked start date too, so the stored filter has none after
        // Apply.
        assertNull(MyApplicationContext.getSharedPreferencesHandler().getFilter().getStartDateFrom());
        // All four tasks showing again confirms that the customer filter was cleared as well.
        assertTrue(host.runUntil(() -> list(host).getAdapter().getItemCount() == 4, 20000));
    }
}
