package de.garbenor.farmpilot.app.tasks;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Looper;


import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.enums.TaskStatus;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedTaskDao;
import de.garbenor.farmpilot.app.greendao.extended.Filter;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.SearchHistoryEntry;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.tasks.filter.SearchAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules of the filters whose path differs from the field name's: task description (measure), SZ filters, suggestions with history. */
@RunWith(AppTestRunner.class)
public class TaskFilterRulesTest {

    /** Two tasks on one field, as an SZ task set holds them: description and SZ filter values 0 and 1. */
    private static ExtendedTaskDao tasks() {
        Partfield field = new Partfield("PFD31");
        field.setCustomerIdRef("CTR31");
        field.setFarmIdRef("FRM31");
        DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldDao().insertOrReplace(field);
        ExtendedTaskDao dao = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao();
        dao.insertOrReplace(task("TSK31", "Verladen", "17", "3"));
        dao.insertOrReplace(task("TSK32", "Abfahren", "18", "4"));
        return dao;
    }

    private static Task task(String idRef, String description, String sz0, String sz1) {
        Task task = new Task(idRef);
        task.setStatus(TaskStatus.toInt(TaskStatus.INITIAL));
        task.setDescription(description);
        task.setCustomerIdRef("CTR31");
        task.setFarmIdRef("FRM31");
        task.setPartfieldIdRef("PFD31");
        task.setSzFilterValue0(sz0);
        task.setSzFilterValue1(sz1);
        return task;
    }

    private static List<String> matching(ExtendedTaskDao dao, Filter filter) {
        List<String> result = new ArrayList<>();
        for (Task task : dao.getAllTasksWithStatusesAndFilter(TaskStatus.getAll(), null, null, filter)) {
            result.add(task.getDescription());
        }
        return result;
    }

    /** The measure field matches part of the task description, any of its comma-separated words, one with an apostrophe too. */
    @Test
    public void measureMatchesPartOfTheTaskDescription() {
        ExtendedTaskDao dao = tasks();
        Filter filter = new Filter();
        filter.setTaskDescription("verl, xyz, ");
        assertEquals(Arrays.asList("Verladen"), matching(dao, filter));
        dao.insertOrReplace(task("TSK33", "Kalken O'Brien", "19", "5"));
        filter.setTaskDescription("o'brien");
        assertEquals(Arrays.asList("Kalken O'Brien"), matching(dao, filter));
    }

    /** Words in one SZ field are alternatives; SZ fields of different indices must all match. */
    @Test
    public void szFieldsOrTheirWordsAndEachOther() {
        ExtendedTaskDao dao = tasks();
        Filter filter = new Filter();
        filter.setSzFilter(0, "17, 18");
        assertEquals(Arrays.asList("Verladen", "Abfahren"), matching(dao, filter));
        filter.setSzFilter(1, "4");
        assertEquals(Arrays.asList("Abfahren"), matching(dao, filter));
    }

    /** History entries come before live results; one equal to a result or an earlier word is left out; the pick keeps the earlier words. */
    @Test
    public void suggestionsShowHistoryFirstWithoutRepeats() throws Exception {
        SearchAdapter adapter = new SearchAdapter(RuntimeEnvironment.getApplication()) {
            @Override
            protected List<SearchHistoryEntry> getEntriesFromSearchHistory(Context context, String lastKeyword) {
                return Arrays.asList(entry("Long Acre"), entry("acre"), entry("Mill"));
            }

            @Override
            protected List<String> getSearchResults(Context context, String lastKeyword) {
                return Arrays.asList("Long Acre");
            }
        };
        adapter.getFilter().filter("Mill, ac");
        for (int i = 0; i < 100 && adapter.getCount() == 0; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, adapter.getCount());
        assertEquals(SearchAdapter.VIEW_TYPE_SEARCH_HISTORY, adapter.getItemViewType(0));
        assertEquals("Mill, acre, ", adapter.getItem(0));
        assertEquals("Mill, Long Acre, ", adapter.getItem(1));
    }

    private static SearchHistoryEntry entry(String text) {
        SearchHistoryEntry entry = new SearchHistoryEntry();
        entry.setSearchString(text);
        return entry;
    }
}
