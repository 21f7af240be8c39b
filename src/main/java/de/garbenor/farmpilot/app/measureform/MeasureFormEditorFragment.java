/*
 * Shows one measure form, rendered by MeasureFormBuilder into a layout, and lets the user submit,
 * save, clear, delete or print it. The static factories set it up in one of three ways: forced
 * geofence input with back navigation blocked and submit only, a standalone form, or a form tied
 * to a task with a callback and an optional read-only start. onCreateView builds the form, then
 * hides or grays buttons by submission status, form kind, read-only flag and customer. Submissions
 * go through MeasureFormHandler, whose listener runs the callback and closes the dialog. The
 * submit paths set isSubmitted and onDestroy sets isDestroyed; onDestroy reads isSubmitted to
 * decide whether to save, auto-submit or show a toast.
 */
package de.garbenor.farmpilot.app.measureform;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.enums.CustomerIdentification;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureForm;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormTemplate;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.tasks.TaskHandler;
import de.garbenor.farmpilot.app.utils.KeyboardUtil;

public class MeasureFormEditorFragment extends DialogFragment {
    MeasureFormTemplate template;
    /**
     * Assigned only in the static factories, not in a constructor or from saved state, so the
     * fragment has to be created through them.
     */
    private MeasureFormBuilder builder;

    LinearLayout formRoot;

    Button submitButton;
    Button saveButton;
    Button discardButton;
    Button deleteButton;

    Context context;
    private Task task;
    /**
     * Starts the editor with its button bar hidden and an overlay over the form; the add-measure
     * button clears it here and in the builder.
     */
    boolean isReadOnly;
    /**
     * Set only by the geofence factory. It picks the geofence title and submit path and hides
     * save, delete and discard.
     */
    boolean isForceUserInput = false;

    /**
     * Set as soon as a submit is started, not when it succeeds, and also when the form is found
     * already submitted. onDestroy uses it to skip auto-submit and the saved toast.
     */
    private boolean isSubmitted = false;
    /**
     * Set at the start of onDestroy so a submit listener that fires afterwards does not call close
     * on a fragment that is going away.
     */
    private boolean isDestroyed = false;
    private String logID;
    private String measureFormType;

    /**
     * Only the task factory sets this; in the other cases it stays null, hence the null checks
     * before use.
     */
    private TaskHandler.RequiredFormSubmittedCallback callback;

    /**
     * Blocks back navigation in MainActivity until a successful geofence submit re-enables it in
     * submitGeoFenceForm.
     */
    public static MeasureFormEditorFragment createInstanceForceUserInput(MeasureFormTemplate template, MeasureForm measuredForm, Context context, String logID, String measureFormType) {
        MeasureFormEditorFragment editorFragment = new MeasureFormEditorFragment();
        editorFragment.builder = MeasureFormBuilder.createInstanceWithoutTaskReference(template, measuredForm, context);
        editorFragment.context = context;
        editorFragment.template = template;
        editorFragment.isForceUserInput = true;
        editorFragment.logID = logID;
        editorFragment.measureFormType = measureFormType;
        MainActivity.getInstance().setnavigateBackAllowed(false);
        return editorFragment;
    }

    public static MeasureFormEditorFragment createInstanceWithoutTaskReference(MeasureFormTemplate template, MeasureForm measuredForm, Context context) {
        MeasureFormEditorFragment editorFragment = new MeasureFormEditorFragment();
        editorFragment.builder = MeasureFormBuilder.createInstanceWithoutTaskReference(template, measuredForm, context);
        editorFragment.context = context;
        editorFragment.template = template;

        return editorFragment;
    }

    /**
     * Same as the six-argument overload with isReadOnly false.
     */
    public static MeasureFormEditorFragment createInstanceWithTaskReference(MeasureFormTemplate template, MeasureForm measuredForm, Context context, Task task
            , TaskHandler.RequiredFormSubmittedCallback callback) {
        return MeasureFormEditorFragment.createInstanceWithTaskReference(template, measuredForm, context, task, callback, false);
    }

    public static MeasureFormEditorFragment createInstanceWithTaskReference(MeasureFormTemplate template, MeasureForm measuredForm, Context context, Task task
            , TaskHandler.RequiredFormSubmittedCallback callback, boolean isReadOnly) {

        MeasureFormEditorFragment editorFragment = new MeasureFormEditorFragment();
        editorFragment.isReadOnly = isReadOnly;
        editorFragment.builder = MeasureFormBuilder.createInstanceWithTaskReference(template, measuredForm, context, task, callback, isReadOnly);
        editorFragment.task = task;
        editorFragment.context = context;
        editorFragment.template = template;
        editorFragment.callback = callback;

        return editorFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // getDialog returns null when the fragment is embedded rather than shown as a dialog. The
        // title feature must be requested before content is set.
        if (getDialog() != null)
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final View view = inflater.inflate(R.layout.measure_form_editor, container, false);

        formRoot = view.findViewById(R.id.measure_form_editor_root);

        TextView title = view.findViewById(R.id.measure_form_editor_title);
        // The geofence title takes priority, even when a task is present.
        if (isForceUserInput) {
            title.setText(R.string.measure_form_editor_title_geofence);
        } else if (task != null) {
            title.setText(getString(R.string.measure_form_editor_title_of_task) +
                    " " + task.getSequenceNumber() + " - " + task.getDescription());
        } else {
            title.setText(R.string.measure_form_editor_title_without_task);
        }

        // Without a form, only the title is shown: no listeners are attached and no form is built.
        if (builder.getMeasureForm() == null) {
            return view;
        }

        submitButton = view.findViewById(R.id.measure_form_editor_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isForceUserInput) {
                    submitGeoFenceForm();
                } else {
                    saveAndSubmitForm();
                }
            }
        });

        saveButton = view.findViewById(R.id.measure_form_editor_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes first and saves afterwards. For non-CLARIANT customers onDestroy also
                // calls saveMeasureForm.
                close();
                builder.saveMeasureForm();
                Toast.makeText(context, context.getString(R.string.measure_form_editor_saved_toast), Toast.LENGTH_SHORT).show();
            }
        });

        discardButton = view.findViewById(R.id.measure_form_editor_discard);
        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing is done entirely by the builder; the layout argument is passed through
                // as is.
                clearFormContents(formRoot);
            }
        });

        deleteButton = view.findViewById(R.id.measure_form_editor_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        Button printButton = view.findViewById(R.id.measure_form_print);
        printButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                builder.printMeasureForm();
            }
        });

        // The fields are built into formRoot only after all listeners are attached.
        builder.createMeasureFormByXML(formRoot);

        // This local variable shadows the field; the field is set only in the branch below.
        // PENDING counts as submitted, just like SUBMITTED.
        boolean isSubmitted =
                builder.getMeasureForm().getSubmittedStatusEnum() == MeasureForm.SubmittedStatusEnum.SUBMITTED
                        || builder.getMeasureForm().getSubmittedStatusEnum() == MeasureForm.SubmittedStatusEnum.PENDING;
        // A template counts as coming from a task only when it carries a task reference ID.
        boolean isTemplateFromTask = template != null && template.getTaskRefId() != null;

        // geofence forms can only be submitted
        if(isForceUserInput){
            saveButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            discardButton.setVisibility(View.GONE);
        }

        // ground sample forms can't be saved or deleted here
        if(builder.isGroundSampleForm()){
            saveButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }


        // Example: a device form with status PENDING gets the overlay and all four buttons
        // disabled and grayed, and the field isSubmitted becomes true so onDestroy shows no saved
        // toast. Forms from task templates stay editable even when submitted.
        if (!isTemplateFromTask && isSubmitted) {
            // disable submit and remove button if task was from device and measureform was already submitted
            disableForm(view);
            this.isSubmitted = true;
            submitButton.setEnabled(false);
            submitButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_light));
            saveButton.setEnabled(false);
            saveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_light));
            discardButton.setEnabled(false);
            discardButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_light));
            deleteButton.setEnabled(false);
            deleteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_light));

        }

        // Read-only replaces the whole editor bar with the add-measure bar. Tapping it clears both
        // read-only flags, swaps the bars back and removes the overlay; buttons disabled above
        // stay disabled.
        if(isReadOnly){
            final View editorButtonBar = view.findViewById(R.id.measure_form_editor_buttons);
            editorButtonBar.setVisibility(View.GONE);

            disableForm(view);

            final LinearLayout addMeasureformButtonBar = view.findViewById(R.id.measure_form_add_measure_bar);
            addMeasureformButtonBar.setVisibility(View.VISIBLE);

            Button addMeasureformButton = view.findViewById(R.id.measure_form_add_measure_button);
            addMeasureformButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isReadOnly = false;
                    builder.isReadOnly = false;

                    editorButtonBar.setVisibility(View.VISIBLE);
                    addMeasureformButtonBar.setVisibility(View.GONE);

                    enableDisabledForm(view);
                }
            });
        }

        // CLARIANT users get no save button; onDestroy submits their valid forms instead.
        if (CustomerIdentification.getFarmpilotCustomerIdentification() == CustomerIdentification.CLARIANT) {
            saveButton.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Refreshes the form XML from the inputs, then submits with the geofence log ID and form type.
     * On success it clears the stored geofence violation, allows back navigation again, notifies
     * the callback and closes. isSubmitted is set right after the call, before the result is
     * known.
     */
    private void submitGeoFenceForm() {
        builder.updateXMLAndCheckRequirdFilled();
        final MeasureForm measureForm = builder.getMeasureForm();
        MeasureFormHandler.getInstance().submitMeasureFormGeoFence(measureForm, new MeasureFormHandler.OnMeasureFormSubmittedListener() {
            @Override
            public void onSubmit(MeasureForm measuredForm, boolean formWasSubmitted) {
                if (formWasSubmitted) {

                    MyApplicationContext.getSharedPreferencesHandler().setGeofenceViolation(false);

                    MainActivity.getInstance().setnavigateBackAllowed(true);
                    if (callback != null) {
                        callback.onFormSubmitted(measureForm);
                    }
                    close();
                    Toast.makeText(context, context.getString(R.string.measure_form_editor_submitted_toast), Toast.LENGTH_SHORT).show();
                }
            }
        }, logID, measureFormType);

        this.isSubmitted = true;
    }

    /**
     * Saves locally before submitting so the form is stored even if the submit does not complete.
     */
    private void saveAndSubmitForm() {

        // Save Local
        builder.saveMeasureForm();
        final MeasureForm measureForm = builder.getMeasureForm();

        // go Submit
        MeasureFormHandler.getInstance().submitMeasureForm(measureForm, template, new MeasureFormHandler.OnMeasureFormSubmittedListener() {
            @Override
            public void onSubmit(MeasureForm measuredForm, boolean formWasSubmitted) {
                if (formWasSubmitted) {
                    if (callback != null) {
                        callback.onFormSubmitted(measureForm);
                    }
                    // onDestroy can call this method for CLARIANT, so by the time the listener
                    // runs the fragment may already be gone and must not close again.
                    if (!isDestroyed) {
                        close();
                    }
                    Toast.makeText(context, context.getString(R.string.measure_form_editor_submitted_toast), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Set right after the call, so a later onDestroy will not auto-submit a second time.
        this.isSubmitted = true;
    }

    /**
     * The confirmation cannot be dismissed by tapping outside. Yes closes the editor first, then
     * deletes the form through MeasureFormHandler.
     */
    private void showDeleteDialog() {
        FarmpilotDialogBuilder alertDialogBuilder = new FarmpilotDialogBuilder(getActivity());

        alertDialogBuilder.setTitle(getActivity().getString(R.string.alertDeleteOneFormTitle));
        alertDialogBuilder.setMessage(getActivity().getString(R.string.alertDeleteOneFormMsg));
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.addButton(getActivity().getString(R.string.alertNo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.addButton(getActivity().getString(R.string.alertYes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                close();
                MeasureFormHandler.getInstance().deleteMeasureForm(builder.getMeasureForm());
            }
        });
        alertDialogBuilder.create().show();
    }

    private void disableForm(View view) {
        // make touch events unaddressable for views behind the touchCatcher (to prevent further taps while disabled)
        View touchCatcher = (View) view.findViewById(R.id.disableOverlayTouchCatcher);
        touchCatcher.setVisibility(View.VISIBLE);
        // The empty listener makes the overlay clickable, so it consumes taps instead of passing
        // them to the form underneath.
        touchCatcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // display gray translucent color
        View colorOverlay = view.findViewById(R.id.disableOverlayColor);
        colorOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes disableForm by hiding both overlay views; the button states are left as they are.
     */
    private void enableDisabledForm(View view) {

        View touchCatcher = view.findViewById(R.id.disableOverlayTouchCatcher);
        touchCatcher.setVisibility(View.GONE);

        View colorOverlay = view.findViewById(R.id.disableOverlayColor);
        colorOverlay.setVisibility(View.GONE);
    }

    /**
     * Hides the keyboard, then removes the editor through the activity's back handling rather than
     * dismissing the dialog directly.
     */
    private void close() {
        KeyboardUtil.hideKeyboard(getActivity());
        getActivity().onBackPressed();
    }

    @Override
    public void onDestroy() {
        isDestroyed = true;
        // For CLARIANT, a form is submitted automatically when the dialog goes away, but only if
        // it is valid and no submit has been started yet.
        if (CustomerIdentification.getFarmpilotCustomerIdentification() == CustomerIdentification.CLARIANT) {
            // submit a valid form that wasn't submitted yet
            if (!isSubmitted && MeasureFormHandler.getInstance().isMeasureFormValid(builder.getMeasureForm())) {
                saveAndSubmitForm();
            }
        } else if (builder.getMeasureForm() != null) {
            //normal customer
            builder.saveMeasureForm();
            // The toast appears only for forms still NOT_SUBMITTED and not just sent, so a
            // submitted form shows the submitted toast instead.
            if (!isSubmitted && builder.getMeasureForm().getSubmittedStatusEnum() == MeasureForm.SubmittedStatusEnum.NOT_SUBMITTED) {
                Toast.makeText(context, R.string.measure_form_editor_saved_toast, Toast.LENGTH_SHORT).show();
            }
        }
        super.onDestroy();
    }

    /**
     * Delegates to the builder; the layout parameter is not read here.
     */
    private void clearFormContents(LinearLayout formRoot) {
        builder.clearForm();
    }
}
