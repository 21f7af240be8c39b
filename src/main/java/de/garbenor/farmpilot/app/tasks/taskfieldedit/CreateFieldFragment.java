/*
 * Lets the user draw a new field on a map. Taps add boundary points to a FieldLinePath, a long
 * press sets one access marker, and a name is typed into a text box. Each edit sets the unsaved
 * flag and calls updateButtonStates, which enables the header save button only while there are
 * pending changes not marked as discarded. Saving checks isFieldSaveAble and either broadcasts the
 * name, customer id, access coordinates and line points, or shows a dialog that can mark the
 * changes as discarded. Destroying the fragment unregisters the location listener, hides the
 * header buttons and, unless state is saved, reopens the ad-hoc task dialog.
 */
package de.garbenor.farmpilot.app.tasks.taskfieldedit;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.OnMapReadyCallback;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.enums.PointType;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.map.tiles.FieldRenderMode;
import de.garbenor.farmpilot.app.navigation.EditPileCallback;
import de.garbenor.farmpilot.app.tasks.adhoc.CreateAdHocTaskDialog;
import de.garbenor.farmpilot.app.utils.DialogUtil;
import de.garbenor.farmpilot.app.utils.ViewUtil;
import de.garbenor.farmpilot.app.utils.YesNoDialogClickListener;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;
import de.garbenor.farmpilot.fieldmap.location.LocationChangedListener;
import de.garbenor.farmpilot.fieldmap.location.LocationProvider;

import java.util.Collections;

public class CreateFieldFragment extends EditFieldBaseFragment {

	private Button undoButton;
	/**
	 * Set true by every edit: point added or removed, name changed, or marker placed. It is
	 * cleared only when saveChanges passes its check, and together with discardChanges it decides
	 * whether the save button is enabled.
	 */
	private boolean unsaved = false;
	private View mapOverLayView;
	LocationChangedListener locationChangedListener;
	private GoogleMap googleMap;
	private EditText fieldName;
	private View rootView;
	/**
	 * The single access marker; its position becomes the latitude and longitude sent on save.
	 */
	Marker fieldAccess = null;
	EditablePath fieldLine;
	ImageButton saveButton = null;
	String customerId;
	
	/**
	 * Map padding in dp, handed to the base class through getFieldPaddingDp.
	 */
	public static final int MAP_FIELD_PADDING_DP = 50;
	
	public CreateFieldFragment(String customerId) {
		this.customerId = customerId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateMapOverlayView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mapOverLayView = inflater.inflate(R.layout.create_field_map, container, false);
		
		undoButton = (Button) mapOverLayView.findViewById(R.id.btn_edit_pile_undo);
		undoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onDeleteClicked();
			}
		});
		
		View j2OwnPosButton = mapOverLayView.findViewById(R.id.btn_edit_pile_jump_to_position);
		j2OwnPosButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				jumpToOwnPosition();
			}
		});
		
		// Safe to call before the map is ready, because isSomethingToSave reads only the flags and
		// not fieldLine.
		updateButtonStates();
		
		return mapOverLayView;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mapFragmentView = super.onCreateView(inflater, container, savedInstanceState);
		
		rootView = inflater.inflate(R.layout.edit_field_fragment, container, false);
		RelativeLayout mapFragmentContainer = rootView.findViewById(R.id.map_fragment_container);
		mapFragmentContainer.addView(mapFragmentView);
		
		fieldName = rootView.findViewById(R.id.field_name);
		fieldName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Any change counts as an edit, even clearing the name; whether a name is present
				// is checked later in isFieldSaveAble.
				unsaved = true;
				updateButtonStates();
			}
		});
		
		// The header's save button is routed to onSaveClicked here; onDestroy hides the buttons
		// and clears this callback again.
		MainActivity.getInstance().getHeaderMenu().setShowEditPileButtons(true);
		MainActivity.getInstance().getHeaderMenu().setEditPileCallback(new EditPileCallback() {

			@Override
			public void onSavePilesClicked() {
				CreateFieldFragment.this.onSaveClicked();
			}
		});
		
		return rootView;
	}

	@Override
	protected void onMapReady(final GoogleMap googleMap) {
		// The line must exist before anything else, since onMapClick, undo and the saveable check
		// all do nothing or skip the line rules while fieldLine is null.
		initEditablePathes(googleMap);
		updateButtonStates();		
		showLocationMarker(googleMap);
		jumpToOwnPosition();
	}
	
	private void showLocationMarker(final GoogleMap googleMap) {
		// This marker shows the device position, not the field access. It starts at 0,0 and moves
		// only when the location provider reports a fix.
		final Marker marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(0, 0))
								.anchor(0.5f, 0.5f)
								.flat(true)
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker)));
		
		locationChangedListener = new LocationChangedListener() {
			
			@Override public void onLocationChanged(Location location) {
				LatLng newPosition = new LatLng(location.getLatitude(), location.getLongitude());
				marker.setPosition(newPosition);				
			}
		};
		LocationProvider.getInstance().addLocationChangedListener(locationChangedListener);
	}	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the add in showLocationMarker, so the provider stops calling into this
		// fragment once it is gone.
		LocationProvider.getInstance().removeLocationChangedListener(locationChangedListener);
		
		MainActivity.getInstance().getHeaderMenu().setShowEditPileButtons(false);
		MainActivity.getInstance().getHeaderMenu().setEditPileCallback(null);
		
		// Closing this fragment reopens the ad-hoc task dialog, whether or not the field was saved;
		// not when the screen itself goes away, as its state is saved by then.
		if (!MainActivity.getInstance().getSupportFragmentManager().isStateSaved()) {
			CreateAdHocTaskDialog createAdHocTaskDialog = new CreateAdHocTaskDialog();
			createAdHocTaskDialog.show(MainActivity.getInstance().getSupportFragmentManager(), CreateAdHocTaskDialog.class.getName());
		}
	};
	
	@Override
	protected boolean isSomethingToDelete() {
		if (fieldLine==null) {
			return false;
		} else {
			// Any non-empty line counts, so even a single point can be removed.
			return fieldLine.length()>0? true : false;
		}
	}
	
	@Override
	protected void onDeleteClicked() {
		// removeLastPoint already refreshes the buttons, but unsaved is set after it, so the
		// second updateButtonStates call is what reflects the new flag. onUndoClicked removes a
		// point without setting unsaved.
		removeLastPoint();
		unsaved=true;
		updateButtonStates();
	}
	
	@Override
	protected void onCopyClicked() { }
	
	@Override
	protected void onPasteClicked() { }
	
	@Override
	protected void onUndoClicked() {
		removeLastPoint();	
	}
	
	private void initEditablePathes(GoogleMap googleMap) {
		this.googleMap = googleMap;
		// The line starts with no points.
		fieldLine = new FieldLinePath(PointType.PILE_POSITION_REAL, Collections.emptyList(), googleMap, MyApplicationContext.getInstance());
		fieldLine.repaint();
	}
	
	@Override
	protected boolean isSomethingToUndo() {
		if (fieldLine==null) {
			return false;
		} else {
			return fieldLine.length()>0? true : false;
		}
	}
	
	@Override
	protected boolean isSomethingToSave() {
		// discardChanges is set by the discard choice in onSaveNotPossible and cleared at the
		// start of saveChanges. While it is set, pending edits do not enable the save button.
		if(discardChanges) {
			return false;
		}
		
		return unsaved;
	}
	
	@Override
	protected boolean isFieldSaveAble() {
		// Example: name "North", marker set, two points gives false; the same with zero or four
		// points gives true; an empty name gives false regardless.
		boolean saveable = !fieldName.getText().toString().isEmpty();
		if(fieldAccess==null) saveable=false;
		// A line with one or two points blocks saving, while an empty line does not; the name must
		// be non-empty and an access marker must be set. Before the map is ready there is no line
		// and no marker.
		if(fieldLine!=null&&fieldLine.length()<3&&fieldLine.length()>0) saveable=false;
		
		return saveable;
	}
	
	@Override
	protected void onSaveNotPossible() {

		// OK only closes the dialog. Discard sets discardChanges, which takes effect at the next
		// updateButtonStates call.
		DialogUtil.showYesNoDialog(getActivity(), getString(R.string.save_not_poosible_title), 
				getString(R.string.save_not_poosible_message), getString(R.string.alertOk), getString(R.string.unsaved_changes_alert_discard), 
				new YesNoDialogClickListener() {
			
			@Override
			public void onYesPressed(DialogInterface dialog) {
				dialog.cancel();
			}
			
			@Override
			public void onNoPressed(DialogInterface dialog) {
				discardChanges = true;
				dialog.cancel();
			}
		});
		
	}
	
	private void removeLastPoint() {
		if (fieldLine==null) {
			return;
		}
		
		fieldLine.deleteLastPoint(true);
		updateButtonStates();
	}
	
	@Override
	public void onMapClick(LatLng latLng) {
		if(fieldLine==null) return;
		// Points are appended at the end, and removeLastPoint takes them from the same end, so
		// undo works last-in, first-out.
		fieldLine.addPoint(latLng, true);
		unsaved=true;
		updateButtonStates();
	}
	
	@Override
	public void onMapLongClick(LatLng latLng) {
		if (fieldAccess!=null) {
			fieldAccess.remove();
		}
		// The old marker is removed first, so at most one access marker is on the map at any time.
		fieldAccess = googleMap.addMarker(new MarkerOptions().flat(true).position(latLng));
		
		unsaved = true;
		updateButtonStates();
	}
	
	@Override
	protected void onSaveClicked() {
		saveChanges();
	}
	
	@Override
	protected void saveChanges() {
		 // Cleared first, so a failed attempt leaves discardChanges false until the user picks
		 // discard again.
		 discardChanges = false;
	        if (isFieldSaveAble()) {
	            unsaved = false;
	            updateButtonStates();
	            String name = fieldName.getText().toString();
	            // The zero defaults are never sent, because isFieldSaveAble has already required
	            // fieldAccess to be non-null.
	            double longitude = 0;
	            double latitude = 0;
	            if (fieldAccess != null) {
	                latitude = fieldAccess.getPosition().latitude;
	                longitude = fieldAccess.getPosition().longitude;
	            }

	            // The point list may be empty, since an empty line passes isFieldSaveAble.
	            AppToServiceBroadcaster.createAdHocField(name, customerId, latitude, longitude, fieldLine.points);

	        } else {
	            onSaveNotPossible();
	        }		
	}
	
	private void jumpToOwnPosition() {
		// Only the last known fix is used. Without one, a toast is shown and the camera stays
		// where it is.
		Location location = LocationProvider.getInstance().getLastKnownLocation();
		
		if (location != null) {
			jumpToLocationOnMap(new LatLng(location.getLatitude(), location.getLongitude()));
		} else {
    		Toast.makeText(getContext(), R.string.no_location_found, Toast.LENGTH_LONG).show();
		}
	}
	
	public void jumpToLocationOnMap(final LatLng location) {
		// getMapAsync runs the move whether or not the map is ready yet. Bearing and tilt are
		// kept, zoom is set to 17, and the camera animates over 500 ms.
		getMapAsync(new OnMapReadyCallback() {
			
			@Override
			public void onMapReady(GoogleMap map) {
				
				final CameraPosition cameraPosition = new CameraPosition.Builder()
					    .target(location)
					    .bearing(map.getCameraPosition().bearing)
					    .zoom(17f) 
					    .tilt(map.getCameraPosition().tilt)
					    .build();

					map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500, null);				
			}
		});
	}
	
	protected void updateButtonStates() {
		
		// Looked up once from the header's edit buttons and cached for later calls.
		if (saveButton==null) {
			ViewGroup editPileButtonsContainer = MainActivity.getInstance().getHeaderMenu().getEditPileButtonViewGroup();
			saveButton = editPileButtonsContainer.findViewById(R.id.actionbutton_editpile_save);
		}
		// Validity is not checked here, so an invalid field still enables the button; pressing it
		// then shows the save-not-possible dialog.
		saveButton.setEnabled(isSomethingToSave());
		ViewUtil.Companion.updateButtonAlpha(saveButton);
    }

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected FieldRenderMode getFieldRenderMode() {
		// Map tiles are rendered in the pile-editing mode.
		return FieldRenderMode.TASKS_EDIT_PILES;
	}

	@Override
	int getFieldPaddingDp() {
		return MAP_FIELD_PADDING_DP;
	}

	@Override
	protected Partfield getPartField() {
		return null;
	}

	@Override
	protected Task getTask() {
		return null;
	}


	@Override
	protected boolean isSomethingToPaste() { return false; }
}
