/*
 * Opens a form from a server template and submits it with a required field left empty. The error
 * dialog must show and nothing may reach the server. It then fills the field, ticks the checkbox
 * and submits again. That send must carry one Savemeasuredata command with both values, leave one
 * form marked submitted for the task shown in details, and return to the task list.
 */
package de.garbenor.farmpilot.app.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class MeasureFormJobTest {

    @Test
    public void formFromServerTemplateIsRefusedWithoutRequiredValueThenSubmitted() throws Exception {
        AppHost host = FormJobs.startLoggedIn();
        View form = FormJobs.openNewForm(host, "Harvest report");
        // Field 1 is filled first. Field 0 stays empty and is the required field the first submit
        // must refuse.
        List<View> fields = FormJobs.all(form, R.id.measure_form_element_edit1, new ArrayList<>());
        ((EditText) fields.get(1)).setText("14");
        View editor = form.getRootView();
        editor.findViewById(R.id.measure_form_editor_submit).performClick();
        // Half a second for the error dialog to appear.
        host.runUntil(() -> false, 500);
        assertTrue(FormJobs.hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                host.app.getString(R.string.measure_form_editor_error_required_field)));
        ShadowDialog.getLatestDialog().dismiss();
        List<JsonObject> saved = AppHost.serverField("savedForms");
        // This is the server's live list, so the same reference later sees the send.
        assertEquals(0, saved.size());

        ((EditText) fields.get(0)).setText("7.5");
        FormJobs.find(form, CheckBox.class).performClick();
        editor.findViewById(R.id.measure_form_editor_submit).performClick();
        assertTrue(host.runUntil(() -> saved.size() == 1, 20000));
        JsonObject sent = saved.get(0);
        assertEquals("Savemeasuredata", sent.get("command").getAsString());
        // Value 0 must equal this exact string; value 1 is the form XML, holding both typed
        // values.
        assertEquals("7d1c2f0a-0001-4c11-9a0e-000000000001", sent.getAsJsonArray("values").get(0).getAsString());
        String xml = sent.getAsJsonArray("values").get(1).getAsString();
        assertTrue(xml, xml.contains("E=\"7.5\"") && xml.contains("E=\"14\""));
        // Polls the measure store up to 20 s until the single form for the displayed task is
        // SUBMITTED.
        assertTrue(host.runUntil(() -> {
            List<MeasureForm> forms = DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao().getAllMeasureFormsWithTaskReference(
                    de.garbenor.farmpilot.app.tasks.TaskHandler.getInstance().getTaskDisplayedInDetails());
            return forms.size() == 1 && forms.get(0).getSubmittedStatusEnum() == MeasureForm.SubmittedStatusEnum.SUBMITTED;
        }, 20000));
        // the submitted form closes onto the task list
        assertTrue(host.activity().findViewById(R.id.tasklistFragmentContainer).isShown());
    }
}
