/*
 * Puts the device inside a geofence and checks the whole round trip. The app reports the position,
 * asks the server for the geofence form and opens it in the editor with saving hidden, and the
 * filled form is submitted back. The test then checks the sent values carry the geofence and
 * violation ids in their places, and that later pings no longer ask for a form.
 */
package de.garbenor.farmpilot.app.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.measureform.MeasureFormEditorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

@RunWith(AppTestRunner.class)
public class GeofenceFormJobTest {

    @Test
    public void enteringAGeofenceForcesItsFormWhichIsSentBack() throws Exception {
        AppHost host = FormJobs.startLoggedIn(new AppHost().shortIntervals());
        // Inside "Water protection area Brook" (geofences.txt).
        host.gps(52.5071, 8.0042);
        List<String> commands = AppHost.server().commands;
        // Waits up to 80 s for a position report in the server's command log.
        assertTrue(host.runUntil(() -> commands.contains("PositionV2"), 80000));

        String tag = MeasureFormEditorFragment.class.getName();
        assertTrue(host.runUntil(() -> {
            if (host.fragment(tag) != null && host.fragment(tag).getView() != null) return true;
            // Each poll without the editor sends a ping broadcast, so the app gets more chances to
            // ask within the 60 s limit.
            host.app.sendBroadcast(new Intent("farmpilot.ping"));
            return false;
        }, 60000));
        // The editor must have been opened by the server's geofence form, not by anything else.
        assertTrue(commands.contains("GetGeofenceMeasureData"));
        View editor = host.fragment(tag).getView();
        assertEquals(host.app.getString(R.string.measure_form_editor_title_geofence),
                ((android.widget.TextView) editor.findViewById(R.id.measure_form_editor_title)).getText().toString());
        // Save is gone, so the form can only be submitted.
        assertEquals(View.GONE, editor.findViewById(R.id.measure_form_editor_save).getVisibility());

        FormJobs.find(editor, Spinner.class).setSelection(2);
        ((EditText) editor.findViewById(R.id.measure_form_element_edit1)).setText("Turned at the brook");
        // One second for the spinner's listener, which with real spinner selection hears of the
        // change only at the next layout.
        host.runUntil(() -> false, 1000);
        // The server's live list is taken before submit, and the same reference is polled
        // afterwards; the editor must also have closed.
        List<JsonObject> saved = AppHost.serverField("savedForms");
        editor.findViewById(R.id.measure_form_editor_submit).performClick();
        assertTrue(host.runUntil(() -> saved.size() == 1 && host.fragment(tag) == null, 20000));
        JsonObject sent = saved.get(0);
        assertEquals("SaveGeofenceMeasureData", sent.get("command").getAsString());
        // Value 1 is the form XML. The third spinner entry and the typed text must both appear as
        // E attributes.
        String xml = sent.getAsJsonArray("values").get(1).getAsString();
        assertTrue(xml, xml.contains("E=\"Turning\"") && xml.contains("E=\"Turned at the brook\""));
        // Sent back as it came (GetGeofenceMeasureData): the geofence first, the violation third.
        assertEquals("GF-1", sent.getAsJsonArray("values").get(0).getAsString());
        assertTrue(sent.getAsJsonArray("values").get(2).getAsString().matches("V\\d+"));

        // The violation is settled: the next pings ask for no form again.
        int asked = count(commands, "GetGeofenceMeasureData");
        // Counts are taken before the ping. The extra 3 s after the ping lets a late form request
        // appear before the counts are compared.
        int pings = count(commands, "PingApp");
        host.app.sendBroadcast(new Intent("farmpilot.ping"));
        assertTrue(host.runUntil(() -> count(commands, "PingApp") > pings, 20000));
        host.runUntil(() -> false, 3000);
        assertEquals(asked, count(commands, "GetGeofenceMeasureData"));
    }

    /**
     * Counts inside a block synchronized on the list itself, so appends made under the same lock
     * are not interleaved with the count.
     */
    private static int count(List<String> commands, String command) {
        synchronized (commands) {
            return java.util.Collections.frequency(commands, command);
        }
    }
}
