/*
 * Drives the day-tour editing mode. Entering stores a snapshot, in TaskHandler, of the tasks the
 * DAO returns as having a day-tour number, and leaving either sends the current list or restores
 * that snapshot. The send dialog offers "send all" or a multi-choice of fleet master vehicles. It
 * remembers the chosen receiver IDs in shared preferences, hands the tasks to
 * AppToServiceBroadcaster and can also open a mail app with a plain-text summary. Sending and
 * aborting both end in quitDayTourEditing, which clears the mode flag, unlocks the drawer and
 * refreshes the task list, map, details and header. resetChanges relies on enterDayTourEditing
 * having run first; without the snapshot it only logs an error.
 */
package de.garbenor.farmpilot.app.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.enums.CustomerIdentification;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Customer;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.members.NewTrackedVehicle;
import de.garbenor.farmpilot.app.members.NewVehicleTrackingHandler;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.tasks.TaskHandler;
import de.garbenor.farmpilot.app.tasks.TaskSetHandler;
import de.garbenor.farmpilot.app.tasks.UpdateInformation;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DayTourUtils {

	public final static String TAG = DayTourUtils.class.getSimpleName();
	private final static String SPACE = " ";
	/**
	 * Separates lines in the mail body and also splits the stored mail receiver setting into
	 * separate addresses.
	 */
	private final static String LINEBREAK = "\n";


	public static void showDialogForDayTourListSending(final Context context) {
		// The task list and the vehicle list are read once, when the dialog opens; both button
		// handlers capture them, so a send uses the state from that moment.
		List<Task> dayTourTasks = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getAllTaskWithDayTourNumber();
		List<NewTrackedVehicle> masterVehicles = new ArrayList<NewTrackedVehicle>(NewVehicleTrackingHandler.getInstance().getMasterFleetMembersWithoutOwn().values());

		AppLocalBroadcaster.broadcastHideLoadingStatusDialogIntent();

		// The dialog is built on the MainActivity instance, while the passed context is only used
		// for strings and toasts.
		final FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(MainActivity.getInstance());
		builder.setTitle(R.string.send_daytour_list);

        builder.setDismissButtonDisplayed(true);
		builder.addButton(R.string.messaging_send_all, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Clearing the stored receivers means the next dialog opens with no vehicle
				// preselected; the null receiver list is what sendDayTourList treats as "all".
				MyApplicationContext.getSharedPreferencesHandler().setDayTourListReceivers(null);
				sendDayTourList(context, dayTourTasks, null);
				// The mail checkbox is read at click time, so toggling it in the dialog takes
				// effect; its state is not written back to the preferences here.
				if (builder.getCheckBox().isChecked()) {
					sendDayListByMail(context, dayTourTasks);
				}
				dialog.dismiss();
			}
		});

		// With no fleet masters loaded, the dialog shows only this message plus the send-all and
		// dismiss buttons.
		if (masterVehicles.size() == 0) {
			builder.setMessage(R.string.day_tour_no_receiver_loaded_message);
		} else {
			Set<String> lastReceivers = MyApplicationContext.getSharedPreferencesHandler().getDayTourListReceivers();
			final String[] items = new String[masterVehicles.size()];
			final boolean[] selected = new boolean[masterVehicles.size()];

			for (int i = 0; i < masterVehicles.size(); i++) {
				items[i] = masterVehicles.get(i).getName();
				// Preselects the vehicles whose IDs were stored by the last selected send;
				// lastReceivers may be null after a send-all.
				if (lastReceivers != null && lastReceivers.contains(masterVehicles.get(i).getId()))
					selected[i] = true;
			}

			builder.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i, boolean b) {
					// Keeps the same array that was passed as the initial selection up to date, so
					// the send-selected handler reads the current checks.
					selected[i] = b;
				}
			});

			builder.addButton(R.string.messaging_send_selected, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					List<String> receiverIdsList = new ArrayList<>();
					for (int i = 0; i < masterVehicles.size(); i++) {
						if (selected[i]) {
							receiverIdsList.add(masterVehicles.get(i).getId());
						}
					}
					// The selection is stored even when it is empty, so an empty choice is also
					// remembered for the next opening.
					MyApplicationContext.getSharedPreferencesHandler().setDayTourListReceivers(new HashSet<>(receiverIdsList));
					if (!receiverIdsList.isEmpty()) {
						sendDayTourList(context, dayTourTasks, receiverIdsList);
						dialog.dismiss();
						if (builder.getCheckBox().isChecked()) {
							sendDayListByMail(context, dayTourTasks);
						}
					} else {
						// Nothing is sent and the dialog stays open, so the user can pick at least
						// one vehicle.
						String noVehicleToastText = context.getResources().getString(R.string.no_vehicle_selected);
						Toast.makeText(context, noVehicleToastText, Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		builder.setCheckboxText(context.getResources().getString(R.string.email));
		builder.setCheckboxChecked(MyApplicationContext.getSharedPreferencesHandler().isDayTourSendByMail());
		builder.createWithAdaptiveSize().show();
	}

	public static void showDialogForCancellation(final Context context) {
		AppLocalBroadcaster.broadcastHideLoadingStatusDialogIntent();

		final FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(MainActivity.getInstance());
		builder.setTitle(R.string.abort_day_tour_editing_alert_title);
		builder.setMessage(R.string.abort_day_tour_editing_alert_message);
		builder.addButton(R.string.abort_day_tour_editing_alert_button_abort, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The snapshot is restored before quitDayTourEditing refreshes the views, so the
				// refreshed lists show the restored order.
				resetChanges();
				quitDayTourEditing();
			}
		});
		builder.addButton(R.string.alertCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.addButton(R.string.abort_day_tour_editing_alert_button_send_daytourlist, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Editing is left only once a send button there is pressed, since sendDayTourList
				// ends by quitting.
				showDialogForDayTourListSending(context);
			}
		});
		builder.createWithAdaptiveSize().show();
	}


	private static void sendDayTourList(final Context context, final List<Task> mTasks, List<String> receiverIds) {
		// A null receiverIds is passed through unchanged and selects the all-receivers toast text
		// below.
		AppToServiceBroadcaster.sendDayTourList(mTasks, receiverIds);

		String toastToSend = context.getResources().getString(R.string.day_tour_list_sand_dialog_toast);
		if (receiverIds != null) {
			toastToSend = context.getResources().getString(R.string.day_tour_list_sand_to_selected_dialog_toast);
		}

		Toast.makeText(context, toastToSend, Toast.LENGTH_SHORT).show();
		quitDayTourEditing();
	}

	private static void resetChanges() {
		// This is the snapshot taken by enterDayTourEditing; it is null if editing was never
		// entered through it.
		List<Task> taskInPreviousDayTour = TaskHandler.getInstance().getTaskInPreviousDayTour();
		List<String> taskRefList = new ArrayList<>();
		if (taskInPreviousDayTour != null) {
			List<Task> taskWithDayTourNumberAfter = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getAllTaskWithDayTourNumber();
			// First pass: each current task not found in the snapshot with the same order number
			// loses its number. Example: the snapshot has task A at 2, and now A is at 3 and a new
			// task B is at 4; both A and B are set to null here.
			for (Task aTaskWithDayTourNumberAfter : taskWithDayTourNumberAfter) {
				if (checkIfNotContainsTask(aTaskWithDayTourNumberAfter, taskInPreviousDayTour)) {
					aTaskWithDayTourNumberAfter.setDayTourOrderNumber(null);
					DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().update(aTaskWithDayTourNumberAfter);
					taskRefList.add(aTaskWithDayTourNumberAfter.getIdRef());
				}
			}
			// Second pass: every snapshot entry not matched in the current list gets its old
			// number back. Continuing the example, A is reloaded by its idRef and set back to 2,
			// while B stays null; the contains check keeps A from being listed twice.
			for (Task aTaskInPreviousDayTour : taskInPreviousDayTour) {
				if (checkIfNotContainsTask(aTaskInPreviousDayTour, taskWithDayTourNumberAfter)) {
					Task task = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getTaskByIdRef(aTaskInPreviousDayTour.getIdRef());
					task.setDayTourOrderNumber(aTaskInPreviousDayTour.getDayTourOrderNumber());
					DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().update(task);
					if (!taskRefList.contains(task.getIdRef())) {
						taskRefList.add(task.getIdRef());
					}
				}
			}
		} else {
			Log.e(TAG, "Error: daytour list before change was not found");
		}
		// The change broadcast is sent even when the snapshot was missing, then with an empty
		// list.
		UpdateInformation updateInformation = new UpdateInformation();
		updateInformation.addChangedTasks(taskRefList);
		AppLocalBroadcaster.broadcastTasksChanged(updateInformation);
	}

	/**
	 * Returns false only when the list holds a task with the same _id and an equal, non-null order
	 * number, so a task whose number is null in the list always counts as not contained.
	 */
	private static Boolean checkIfNotContainsTask(Task task, List<Task> tasks) {
		for (Task taskWithDayTourNumber : tasks) {
			if (taskWithDayTourNumber.get_id().equals(task.get_id()) && taskWithDayTourNumber.getDayTourOrderNumber() != null && taskWithDayTourNumber.getDayTourOrderNumber().equals(task.getDayTourOrderNumber())) {
				return false;
			}
		}
		return true;
	}

	private static void quitDayTourEditing() {
		// The flag is written before changeEditingMode, so every refresh below runs after the new
		// mode is stored.
		MyApplicationContext.getSharedPreferencesHandler().setIsDayTourListEditingMode(false);
		MainActivity.getInstance().lockDrawer(false);

		changeEditingMode();
	}

	public static void enterDayTourEditing() {
		MyApplicationContext.getSharedPreferencesHandler().setIsDayTourListEditingMode(true);
		MainActivity.getInstance().lockDrawer(true);

		changeEditingMode();

		// The snapshot is taken from the DAO at entry; this is the state that resetChanges later
		// restores.
		saveCurrentTaskSetOrder();
	}

	private static void saveCurrentTaskSetOrder() {
		TaskHandler.getInstance().setTaskInPreviousDayTour(DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getAllTaskWithDayTourNumber());
	}

	/**
	 * Refreshes every view that shows tasks, then reruns the point and task update as a
	 * user-triggered filter change with SUCCESS status.
	 */
	private static void changeEditingMode() {
		TaskHandler.getInstance().broadcastTaskListUpdate(false);
		TaskHandler.getInstance().broadcastMapUpdate();
		TaskHandler.getInstance().broadcastTaskDetailsUpdate();
		MainActivity.getInstance().getHeaderMenu().updateButtons();
		MainActivity.getInstance().updateNavigationDrawer();
		MainActivity.getInstance().updateDaytourEditingOverlayOnWorkstatusFragment();
		UpdateInformation updateInformation = new UpdateInformation();
		updateInformation.setFilterChanged(true);
		updateInformation.setFilterChangedByUser(true);
		updateInformation.setStatus(UpdateInformation.UpdateStatus.SUCCESS);
		TaskSetHandler.getInstance().updatePointsAndTasks(updateInformation);
	}

	private static void sendDayListByMail(Context context, List<Task> tasks) {
        String message = generateEmailBody(context, tasks);
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
        String receiver = MyApplicationContext.getSharedPreferencesHandler().getMailAddressForSendingDayTourList();
        // The stored setting may hold several addresses, one per line. When it is empty, no
        // recipient is set and the user enters one in the mail app.
        if (!TextUtil.isEmpty(receiver))
            sendIntent.putExtra(Intent.EXTRA_EMAIL, receiver.split(LINEBREAK));
		sendIntent.setType("text/html");

		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		String taskSetName = AppStatus.getTaskSetName();
		// When a task-set name exists, it is appended to the localized subject in parentheses.
		if (TextUtil.isEmpty(taskSetName)) {
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, MainActivity.getInstance().getResources().getString(R.string.day_tour_email_subject));
		} else {
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, MainActivity.getInstance().getResources().getString(R.string.day_tour_email_subject) + " (" + taskSetName + ")");
		}
		MainActivity.getInstance().startActivity(sendIntent);
	}

	/**
	 * Builds one block per task, in list order: a line "sequence  (position)", an optional
	 * "description | area ha" line, and the customer name followed by a blank line. A null list
	 * yields an empty string.
	 */
	private static String generateEmailBody(Context context, List<Task> tasks) {
        String result = "";
        if (tasks != null) {
            int counter = 1;
            for (Task task : tasks) {
                Customer customer = task.getCustomer();
                Partfield partfield = task.getPartfield();

                // counter is the 1-based position in the list and is independent of the sequence
                // number; e.g. the third task with sequence number 12 gives "12  (3)".
                result += Integer.toString(task.getSequenceNumber().intValue()) + SPACE + SPACE + "(" + Integer.toString(counter) + ")" + LINEBREAK;

                if (partfield != null) {
					String areaText;
					// SZ task sets show the task's own surface-area text instead of the
					// partfield's area.
					if (CustomerIdentification.isAnySZTaskset()) {
						areaText = task.getTaskSurfaceArea();
					} else {
						areaText = partfield.getArea().toString();
					}

                    result += partfield.getDescription() + SPACE + "|" + SPACE + areaText + SPACE + context.getResources().getString(R.string.hectare_unit) + LINEBREAK;
                }

                // The name line and its blank separator are skipped when the name is empty.
                if (!TextUtil.isEmpty(customer.getFullName())) {
                    result += customer.getFullName() + LINEBREAK + LINEBREAK;
                }
                counter++;
            }
        }
        return result;
    }
}
