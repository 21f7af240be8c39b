/*
 * A dialog that lists the KML layers through KmlManagementAdapter, with an add button that opens
 * KmlDownloadFragment and a close button. On phones it is shown full screen. The list is reloaded
 * on resume and after the download dialog is dismissed. On every dismissal it sends a
 * "kml.update.intent" broadcast limited to the app's package.
 */
package de.garbenor.farmpilot.app.map.kml;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.utils.DialogFragmentUtil;

public class KmlManagementFragment extends DialogFragment {

	@BindView(R.id.list)
	RecyclerView list;
	KmlManagementAdapter adapter;

	public KmlManagementFragment() {

	}

	@OnClick(R.id.add)
	void onAddClicked() {
		KmlDownloadFragment fragment = new KmlDownloadFragment();
		fragment.setOnDialogDismissedListener(new KmlDownloadFragment.OnDialogDismissedListener() {
			@Override
			public void onDismissd() {
				// Reloads the list after the download dialog closes, so newly added files appear.
				adapter.updateDatasetFromDB();
			}
		});
		fragment.show(MainActivity.getInstance().getSupportFragmentManager(), null);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

		if (AppStatus.getInstance().isPhone()) {
			// Phones get a dialog with the fullScreenDialog style. Other devices get the default
			// dialog.
			return new Dialog(getActivity(), R.style.fullScreenDialog);
		}

		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Called in onStart, when the dialog's window already exists.
		DialogFragmentUtil.Companion.onStartShowFullscreenIfPhone(getDialog());
	}

	@OnClick(R.id.close)
	void onCloseClicked() {
		dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Remove title if we are in a dialog
		if (getDialog() != null) {
			// requestFeature only works before content is added to the window, and onCreateView
			// runs before the dialog receives its content.
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}

		View v = inflater.inflate(R.layout.kml_management_fragment, container, false);
		// Binding has to come before initList, because binding is what sets the list field.
		ButterKnife.bind(this, v);

		initList();

		return v;
	}

	private void initList() {
		list.setLayoutManager(new LinearLayoutManager(getContext()));
		// The adapter's constructor already reads the files from the database.
		adapter = new KmlManagementAdapter();
		list.setAdapter(adapter);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// The broadcast is sent on every dismissal, whether through the close button or otherwise.
		broadcastKmlUpdate();
	}

	public void broadcastKmlUpdate() {

		Intent intent = new Intent();
		intent.setAction("kml.update.intent");
		// setPackage limits delivery to receivers in that package.
		intent.setPackage("de.garbenor.farmpilot.app");
		MainActivity.getInstance().sendBroadcast(intent);
	}

	@Override
	public void onResume() {
		super.onResume();

		// adapter was created in onCreateView, which runs before onResume. The reload picks up
		// changes made while the dialog was in the background.
		adapter.updateDatasetFromDB();
	}
}
