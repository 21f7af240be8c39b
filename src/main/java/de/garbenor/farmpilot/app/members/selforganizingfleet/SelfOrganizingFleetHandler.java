/*
 * Shows a dialog for picking a new master terminal from a list of vehicles and passes the picked
 * vehicle on to the login screen of the main activity. A tap on a list row leads to switchMaster,
 * which does nothing for a null vehicle. Both methods reach the UI through the static MainActivity
 * instance.
 */
package de.garbenor.farmpilot.app.members.selforganizingfleet;

import android.content.DialogInterface;

import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.members.SelectTerminalArrayAdapter;
import de.garbenor.farmpilot.app.members.VehicleInfo;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;

import java.util.List;

/**
 * Only static helpers. No singleton and initialization.
 */
public final class SelfOrganizingFleetHandler {

	/**
	 * Displays the dialog to choose a new master terminal
	 * 
	 * @param masterVehicles
	 *            The vehicles which can be chosen as master
	 */
	public static void displaySwitchMasterDialog(final List<VehicleInfo> masterVehicles) {
		AppLocalBroadcaster.broadcastHideLoadingStatusDialogIntent();

		final FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(MainActivity.getInstance());
		
		// An empty list gives a dialog with only a message and no title or list, so the user can
		// only dismiss it.
		if (masterVehicles.size() == 0) {
			builder.setMessage(R.string.terminal_choose_no_terminal);
		} else {
			builder.setTitle(R.string.choose_master_title);
			builder.setAdapter(new SelectTerminalArrayAdapter(MainActivity.getInstance(), masterVehicles),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the position of the tapped row and is used as an index into
							// masterVehicles, the same list the adapter was given.
							SelfOrganizingFleetHandler.switchMaster(masterVehicles.get(which));
						}
					});
		}

		builder.setDismissButtonDisplayed(true);
		builder.createWithAdaptiveSize().show();
	}

	public static void switchMaster(VehicleInfo vehicle) {
		if (vehicle != null) {
			MainActivity.getInstance().showLoginFragmentForChooseMaster(vehicle.vehicleId, vehicle.vehicleName);
		}
	}

}
