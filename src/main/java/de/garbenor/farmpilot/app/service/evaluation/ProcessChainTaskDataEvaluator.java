/*
 * Applies a server list of partner task states to the local task database and then broadcasts the
 * result. resultList is parsed as a JSON array whose entries are strings that each hold an [idRef,
 * status] pair. RUNNING flags the task as worked by a partner, PAUSED is ignored, and any other
 * status is written to the task. Tasks flagged as partner-worked that were not reported RUNNING
 * get the flag cleared afterwards. Events and changed task ids collect in one UpdateInformation,
 * which decides whether a sound and vibration play and is broadcast with a success or failure
 * flag.
 */
package de.garbenor.farmpilot.app.service.evaluation;

import android.util.Log;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.enums.TaskStatus;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedTaskDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.parser.isoxml.UpdateEventType;
import de.garbenor.farmpilot.app.service.ServerResponseInformation;
import de.garbenor.farmpilot.app.tasks.UpdateInformation;
import de.garbenor.farmpilot.app.utils.SoundUtil;
import de.garbenor.farmpilot.app.utils.VibrateUtil;
import de.garbenor.farmpilot.app.utils.broadcaster.ServiceToAppBroadcaster;

import java.util.List;

import org.json.JSONArray;

public class ProcessChainTaskDataEvaluator
{
    private static final String LOGTAG = ProcessChainTaskDataEvaluator.class.getName();

    /**
     * Synchronized on the class, so concurrent responses are applied one at a time. Any exception
     * while parsing or updating goes to the catch block, which broadcasts FAIL; task updates
     * already written before the exception stay in the database.
     */
    public synchronized static void evaluate(ServerResponseInformation status)
    {
        UpdateInformation updateInformation = new UpdateInformation();
        try
        {
            Log.d(LOGTAG, "Status codes 109 : PROCESSING: " + status.resultList);
            JSONArray processChainTaskData = new JSONArray(status.resultList);

            ExtendedTaskDao taskDao = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao();
            // Starts as every task currently flagged as partner-worked. Each task reported RUNNING
            // is removed in the loop, so whatever remains afterwards must be cleared.
            List<Task> partnerTaskList = taskDao.getTasksWorkedByPartner();

            for (int i = 0; i < processChainTaskData.length(); i++)
            {
                // Each element is itself a JSON array string: index 0 is the task idRef and index
                // 1 is the status text.
                JSONArray partnerTaskStatus = new JSONArray(processChainTaskData.getString(i));
                String idRef = partnerTaskStatus.getString(0);
                TaskStatus taskStatus = TaskStatus.fromString(partnerTaskStatus.getString(1));

                Task task = taskDao.getTaskByIdRef(idRef);

                if(taskStatus == TaskStatus.RUNNING)
                {
                    partnerTaskList.remove(task);

                    // Only a change from not-worked to worked creates a PARTNER_TASK_START event
                    // and a database write. A task that is already flagged is left untouched, so
                    // repeated polls do not signal it again.
                    if(!task.getIsWorkedByPartner())
                    {
                        task.setIsWorkedByPartner(true);
                        updateInformation.addEvent(UpdateEventType.PARTNER_TASK_START, task.getIdRef());
                        updateInformation.addChangedTask(task.getIdRef());
                        taskDao.update(task);
                    }
                }
                else if(taskStatus == TaskStatus.PAUSED)
                {
                }
                else
                {
                    // Covers every status other than RUNNING and PAUSED, FINISHED included. The
                    // status is stored and marked as user-changed.
                    task.setStatusEnum(taskStatus);
                    task.setHasUserChangedStatus(true);

                    // MASTER_TASK_STOP is raised only when this device is a slave and the reported
                    // status is FINISHED.
                    if(taskStatus == TaskStatus.FINISHED && AppStatus.getInstance().isSlave())
                    {
                        updateInformation.addEvent(UpdateEventType.MASTER_TASK_STOP, task.getIdRef());
                    }

                    updateInformation.addChangedTask(task.getIdRef());
                    taskDao.update(task);
                }
            }

            // all other tasks where not returned as running on partner device
            for(Task task : partnerTaskList)
            {
                // Reached only for tasks still flagged as partner-worked that were missing from
                // the RUNNING entries of this response.
                task.setIsWorkedByPartner(false);
                updateInformation.addEvent(UpdateEventType.PARTNER_TASK_STOP, task.getIdRef());
                updateInformation.addChangedTask(task.getIdRef());
                taskDao.update(task);
            }

            // Sound is decided from the events collected above, before the status is set and the
            // result is broadcast.
            playSounds(updateInformation);
            updateInformation.setStatus(UpdateInformation.UpdateStatus.SUCCESS);

            ServiceToAppBroadcaster.broadcastEvaluationFinished("farmpilot.getprocesschaintaskdatastatus.received.intent", true, updateInformation);
        }
        catch (Exception ex)
        {
            updateInformation.setStatus(UpdateInformation.UpdateStatus.FAIL);
            Log.e(LOGTAG, "GetProcessChainTaskDataStatusReceiver failed to process status update:", ex);
            ServiceToAppBroadcaster.broadcastEvaluationFinished("farmpilot.getprocesschaintaskdatastatus.received.intent", false, updateInformation);
        }
    }

    /**
     * Plays one signal and one vibration if at least one start or master-stop event exists.
     * PARTNER_TASK_STOP events on their own stay silent.
     */
    private static void playSounds(UpdateInformation updateInformation)
    {
        if((updateInformation.getEvent(UpdateEventType.PARTNER_TASK_START) != null)
            || (updateInformation.getEvent(UpdateEventType.MASTER_TASK_STOP) != null))
        {
            SoundUtil.getInstance().playSoundSignal(MyApplicationContext.getInstance(), SoundUtil.SoundFile.ANSWERQUICKLY);
            VibrateUtil.vibrateNormal(MyApplicationContext.getInstance());
        }
    }
}
