package de.garbenor.farmpilot.app.greendao.generatedJob;

import java.util.List;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "EMPLOYEE".
 */
public class Employee {

    private Long _id;
    private String employeeId;
    private String name;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private List<JobTemplate> jobTemplates;

    public Employee() {
    }

    public Employee(String employeeId) {
        this.employeeId = employeeId;
    }

    public Employee(Long _id, String employeeId, String name) {
        this._id = _id;
        this.employeeId = employeeId;
        this.name = name;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<JobTemplate> getJobTemplates() {
        if (jobTemplates == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            JobTemplateDao targetDao = daoSession.getJobTemplateDao();
            List<JobTemplate> jobTemplatesNew = targetDao._queryEmployee_JobTemplates(employeeId);
            synchronized (this) {
                if(jobTemplates == null) {
                    jobTemplates = jobTemplatesNew;
                }
            }
        }
        return jobTemplates;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetJobTemplates() {
        jobTemplates = null;
    }
}
