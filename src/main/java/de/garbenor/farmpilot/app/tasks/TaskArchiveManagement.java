/*
 * Dialog for copying the productive customer data into an archive database and for clearing that
 * archive. On creation it shows the customer, farm and partfield counts of both databases side by
 * side. Saving dismisses the dialog and copies in the background behind a loading indicator, while
 * deleting clears the archive at once and refreshes the counts. On phones the dialog is
 * fullscreen.
 */
package de.garbenor.farmpilot.app.tasks;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.utils.DialogFragmentUtil;
import de.garbenor.farmpilot.app.utils.TaskUtil;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;

public class TaskArchiveManagement extends DialogFragment {

    /**
     * Shared instance: callers of getInstance all receive this one fragment.
     */
    private static TaskArchiveManagement myFragment;
    private TextView customer_db_set_customer, customer_db_set_farm, customer_db_set_partfield;
    private TextView customer_db_mem_customer, customer_db_mem_farm, customer_db_mem_partfield;

    public static TaskArchiveManagement getInstance() {
        // Created lazily on the first request; later calls return the same object, whose view
        // fields are replaced each time its view is recreated.
        if (myFragment == null) {
            myFragment = new TaskArchiveManagement();
        }

        return myFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogFragmentUtil.Companion.onStartShowFullscreenIfPhone(getDialog());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Phones get a plain Dialog with the fullscreen style, and onStart then applies the phone
        // fullscreen handling to it.
        if (AppStatus.getInstance().isPhone()) {
            return new Dialog(getContext(), R.style.fullScreenDialog);
        }

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            // The title feature must be requested before the window gets content. When the
            // fragment is embedded rather than shown as a dialog, getDialog is null and this step
            // is skipped.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        View view = inflater.inflate(R.layout.fragment_archive_management, container, false);

        customer_db_set_customer = (TextView) view.findViewById(R.id.customer_db_set_customer);
        customer_db_set_farm = (TextView) view.findViewById(R.id.customer_db_set_farm);
        customer_db_set_partfield = (TextView) view.findViewById(R.id.customer_db_set_partfield);

        customer_db_mem_customer = (TextView) view.findViewById(R.id.customer_db_mem_customer);
        customer_db_mem_farm = (TextView) view.findViewById(R.id.customer_db_mem_farm);
        customer_db_mem_partfield = (TextView) view.findViewById(R.id.customer_db_mem_partfield);

        Button customer_db_button_save = (Button) view.findViewById(R.id.customer_db_button_save);
        Button customer_db_button_delete = (Button) view.findViewById(R.id.customer_db_button_delete);
        Button button_close = (Button) view.findViewById(R.id.button_close);

        // Both count sets are filled only after the lookups above, because these helpers write
        // into those fields.
        getCurrentTaskSetStatistik();
        getCurrentSavedData();

        customer_db_button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing first means completion is reported only by toast, and this dialog's
                // counts are not refreshed after saving.
                dismiss();

                AppLocalBroadcaster.broadcastShowLoadingStatusDialogIntent();

                AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        TaskUtil.copyAllDataToArchive();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void data) {
                        AppLocalBroadcaster.broadcastHideLoadingStatusDialogIntent();
                        // The fragment is already dismissed here, so the toast takes its context
                        // and text from MainActivity.
                        Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.customer_manage_toast_data_are_saved), Toast.LENGTH_SHORT).show();
                    }
                };

                myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        customer_db_button_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike saving, clearing runs on the UI thread before returning. Both count sets
                // are then re-read so the archive column shows the cleared state.
                TaskUtil.clearArchive();
                getCurrentTaskSetStatistik();
                getCurrentSavedData();
                Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.customer_manage_toast_data_are_deleted), Toast.LENGTH_SHORT).show();
            }
        });

        button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses this fragment instance.
                dismiss();
            }
        });

        return view;
    }

    private void getCurrentTaskSetStatistik() {
        // Counts come from the productive database and are shown with a leading space, e.g. a
        // count of 12 displays as " 12".
        customer_db_set_customer.setText(" " + DaoFactoryIsoXml.getInstanceProductive().getExtendedCustomerDao().getCount());
        customer_db_set_farm.setText(" " + DaoFactoryIsoXml.getInstanceProductive().getExtendedFarmDao().getCount());
        customer_db_set_partfield.setText(" " + DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldDao().getCount());
    }

    private void getCurrentSavedData() {
        // Same three counts, read from the archive database instance.
        customer_db_mem_customer.setText(" " + DaoFactoryIsoXml.getInstanceArchive().getExtendedCustomerDao().getCount());
        customer_db_mem_farm.setText(" " + DaoFactoryIsoXml.getInstanceArchive().getExtendedFarmDao().getCount());
        customer_db_mem_partfield.setText(" " + DaoFactoryIsoXml.getInstanceArchive().getExtendedPartfieldDao().getCount());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
