/*
 * Shows a dialog listing the SPC history of one part field. The part field id and task must be set
 * through the setters before the view is created. This is because onCreateView builds the layout,
 * title and OK button and then immediately sends the history request for partFieldId. When the
 * server answers, the JSON array is turned into entries and combined with all locally stored SPC
 * measures in an adapter for a one-column list. A failed request leaves the list empty, and
 * onResume resizes the window relative to the display each time the dialog returns.
 */
package de.garbenor.farmpilot.app.spc;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.SpcMeasure;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogFragment;
import de.garbenor.farmpilot.app.utils.JSONUtils;
import de.garbenor.farmpilot.app.utils.broadcaster.ServerConnector;

import java.util.ArrayList;
import java.util.List;

public class SpcDetailsDialog extends FarmpilotDialogFragment {

    RecyclerView spcList;
    Task task;

    public SpcDetailsDialog() {
        isAdaptiveLayout = true;
        setDismissButtonDisplayed(true);
    }

    String partFieldId;

    public void setPartFieldId(String value){
        partFieldId = value;
    }

    public void setTask(Task value){
        task = value;
    }

    @Override
    public void onResume() {
        super.onResume();
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        // Example: on a 1920 by 1080 display the window becomes 1536 pixels high and 1026 wide;
        // intValue drops any fraction.
        params.height = new Double(height*0.8).intValue();
        params.width = new Double(width*0.95).intValue();
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.spc_details_dialog, null, false);
        spcList = (RecyclerView) view.findViewById(R.id.spclist);
        setView(view);
        this.setTitle(this.getString(R.string.spc_details_dialog_title));
        this.addButton(this.getString(R.string.alertOk), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SpcDetailsDialog.this.getDialog().dismiss();
            }
        });
        // The request is sent on every view creation, so recreating the view fetches the history
        // again.
        startRequest();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * start request to server for SPC history list
     */
    private void startRequest() {
        ServerConnector.OnResultRecivedListener onResultRecivedListener = new ServerConnector.OnResultRecivedListener() {
            @Override
            public void onSuccess(String resultEvent, String url, String data) {
                // A JSON null body gives a null array, which the loop condition turns into an
                // empty list.
                SpcHistoryEntry[] spcHistoryEntrys = new Gson().fromJson(data, SpcHistoryEntry[].class);
                ArrayList<SpcHistoryEntry> finalList = new ArrayList<>();
                for (int i = 0; spcHistoryEntrys != null && i < spcHistoryEntrys.length; i++) {
                    finalList.add(spcHistoryEntrys[i]);
                }

                //Fetch SpecMeasures
                List<SpcMeasure> spcMeasures = DaoFactoryIsoXml.getInstanceProductive().getExtendedSpcMeasureDao().getAllMeasuresOrderedByOrderNrAsc();
                // task is passed through unchanged and is null if setTask was never called.
                SpcHistoryListAdapter spcHistoryListAdapter = new SpcHistoryListAdapter(spcMeasures, finalList, getContext(), task, getActivity());

                // A grid with span 1 lays the entries out as a single column.
                SpcDetailsDialog.this.spcList.setLayoutManager(new GridLayoutManager(SpcDetailsDialog.this.getActivity(), 1));
                SpcDetailsDialog.this.spcList.setAdapter(spcHistoryListAdapter);
            }

            // Failures are ignored, so the list never gets an adapter and stays empty.
            @Override
            public void onFailure(String resultEvent, String url, String data) {

            }
        };
        String jsonRequest = JSONUtils.createGetSpcHistory(partFieldId);
        // Uses the MainActivity instance rather than this dialog's activity as the host for the
        // request, with the default retry interval.
        ServerConnector.sendEventAndBlockUi(jsonRequest, onResultRecivedListener, MainActivity.getInstance(), ServerConnector.DEFAULT_TIME_TO_RETRY_MS, true);

    }
}
