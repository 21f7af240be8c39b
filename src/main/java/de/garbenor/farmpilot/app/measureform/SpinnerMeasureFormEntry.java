package de.garbenor.farmpilot.app.measureform;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Element;

/**
 * MeasureFormEntry that handles single value selection with spinners.
 * Spinner can only be selected, not edited directly.
 * Available entries are taken from attribute "D" of the MDT element.
 */
public class SpinnerMeasureFormEntry extends AMeasureFormEntry {

    Spinner spinner;

    public SpinnerMeasureFormEntry(Context context, LinearLayout group, Element element) {
        super(context, group, element);
    }

    @Override
    void initView(LinearLayout group) {
        LayoutInflater inflater = getInflater();
        View v = inflater.inflate(R.layout.measure_form_element_spinner, group, false);
        setLabel(v, mdtElement);
        spinner = (Spinner) v.findViewById(R.id.dropdown);
        final View errorView = (View) v.findViewById(R.id.requiredHint);

        // set layout params for ListView and Text in phone measured form
        if (AppStatus.getInstance().isPhone()) {
            LinearLayout container = v.findViewById(R.id.listContainer);
            setLayoutParamsForPhone(container, R.id.measure_form_element_label);
        }

        // "D" holds the choices separated by '.'. split takes a regex, hence the escaped dot. The
        // attribute must be present, or split throws NullPointerException.
        String items = mdtElement.getAttributeValue("D");
        String[] itemArray = items.split("\\.");
        List<String> itemList = new ArrayList<>(Arrays.asList(itemArray));
        // The blank entry at position 0 stands for "no value"; isEmpty and resetValue rely on it
        // being first. Trailing empties are dropped by split, e.g. "a.b." gives [a, b], then [, a,
        // b].
        itemList.add(0, "");
        itemArray = itemList.toArray(new String[itemList.size()]);

        //Creating the ArrayAdapter instance having the entries, led by an empty one
        ArrayAdapter aa = new ArrayAdapter(context, R.layout.farmpilot_spinner_item, itemArray);
        aa.setDropDownViewResource(R.layout.farmpilot_spinner_dropdown_item);

        //Setting the ArrayAdapter data on the Spinner
        spinner.setAdapter(aa);
        // A stored value that is not among the items falls back to 0, the blank entry.
        spinner.setSelection(getValue() != null ? getSpinnerItemIndexByValue(spinner, getValue()) : 0);

        checkSpinnerSelection(errorView);
        spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        // Choosing the blank entry stores "".
                        updateMeasureXML(parent.getItemAtPosition(position).toString());
                        checkSpinnerSelection(errorView);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        checkSpinnerSelection(errorView);
                    }
                }
        );
        view = v;
    }

    // On the phone the hint is hidden for fields that are not required; otherwise it is shown
    // while a required field is empty
    private void checkSpinnerSelection(View errorView) {
        if (AppStatus.getInstance().isPhone() && !isFieldRequired(mdtElement)) {
            errorView.setVisibility(View.GONE);
        } else if (isRequiredFieldEmpty()) {
            errorView.setVisibility(View.VISIBLE);
        } else {
            errorView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    boolean isEmpty() {
        // ArrayAdapter uses the position as item id, so id 0 is the blank entry.
        return (spinner.getSelectedItemId() == 0);
    }

    @Override
    public void resetValue() {
        spinner.setSelection(0);
        updateMeasureXML("");
    }

    /**
     * Scans every entry, so with duplicate items the last match wins; no match returns 0.
     */
    private int getSpinnerItemIndexByValue(Spinner spinner, String value) {
        SpinnerAdapter adapter = spinner.getAdapter();
        int index = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).equals(value)) {
                index = i;
            }
        }
        return index;
    }
}
