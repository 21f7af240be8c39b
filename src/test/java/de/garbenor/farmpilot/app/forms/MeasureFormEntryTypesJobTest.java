/*
 * Fills a template that has one field of each entry type, as a user would: text, numbers, a
 * checkbox, date, date-time and time pickers, a spinner, a map location and a signature. It then
 * submits the form and checks each value in the XML the server received. Edits are found by their
 * shared element id in layout order, so the indices follow the template's field order. Each picker
 * dialog is fetched as the latest dialog right after the tap that opens it, so it must be handled
 * before the next one appears.
 */
package de.garbenor.farmpilot.app.forms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import de.garbenor.farmpilot.app.AppHost;
import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.measureform.GeoLocationMeasureFormPicker;
import de.garbenor.farmpilot.app.measureform.MeasureFormSignatureView;
import de.garbenor.farmpilot.fieldmap.location.LocationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class MeasureFormEntryTypesJobTest {

    @Test
    public void everyEntryTypeIsFilledAsTheUserDoesAndItsValueReachesTheServer() throws Exception {
        AppHost host = FormJobs.startLoggedIn();
        host.gps(52.52, 8.03);
        // The location field takes the last known position, so the fix must exist first; the
        // expected value is these coordinates joined by a comma.
        assertTrue(host.runUntil(() -> LocationProvider.getInstance().getLastKnownLocation() != null, 20000));

        View form = FormJobs.openNewForm(host, "Field inspection");
        // In layout order, index 6 is a date, 7 a date-time and 8 a time field, as the taps below
        // show.
        List<View> edits = FormJobs.all(form, R.id.measure_form_element_edit1, new ArrayList<>());
        // The time: the picker comes with the focus; the value is kept when the next field takes it.
        edits.get(8).requestFocus();
        // Focusing edit 8 opened this picker; 7 and 30 must come out as 07:30:00 in the XML.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 30);
        ok(time);
        ((EditText) edits.get(0)).requestFocus();
        ((EditText) edits.get(0)).setText("J. Meyer");
        ((EditText) edits.get(1)).setText("Aphids at the edge");
        ((EditText) edits.get(2)).setText("32");
        ((EditText) edits.get(3)).setText("85");
        ((EditText) edits.get(4)).setText("2,5");
        ((EditText) edits.get(5)).setText("4");
        // A ticked checkbox is expected as 1.
        FormJobs.find(form, CheckBox.class).performClick();
        edits.get(6).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so month 2 is the third month, which the XML
        // check expects as 03.
        date.updateDate(2026, 2, 5);
        ok(date);
        edits.get(7).performClick();
        date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2026, 2, 12);
        ok(date);
        // The date-time field opens a time picker only after the date's OK, so it is fetched
        // afterwards.
        time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        ok(time);
        // The third spinner entry must be saved as Fair.
        FormJobs.find(form, Spinner.class).setSelection(2);

        FragmentActivity activity = (FragmentActivity) host.activity();
        form.findViewById(R.id.btn_location).performClick();
        // A one-element array lets the lambda hand out the picker it finds.
        GeoLocationMeasureFormPicker[] picker = new GeoLocationMeasureFormPicker[1];
        assertTrue(host.runUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof GeoLocationMeasureFormPicker) picker[0] = (GeoLocationMeasureFormPicker) f;
            }
            // Accept is pressed only once the picker has its map, with up to 10 s allowed.
            return picker[0] != null && picker[0].getGoogleMap() != null;
        }, 10000));
        picker[0].getView().findViewById(R.id.accept).performClick();

        // Tapping the signature image opens a dialog fragment found by its tag.
        form.findViewById(R.id.measure_form_signing_image).performClick();
        assertTrue(host.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("signature_frag") != null, 5000));
        DialogFragment signing = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("signature_frag");
        MeasureFormSignatureView pad = FormJobs.find(signing.getDialog().getWindow().getDecorView(), MeasureFormSignatureView.class);
        // Down, move and up share one down time, forming a single stroke on the pad.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 30, 0));
        signing.getDialog().findViewById(R.id.okButton).performClick();
        // One second for the signature and location results to settle before submit.
        host.runUntil(() -> false, 1000);

        List<JsonObject> saved = AppHost.serverField("savedForms");
        form.getRootView().findViewById(R.id.measure_form_editor_submit).performClick();
        assertTrue(host.runUntil(() -> saved.size() == 1, 20000));
        String xml = saved.get(0).getAsJsonArray("values").get(1).getAsString();
        // The typed "2,5" must come back as "2.5"; the other strings are the values entered above,
        // in their saved format.
        for (String value : new String[]{"J. Meyer", "Aphids at the edge", "32", "85", "2.5", "4", "1", "05.03.2026",
                "12.03.2026 09:05:00", "07:30:00", "Fair", "52.52,8.03"}) {
            assertTrue(value + " in " + xml, xml.contains("E=\"" + value + "\""));
        }
        // The signature's content is only checked as 100 or more non-quote characters.
        assertTrue(xml, xml.matches("(?s).*B=\"Signature\" C=\"signature\" F=\"1\" E=\"[^\"]{100,}\".*"));
    }

    /** Taps the picker's OK; the dialog hands the click on through the main looper. */
    private static void ok(android.app.AlertDialog picker) {
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without idling, the picked value would not yet be set when the next step reads the
        // latest dialog or the field.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
