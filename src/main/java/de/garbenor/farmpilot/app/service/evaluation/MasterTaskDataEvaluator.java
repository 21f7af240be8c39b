/*
 * Merges the master's task statuses into the local task database and reports the outcome to the
 * app. evaluate hands the raw event result to mergeMasterDataToProductive, which builds an
 * idRef-to-status map, walks the stored tasks, sets each matching task's worked-by-master flag,
 * records start and stop events, and takes over finished or canceled states. It then writes all
 * matching tasks in one transaction. evaluate broadcasts success or failure on the same intent
 * action with the resulting UpdateInformation and then plays the event sounds.
 */
package de.garbenor.farmpilot.app.service.evaluation;

import android.util.Log;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.enums.TaskStatus;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedTaskDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.parser.isoxml.UpdateEventType;
import de.garbenor.farmpilot.app.service.ServerResponseInformation;
import de.garbenor.farmpilot.app.tasks.UpdateInformation;
import de.garbenor.farmpilot.app.utils.broadcaster.ServiceToAppBroadcaster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class MasterTaskDataEvaluator {

	private static final String LOGTAG = MasterTaskDataEvaluator.class.getName();

	/**
	 * Synchronized on the class, so two merges never overlap. Any exception reaching the catch
	 * sends a failure broadcast with an empty UpdateInformation, even if a result was already
	 * broadcast, and the sounds are skipped on that path.
	 */
	public static synchronized void evaluate(ServerResponseInformation responseInformation) {

		try {
			String eventResult = responseInformation.eventResult;
			Log.d(LOGTAG, "Status code 105 : PROCESSING: "
					+ eventResult);

			UpdateInformation updateInfo = mergeMasterDataToProductive(eventResult);
			switch (updateInfo.getStatus()) {
			case SUCCESS: {
				onUpdateSuccess(updateInfo);
				break;
			}
			case FAIL: {
				onUpdateFailed(updateInfo);
				break;
			}
			// Any other status is only logged: no broadcast is sent, but the sounds still play.
			default: {
				Log.w(LOGTAG, "Update contained no data");

			}
			}
			MyApplicationContext.getInstance().playUpdateEventSounds(updateInfo);
		} catch (Exception e) {
			Log.e(LOGTAG, "update failed", e);
			e.printStackTrace();
			onUpdateFailed(new UpdateInformation());
		}
	}

	private static void onUpdateSuccess(UpdateInformation updateInfo) {
		ServiceToAppBroadcaster.broadcastEvaluationFinished(
				"farmpilot.getmastertaskdata.received.intent", true,
				updateInfo);
	}

	private static void onUpdateFailed(UpdateInformation updateInfo) {
		ServiceToAppBroadcaster.broadcastEvaluationFinished(
				"farmpilot.getmastertaskdata.received.intent", false,
				updateInfo);
	}

	private static UpdateInformation mergeMasterDataToProductive(String result) {
		UpdateInformation updateInfo = new UpdateInformation();
		// Starts as FAIL, so any exception before the final SUCCESS leaves the result failed.
		// Events added before such an exception stay in the returned object.
		updateInfo.setStatus(UpdateInformation.UpdateStatus.FAIL);
		

		List<Task> changedTaskList = new ArrayList<Task>();
		boolean isWorkedByMaster = false;
		JSONArray masterDataArray = null;
		long start = System.currentTimeMillis();
		try {
			// All curly braces are stripped before parsing, and each remaining element is then
			// read as a quoted idRef:status string.
			result = result.replace("{", "").replace("}", "");
			masterDataArray = new JSONArray(result);

			ExtendedTaskDao extendedTaskDao = DaoFactoryIsoXml.getInstanceProductive()
					.getExtendedTaskDao();
			Map<String, TaskStatus> masterTaskStatusMap = new HashMap<String, TaskStatus>(masterDataArray.length());
			
			/*
			 * fill Map masterTaskStatusMap with key=idRef and value=status
			 */
			for (int i = 0; i < masterDataArray.length(); i++) {
				String entryString = masterDataArray.getString(i);
				entryString = entryString.replace("\"", "");
				// The text is split at the first colon: the element T1:RUNNING gives key T1 and
				// status text RUNNING. An element without a colon makes substring throw, which
				// fails the whole merge. A repeated idRef keeps its last status.
				String taskIdRef = entryString.substring(0, entryString.indexOf(":"));
				TaskStatus taskStatus = TaskStatus.fromString(entryString.substring(entryString.indexOf(":") + 1, entryString.length()));
				masterTaskStatusMap.put(taskIdRef, taskStatus);
			}
			List<Task> allSlaveTasks = extendedTaskDao.getAllTasks();
			// walk through all slave tasks
			for (Task slaveTask : allSlaveTasks) {

				TaskStatus masterTaskStatus = masterTaskStatusMap.get(slaveTask.getIdRef());
				// Tasks the master did not report keep their flags and status and are not written
				// back.
				if (masterTaskStatus == null) {
					continue;
				}

				/*
				 * if the task was worked by the master but is no longer
				 * running there, it is stopped on the slave
				 */
				TaskStatus slaveTaskStatus = slaveTask.getStatusEnum();
				if (masterTaskStatus == TaskStatus.RUNNING) {
					isWorkedByMaster = true;
				} else {
					isWorkedByMaster = false;
				}

				// Example: a task flagged as worked by the master that the master now reports as
				// CANCELED gets a stop event, a finished timestamp and a cleared flag. If it is
				// still INITIAL, it also becomes CANCELED below.
				if (slaveTask.getIsWorkedByMaster() && !isWorkedByMaster) {
					updateInfo.addEvent(UpdateEventType.MASTER_TASK_STOP, slaveTask.getIdRef());
					slaveTask.setFinishedTimeStamp(System.currentTimeMillis());
				}

				/*
				 * if the task is now running at the master but was not yet
				 * flagged as worked by the master, it is started on the slave
				 */
				if (!slaveTask.getIsWorkedByMaster() && isWorkedByMaster) {
					updateInfo.addEvent(UpdateEventType.MASTER_TASK_START, slaveTask.getIdRef());
				}

				/*
				 * set when task ist worked by master or not
				 * REMARK: this is the flag for changing task status (start/stop/...) from master 
				 */
				slaveTask.setIsWorkedByMaster(isWorkedByMaster);



				/*
				 * take over canceled or finished status from the master
				 * unless the slave task is running or paused
				 */
				if (slaveTaskStatus != TaskStatus.RUNNING && slaveTaskStatus != TaskStatus.PAUSED) {
					
					if(masterTaskStatus == TaskStatus.CANCELED && slaveTaskStatus == TaskStatus.INITIAL) {
						slaveTask.setStatus(TaskStatus.toInt(TaskStatus.CANCELED));
					}
					
					if(masterTaskStatus == TaskStatus.FINISHED) {
						slaveTask.setStatus(TaskStatus.toInt(TaskStatus.FINISHED));
					}
				}

				// Every task the master reported is written back, whether or not a field changed.
				changedTaskList.add(slaveTask);
			}

			/* MERGE TO PRODUCTIVE DB */
			try {
				// All updates share one transaction. If any update throws,
				// setTransactionSuccessful is skipped and endTransaction in finally rolls
				// everything back. The collected events are then dropped in favour of a fresh FAIL
				// result.
				extendedTaskDao.dao.getDatabase().beginTransaction();
				for (Task task : changedTaskList) {
					updateInfo.addChangedTask(task.getIdRef());
					extendedTaskDao.update(task);
				}
				extendedTaskDao.dao.getDatabase().setTransactionSuccessful();

			} catch (Throwable e) {
				Log.e(LOGTAG, "mergeMasterDataToProductive failed:", e);
				updateInfo = new UpdateInformation();
				updateInfo.setStatus(UpdateInformation.UpdateStatus.FAIL);
				return updateInfo;
			} finally {
				extendedTaskDao.dao.getDatabase().endTransaction();
			}
			Log.e("SPEED", "mergeMasterDataToProductive " + (System.currentTimeMillis() - start));
			updateInfo.setStatus(UpdateInformation.UpdateStatus.SUCCESS);
		} catch (Exception e) {
			updateInfo.setStatus(UpdateInformation.UpdateStatus.FAIL);
			e.printStackTrace();
		}

		return updateInfo;
	}
}
