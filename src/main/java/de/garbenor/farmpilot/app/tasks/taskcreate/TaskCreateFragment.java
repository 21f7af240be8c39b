/*
 * Dialog that builds a new task from a customer, one of that customer's farms, one of that farm's
 * part fields and a free-text note. Choices cascade downward. Picking a customer reloads the farm
 * spinner and selects its first farm, which reloads the part-field spinner and selects its first
 * part field. The selected* fields track that chain. The create button passes the chain and the
 * note to TaskUtil only when all four are present. Both the create and cancel buttons leave
 * through the activity's back handling.
 */
package de.garbenor.farmpilot.app.tasks.taskcreate;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.customviews.CustomAutoCompleteTextView;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Customer;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Farm;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.tasks.filter.NewTaskCustomerSearchAdapter;
import de.garbenor.farmpilot.app.utils.TaskUtil;

import java.util.List;

public class TaskCreateFragment extends DialogFragment {

    /**
     * Backing lists for the three spinners. farms and partfields are replaced whenever the choice
     * above them changes, and the positions the spinners report index into these lists.
     */
    private List<Customer> customers;
    private List<Farm> farms;
    private List<Partfield> partfields;

    /**
     * Current choice at each level. A null value means nothing is chosen and blocks task creation.
     */
    private Customer selectedCustomer;
    private Farm selectedFarm;
    private Partfield selectedPartfield;

    private Spinner spinner_customer;
    private Spinner spinner_farms;
    private Spinner spinner_partfields;
    private TextView textView_partfields;
    private ImageView spinner_partfields_arrow;

    private TextView measure_text;

    public TaskCreateFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Customers are loaded before any view setup because initCustomerSpinner hands this list
        // to its adapter and selects its first entry.
        customers = DaoFactoryIsoXml.getInstanceArchive().getExtendedCustomerDao().getAllCustomers();
        if (getDialog() != null) {
            // Drops the dialog's title bar. A window feature has to be requested before content is
            // added, so this comes before inflating.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        View view = inflater.inflate(R.layout.fragment_create_task, container, false);

        measure_text = (TextView) view.findViewById(R.id.measure_text);

        // The part-field and farm widgets are looked up before the customer spinner is set up.
        // Selecting the first customer immediately fills both spinners and toggles the part-field
        // views, which would otherwise still be null.
        initCancelButton(view);
        initPartFieldsSpinner(view);
        initFarmsSpinner(view);
        initCustomerSpinner(view);
        initNewMeasureButton(view);

        return view;
    }

    public void initCancelButton(View view) {
        Button buttonCancel = (Button) view.findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    public void initPartFieldsSpinner(View view) {
        spinner_partfields = (Spinner) view.findViewById(R.id.spinner_partfields);

        spinner_partfields.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                setPartFieldSelected(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        textView_partfields = (TextView) view.findViewById(R.id.textView_partfields);
        spinner_partfields_arrow = (ImageView) view.findViewById(R.id.spinner_partfields_arrow);
    }

    public void initFarmsSpinner(View view) {
        spinner_farms = (Spinner) view.findViewById(R.id.spinner_farms);

        spinner_farms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                setFarmSelected(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    public void initNewMeasureButton(View view) {
        Button buttonCreate = (Button) view.findViewById(R.id.button_new_measure);
        buttonCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A task is created only with a non-empty note and a complete customer, farm and
                // part-field chain. A farm without part fields leaves selectedPartfield null, so
                // it always ends in the failure toast.
                if (measure_text.getText().length() > 0 && selectedCustomer != null && selectedFarm != null && selectedPartfield != null) {
                    String notes = "" + measure_text.getText();
                    TaskUtil.createTaskInProduction(selectedCustomer, selectedFarm, selectedPartfield, notes);
                    Toast.makeText(MainActivity.getInstance(), getString(R.string.new_measure_toast_measure_added), Toast.LENGTH_SHORT).show();
                    close();
                } else {
                    Toast.makeText(MainActivity.getInstance(), getString(R.string.new_measure_toast_measure_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void initCustomerSpinner(View view) {
        spinner_customer = (Spinner) view.findViewById(R.id.spinner_customer);

        TaskCreateCustomerListAdapter adapter = new TaskCreateCustomerListAdapter(MainActivity.getInstance(), customers);
        spinner_customer.setAdapter(adapter);

        spinner_customer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                setCustomerSelected(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Touching the spinner opens a search dialog for customer selection
        spinner_customer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //On action Up filter dialog show
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Each finger lift builds a fresh dialog whose search field runs over the full
                    // customer list.
                    final Dialog dialog = new Dialog(getContext());
                    dialog.setContentView(R.layout.dialog_customer_serach);
                    CustomAutoCompleteTextView filter = (CustomAutoCompleteTextView) dialog.findViewById(R.id.filter_customer);
                    final NewTaskCustomerSearchAdapter adapter = new NewTaskCustomerSearchAdapter(getContext(), customers);
                    filter.setAdapter(adapter);
                    filter.setMinLenghtToShowResults(0);

                    filter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // When the position changes, the spinner's item-selected listener runs
                            // setCustomerSelected, which rebuilds the farm and part-field choices.
                            spinner_customer.setSelection(adapter.getSelectedIndex(i));
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
                // Returning true consumes every touch, so the spinner never opens its own
                // dropdown. The search dialog is the only way a user picks a customer.
                return true;
            }
        });

        // Preselects the first customer so the dialog opens with a full chain when data exists.
        // With no customers, all selections stay null.
        if (customers.size() > 0) {
            setCustomerSelected(0);
        }
    }

    private void close(){
        MainActivity.getInstance().onBackPressed();
    }

    private void setCustomerSelected(int i) {
        // This runs both from the spinner listener and directly during setup. On the direct path,
        // setSelection keeps the spinner in step with the chosen customer.
        spinner_customer.setSelection(i);
        Customer customer = customers.get(i);
        // Clearing all three selections first means a customer without farms ends with no farm and
        // no part field selected.
        resetAllSelectionData();
        selectedCustomer = customer;
        // The farm spinner gets a new adapter over this customer's list, so farms of an earlier
        // customer can no longer be picked.
        farms = customer.getFarms();
        setAdapterForFarms(farms);
        if (farms.size()>0){
            setFarmSelected(0);
        }
    }

    private void setFarmSelected(int i) {
        spinner_farms.setSelection(i);
        selectedFarm = farms.get(i);
        // Cleared up front so that, if this farm has no part fields, the previous farm's part
        // field cannot be used.
        selectedPartfield = null;

        partfields = selectedFarm.getPartfields();
        setAdapterForPartfields(partfields);

        // With part fields, the spinner and its arrow are shown and the first part field is
        // chosen. With none, the spinner is swapped for a text view and nothing is selected.
        if (partfields.size() != 0) {
            spinner_partfields.setVisibility(View.VISIBLE);
            textView_partfields.setVisibility(View.GONE);
            spinner_partfields_arrow.setVisibility(View.VISIBLE);
            setPartFieldSelected(0);
        } else {
            spinner_partfields.setVisibility(View.GONE);
            textView_partfields.setVisibility(View.VISIBLE);
            spinner_partfields_arrow.setVisibility(View.GONE);
        }
    }

    private void setPartFieldSelected(int i) {
        // The index comes either from the part-field spinner or from setFarmSelected's default of
        // 0. Both are positions in the current partfields list.
        selectedPartfield = partfields.get(i);
    }

    private void setAdapterForFarms(List<Farm> farms){
        TaskCreateFarmListAdapter adapter_farms = new TaskCreateFarmListAdapter(MainActivity.getInstance(), farms);
        spinner_farms.setAdapter(adapter_farms);
    }

    private void setAdapterForPartfields(List<Partfield> partfields){
        TaskCreatePartfieldsListAdapter adapter_partFields = new TaskCreatePartfieldsListAdapter(MainActivity.getInstance(), partfields);
        spinner_partfields.setAdapter(adapter_partFields);
    }

    private void resetAllSelectionData(){
        selectedPartfield = null;
        selectedCustomer = null;
        selectedFarm = null;
    }
}
