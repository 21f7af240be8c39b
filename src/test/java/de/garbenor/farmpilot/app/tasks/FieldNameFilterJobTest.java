package de.garbenor.farmpilot.app.tasks;

import static de.garbenor.farmpilot.app.tasks.TaskJobs.find;
import static de.garbenor.farmpilot.app.tasks.TaskJobs.list;
import static de.garbenor.farmpilot.app.tasks.TaskJobs.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.google.android.m4b.maps.model.LatLng;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.tasks.filter.FilterEditText;
import de.garbenor.farmpilot.app.tasks.filter.SearchAdapter;
import de.garbenor.farmpilot.app.tasks.filter.SearchFieldId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class FieldNameFilterJobTest {

    /** Part of a field name typed into the filter dialog offers the field; picked and applied, the list and map show only that field's task and the name joins the history. */
    @Test
    public void pickedFieldNameNarrowsTheList() throws Exception {
        AppHost host = TaskJobs.startWithTaskList();
        TaskJobs.overflowMenu(host, "Filter");
        FilterEditText field = filterField("Field name");
        SearchAdapter suggestions = (SearchAdapter) field.filterText.getAdapter();
        field.filterText.requestFocus();
        field.filterText.setText("acr");
        assertTrue(host.runUntil(() -> suggestions.getCount() == 1, 10000));
        // The dialog's window has no focus under the host, so the drop-down is opened as typing would.
        if (!field.filterText.isPopupShowing()) field.filterText.showDropDown();
        ListView dropDown = Shadows.shadowOf(host.app).getLatestListPopupWindow().getListView();
        dropDown.performItemClick(dropDown.getAdapter().getView(0, null, dropDown), 0, 0);
        assertEquals("Long Acre, ", field.getText());
        TaskJobs.tapInDialog(host, "Apply");

        assertTrue(host.runUntil(() -> list(host).getAdapter().getItemCount() == 1 && row(list(host), "Harvest wheat") != null, 20000));
        // the map's lookup for a tapped point finds the task on Long Acre, none on Mill Field
        assertEquals(1, TaskSetHandler.getInstance().getTaskContaining(new LatLng(52.511, 7.988)).size());
        assertTrue(TaskSetHandler.getInstance().getTaskContaining(new LatLng(52.515, 7.995)).isEmpty());
        assertEquals("Long Acre", DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedSearchHistoryEntryDao()
                .getSearchHistory(SearchFieldId.FIELD_NAME).get(0).getSearchString());
    }

    private static FilterEditText filterField(String hint) {
        return (FilterEditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof FilterEditText && hint.equals(String.valueOf(((FilterEditText) v).filterText.getHint())));
    }
}
