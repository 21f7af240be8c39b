/*
 * Holds one VEHICLE_POSITION_HISTORY row and lazily loads its PositionHistoryPoint children.
 * VehiclePositionHistoryDao hands each entity it attaches a DaoSession, and getPoints uses that
 * session's PositionHistoryPointDao to fetch the points whose history id equals this object's _id,
 * sorted by sequence number. The loaded list is then kept in the object.
 */
package de.garbenor.farmpilot.app.greendao.generatedIsoXml;

import java.util.List;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "VEHICLE_POSITION_HISTORY".
 */
public class VehiclePositionHistory {

    private Long _id;
    private String vehicleId;
    private String jobPK;
    private String taskIdRef;
    private String vehicleName;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Stays null until getPoints loads it.
     */
    private List<PositionHistoryPoint> points;

    public VehiclePositionHistory() {
    }

    public VehiclePositionHistory(Long _id) {
        this._id = _id;
    }

    public VehiclePositionHistory(Long _id, String vehicleId, String jobPK, String taskIdRef, String vehicleName) {
        this._id = _id;
        this.vehicleId = vehicleId;
        this.jobPK = jobPK;
        this.taskIdRef = taskIdRef;
        this.vehicleName = vehicleName;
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

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getJobPK() {
        return jobPK;
    }

    public void setJobPK(String jobPK) {
        this.jobPK = jobPK;
    }

    public String getTaskIdRef() {
        return taskIdRef;
    }

    public void setTaskIdRef(String taskIdRef) {
        this.taskIdRef = taskIdRef;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<PositionHistoryPoint> getPoints() {
        // Once loaded, the list is returned as is; points written to the table afterwards do not
        // appear in it.
        if (points == null) {
            if (daoSession == null) {
                // Thrown when no session was set, for example on an object built with a
                // constructor and never attached by a DAO.
                throw new DaoException("Entity is detached from DAO context");
            }
            PositionHistoryPointDao targetDao = daoSession.getPositionHistoryPointDao();
            // The query runs outside the lock; if _id is null it matches no rows and an empty list
            // is cached.
            List<PositionHistoryPoint> pointsNew = targetDao._queryVehiclePositionHistory_Points(_id);
            synchronized (this) {
                // Two threads may both run the query, but only the first result is stored and both
                // return the stored list.
                if(points == null) {
                    points = pointsNew;
                }
            }
        }
        return points;
    }
}
