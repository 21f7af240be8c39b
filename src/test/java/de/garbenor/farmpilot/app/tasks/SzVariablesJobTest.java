/*
 * Logs in as "loader" and waits until the point list of field PFD31 is loaded. It then checks that
 * a label is shown on the default map at 52.882, 8.043. In the details of "Verladen" it reads the
 * SZ variables layout as label=value pairs. They must be, in order, the external field ID, "Grower
 * no." and "Beet variety".
 */
package de.garbenor.farmpilot.app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.map.MapProbe;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class SzVariablesJobTest {

    /** An SZ task (its SZ filter values partly left out) labels its field on the map; its details show its external field ID, then its SZ variables in order. */
    @Test
    public void detailsOfAnSzTaskShowItsVariables() throws Exception {
        AppHost host = new AppHost().start();
        assertTrue(host.login("loader", "secret"));
        // The map check needs the field's points, so the test waits until the task set handler
        // holds PFD31's point list.
        assertTrue(host.runUntil(() -> TaskSetHandler.getInstance().fieldIdToPointLists.containsKey("PFD31"), 40000));
        assertTrue(MapProbe.labelShows(host, MapProbe.defaultMap(host), 52.882, 8.043));
        host.activity().findViewById(R.id.list_tab).performClick();
        RecyclerView list = TaskJobs.list(host);
        assertTrue(host.runUntil(() -> TaskJobs.row(list, "Verladen") != null, 40000));
        // The notice gets up to 60 s here, longer than in other tests.
        host.closeTaskDataNotice(60000);

        View details = TaskJobs.openDetails(host, "Verladen");
        ViewGroup variables = details.findViewById(R.id.taskDetail_sz_variables_layout);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < variables.getChildCount(); i++) {
            // Each child of the layout is a pair whose first TextView is the label and second the
            // value; they are joined as "label=value", for example "Grower no.=023".
            ViewGroup pair = (ViewGroup) variables.getChildAt(i);
            shown.add(((TextView) pair.getChildAt(0)).getText() + "=" + ((TextView) pair.getChildAt(1)).getText());
        }
        // The expected list fixes the order as well as the content, so the external field ID must
        // come before the SZ variables.
        assertEquals(List.of(host.app.getString(R.string.task_field_external_part_id) + "=4711001023-01",
                "Grower no.=023", "Beet variety=Vasco"), shown);
    }
}
