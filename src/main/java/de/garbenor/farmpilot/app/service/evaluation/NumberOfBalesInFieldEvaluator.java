/*
 * Copies bale counts from the server onto the partfields of the tasks they list, then asks the
 * task details to refresh. evaluate unwraps a nested payload: a JSON array whose first element is
 * an object, whose first value is a string holding an array of bale records. Gson maps each record
 * to BaleInformation. For every listed task found in the database that has a partfield, the three
 * counts are written to that partfield. One task details broadcast follows once all records are
 * processed. main only prints a sample payload in this shape.
 */
package de.garbenor.farmpilot.app.service.evaluation;

import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedPartfieldDao;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedTaskDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.service.ServerResponseInformation;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NumberOfBalesInFieldEvaluator {

    private static final String LOGTAG = NumberOfBalesInFieldEvaluator.class.getName();

    /**
     * Synchronized on the class, so overlapping results are applied one after another.
     */
    public static synchronized void evaluate(ServerResponseInformation responseInformation) {
        Log.i(LOGTAG, "evaluating...");
        // A null response or result list is only logged; nothing is written or broadcast.
        if (responseInformation != null && responseInformation.resultList != null) {
            try {
                Long start = System.currentTimeMillis();
                JSONArray resultJSONArray = new JSONArray(responseInformation.resultList);

                // An empty array, like an object without keys below, ends the evaluation without a
                // broadcast.
                if (resultJSONArray.length() == 0) {
                    Log.d(LOGTAG, "NumberOfBalesInFieldEvaluator resultList is empty " + responseInformation);
                    return;
                }

                JSONObject resultObject = new JSONObject(resultJSONArray.getString(0));

                // Only the first key is read; values under any further keys are ignored.
                Iterator<String> keys = resultObject.keys();
                String key;

                if (!keys.hasNext()) {
                    Log.d(LOGTAG, "NumberOfBalesInFieldEvaluator resultList is empty " + responseInformation);
                    return;
                }

                key = keys.next();
                // The value is read as text and parsed a second time as the array of bale records.
                JSONArray numberOfBalesInFieldArray = new JSONArray(resultObject.getString(key));

                ExtendedPartfieldDao extendedPartfieldDao = DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldDao();
                ExtendedTaskDao extendedTaskDao = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao();
                int counter = 0;
                for (int i = 0; i < numberOfBalesInFieldArray.length(); i++) {
                    String json = numberOfBalesInFieldArray.getJSONObject(i).toString();
                    // Numbers missing from a record stay 0. A record without taskId leaves the
                    // list null, so the loop below throws. The catch then ends the evaluation with
                    // no broadcast, and partfields already written stay written.
                    BaleInformation baleInformation = new Gson().fromJson(json, BaleInformation.class);
                    for (String taskId : baleInformation.getTaskId()) {
                        Task task = extendedTaskDao.getTaskByIdRef(taskId);
                        // Unknown task ids and tasks without a partfield are skipped and not
                        // counted.
                        if (task == null) {
                            Log.d(LOGTAG, "Task [" + taskId + "] not found in DB");
                            continue;
                        }
                        Partfield partField = task.getPartfield();
                        if (partField == null) {
                            Log.d(LOGTAG, "Task [" + taskId + "] has no partfield");
                            continue;
                        }
                        // Example from the sample payload: the first record lists one task. If
                        // that task has a partfield, the partfield gets 0 on truck, 0 in stack and
                        // 300 produced, and counter becomes 1. A partfield shared by several
                        // listed tasks is written once per task.
                        partField.setNumberOfBalesInStack(baleInformation.getNumberOfBalesInStack());
                        partField.setNumberOfBalesLoadedOnTruck(baleInformation.getNumberOfBalesLoadedOnTruck());
                        partField.setNumberOfBalesProduced(baleInformation.getNumberOfBalesProduced());
                        extendedPartfieldDao.insertOrReplace(partField);
                        // Counts partfield writes, one per matched task id, not records.
                        counter++;
                    }
                }

                broadcastTaskDetailsUpdate();

                Log.d(LOGTAG, "evaluating finished successfully. " + counter + " Tasks updated in" + (System.currentTimeMillis() - start) + "ms");
            } catch (Exception e) {
                Log.d(LOGTAG, "evaluating failed");
                Log.e(LOGTAG, "failed to parse recived message " + responseInformation, e);
            }
        } else {
            Log.w(LOGTAG, "responseInformation/resultList was null");
        }
    }

    private static void broadcastTaskDetailsUpdate() {
        // setPackage limits the broadcast to receivers in this app's package.
        Intent broadcastIntent = new Intent("update.task.details.intent");
        broadcastIntent.setPackage("de.garbenor.farmpilot.app");
        MyApplicationContext.getInstance().sendBroadcast(broadcastIntent);
    }

    /**
     * Gson target for one bale record. Field names must match the JSON keys, and taskId lists the
     * tasks whose partfields receive these counts.
     */
    class BaleInformation {
        long numberOfBalesLoadedOnTruck;
        long numberOfBalesInStack;
        long numberOfBalesProduced;

        List<String> taskId;

        public long getNumberOfBalesInStack() {
            return numberOfBalesInStack;
        }

        public void setNumberOfBalesInStack(long numberOfBalesInStack) {
            this.numberOfBalesInStack = numberOfBalesInStack;
        }

        public long getNumberOfBalesLoadedOnTruck() {
            return numberOfBalesLoadedOnTruck;
        }

        public void setNumberOfBalesLoadedOnTruck(long numberOfBalesLoadedOnTruck) {
            this.numberOfBalesLoadedOnTruck = numberOfBalesLoadedOnTruck;
        }

        public long getNumberOfBalesProduced() {
            return numberOfBalesProduced;
        }

        public void setNumberOfBalesProduced(long numberOfBalesProduced) {
            this.numberOfBalesProduced = numberOfBalesProduced;
        }

        public List<String> getTaskId() {
            return taskId;
        }

        public void setTaskId(List<String> taskId) {
            this.taskId = taskId;
        }
    }

    /**
     * Prints the sample payload without parsing it. It shows the nested form evaluate expects,
     * with the record array escaped inside a string value.
     */
    public static void main(String[] args) {
        String s = "[{\"-1359748233\":\"[{\\\"numberOfBalesLoadedOnTruck\\\":0,\\\"numberOfBalesInStack\\\":0,\\\"numberOfBalesProduced\\\":300,\\\"taskId\\\":[\\\"TSK64301\\\"]},{\\\"numberOfBalesLoadedOnTruck\\\":0,\\\"numberOfBalesInStack\\\":0,\\\"numberOfBalesProduced\\\":300,\\\"taskId\\\":[\\\"TSK64265\\\",\\\"TSK64254\\\"]},{\\\"numberOfBalesLoadedOnTruck\\\":33,\\\"numberOfBalesInStack\\\":116,\\\"numberOfBalesProduced\\\":300,\\\"taskId\\\":[\\\"TSK64295\\\",\\\"TSK64259\\\",\\\"TSK62301\\\"]},{\\\"numberOfBalesLoadedOnTruck\\\":33,\\\"numberOfBalesInStack\\\":100,\\\"numberOfBalesProduced\\\":900,\\\"taskId\\\":[\\\"TSK64294\\\",\\\"TSK62300\\\",\\\"TSK62288\\\",\\\"TSK64258\\\"]},{\\\"numberOfBalesLoadedOnTruck\\\":240,\\\"numberOfBalesInStack\\\":0,\\\"numberOfBalesProduced\\\":810,\\\"taskId\\\":[\\\"TSK62291\\\",\\\"TSK64297\\\",\\\"TSK62282\\\",\\\"TSK62303\\\"]},{\\\"numberOfBalesLoadedOnTruck\\\":0,\\\"numberOfBalesInStack\\\":0,\\\"numberOfBalesProduced\\\":85,\\\"taskId\\\":[\\\"TSK62290\\\",\\\"TSK62302\\\"]},{\\\"numberOfBalesLoadedOnTruck\\\":330,\\\"numberOfBalesInStack\\\":150,\\\"numberOfBalesProduced\\\":287,\\\"taskId\\\":[\\\"TSK64351\\\",\\\"TSK62285\\\",\\\"TSK62297\\\"]},{\\\"numberOfBalesLoadedOnTruck\\\":230,\\\"numberOfBalesInStack\\\":0,\\\"numberOfBalesProduced\\\":140,\\\"taskId\\\":[\\\"TSK64298\\\",\\\"TSK62304\\\"]},{\\\"numberOfBalesLoadedOnTruck\\\":299,\\\"numberOfBalesInStack\\\":68,\\\"numberOfBalesProduced\\\":400,\\\"taskId\\\":[\\\"TSK62298\\\",\\\"TSK62286\\\"]},{\\\"numberOfBalesLoadedOnTruck\\\":0,\\\"numberOfBalesInStack\\\":0,\\\"numberOfBalesProduced\\\":1500,\\\"taskId\\\":[\\\"TSK64299\\\"]},{\\\"numberOfBalesLoadedOnTruck\\\":297,\\\"numberOfBalesInStack\\\":79,\\\"numberOfBalesProduced\\\":1100,\\\"taskId\\\":[\\\"TSK64293\\\",\\\"TSK62299\\\",\\\"TSK62287\\\",\\\"TSK64257\\\"]},{\\\"numberOfBalesLoadedOnTruck\\\":0,\\\"numberOfBalesInStack\\\":100,\\\"numberOfBalesProduced\\\":450,\\\"taskId\\\":[\\\"TSK64360\\\",\\\"TSK64300\\\"]}]\"}]";
        System.out.println(s);
    }
}
