package de.garbenor.farmpilot.app.measureform;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.utils.ViewUtil;

import java.util.Calendar;

import org.jdom2.Element;

/**
 * Date field: focusing or tapping it opens a date picker, and the picked date is written as
 * dd.MM.yyyy (e.g. "05.03.2024"). Subclasses pick other layouts and pickers through the
 * overridable getters; the value is always written to the form when the field loses focus.
 */
public class DateMeasureFormEntry extends AMeasureFormEntry {

    /**
     * No initializer: the super constructor runs initView, which assigns it.
     */
    EditText editText;

    public DateMeasureFormEntry(Context context, LinearLayout parent, Element mdtElement) {
        super(context, parent, mdtElement);
    }

    @Override
    void initView(LinearLayout parent) {
        View view = getInflater().inflate(getViewResourceId(), parent, false);
        setLabel(view, mdtElement);

        editText = getEditText(view);
        if (AppStatus.getInstance().isPhone()) {
            setLayoutParamsForPhone(editText, R.id.measure_form_element_label);
            ViewUtil.Companion.setWidthToMatchParent(editText);
        }

        editText.setText(getValue());
        updateRequiredError();
        editText.setOnFocusChangeListener(getOnFocusChangeListener());
        editText.setOnClickListener(getOnClickListener());
        this.view = view;
    }

    /**
     * The date entry shares the picker-field layout of the time entry.
     */
    int getViewResourceId() {
        return R.layout.measure_form_element_time;
    }

    protected EditText getEditText(View view) {
        return view.findViewById(R.id.measure_form_element_edit1);
    }

    protected View.OnFocusChangeListener getOnFocusChangeListener() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    updateMeasureXML(editText.getText().toString());
                    updateRequiredError();
                } else {
                    showPicker();
                }
            }
        };
    }

    protected View.OnClickListener getOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker();
            }
        };
    }

    /**
     * Opens the date picker at today's date and stores the picked date right away.
     */
    void showPicker() {
        final Calendar c = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, R.style.TimePickerTheme,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        setPickedValue(formatDate(year, month, dayOfMonth));
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * month is 0-based as in Calendar, so (2024, 2, 5) gives "05.03.2024".
     */
    static String formatDate(int year, int month, int dayOfMonth) {
        return String.format("%02d.%02d.%04d", dayOfMonth, month + 1, year);
    }

    void setPickedValue(String value) {
        editText.setText(value);
        updateMeasureXML(value);
        updateRequiredError();
    }

    void updateRequiredError() {
        if (isRequiredFieldEmpty()) {
            editText.setError(context.getString(R.string.measure_form_editor_error_required_field));
        } else {
            editText.setError(null);
        }
    }

    @Override
    boolean isEmpty() {
        String value = getValue();
        return value == null || "".equals(value);
    }

    @Override
    public void resetValue() {
        updateMeasureXML("");
        editText.setText("");
    }
}
