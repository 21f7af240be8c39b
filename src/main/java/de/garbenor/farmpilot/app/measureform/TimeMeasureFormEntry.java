/*
 * Time entry built on DateMeasureFormEntry that replaces the date picker with a 24-hour
 * TimePickerDialog. The picker opens both when the field gains focus and when it is clicked, and
 * it starts at the current device time. A chosen time is written into the inherited editText as
 * "HH:mm:00". In this class the text reaches the measure XML only when the field loses focus.
 */
package de.garbenor.farmpilot.app.measureform;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import de.garbenor.farmpilot.app.R;

import java.util.Calendar;

import org.jdom2.Element;

public class TimeMeasureFormEntry extends DateMeasureFormEntry {

    public TimeMeasureFormEntry(Context context, LinearLayout group, Element element) {
        super(context, group, element);
    }

    @Override
    protected EditText getEditText(View view) {
        return view.findViewById(R.id.measure_form_element_edit1);
    }

    @Override
    protected View.OnFocusChangeListener getOnFocusChangeListener() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus is the point where the typed or picked text is stored; picking a
                // time only sets the text.
                if (!hasFocus) {
                    updateMeasureXML(editText.getText().toString());
                }
                else {
                    // The dialog is seeded with the current hour and minute, not with the time
                    // already in the field.
                    final Calendar c = Calendar.getInstance();
                    int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
                    int minute = c.get(Calendar.MINUTE);

                    TimePickerDialog timePickerDialog = new TimePickerDialog(context, R.style.TimePickerTheme,
                            new TimePickerDialog.OnTimeSetListener() {

                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay,
                                                      int minute) {
                                    // Seconds are always zero; for example, 9 and 5 become
                                    // "09:05:00".
                                    String timeString = String.format("%02d:%02d:00", hourOfDay, minute);
                                    editText.setText(timeString);
                                }
                            }, hourOfDay, minute, true);

                    timePickerDialog.show();
                }
            }
        };
    }

    @Override
    protected View.OnClickListener getOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needed as well as the focus listener, because tapping a field that already has
                // focus changes no focus and would not open the picker.
                final Calendar c = Calendar.getInstance();
                int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);

                TimePickerDialog timePickerDialog = new TimePickerDialog(context, R.style.TimePickerTheme,
                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay,
                                                  int minute) {
                                String timeString = String.format("%02d:%02d:00", hourOfDay, minute);
                                editText.setText(timeString);
                            }
                        }, hourOfDay, minute, true);

                timePickerDialog.show();
            }
        };
    }

    @Override
    int getViewResourceId() {
        // Selects the time layout, which must contain measure_form_element_edit1 for getEditText.
        return R.layout.measure_form_element_time;
    }
}
