/*
 * Holds summary values for one task set in plain fields with matching getters and setters, with no
 * validation and nothing computed. It stores per-status task counts, a job description key, name
 * and status, total job count, total part field size, and a time value.
 */
package de.garbenor.farmpilot.app.tasks;

import java.util.HashMap;

/**
 * Dataholder for information about a task set.
 */
public class TaskSetInformations {
    /**
     * Keyed by status string. The getter and setter hand over the same map instance, so changes
     * made through one holder's map are seen by every other holder of that map.
     */
    HashMap<String, Integer> countTaskStatus;
    int jobDescriptionPk;
    String jobDescriptionName;
    long defTime;
    int jobDescriptionTotalJobCount;
    int jobDescriptionTotalPartFieldSize;
    String jobDescriptionStatus;

    public HashMap<String, Integer> getCountTaskStatus() {
        return countTaskStatus;
    }

    public void setCountTaskStatus(HashMap<String, Integer> countTaskStatus) {
        this.countTaskStatus = countTaskStatus;
    }

    public int getJobDescriptionPk() {
        return jobDescriptionPk;
    }

    public void setJobDescriptionPk(int jobDescriptionPk) {
        this.jobDescriptionPk = jobDescriptionPk;
    }

    public String getJobDescriptionName() {
        return jobDescriptionName;
    }

    public void setJobDescriptionName(String jobDescriptionName) {
        this.jobDescriptionName = jobDescriptionName;
    }

    public long getDefTime() {
        return defTime;
    }

    public void setDefTime(long defTime) {
        this.defTime = defTime;
    }

    public int getJobDescriptionTotalJobCount() {
        return jobDescriptionTotalJobCount;
    }

    public void setJobDescriptionTotalJobCount(int jobDescriptionTotalJobCount) {
        this.jobDescriptionTotalJobCount = jobDescriptionTotalJobCount;
    }

    public int getJobDescriptionTotalPartFieldSize() {
        return jobDescriptionTotalPartFieldSize;
    }

    public void setJobDescriptionTotalPartFieldSize(int jobDescriptionTotalPartFieldSize) {
        this.jobDescriptionTotalPartFieldSize = jobDescriptionTotalPartFieldSize;
    }

    public String getJobDescriptionStatus() {
        return jobDescriptionStatus;
    }

    public void setJobDescriptionStatus(String jobDescriptionStatus) {
        this.jobDescriptionStatus = jobDescriptionStatus;
    }
}
