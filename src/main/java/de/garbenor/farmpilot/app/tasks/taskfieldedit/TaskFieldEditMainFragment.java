/*
 * Shows a dialog of edit actions for the task currently open in the details view. The actions are
 * closing, opening the pile editor, opening the access/exit editor, or editing the task's comment.
 * onCreate takes the task from TaskHandler before onCreateView wires the buttons, so every handler
 * works on that one task. Saving a comment writes it into the task and updates the task through
 * the productive DAO. It then sends three notifications: a package-scoped broadcast, a local
 * tasks-changed broadcast carrying the task's id, and a broadcast to the service with the task set
 * id, task id and new text.
 */
package de.garbenor.farmpilot.app.tasks.taskfieldedit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.tasks.TaskHandler;
import de.garbenor.farmpilot.app.tasks.UpdateInformation;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;

/**
 * Fragment for editing the task fields
 *
 */
public class TaskFieldEditMainFragment extends DialogFragment {

    @SuppressWarnings("unused")
    private static final String LOGTAG = TaskFieldEditMainFragment.class.getCanonicalName();

    private View rootView;


    private Task task;

    public TaskFieldEditMainFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // getDialog() is null when the fragment is not shown as a dialog, so the title bar is
        // removed only in the dialog case.
        if(getDialog() != null){
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // The view is not attached here; the dialog or container attaches the returned view. It
        // must be assigned before the init methods, which look up their buttons in rootView.
        rootView = inflater.inflate(R.layout.task_edit_field_main_frag, container, false);

        initFieldAccessExitButton();
        initAddPileButton();
        initCloseButton();
        initEditCommentButton();


        return rootView;
    }

    private void initCloseButton() {
        rootView.findViewById(R.id.task_edit_field_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });
    }

    private void initAddPileButton() {
        Button addPileButton = (Button) rootView.findViewById(R.id.add_pile);
        addPileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The dialog is closed first, then the pile editor replaces the main content
                // through the MainActivity singleton.
                dismiss();
                EditPileFragment appFragTaskDetails = new EditPileFragment();
                MainActivity.getInstance().showFragmentAsMainContent(appFragTaskDetails);
            }
        });
    }

    private void initEditCommentButton() {
        // The context is captured while the view is built; the handlers below run after dismiss()
        // and use this value instead of asking the fragment again.
        Context context = this.getContext();
        Button editCommentButton = (Button) rootView.findViewById(R.id.edit_comment);
        editCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {

                dismiss();

                // No parent is given because the view becomes the content of a new dialog.
                final View customView = LayoutInflater.from(context).inflate(R.layout.edit_comment_dialog, null, false);

                final EditText editText = (EditText) customView.findViewById(androidx.constraintlayout.widget.R.id.message);
                // The editor is prefilled with the task's current comment.
                editText.setText(task.getCommentAllocation());

                // The dialog is built on the MainActivity instance, since this fragment has
                // already been dismissed at this point.
                FarmpilotDialogBuilder farmpilotDialogBuilder = new FarmpilotDialogBuilder(MainActivity.getInstance());
                farmpilotDialogBuilder.setTitle(R.string.edit_comment);
                farmpilotDialogBuilder.setView(customView);
                farmpilotDialogBuilder.setDismissButtonDisplayed(true);
                farmpilotDialogBuilder.addButton(R.string.alertSave, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        EditText editText = (EditText) customView.findViewById(androidx.constraintlayout.widget.R.id.message);
                        final String commentText = editText.getText().toString();

                        // The order matters: the task is changed and saved before any listener is
                        // told about the change.
                        task.setCommentAllocation(commentText);

                        DaoFactoryIsoXml
                                .getInstanceProductive()
                                .getExtendedTaskDao().update(task);

                        Intent intent = new Intent();
                        intent.setAction("update.task.details.intent");
                        intent.setPackage("de.garbenor.farmpilot.app");
                        // The broadcast is limited to the app's own package and is skipped when no
                        // context was available.
                        if (context != null)context.sendBroadcast(intent);

                        UpdateInformation updateInformation = new UpdateInformation();

                        // Only this one task's id is reported as changed.
                        updateInformation.addChangedTask(task.getIdRef());

                        AppLocalBroadcaster.broadcastTasksChanged(updateInformation);
                        AppToServiceBroadcaster.editComment(AppStatus.getInstance().getTaskSetId(), task.getIdRef(), commentText);
                        dialog.dismiss();
                    }
                });
                farmpilotDialogBuilder.create().show();
                // Focus is requested after show() so the prefilled editor is active in the visible
                // dialog.
                editText.requestFocus();
            }
        });
    }

    private void initFieldAccessExitButton() {
        Button fieldAccessExit = (Button) rootView.findViewById(R.id.edit_access_exit);
        fieldAccessExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                dismiss();
                EditAccessExitFragment appFragTaskDetails = new EditAccessExitFragment();
                MainActivity.getInstance().showFragmentAsMainContent(appFragTaskDetails);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The task is read once; if the displayed task changes later, this dialog keeps editing
        // the one taken here.
        this.task = TaskHandler.getInstance().getTaskDisplayedInDetails();
    }

    @Override
    public void onResume() {

        super.onResume();
    }
}
