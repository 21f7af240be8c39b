/*
 * Gathers one round of machine values as a JSON array of Ddi/value objects and stores it in shared
 * preferences once every expected entry is accounted for. Callers announce each expected entry
 * with waitForOneMoreDataEntry and then mark the round initialized. Each answer either adds data
 * or lowers the expected count, and the first call that finds the round initialized with enough
 * entries writes the array and clears the flag, so the same round is not written twice.
 */
package de.garbenor.farmpilot.app.service.periodic;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.garbenor.farmpilot.app.MyApplicationContext;

public class MachineDataCollector {

    private JsonArray machineData = new JsonArray();
    private String ropaSoftwareVersion;
    private String machineId;
    private int requiredEntryCount = 0;
    private boolean isInnitialized = false;

    public synchronized void waitForOneMoreDataEntry(){
        // Announcing a new entry reopens the round, so setIsInnitialized(true) has to come after
        // all announcements.
        isInnitialized = false;
        requiredEntryCount++;
    }

    private void addData(String ddi, String value) {
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("Ddi", ddi);
        dataObj.addProperty("value", value);
        machineData.add(dataObj);
    }

    public synchronized void addData(String ddi, String value, String ropaSoftwareVersion, String machineId){
        addData(ddi, value);
        this.machineId = machineId;
        this.ropaSoftwareVersion = ropaSoftwareVersion;
        writeMachineDataToPreferencesIfComplete();
    }

    private synchronized void writeMachineDataToPreferencesIfComplete() {
        // Example: three entries expected, two added and one skipped gives required 2 and size 2,
        // so the array is written.
        if(isInnitialized && machineData.size() >= requiredEntryCount) {
            MyApplicationContext.getSharedPreferencesHandler().setRopaMachineData(machineData);
            isInnitialized = false;
        }
    }

    public synchronized void skipOneDataEntry() {
        requiredEntryCount--;
        writeMachineDataToPreferencesIfComplete();
    }

    public synchronized void setIsInnitialized(boolean isInnitialized) {
        this.isInnitialized = isInnitialized;
        writeMachineDataToPreferencesIfComplete();
    }
}
