/*
 * Shows the stored KML files in a RecyclerView, with one row per file, or a single placeholder row
 * when there are none. The list is loaded from the KML file DAO when the adapter is created and on
 * each updateDatasetFromDB call, and is sorted by urlHash. Each row's switch shows the file's
 * displayed flag, and toggling it writes the file back to the DAO at once.
 */
package de.garbenor.farmpilot.app.map.kml;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.KmlFile;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * binds data to view
 */
public class KmlManagementAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final int VIEW_TYPE_KML = 0;
	private static final int VIEW_TYPE_EMPTY = 1;

	private final String LOGTAG = KmlManagementAdapter.class.getName();
	private List<KmlFile> kmlFiles;

	public KmlManagementAdapter() {
		updateDatasetFromDB();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = MainActivity.getInstance().getLayoutInflater();

		// Any type other than VIEW_TYPE_KML gets the placeholder row.
		if (viewType != VIEW_TYPE_KML) {
			return new EmptyViewHolder(inflater.inflate(R.layout.empty_list_item, parent, false));
		} else {// list item
			View view = inflater.inflate(R.layout.kml_management_list_item, parent, false);
			return new FileViewHolder(view);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The placeholder row needs no data, so only file rows are bound.
		if (getItemViewType(position) == VIEW_TYPE_KML) {
			((FileViewHolder) holder).bind(kmlFiles.get(position));
		}
	}

	@Override
	public int getItemCount() {
		// A null or empty list still yields 1, so the placeholder appears. Three files yield 3.
		return kmlFiles == null || kmlFiles.isEmpty() ? 1 : kmlFiles.size();
	}

	public void updateDatasetFromDB() {

		// The whole list is replaced, then sorted in place.
		this.kmlFiles = DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedKmlFileDao().getAll();
		// order the KML files for display
		Collections.sort(this.kmlFiles, new Comparator<KmlFile>() {
			@Override
			public int compare(KmlFile kmlFile, KmlFile kmlFile2) {
				// Sorting by urlHash gives a fixed row order that does not depend on the order the
				// DAO returns.
				return kmlFile.getUrlHash().compareTo(kmlFile2.getUrlHash());
			}
		});

		// Every row is redrawn, since the whole list has been replaced.
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// Every position gets the same type: either the whole list is the placeholder or every row
		// is a file.
		return kmlFiles == null || kmlFiles.isEmpty() ? VIEW_TYPE_EMPTY : VIEW_TYPE_KML;
	}

	@Override
	public long getItemId(int position) {
		// Ids follow positions, so a row's id changes when the list changes.
		return position;
	}

	class FileViewHolder extends RecyclerView.ViewHolder {

		@BindView(R.id.visibilitySwitch)
		Switch switchView;
		@BindView(R.id.detailText)
		TextView detailText;

		/**
		 * Kept so that onVisibilityChanged knows which file to update.
		 */
		KmlFile kmlFile;

		public FileViewHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
		}

		public void bind(KmlFile kmlFile) {
			// Set before setChecked, because changing the switch state calls onVisibilityChanged,
			// which reads this field.
			this.kmlFile = kmlFile;
			switchView.setChecked(kmlFile.getIsDisplayed());
			switchView.setText(kmlFile.getName());

			// A null, empty or whitespace-only description hides the detail line. The text is
			// still set either way.
			if (kmlFile.getDescription() == null || kmlFile.getDescription().trim().equals("")) {
				detailText.setVisibility(View.GONE);
			} else {
				detailText.setVisibility(View.VISIBLE);
			}
			detailText.setText(kmlFile.getDescription());
		}

		@OnCheckedChanged(R.id.visibilitySwitch)
		void onVisibilityChanged(CompoundButton button, boolean checked) {
			kmlFile.setIsDisplayed(checked);
			// Each toggle is saved immediately through insertOrReplace.
			DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedKmlFileDao().insertOrReplace(kmlFile);
		}
	}

	class EmptyViewHolder extends RecyclerView.ViewHolder {

		@BindView(R.id.text)
		TextView text;

		public EmptyViewHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
			text.setText(R.string.no_kml_layer_downloaded);
		}
	}
}
