/*
 * Shows a dialog that lists KML layers to download. When its view is created, it binds the
 * RecyclerView, attaches a new KmlDownloadAdapter (which already lists saved files) and asks the
 * server for the layer list. A successful reply is parsed from a JSON array into KmlFile objects
 * and handed to the adapter, while a failed or unexpected reply closes the dialog. On phones the
 * dialog is full screen, and every dismissal is reported to an optional listener.
 */
package de.garbenor.farmpilot.app.map.kml;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.KmlFile;
import de.garbenor.farmpilot.app.utils.DialogFragmentUtil;
import de.garbenor.farmpilot.app.utils.JSONUtils;
import de.garbenor.farmpilot.app.utils.broadcaster.ServerConnector;

import java.util.ArrayList;
import java.util.List;

public class KmlDownloadFragment extends DialogFragment {

	private static final String LOGTAG = KmlDownloadFragment.class.getName();

	@BindView(R.id.list)
	RecyclerView list;

	KmlDownloadAdapter adapter;

	/**
	 * Reused for each server reply: it is cleared and refilled, then passed to the adapter as the
	 * same list object.
	 */
	List<KmlFile> filesOnServer = new ArrayList<>();

	OnDialogDismissedListener listener;

	@OnClick(R.id.closeView)
	void onCloseClicked(){
		dismiss();
	}

	public void setOnDialogDismissedListener(OnDialogDismissedListener listener){
	    this.listener = listener;
    }

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Title removal must be requested before the dialog's content is set; getDialog is null
		// when the fragment is not shown as a dialog.
		if (getDialog() != null) {
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}

		View view = inflater.inflate(R.layout.kml_download_fragment,container,false);
		ButterKnife.bind(this,view);

		initList();

		return view;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		if(AppStatus.getInstance().isPhone()){
			return new Dialog(getActivity(), R.style.fullScreenDialog);
		}
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		DialogFragmentUtil.Companion.onStartShowFullscreenIfPhone(getDialog());
	}

	private void initList() {
		list.setLayoutManager(new LinearLayoutManager(getContext()));
		adapter = new KmlDownloadAdapter();
		list.setAdapter(adapter);

		getLayerListFromServer();
	}

	private void getLayerListFromServer() {

		// Only a reply whose functionName contains "0" is treated as the layer list; any other
		// reply goes through onFailure, which logs and closes the dialog.
		final ServerConnector.OnResultRecivedListener simpleResultListener = new ServerConnector.OnResultRecivedListener() {
			@Override
			public void onSuccess(String functionName, String method, String responseText) {
				if (functionName.contains("\"0\"")) {
					setFilesOnServer(responseText);
				} else {
					onFailure(null,null,null);
				}
			}

			@Override
			public void onFailure(String mainElement, String subElement, String message) {
				Log.w(getClass().getName(), "loading of layer list from server failed!");
				dismiss();
			}
		};
		ServerConnector.sendEventAndBlockUi(JSONUtils.createGetGetMapLayerListJSON(), simpleResultListener, MainActivity.getInstance(), ServerConnector.DEFAULT_TIME_TO_RETRY_MS, true);
	}

	/**
	 * Expects a JSON array of objects with mapLayerName, mapLayerDescription and urlHash, and
	 * turns each into a new KmlFile. Example:
	 * [{"mapLayerName":"A","mapLayerDescription":"","urlHash":"h1"}] gives one file named A with
	 * hash h1, shown with its detail line hidden.
	 */
	private void setFilesOnServer(String response) {
		filesOnServer.clear();
		JsonParser parser = new JsonParser();
		JsonArray jsonArray = (JsonArray) parser.parse(response);
		for (JsonElement item : jsonArray) {
			JsonObject jsonObject = item.getAsJsonObject();
			KmlFile kmlFile = new KmlFile();
			kmlFile.setName(jsonObject.get("mapLayerName").getAsString());
			kmlFile.setDescription(jsonObject.get("mapLayerDescription").getAsString());
			kmlFile.setUrlHash(jsonObject.get("urlHash").getAsString());
			filesOnServer.add(kmlFile);
		}

		adapter.setFilesOnServer(filesOnServer);
	}

	/**
	 * The listener is notified after the base dismissal handling; a missing listener is simply
	 * skipped.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if(listener!=null){
		    listener.onDismissd();
		}
	}

	/**
	 * Lets the owner react once the dialog has closed, whatever closed it.
	 */
	public interface OnDialogDismissedListener{
	    void onDismissd();
    }
}
