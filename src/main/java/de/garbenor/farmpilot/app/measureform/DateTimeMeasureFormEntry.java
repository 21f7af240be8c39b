/*
 * Replaces the date entry's picker with a two-step choice. The date picker's result is formatted
 * by formatDate and handed to a time picker. Only when a time is set does setPickedValue write the
 * combined text to the field and the form. Both dialogs open at the current date and time, not at
 * the value already in the field.
 */
package de.garbenor.farmpilot.app.measureform;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import de.garbenor.farmpilot.app.R;

import java.util.Calendar;

import org.jdom2.Element;

/**
 * Date and time field: a date picker followed by a 24-hour time picker, written as
 * "dd.MM.yyyy HH:mm:ss" with seconds always 00, e.g. "05.03.2024 09:05:00". Cancelling the time
 * picker keeps the previous value.
 */
public class DateTimeMeasureFormEntry extends DateMeasureFormEntry {

    public DateTimeMeasureFormEntry(Context context, LinearLayout parent, Element mdtElement) {
        super(context, parent, mdtElement);
    }

    @Override
    void showPicker() {
        // Fresh calendar, so the date picker opens at today rather than at the field's stored
        // date.
        final Calendar c = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, R.style.TimePickerTheme,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The formatted date is only passed on to the time picker; nothing is
                        // written to the field or the form at this step.
                        showTimePicker(formatDate(year, month, dayOfMonth));
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * dateString is final so the listener can use it when a time is set later.
     */
    private void showTimePicker(final String dateString) {
        final Calendar c = Calendar.getInstance();
        // The trailing true argument puts the picker in 24-hour mode, which the two-digit hour in
        // the output relies on.
        TimePickerDialog timePickerDialog = new TimePickerDialog(context, R.style.TimePickerTheme,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // For example, hourOfDay 14 and minute 7 append " 14:07:00" to the date
                        // string.
                        setPickedValue(dateString + " " + String.format("%02d:%02d:00", hourOfDay, minute));
                    }
                }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
        timePickerDialog.show();
    }
}
