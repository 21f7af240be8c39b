/*
 * Shows a dialog listing measure forms, where the Mode picks both the database query and the
 * title, the create button and the notice. From the list the user can open one form, create a new
 * form from a template, or delete or send the forms ticked in the adapter after confirming.
 * createInstance sets mode, task and listener straight on the fields. getMeasureForms is the
 * single source of list data: it runs on first build, again after each confirmed bulk action, and
 * whenever the "farmpilot.measureform.sent." broadcast arrives. The receiver for that broadcast is
 * registered in onCreateView and unregistered in onDestroyView.
 */
package de.garbenor.farmpilot.app.measureform;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.enums.TaskStatus;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureForm;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormTemplate;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.utils.DialogFragmentUtil;

import java.util.ArrayList;
import java.util.List;

public class MeasureFormOverviewFragment extends DialogFragment {
    /**
     * FOR_SPECIFIC_TASK needs a non-null task, because both its title and its query read it; the
     * other modes work with a null task.
     */
    public enum Mode {
        FOR_SPECIFIC_TASK,
        WITHOUT_TASK_REFERENCE,
        UNSENDED_WITHOUT_TASK_REFERENCE,
        UNSENDET_WITH_ANY_TASK_REFERENCE,
        UNSENDET
    }

    /**
     * Action codes for showDialog; any value other than DELETE_ACTION is handled as a send.
     */
    private static int DELETE_ACTION = 1;
    private static int SEND_ACTION = 2;

    public final static String TAG = MeasureFormOverviewFragment.class.getName();

    private Task task;

    private Mode mode;

    private MeasureFormOverviewListener listener;
    /**
     * Stays null until onCreateView runs; the broadcast receiver checks for this before
     * refreshing.
     */
    MeasureFormOverviewAdapter adapter;
    CheckBox selectAllCheckbox;

    /**
     * One receiver per fragment instance, so the registration in onCreateView and the
     * unregistration in onDestroyView act on the same object.
     */
    MeasureFormSentReceiver boradcastReceiver = new MeasureFormSentReceiver();

    public static MeasureFormOverviewFragment createInstance(Mode mode, Task task, MeasureFormOverviewListener listener){
        MeasureFormOverviewFragment fragment = new MeasureFormOverviewFragment();
        // The listener is called from the create flow and on row taps without a null check, so it
        // must be non-null before the user interacts.
        fragment.listener = listener;
        fragment.task = task;
        fragment.mode = mode;
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after the dialog exists, so the helper can resize its window to fullscreen on
        // phones.
        DialogFragmentUtil.Companion.onStartShowFullscreenIfPhone(getDialog());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        // Phones get a plain Dialog with the fullscreen style; other devices keep the default
        // DialogFragment dialog.
        if(AppStatus.getInstance().isPhone()){
            dialog = new Dialog(getActivity(), R.style.fullScreenDialog);
        } else {
            dialog = super.onCreateDialog(savedInstanceState);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Registered on every view creation with the inflater's context; each matching broadcast
        // reloads the list through MeasureFormSentReceiver.
        inflater.getContext().registerReceiver(boradcastReceiver, new IntentFilter("farmpilot.measureform.sent."));

        // getDialog is null when the fragment is shown embedded; window features must be requested
        // before the dialog gets its content, so the title bar is removed here.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        View view = inflater.inflate(R.layout.measure_form_overview, container, false);

        TextView title = (TextView) view.findViewById(R.id.measure_form_overview_title);

        if(mode == Mode.FOR_SPECIFIC_TASK) {

            // The task line follows the title on its own line, e.g. sequence number 3 and
            // description "Spraying" give "...\n3 - Spraying".
            title.setText(getString(R.string.measure_form_overview_title_of_task) + "\n" + task.getSequenceNumber() + " - " + task.getDescription());
        } else if(mode == Mode.UNSENDED_WITHOUT_TASK_REFERENCE || mode == Mode.UNSENDET_WITH_ANY_TASK_REFERENCE){
            title.setText(R.string.measure_form_overview_title_unsended_forms);
        } else {
            title.setText(R.string.measure_form_overview_title_without_task);
        }

        final LinearLayout selectAllLayout = (LinearLayout) view.findViewById(R.id.measure_form_overview_select_all_layout);

        Button create = (Button) view.findViewById(R.id.measure_form_overview_create);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the template picker, which gets the task's id ref, or null when there is
                // no task; once a template is picked, the listener receives it and this dialog
                // closes.
                MeasureFormHandler.getInstance().selectMeasureFormTemplate(getActivity(), new MeasureFormHandler.OnTemplateSelectedListener() {
                    @Override
                    public String getTaskRefId() {
                        if (task == null)
                            return null;
                        return task.getIdRef();
                    }

                    @Override
                    public void onMeasureFormTemplateSelected(MeasureFormTemplate template) {
                        listener.onTemplateSelected(template);
                        MeasureFormOverviewFragment.this.getDialog().dismiss();
                    }
                }, false);
            }

        });

        View close = view.findViewById(R.id.measure_form_overview_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeasureFormOverviewFragment.this.getDialog().dismiss();
            }

        });

        // A finished task keeps the create button visible but disabled and greyed out.
        if(task != null && task.getStatusEnum() == TaskStatus.FINISHED) {
            create.setEnabled(false);
            create.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_light));
        }

        TextView notice = (TextView) view.findViewById(R.id.measure_form_overview_notice);

        ListView listView = (ListView) view.findViewById(R.id.measure_form_overview_list);

        final List<MeasureForm> forms = getMeasureForms();

        // The two unsent modes hide create and show the notice; INVISIBLE keeps the space they use
        // in the layout.
        if(mode == Mode.UNSENDED_WITHOUT_TASK_REFERENCE || mode == Mode.UNSENDET_WITH_ANY_TASK_REFERENCE){
            create.setVisibility(View.INVISIBLE);
            notice.setVisibility(View.VISIBLE);
        } else {
            create.setVisibility(View.VISIBLE);
            notice.setVisibility(View.INVISIBLE);
        }

        // The select-all row is hidden only when a task is set and it has at most one form;
        // without a task it stays even for an empty list.
        if(forms.size() <= 1 && task != null){
            selectAllLayout.setVisibility(View.INVISIBLE);
        }

        adapter = new MeasureFormOverviewAdapter(MainActivity.getInstance(), forms, task);
        listView.setAdapter(adapter);

        // A row tap opens a single form and closes the dialog; ticking forms for bulk actions is
        // tracked separately inside the adapter.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               listener.onFormSelected(adapter.getItem(position));
               MeasureFormOverviewFragment.this.getDialog().dismiss();
            }
        });

        selectAllCheckbox = (CheckBox) view.findViewById(R.id.measure_form_overview_overview_select_all_check);
        // After each confirmed action the box is reset to unchecked, which also runs this listener
        // and clears every selection in the adapter.
        selectAllCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
                if(!isChecked){
                    adapter.unselectAll();
                } else {
                    adapter.selectAll();
                }
            }
        });

        Button delete = (Button) view.findViewById(R.id.measure_form_overview_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both delete and send pass the adapter's current selection to showDialog, which
                // does nothing when nothing is selected.
                showDialog(adapter.getSelectedForms(), DELETE_ACTION, adapter, selectAllLayout);
            }

        });

        Button send = (Button) view.findViewById(R.id.measure_form_overview_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(adapter.getSelectedForms(), SEND_ACTION, adapter, selectAllLayout);
            }

        });

        return view;
    }

    /**
     * Maps each of the five Mode values to its query on the productive DAO factory and queries
     * afresh on every call; the default branch returns an empty list.
     */
    private List<MeasureForm> getMeasureForms(){

        switch (mode) {
            case FOR_SPECIFIC_TASK: {
                return DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao()
                        .getAllMeasureFormsWithTaskReference(task);
            }
            case WITHOUT_TASK_REFERENCE: {
                return DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao()
                        .getAllMeasureFormsWithoutTaskReference();
            }
            case UNSENDET_WITH_ANY_TASK_REFERENCE: {
                return DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao()
                        .getAllMeasureFormsNotSubmittedWithAnyTaskReference();
            }
            case UNSENDED_WITHOUT_TASK_REFERENCE: {
                return DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao()
                        .getAllMeasureFormsNotSubmittedWithoutTaskReference();
            }
            case UNSENDET: {
                return DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao()
                        .getAllMeasureFormsNotSubmitted();
            }
            default:
				return new ArrayList<>();
        }
    }

    /**
     * The list is cast to ArrayList and later cloned, so the adapter's selection must be an
     * ArrayList. A null or empty selection returns with no dialog. Otherwise a confirmation that
     * cannot be cancelled lists the template names of the selected forms.
     */
    private void showDialog(List<MeasureForm> list, final int action, final MeasureFormOverviewAdapter adapter, final LinearLayout selectAllLayout){
        final ArrayList<MeasureForm> selectedForms = (ArrayList<MeasureForm>) list;

        if(selectedForms == null || selectedForms.size() <= 0)
            return;

        FarmpilotDialogBuilder dialogBuilder = new FarmpilotDialogBuilder(getActivity());

        if(action == DELETE_ACTION){
            dialogBuilder.setTitle(getActivity().getString(R.string.alertDeleteFormsTitle));
            dialogBuilder.setMessage(getActivity().getString(R.string.alertDeleteFormsMsg)+"\n\n"+getSelectedFormsTitles(selectedForms));
        } else {
            dialogBuilder.setTitle(getActivity().getString(R.string.alertSendFormsTitle));
            dialogBuilder.setMessage(getActivity().getString(R.string.alertSendFormsMsg)+"\n\n"+getSelectedFormsTitles(selectedForms));
        }
        dialogBuilder.setCancelable(false);

        dialogBuilder.addButton(getActivity().getString(R.string.alertNo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialogBuilder.addButton(getActivity().getString(R.string.alertYes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Collects the forms that were already submitted during a send, so they can be
                // reported instead of sent again.
                ArrayList<MeasureForm> submittedForms = new ArrayList<MeasureForm>();

                @SuppressWarnings("unchecked")
                ArrayList<MeasureForm> copy = (ArrayList<MeasureForm>)selectedForms.clone();

                for (MeasureForm measureForm : copy) {
                    // Delete removes every selected form. Send submits only NOT_SUBMITTED forms,
                    // e.g. three selected forms with one already submitted means two sends and one
                    // entry in submittedForms.
                    if(action == DELETE_ACTION) {
                        MeasureFormHandler.getInstance().deleteMeasureForm(measureForm);
                    } else {
                        if(measureForm.getSubmittedStatusEnum() == MeasureForm.SubmittedStatusEnum.NOT_SUBMITTED) {
                            sendForm(measureForm);
                        } else {
                            submittedForms.add(measureForm);
                        }
                    }
                }

                // After the loop the list is queried again and handed to the adapter, and the
                // select-all box is unchecked before the view is refreshed.
                List<MeasureForm> updatedForms = getMeasureForms();
                adapter.updateForms(updatedForms);
                selectAllCheckbox.setChecked(false);
                adapter.notifyDataSetChanged();

                // Once the refreshed list is empty and a task is set, the select-all row is
                // hidden.
                if(updatedForms.size() <= 0 && task != null){
                    selectAllLayout.setVisibility(View.INVISIBLE);
                }

                // When some forms had already been submitted, an info dialog lists their names;
                // the confirmation dialog is dismissed on both branches.
                if(submittedForms.size() > 0){
                    FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(getActivity());
                    builder.setTitle(MeasureFormOverviewFragment.this.getActivity().getString(R.string.alertSendSubmittedFormsTitle));
                    builder.setMessage(MeasureFormOverviewFragment.this.getActivity().getString(R.string.alertSendSubmittedFormsMsg)+"\n\n"+getSelectedFormsTitles(submittedForms));
                    builder.addButton(MeasureFormOverviewFragment.this.getActivity().getString(R.string.alertOk), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }


            }
        });
        dialogBuilder.create().show();
    }

    /**
     * Builds one line per form, each ending in a newline, and an empty list yields "". The
     * template is looked up by the form's own template GUID and task id ref. When no template is
     * found, the missing-template string takes its place, e.g. two forms with one template missing
     * give "Name\n<replacement>\n".
     */
    private String getSelectedFormsTitles(List<MeasureForm> list){
        String str = "";

        ArrayList<MeasureForm> selectedForms = (ArrayList<MeasureForm>) list;

        for (MeasureForm measureForm : selectedForms) {
            MeasureFormTemplate template = DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormTemplateDao()
                    .getTemplate(measureForm.getTemplateGuid(), measureForm.getTaskIdRef());
            if(template != null) {
                str += template.getName() + "\n";
            } else {
                str += getResources().getString(R.string.measure_form_missing_template_name_replacement) + "\n";
            }
        }

        return str;
    }

    private void sendForm(MeasureForm measureForm){
        // Here the template lookup uses this fragment's task, not the form's own task ref. The
        // submit callback ignores the outcome; the list is brought up to date by the re-query in
        // showDialog and by the sent broadcast.
        MeasureFormTemplate template = DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormTemplateDao().getTemplate(measureForm.getTemplateGuid(), task);
        MeasureFormHandler.getInstance().submitMeasureForm(measureForm, template, new MeasureFormHandler.OnMeasureFormSubmittedListener() {
            @Override
            public void onSubmit(MeasureForm form, boolean success) {
                //do nothing
            }
        });
    }

    /**
     * Each callback is followed by this dialog being dismissed: onTemplateSelected after a
     * template is picked via create, onFormSelected after a row tap.
     */
    public interface MeasureFormOverviewListener {
        public void onTemplateSelected(MeasureFormTemplate template);
        public void onFormSelected(MeasureForm measureForm);
    }

    class MeasureFormSentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before the view and adapter exist are ignored.
            if(adapter != null) {
                adapter.updateForms(getMeasureForms());
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView; it is skipped when the fragment no longer
        // has a context.
        if(getContext() != null) {
            getContext().unregisterReceiver(boradcastReceiver);
        }
    }
 }
