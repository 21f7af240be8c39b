package de.garbenor.farmpilot.app.location;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.m4b.maps.model.LatLng;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.enums.TaskStatus;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.tasks.TaskHandler;
import de.garbenor.farmpilot.app.utils.PolyUtil;
import de.garbenor.farmpilot.fieldmap.location.LocationChangedListener;

import java.util.List;

/**
 * Follows the position, finds the partfield beneath it and switches tasks after a configurable
 * delay followed by a veto dialog whose countdown accepts the new field when it runs out.
 */
public class FieldDetector implements LocationChangedListener {

	private static final String TAG = FieldDetector.class.getName();

	public static final int COUNTDOWN_INTERVALL_USER_VETO_DIALOG = 1000; // in
																			// Milliseconds

	public static final String PLACEHOLDER = "XXX";

	private SharedPreferences preferences;
	private Task taskWeAreEntering;
	private Task surroundingTask;
	private Dialog userVetoDialog;

	private Handler handler;
	private Runnable taskChangeDelayTimerTask;

	public FieldDetector( ) {
		super();
		// Handler() binds to the current thread's Looper, so this class must be constructed on a
		// thread that has one.
		this.handler = new Handler();

		MyApplicationContext myApplicationContext = MyApplicationContext.getInstance();

		this.preferences = PreferenceManager.getDefaultSharedPreferences(myApplicationContext);

	}

	@Override
	public void onLocationChanged(Location location) {

		// check input params
		if (location == null) {
			return;
		}

		// if disabled, nothing to do
		boolean limitFielddetection = MyApplicationContext.getInstance().getSharedPreferencesHandler().isFielddetectionStartTask();
		// Field detection only runs when the start-task option is enabled.
		if (!limitFielddetection) {
			return;
		}

		// find the partfield currently beneath the track position
		Partfield currentField = getSurroundingField(new LatLng(location.getLatitude(), location.getLongitude()));
		// find the task therefore
		Task taskInCurrentField = getTaskForField(currentField);

		// if we are in the same task as was known before, reset the
		// taskdetection delay if one is running
		if ((surroundingTask != null && taskInCurrentField != null) ? isSameTask(surroundingTask, taskInCurrentField) : surroundingTask == taskInCurrentField) {
			resetTaskChangeDelay();
			dismissUserVetoDialog();
			// Returning to the accepted task drops any pending candidate, so re-entering the other
			// field later starts a fresh delay.
			this.taskWeAreEntering = this.surroundingTask;
			return;
		} else if ((taskWeAreEntering != null && taskInCurrentField != null) ? isSameTask(taskWeAreEntering, taskInCurrentField) : taskWeAreEntering == taskInCurrentField) {
			// if we are in the same task we already entered, we already started a delay or showed a dialog nothing to do
			return;
		}

		// new task detected -> reset timer and probably exit lastTask
		if (isStartedTask(taskInCurrentField)) {
			// if new field is same as already started
			// means we just passed a field border
			// --> reset timer
			resetTaskChangeDelay();
			dismissUserVetoDialog();
			// An already running task is adopted at once, with no delay, no dialog and no
			// exitField call for the previous task.
			this.taskWeAreEntering = taskInCurrentField;
			this.surroundingTask = taskInCurrentField;
		}
		// or if we left one field and entered a new one
		else if (taskInCurrentField != null || isTaskStopEnabled()) {

			// if track in new field is already finished,
			// ignore this field
			if (taskInCurrentField != null) {
				TaskStatus status = TaskStatus.fromInt(taskInCurrentField.getStatus());
				if (status == TaskStatus.FINISHED) {
					// A finished task is ignored without updating taskWeAreEntering, so every fix
					// inside it is evaluated again and ends here.
					return;
				}
			}

			// else probably exit lastTask
			this.taskWeAreEntering = taskInCurrentField;
			// and start new timer and veto dialog
			restartTaskChangeDelay();
			// A dialog still open for an earlier candidate is closed; the restarted delay opens a
			// new one for this candidate.
			dismissUserVetoDialog();
		}

	}

	private void restartTaskChangeDelay() {
		resetTaskChangeDelay();
		taskChangeDelayTimerTask = new Runnable() {

			@Override
			public void run() {
				showUserVetoDialog();
				// Cleared after firing so resetTaskChangeDelay does not try to remove a callback
				// that has already run.
				taskChangeDelayTimerTask = null;
			}
		};
		handler.postDelayed(taskChangeDelayTimerTask, getDelayUntilNewFieldIsAcceptedMs());
	}

	private int getDelayUntilNewFieldIsAcceptedMs() {
		// The preference holds seconds as a string; the default "30" gives 30 * 1000 = 30000 ms. A
		// non-numeric value makes Integer.valueOf throw.
		return Integer.valueOf(preferences.getString("pref_key_general_choose_automatic_field_detection_accept_field_delay", "30")).intValue() * 1000;
	}

	private void showUserVetoDialog() {

		// Dismissing an earlier dialog also cancels its countdown through its own dismiss
		// listener.
		if (userVetoDialog != null) {
			userVetoDialog.dismiss();
			userVetoDialog = null;
		}

		playSignalSound();

		LayoutInflater inflater = LayoutInflater.from(MainActivity.getInstance());
		final View layout = inflater.inflate(R.layout.field_detection_veto_dialog, null);

		FarmpilotDialogBuilder dialogBuilder = new FarmpilotDialogBuilder(MainActivity.getInstance());
		userVetoDialog = dialogBuilder.setView(layout).setCancelable(true).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.pref_automatic_field_detection_title).create();

		// Button accept new field
		final Button posButton = (Button) layout.findViewById(R.id.field_detection_accept_button);
		posButton.setText(getVetoOkButtonLable(getDurationUserVetoMs()));
		posButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				acceptTargetField();
				// dismiss() fires the dismiss listener, which cancels the countdown, so onFinish
				// cannot accept a second time.
				userVetoDialog.dismiss();
				userVetoDialog = null;
			}
		});

		// Button see old task further until field is left.
		Button cancelButton = (Button) layout.findViewById(R.id.field_detection_cancel_button);
		cancelButton.setText(R.string.alertCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetTaskChangeDelay();
				// Cancelling puts the candidate back to the accepted task, so the next fix still
				// inside the new field starts the delay again.
				taskWeAreEntering = surroundingTask;
				userVetoDialog.dismiss();
				userVetoDialog = null;
			}
		});

		// Text
		TextView textStopAnyCurrentTask = (TextView) layout.findViewById(R.id.field_detection_stop_task_text);
		TextView textPauseRunningTask = (TextView) layout.findViewById(R.id.field_detection_pause_task_text);
		TextView textStartNewTask = (TextView) layout.findViewById(R.id.field_detection_start_task_text);

		Task runningTask = TaskHandler.getInstance().getRunningTask();

		boolean pauseTaskShown = false;
		// The pause line needs a candidate task, a running task and the pause option; the stop
		// line below is then hidden.
		if ((taskWeAreEntering != null) && (runningTask != null) && (MyApplicationContext.getInstance().getSharedPreferencesHandler().isFielddetectionPauseTask())) {
			textPauseRunningTask.setText(getTaskPauseText(runningTask));
			textPauseRunningTask.setVisibility(View.VISIBLE);
			pauseTaskShown = true;
		}

		if (taskWeAreEntering != null) {
			textStartNewTask.setText(getTaskStartText());
			textStartNewTask.setVisibility(View.VISIBLE);
		}

		// only shown if surroundingTask is set and no other text shown
		if ((surroundingTask != null) && (!pauseTaskShown)) {
			textStopAnyCurrentTask.setText(getTaskStopText());
			textStopAnyCurrentTask.setVisibility(View.VISIBLE);
		}

		// Change Button Text as Countdown in once per second interval
		final CountDownTimer userVetoCountDownTimer = new CountDownTimer(getDurationUserVetoMs(), COUNTDOWN_INTERVALL_USER_VETO_DIALOG) {

			@Override
			public void onTick(long millisUntilFinished) {
				posButton.setText(getVetoOkButtonLable(millisUntilFinished));
			}

			@Override
			public void onFinish() {

				// activate the new field and task
				acceptTargetField();

				// close the dialog
				if (userVetoDialog != null) {
					userVetoDialog.dismiss();
					userVetoDialog = null;
				}
			}
		};

		// register listener and start
		userVetoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Any dismiss, including a back press on this cancelable dialog, stops the
				// countdown so it cannot accept the field afterwards.
				userVetoCountDownTimer.cancel();
			}
		});
		userVetoDialog.show();
		userVetoCountDownTimer.start(); // start countdown in once a second
										// interval
	}

	private int getDurationUserVetoMs() {
		// Seconds as a string; the default "40" gives 40000 ms, so the button first reads "OK
		// (40)" with the alertOk text.
		return Integer.valueOf(preferences.getString("pref_key_general_choose_automatic_field_detection_veto_delay", "40")).intValue() * 1000;
	}

	private void playSignalSound() {
		ToneGenerator tg;
		try {
			tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
			tg.startTone(44, 1000);
			final ToneGenerator finalTg = tg;
			Handler handler = new Handler(Looper.getMainLooper());
			// The release is posted 1000 ms later, after the 1000 ms tone has played; releasing at
			// once would cut the tone off.
			handler.postDelayed( new Runnable() {
									 @Override
									 public void run() {
										 try {
											 finalTg.release();
										 } catch (Throwable throwable) {
											 Log.e(TAG, "error while releasing soundgenerator in playSignalSound()", throwable);
										 }
									 }
								 },
					1000);
		} catch (Exception e) {
			Log.e(TAG, "error playing sound in playSignalSound()", e);
		}
	}

	private String getTaskStartText() {
		return MyApplicationContext.getInstance().getResources().getString(R.string.field_detection_start_task_text)
				.replace(PLACEHOLDER, taskWeAreEntering.getSequenceNumber() + ": " + taskWeAreEntering.getPartfield().getDescription());
	}

	private String getTaskPauseText(Task runningTask) {
		return MyApplicationContext.getInstance().getResources().getString(R.string.field_detection_pause_task_text)
				.replace(PLACEHOLDER, runningTask.getSequenceNumber() + ": " + runningTask.getPartfield().getDescription());
	}

	private String getTaskStopText() {
		return MyApplicationContext.getInstance().getResources().getString(R.string.field_detection_stop_task_text)
				.replace(PLACEHOLDER, surroundingTask.getSequenceNumber() + ": " + surroundingTask.getPartfield().getDescription());
	}

	private int millisToSeconds(long milliSeconds) {
		// Integer division truncates, e.g. 39999 ms gives 39, so ticks show whole seconds rounded
		// down.
		return (int) (milliSeconds / 1000);
	}

	private String getVetoOkButtonLable(long duration) {
		return MyApplicationContext.getInstance().getResources().getString(R.string.alertOk) + " (" + millisToSeconds(duration) + ")";
	}

	private void dismissUserVetoDialog() {
		if (userVetoDialog != null) {
			userVetoDialog.dismiss();
			userVetoDialog = null;
		}
	}

	public void acceptTargetField() {
		// activate the new field
		exitField(surroundingTask);
		enterField(taskWeAreEntering);
		surroundingTask = taskWeAreEntering;
		// delete any timer to be sure
		resetTaskChangeDelay();
	}

	private void resetTaskChangeDelay() {
		if (taskChangeDelayTimerTask != null) {
			handler.removeCallbacks(taskChangeDelayTimerTask);
			taskChangeDelayTimerTask = null;
		}
	}

	private boolean isSameTask(Task task1, Task task2) {
		// A missing task or idRef never counts as the same task, even when both sides are missing.
		if (task1 == null || task1.getIdRef() == null || task2 == null || task2.getIdRef() == null) {
			return false;
		}
		return task1.getIdRef().equals(task2.getIdRef());
	}

	private Partfield getSurroundingField(LatLng position) {
		// optimization: first get all candidate fields from db by their borderboxes
		List<Partfield> candidates = DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldDao().getAllPartfieldsPossiblyContaining(position.latitude, position.longitude);
		for (Partfield field : candidates) {
			if (PolyUtil.isPointInField(position, field)) {
				return field;
			}
		}
		return null;
	}

	private void enterField(Task task) {
		// check if new task has to be started, if pause option is enabled the old task is paused first
		if ((task != null) && (!isStartedTask(task)) && isTaskStartEnabled()) {
			if (isTaskPauseEnabled()) {
				// Pausing pauses the old surrounding task and starts the new one from its
				// callback.
				pauseTask(task);
			}
			else {
				startTask(task);
			}
		}
	}

	private void startTask(Task task) {
		TaskHandler.getInstance().setTaskDisplayedInDetails(task);
		showTaskDetailIfEnabled();
		TaskHandler.getInstance().startTask(task, false);
	}

	private void pauseTask(final Task newTask) {
		if (this.surroundingTask != null) {
			TaskHandler.getInstance().pauseTaskWithChecks(this.surroundingTask, new TaskHandler.OnTaskPausedListener() {
				
				@Override
				public void onTaskPaused() {
					// after pause start new task
					startTask(newTask);
				}
			});
		} else {
			// no old task to pause, the new task can just be started
			startTask(newTask);
		}
	}

	private void exitField(Task task) {
		if (task == null) {
			return;
		}
		// if old track is already finished, ignore
		boolean statusIsFinished = (task.getStatus().intValue() == TaskStatus.toInt(TaskStatus.FINISHED));
		if (statusIsFinished) {
			return;
		}

		// here, we are sure to have a valid, old task where we can stop the collection
		if (isTaskStopEnabled()) {
			stopTask(task);
		}		
	}

	private boolean isTaskStopEnabled() {
		return MyApplicationContext.getInstance().getSharedPreferencesHandler().isFielddetectionStopTask();
	}

	private boolean isTaskPauseEnabled() {
		return MyApplicationContext.getInstance().getSharedPreferencesHandler().isFielddetectionPauseTask();
	}

	private boolean isTaskStartEnabled() {
		return MyApplicationContext.getInstance().getSharedPreferencesHandler().isFielddetectionStartTask();
	}

	private void stopTask(Task task) {
		TaskHandler.getInstance().setTaskDisplayedInDetails(task);
		showTaskDetailIfEnabled();
		TaskHandler.getInstance().finishTaskWithChecks(task);
	}

	private Task getStartedTask() {
		return TaskHandler.getInstance().getRunningTask();
	}

	private boolean isStartedTask(Task taskInCurrentField) {
		return taskInCurrentField != null && getStartedTask() != null && isSameTask(taskInCurrentField, getStartedTask());
	}

	private Task getTaskForField(Partfield currentField) {
		// if no field, no task to return
		if (currentField == null) {
			return null;
		}
		// retrieve the first (and normally only) task
		// belonging to this field
		List<Task> tasksInField = currentField.getTasks();
		if (tasksInField == null || tasksInField.size() == 0) {
			return null;
		}
		// Only the first task of a field is considered.
		return tasksInField.get(0);
	}

	private void showTaskDetailIfEnabled() {
		if (MyApplicationContext.getInstance().getSharedPreferencesHandler().isShowDetailsOnFieldDetection()) {
			TaskHandler.getInstance().broadcastShowTaskDetails();
			// display the new task in the viewpager
			boolean zoomInOnClick = !MyApplicationContext.getInstance().getSharedPreferencesHandler().isMapMarkerZoomOnClickDisabled();
			TaskHandler.getInstance().broadcastJumpToSelectedTask(true, zoomInOnClick);
			// signal details to update
			TaskHandler.getInstance().broadcastTaskDetailsUpdate();
			// signal map to update
			TaskHandler.getInstance().broadcastMapUpdate();
		}
	}
}
