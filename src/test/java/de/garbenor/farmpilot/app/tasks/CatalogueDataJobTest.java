/*
 * Checks that the catalogue data fetched from the server with Isoxmladditions fills a task's
 * details: crop type, district and keywords for "Harvest wheat". For "Cut grass" the district
 * still shows, but the keywords row and the crop type are hidden. Before the app starts, the stub
 * server's additions for PFD3 get an empty crop list, so the meadow has no crop type to show.
 */
package de.garbenor.farmpilot.app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class CatalogueDataJobTest {

    /** The crop type, district and keywords the server has for a task's field show in its details. */
    @Test
    public void cropTypeDistrictAndKeywordsOfTheFieldShowInTheDetails() throws Exception {
        // the meadow's field has no crop type on the server
        AppHost.<com.google.gson.JsonObject>serverField("fieldAdditions").getAsJsonObject("PFD3").add("crops", new com.google.gson.JsonArray());
        AppHost host = TaskJobs.startWithTaskList();
        // The additions must already have been requested during startup, before any details are
        // opened.
        assertTrue(AppHost.server().commands.contains("Isoxmladditions"));
        View details = TaskJobs.openDetails(host, "Harvest wheat");
        // Polled, because the crop value may be filled after the details view is shown.
        assertTrue(host.runUntil(() -> "115 Winterweizen".equals(TaskJobs.text(details, R.id.taskDetail_crop_type_value)), 10000));
        assertEquals("Quakenbrueck", TaskJobs.text(details, R.id.taskDetail_header_fieldDistrict));
        assertEquals(View.VISIBLE, details.findViewById(R.id.taskDetail_header_fieldDistrict).getVisibility());
        String keywords = TaskJobs.text(details, R.id.keywords);
        assertTrue(keywords, keywords.contains("stony") && keywords.contains("slope"));

        View meadow = TaskJobs.openDetails(host, "Cut grass");
        assertEquals("Loeningen", TaskJobs.text(meadow, R.id.taskDetail_header_fieldDistrict));
        // The keywords are hidden through their parent container, so the whole row is checked and
        // not just the text view.
        assertEquals(View.GONE, ((View) meadow.findViewById(R.id.keywords).getParent()).getVisibility());
        assertEquals(View.GONE, meadow.findViewById(R.id.taskDetail_crop_type_value).getVisibility());
    }
}
