/*
 * Holds one task row and its columns, and lets code reach related rows through a greenDAO
 * DaoSession. __setDaoSession must attach a session before any relation getter or delete, update
 * and refresh can run; otherwise each of them throws DaoException. The customer, farm and
 * partfield are loaded by their string idRef keys and cached together with the key they were
 * resolved for. Position history points and SzVariables are queried by this task's idRef and
 * cached until reset. Derived views rebuild values from the stored columns: status enum, claim
 * checks against the terminal id from AppStatus, and a cached bounding box and centroid built from
 * the min/max coordinates.
 */
package de.garbenor.farmpilot.app.greendao.generatedIsoXml;

import android.util.Log;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.enums.SZProcessType;
import de.garbenor.farmpilot.app.enums.TaskStatus;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureForm;
import de.garbenor.farmpilot.app.search.Centroid;
import de.garbenor.farmpilot.app.search.LatLngBoundingBox;
import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Several lazily filled caches live in instance fields: relation objects, to-many lists, bounding
 * box and centroid. The relation and list caches are assigned under synchronized(this), while the
 * database loads run outside the lock.
 */
public class Task {

    /**
     * Row key as a nullable Long, read and written only through get_id and set_id; nothing else in
     * this class uses it.
     */
    private Long _id;
    /**
     * String key that the to-many queries, getMeasureForms and the log message in getBoundingBox
     * use. Changing it does not clear lists that are already cached; call the reset methods so the
     * next get queries again.
     */
    private String idRef;
    /**
     * Raw integer status, turned into a TaskStatus by getStatusEnum and isActive and written back
     * by setStatusEnum.
     */
    private Integer status;
    private String description;
    private String commentAllocation;
    private Long startdate;
    private String szCombinationNumber;
    /**
     * Cache built on first successful getBoundingBox from the four min/max fields. Later changes
     * to those fields are not seen until resetBoundingBox clears it.
     */
    private LatLngBoundingBox boundingBox = null;
    /**
     * Cache filled by the first getCentroid call; no method in this class clears it, so it keeps
     * the first computed position.
     */
    private Centroid centroid = null;

    private Integer sequenceNumber;
    private Boolean updated;
    private Boolean hasUserChangedStatus;
    private Boolean isWorkedByMaster;
    private Boolean isWorkedByPartner;
    /**
     * Claim marker compared by isClaimed and isClaimedBy; null or "0" count as unclaimed, and only
     * the part before the first '-' is compared.
     */
    private String IdOfClaimingVehicle;
    private String taskSurfaceArea;
    private String receptionPlantNo;
    private String plannedHandles;
    private Boolean isPartialTask;
    private String nzLoaderStatus;
    private String nzPileCoveringStatus;
    private Integer szWorkflowStatus;
    private Long plannedLoadingDate;
    private Boolean nzIsLoadingFinished;
    private String szExternalPartFieldId;
    private Integer dayTourOrderNumber;
    private String driverEmployeeName;
    /**
     * The four min/max coordinates are the corners from which getBoundingBox and getCentroid
     * derive their values.
     */
    private Double minPointLatitude;
    private Double minPointLongitude;
    private Double maxPointLatitude;
    private Double maxPointLongitude;
    /**
     * Stored center, used by getCentroid only when the midpoint computed from the min/max corners
     * is exactly (0.0, 0.0).
     */
    private Double centerLatitude;
    private Double centerLongitude;
    /**
     * Eight label/value string pairs, indexed 0 to 7, each kept as a plain column with its own
     * getter and setter.
     */
    private String szFilterLabel0;
    private String szFilterValue0;
    private String szFilterLabel1;
    private String szFilterValue1;
    private String szFilterLabel2;
    private String szFilterValue2;
    private String szFilterLabel3;
    private String szFilterValue3;
    private String szFilterLabel4;
    private String szFilterValue4;
    private String szFilterLabel5;
    private String szFilterValue5;
    private String szFilterLabel6;
    private String szFilterValue6;
    private String szFilterLabel7;
    private String szFilterValue7;
    private Long finishedTimeStamp;
    /**
     * Foreign keys for the to-one relations. setCustomer, setFarm and setPartfield overwrite them
     * with the idRef of the object passed in.
     */
    private String customerIdRef;
    private String farmIdRef;
    private String partfieldIdRef;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient TaskDao myDao;

    /**
     * Cached customer together with the key it was loaded for; getCustomer loads again only when
     * that key no longer matches customerIdRef.
     */
    private Customer customer;
    private String customer__resolvedKey;

    private Farm farm;
    private String farm__resolvedKey;

    private Partfield partfield;
    private String partfield__resolvedKey;

    /**
     * Cached to-many lists; null means not loaded yet or reset, and the next getter call queries
     * again.
     */
    private List<PositionHistoryPoint> positionHistoryPoints;
    private List<SzVariable> szVariables;

    /**
     * Leaves every column and cache null; relation access still needs __setDaoSession first.
     */
    public Task() {
    }

    /**
     * Sets only idRef, which is enough for the to-many queries and getMeasureForms once a session
     * is attached.
     */
    public Task(String idRef){
        this.idRef = idRef;
    }

    /**
     * Takes every persisted column in field order; the session, the relation caches, the lists,
     * boundingBox and centroid stay unset.
     */
    public Task(Long _id, String idRef, Integer status, String description, String commentAllocation, Long startdate, String szCombinationNumber, Integer sequenceNumber, Boolean updated, Boolean hasUserChangedStatus, Boolean isWorkedByMaster, Boolean isWorkedByPartner, String IdOfClaimingVehicle, String taskSurfaceArea, String receptionPlantNo, String plannedHandles, Boolean isPartialTask, String nzLoaderStatus, String nzPileCoveringStatus, Integer szWorkflowStatus, Long plannedLoadingDate, Boolean nzIsLoadingFinished, String szExternalPartFieldId, Integer dayTourOrderNumber, String driverEmployeeName, Double minPointLatitude, Double minPointLongitude, Double maxPointLatitude, Double maxPointLongitude, Double centerLatitude, Double centerLongitude, String szFilterLabel0, String szFilterValue0, String szFilterLabel1, String szFilterValue1, String szFilterLabel2, String szFilterValue2, String szFilterLabel3, String szFilterValue3, String szFilterLabel4, String szFilterValue4, String szFilterLabel5, String szFilterValue5, String szFilterLabel6, String szFilterValue6, String szFilterLabel7, String szFilterValue7, Long finishedTimeStamp, String customerIdRef, String farmIdRef, String partfieldIdRef) {
        this._id = _id;
        this.idRef = idRef;
        this.status = status;
        this.description = description;
        this.commentAllocation = commentAllocation;
        this.startdate = startdate;
        this.szCombinationNumber = szCombinationNumber;
        this.sequenceNumber = sequenceNumber;
        this.updated = updated;
        this.hasUserChangedStatus = hasUserChangedStatus;
        this.isWorkedByMaster = isWorkedByMaster;
        this.isWorkedByPartner = isWorkedByPartner;
        this.IdOfClaimingVehicle = IdOfClaimingVehicle;
        this.taskSurfaceArea = taskSurfaceArea;
        this.receptionPlantNo = receptionPlantNo;
        this.plannedHandles = plannedHandles;
        this.isPartialTask = isPartialTask;
        this.nzLoaderStatus = nzLoaderStatus;
        this.nzPileCoveringStatus = nzPileCoveringStatus;
        this.szWorkflowStatus = szWorkflowStatus;
        this.plannedLoadingDate = plannedLoadingDate;
        this.nzIsLoadingFinished = nzIsLoadingFinished;
        this.szExternalPartFieldId = szExternalPartFieldId;
        this.dayTourOrderNumber = dayTourOrderNumber;
        this.driverEmployeeName = driverEmployeeName;
        this.minPointLatitude = minPointLatitude;
        this.minPointLongitude = minPointLongitude;
        this.maxPointLatitude = maxPointLatitude;
        this.maxPointLongitude = maxPointLongitude;
        this.centerLatitude = centerLatitude;
        this.centerLongitude = centerLongitude;
        this.szFilterLabel0 = szFilterLabel0;
        this.szFilterValue0 = szFilterValue0;
        this.szFilterLabel1 = szFilterLabel1;
        this.szFilterValue1 = szFilterValue1;
        this.szFilterLabel2 = szFilterLabel2;
        this.szFilterValue2 = szFilterValue2;
        this.szFilterLabel3 = szFilterLabel3;
        this.szFilterValue3 = szFilterValue3;
        this.szFilterLabel4 = szFilterLabel4;
        this.szFilterValue4 = szFilterValue4;
        this.szFilterLabel5 = szFilterLabel5;
        this.szFilterValue5 = szFilterValue5;
        this.szFilterLabel6 = szFilterLabel6;
        this.szFilterValue6 = szFilterValue6;
        this.szFilterLabel7 = szFilterLabel7;
        this.szFilterValue7 = szFilterValue7;
        this.finishedTimeStamp = finishedTimeStamp;
        this.customerIdRef = customerIdRef;
        this.farmIdRef = farmIdRef;
        this.partfieldIdRef = partfieldIdRef;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Storing the session and deriving myDao from it in one step keeps them consistent: a null
        // session leaves myDao null, so delete, update and refresh throw.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getTaskDao() : null;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getIdRef() {
        return idRef;
    }

    public void setIdRef(String idRef) {
        this.idRef = idRef;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCommentAllocation() {
        return commentAllocation;
    }

    public void setCommentAllocation(String commentAllocation) {
        this.commentAllocation = commentAllocation;
    }

    public Long getStartdate() {
        return startdate;
    }

    public void setStartdate(Long startdate) {
        this.startdate = startdate;
    }

    public String getSzCombinationNumber() {
        return szCombinationNumber;
    }

    public void setSzCombinationNumber(String szCombinationNumber) {
        this.szCombinationNumber = szCombinationNumber;
    }

    public Integer getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(Integer sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public Boolean getUpdated() {
        return updated;
    }

    public void setUpdated(Boolean updated) {
        this.updated = updated;
    }

    public Boolean getHasUserChangedStatus() {
        return hasUserChangedStatus;
    }

    public void setHasUserChangedStatus(Boolean hasUserChangedStatus) {
        this.hasUserChangedStatus = hasUserChangedStatus;
    }

    public Boolean getIsWorkedByMaster() {
        return isWorkedByMaster;
    }

    public void setIsWorkedByMaster(Boolean isWorkedByMaster) {
        this.isWorkedByMaster = isWorkedByMaster;
    }

    public Boolean getIsWorkedByPartner() {
        return isWorkedByPartner;
    }

    public void setIsWorkedByPartner(Boolean isWorkedByPartner) {
        this.isWorkedByPartner = isWorkedByPartner;
    }

    public String getIdOfClaimingVehicle() {
        return IdOfClaimingVehicle;
    }

    public void setIdOfClaimingVehicle(String IdOfClaimingVehicle) {
        this.IdOfClaimingVehicle = IdOfClaimingVehicle;
    }

    public String getTaskSurfaceArea() {
        return taskSurfaceArea;
    }

    public void setTaskSurfaceArea(String taskSurfaceArea) {
        this.taskSurfaceArea = taskSurfaceArea;
    }

    public String getReceptionPlantNo() {
        return receptionPlantNo;
    }

    public void setReceptionPlantNo(String receptionPlantNo) {
        this.receptionPlantNo = receptionPlantNo;
    }

    public String getPlannedHandles() {
        return plannedHandles;
    }

    public void setPlannedHandles(String plannedHandles) {
        this.plannedHandles = plannedHandles;
    }

    public Boolean getIsPartialTask() {
        return isPartialTask;
    }

    public void setIsPartialTask(Boolean isPartialTask) {
        this.isPartialTask = isPartialTask;
    }

    public String getNzLoaderStatus() {
        return nzLoaderStatus;
    }

    public void setNzLoaderStatus(String nzLoaderStatus) {
        this.nzLoaderStatus = nzLoaderStatus;
    }

    public String getNzPileCoveringStatus() {
        return nzPileCoveringStatus;
    }

    public void setNzPileCoveringStatus(String nzPileCoveringStatus) {
        this.nzPileCoveringStatus = nzPileCoveringStatus;
    }

    public Integer getSzWorkflowStatus() {
        return szWorkflowStatus;
    }

    public void setSzWorkflowStatus(Integer szWorkflowStatus) {
        this.szWorkflowStatus = szWorkflowStatus;
    }

    public Long getPlannedLoadingDate() {
        return plannedLoadingDate;
    }

    public void setPlannedLoadingDate(Long plannedLoadingDate) {
        this.plannedLoadingDate = plannedLoadingDate;
    }

    public Boolean getNzIsLoadingFinished() {
        return nzIsLoadingFinished;
    }

    public void setNzIsLoadingFinished(Boolean nzIsLoadingFinished) {
        this.nzIsLoadingFinished = nzIsLoadingFinished;
    }

    public String getSzExternalPartFieldId() {
        return szExternalPartFieldId;
    }

    public void setSzExternalPartFieldId(String szExternalPartFieldId) {
        this.szExternalPartFieldId = szExternalPartFieldId;
    }

    public Integer getDayTourOrderNumber() {
        return dayTourOrderNumber;
    }

    public void setDayTourOrderNumber(Integer dayTourOrderNumber) {
        this.dayTourOrderNumber = dayTourOrderNumber;
    }

    public String getDriverEmployeeName() {
        return driverEmployeeName;
    }

    public void setDriverEmployeeName(String driverEmployeeName) {
        this.driverEmployeeName = driverEmployeeName;
    }

    public Double getMinPointLatitude() {
        return minPointLatitude;
    }

    public void setMinPointLatitude(Double minPointLatitude) {
        this.minPointLatitude = minPointLatitude;
    }

    public Double getMinPointLongitude() {
        return minPointLongitude;
    }

    public void setMinPointLongitude(Double minPointLongitude) {
        this.minPointLongitude = minPointLongitude;
    }

    public Double getMaxPointLatitude() {
        return maxPointLatitude;
    }

    public void setMaxPointLatitude(Double maxPointLatitude) {
        this.maxPointLatitude = maxPointLatitude;
    }

    public Double getMaxPointLongitude() {
        return maxPointLongitude;
    }

    public void setMaxPointLongitude(Double maxPointLongitude) {
        this.maxPointLongitude = maxPointLongitude;
    }

    public Double getCenterLatitude() {
        return centerLatitude;
    }

    public void setCenterLatitude(Double centerLatitude) {
        this.centerLatitude = centerLatitude;
    }

    public Double getCenterLongitude() {
        return centerLongitude;
    }

    public void setCenterLongitude(Double centerLongitude) {
        this.centerLongitude = centerLongitude;
    }

    public String getSzFilterLabel0() {
        return szFilterLabel0;
    }

    public void setSzFilterLabel0(String szFilterLabel0) {
        this.szFilterLabel0 = szFilterLabel0;
    }

    public String getSzFilterValue0() {
        return szFilterValue0;
    }

    public void setSzFilterValue0(String szFilterValue0) {
        this.szFilterValue0 = szFilterValue0;
    }

    public String getSzFilterLabel1() {
        return szFilterLabel1;
    }

    public void setSzFilterLabel1(String szFilterLabel1) {
        this.szFilterLabel1 = szFilterLabel1;
    }

    public String getSzFilterValue1() {
        return szFilterValue1;
    }

    public void setSzFilterValue1(String szFilterValue1) {
        this.szFilterValue1 = szFilterValue1;
    }

    public String getSzFilterLabel2() {
        return szFilterLabel2;
    }

    public void setSzFilterLabel2(String szFilterLabel2) {
        this.szFilterLabel2 = szFilterLabel2;
    }

    public String getSzFilterValue2() {
        return szFilterValue2;
    }

    public void setSzFilterValue2(String szFilterValue2) {
        this.szFilterValue2 = szFilterValue2;
    }

    public String getSzFilterLabel3() {
        return szFilterLabel3;
    }

    public void setSzFilterLabel3(String szFilterLabel3) {
        this.szFilterLabel3 = szFilterLabel3;
    }

    public String getSzFilterValue3() {
        return szFilterValue3;
    }

    public void setSzFilterValue3(String szFilterValue3) {
        this.szFilterValue3 = szFilterValue3;
    }

    public String getSzFilterLabel4() {
        return szFilterLabel4;
    }

    public void setSzFilterLabel4(String szFilterLabel4) {
        this.szFilterLabel4 = szFilterLabel4;
    }

    public String getSzFilterValue4() {
        return szFilterValue4;
    }

    public void setSzFilterValue4(String szFilterValue4) {
        this.szFilterValue4 = szFilterValue4;
    }

    public String getSzFilterLabel5() {
        return szFilterLabel5;
    }

    public void setSzFilterLabel5(String szFilterLabel5) {
        this.szFilterLabel5 = szFilterLabel5;
    }

    public String getSzFilterValue5() {
        return szFilterValue5;
    }

    public void setSzFilterValue5(String szFilterValue5) {
        this.szFilterValue5 = szFilterValue5;
    }

    public String getSzFilterLabel6() {
        return szFilterLabel6;
    }

    public void setSzFilterLabel6(String szFilterLabel6) {
        this.szFilterLabel6 = szFilterLabel6;
    }

    public String getSzFilterValue6() {
        return szFilterValue6;
    }

    public void setSzFilterValue6(String szFilterValue6) {
        this.szFilterValue6 = szFilterValue6;
    }

    public String getSzFilterLabel7() {
        return szFilterLabel7;
    }

    public void setSzFilterLabel7(String szFilterLabel7) {
        this.szFilterLabel7 = szFilterLabel7;
    }

    public String getSzFilterValue7() {
        return szFilterValue7;
    }

    public void setSzFilterValue7(String szFilterValue7) {
        this.szFilterValue7 = szFilterValue7;
    }

    public Long getFinishedTimeStamp() {
        return finishedTimeStamp;
    }

    public void setFinishedTimeStamp(Long finishedTimeStamp) {
        this.finishedTimeStamp = finishedTimeStamp;
    }

    public String getCustomerIdRef() {
        return customerIdRef;
    }

    public void setCustomerIdRef(String customerIdRef) {
        this.customerIdRef = customerIdRef;
    }

    public String getFarmIdRef() {
        return farmIdRef;
    }

    public void setFarmIdRef(String farmIdRef) {
        this.farmIdRef = farmIdRef;
    }

    public String getPartfieldIdRef() {
        return partfieldIdRef;
    }

    public void setPartfieldIdRef(String partfieldIdRef) {
        this.partfieldIdRef = partfieldIdRef;
    }

    /** To-one relationship, resolved on first access. */
    public Customer getCustomer() {
        // Loads only when nothing has been resolved yet or the key changed since the last load. A
        // cached customer is returned even when the entity is detached, because the session check
        // comes after the key test.
        String __key = this.customerIdRef;
        if (customer__resolvedKey == null || customer__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CustomerDao targetDao = daoSession.getCustomerDao();
            // A lookup that finds no row stores null along with the key, so later calls with the
            // same key return null without querying again.
            Customer customerNew = targetDao.load(__key);
            // Value and key are written together under the lock so another thread never sees a
            // customer paired with the wrong key.
            synchronized (this) {
                customer = customerNew;
            	customer__resolvedKey = __key;
            }
        }
        return customer;
    }

    public void setCustomer(Customer customer) {
        // Null is rejected because this relation's key column must not be null; clearing the
        // relation would leave customerIdRef with no value to take.
        if (customer == null) {
            throw new DaoException("To-one property 'customerIdRef' has not-null constraint; cannot set to-one to null");
        }

        synchronized (this) {
            this.customer = customer;
            // The key is taken from the passed object and marked as resolved, so the next
            // getCustomer returns this exact instance without a database load.
            customerIdRef = customer.getIdRef();
            customer__resolvedKey = customerIdRef;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Farm getFarm() {
        // Same lazy pattern as getCustomer: reload only when farmIdRef differs from the key of the
        // cached farm, and throw when a reload is needed while detached.
        String __key = this.farmIdRef;
        if (farm__resolvedKey == null || farm__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            FarmDao targetDao = daoSession.getFarmDao();
            Farm farmNew = targetDao.load(__key);
            synchronized (this) {
                farm = farmNew;
            	farm__resolvedKey = __key;
            }
        }
        return farm;
    }

    public void setFarm(Farm farm) {
        // Rejects null for the same reason as setCustomer, then copies the farm's idRef into
        // farmIdRef and marks it resolved.
        if (farm == null) {
            throw new DaoException("To-one property 'farmIdRef' has not-null constraint; cannot set to-one to null");
        }

        synchronized (this) {
            this.farm = farm;
            farmIdRef = farm.getIdRef();
            farm__resolvedKey = farmIdRef;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Partfield getPartfield() {
        // Lazy load keyed by partfieldIdRef, following the same cache and detach rules as
        // getCustomer and getFarm.
        String __key = this.partfieldIdRef;
        if (partfield__resolvedKey == null || partfield__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PartfieldDao targetDao = daoSession.getPartfieldDao();
            Partfield partfieldNew = targetDao.load(__key);
            synchronized (this) {
                partfield = partfieldNew;
            	partfield__resolvedKey = __key;
            }
        }
        return partfield;
    }

    public void setPartfield(Partfield partfield) {
        // Rejects null, then takes partfieldIdRef from the given partfield and records it as
        // resolved, so no reload follows.
        if (partfield == null) {
            throw new DaoException("To-one property 'partfieldIdRef' has not-null constraint; cannot set to-one to null");
        }

        synchronized (this) {
            this.partfield = partfield;
            partfieldIdRef = partfield.getIdRef();
            partfield__resolvedKey = partfieldIdRef;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<PositionHistoryPoint> getPositionHistoryPoints() {
        // Only an unloaded list triggers a query; once set, the same list instance is returned on
        // every call until resetPositionHistoryPoints.
        if (positionHistoryPoints == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PositionHistoryPointDao targetDao = daoSession.getPositionHistoryPointDao();
            // The query runs outside the lock and uses idRef; if idRef changed after an earlier
            // load, the old list remains until a reset.
            List<PositionHistoryPoint> positionHistoryPointsNew = targetDao._queryTask_PositionHistoryPoints(idRef);
            synchronized (this) {
                // Rechecking inside the lock means that when two threads query at once, the first
                // assigned list wins and the second result is dropped.
                if(positionHistoryPoints == null) {
                    positionHistoryPoints = positionHistoryPointsNew;
                }
            }
        }
        return positionHistoryPoints;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPositionHistoryPoints() {
        // After this, the next getPositionHistoryPoints call queries again, which is how rows
        // added or removed through their own DAO become visible.
        positionHistoryPoints = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<SzVariable> getSzVariables() {
        // Same lazy, double-checked load as getPositionHistoryPoints, keyed by idRef and cached
        // until resetSzVariables.
        if (szVariables == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SzVariableDao targetDao = daoSession.getSzVariableDao();
            List<SzVariable> szVariablesNew = targetDao._queryTask_SzVariables(idRef);
            synchronized (this) {
                if(szVariables == null) {
                    szVariables = szVariablesNew;
                }
            }
        }
        return szVariables;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetSzVariables() {
        // Clears the cached SzVariables so the next getter call runs a fresh query.
        szVariables = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Needs myDao, which exists only after __setDaoSession received a non-null session.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        // Writes the current column values through TaskDao; changes to cached lists are not part
        // of this write.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        // Reloads the columns from the database through TaskDao. The relation caches and
        // boundingBox are left as they are, so a changed key triggers a reload on the next
        // relation get.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.refresh(this);
    }

    public TaskStatus getStatusEnum() {
        // Converts the stored integer through TaskStatus.fromInt; setStatusEnum is the inverse
        // through TaskStatus.toInt.
        return TaskStatus.fromInt(this.getStatus());
    }

    public void setStatusEnum(TaskStatus enumValue) {
        this.setStatus(TaskStatus.toInt(enumValue));
    }

    public SZProcessType getSZCoverOrUncoverProcess() {
        // Derives the process type from the description text through SZProcessType.fromString, so
        // editing description changes what this returns.
        return SZProcessType.fromString(this.getDescription());
    }

    /**
     * Returns true, if this {@link Task} is worked by the master. Otherwise it returns false.
     */
    public boolean getIsWorkedByMasterOrDefaultValue() {
        // Turns the nullable column into a plain boolean, so callers can branch on it without a
        // null check.
        if(this.isWorkedByMaster==null){
            //return default value
            return false;
        }else{
            //return value from isWorkedByMaster
            return this.isWorkedByMaster.booleanValue();
        }
    }

    /**
     * Returns true, if this {@link Task} is worked by the partner. Otherwise it returns false.
     */
    public boolean getIsWorkedByPartnerOrDefaultValue() {
        // Same null-to-false rule as getIsWorkedByMasterOrDefaultValue, applied to
        // isWorkedByPartner.
        if(this.isWorkedByPartner==null){
            //return default value
            return false;
        }else{
            //return value from isWorkedByPartner
            return this.isWorkedByPartner.booleanValue();
        }
    }

    /**
     * Returns true, if this {@link Task} is claimed by the vehicle with the given Id.
     */
    public boolean isClaimedBy(String vehicleId){
        // A null or empty vehicle id never matches. Otherwise the task must be claimed and both
        // ids must agree before their first '-'. Example: vehicleId "12-7" and claiming id "12-3"
        // both reduce to "12", so the result is true. isClaimed runs first, so the claiming id is
        // known to be non-null before it is split.
        if(vehicleId==null||"".equals(vehicleId)){
            return false;
        }
        //return true if the task is claimed and the vehicle id is equal
        return isClaimed() && removeCustomerIdFromVehicleId(vehicleId).equals(removeCustomerIdFromVehicleId(this.getIdOfClaimingVehicle()));
    }

    /**
     * Removes the customer id from the vehicle id.
     */
    public static String removeCustomerIdFromVehicleId(String vehicleId) {
        // Null passes through as null; split is never reached.
        if(vehicleId==null){
            return null;
        }
        // Keeps the text before the first '-'; an id without '-' is returned whole. Example:
        // "12-7-9" gives "12" and "15" gives "15".
        String[] vehicleIdArray = vehicleId.split("-");
        return vehicleIdArray[0];
    }

    /**
     * Returns true, if this task is claimed by any vehicle or it returns false.
     */
    public boolean isClaimed() {
        // A claiming id counts as a claim unless it is null or exactly "0".
        return  getIdOfClaimingVehicle()!=null && !"0".equals(getIdOfClaimingVehicle());
    }

    /**
     * Returns true, if this task is claimed by another vehicle (that is not our vehicle).
     */
    public boolean isClaimedByPartner() {
        // Any claim that isClaimedByMe does not accept counts as a partner claim, including the
        // case where this terminal's id is null or empty.
        return isClaimed() && !isClaimedByMe();
    }

    /**
     * Returns true, if this task is claimed by our vehicle, otherwise it merely returns false
     */
    public boolean isClaimedByMe() {
        // Compares against the terminal id held by the AppStatus singleton, using the same prefix
        // rule as isClaimedBy.
        return isClaimedBy(AppStatus.getInstance().getTerminalId());
    }

    public boolean getIsPartialTaskOrDefaultValue() {
        // A null column counts as not partial.
        if(this.isPartialTask==null){
            //return default value for task that is no partial task.
            return false;
        }else{
            //return value from isPartialTask
            return this.isPartialTask.booleanValue();
        }
    }

    public List<MeasureForm> getMeasureForms() {
        // Uses the productive instance of the measure DAO factory and looks up by idRef. Nothing
        // is cached, so each call queries again, and the result does not depend on this entity's
        // DaoSession.
        return DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao().getMeasureFormByTaskId(this.getIdRef());
    }

    public LatLngBoundingBox getBoundingBox() {
        // Built only once; if any corner is missing, an error is logged and null is returned
        // without caching, so the next call tries again.
        if(boundingBox==null){
            if(minPointLatitude==null||minPointLongitude==null||maxPointLatitude==null||maxPointLongitude==null){
                String message = "Boundingbox for Task["+this.getIdRef()+"] could not be created: minPointLatitude:"+minPointLatitude+", minPointLongitude:"+minPointLongitude+", maxPointLatitude:"+maxPointLatitude+", maxPointLongitude:"+maxPointLongitude;
                Log.e(Task.class.getName(), message);
                return null;
            }
            // Corners are passed in the order min latitude, min longitude, max latitude, max
            // longitude, each unboxed to double.
            boundingBox = new LatLngBoundingBox(minPointLatitude.doubleValue(), minPointLongitude.doubleValue(), maxPointLatitude.doubleValue(), maxPointLongitude.doubleValue());
        }
        return boundingBox;
    }

    /**
     * Call after changing any min/max coordinate so the next getBoundingBox rebuilds from the new
     * values.
     */
    public void resetBoundingBox() {
        boundingBox = null;
    }

    public Centroid getCentroid(){
        if(null == centroid){
            // Midpoint of the min/max corners in each axis. Example: latitudes 52.0 and 52.4 give
            // 52.0 + 0.4 / 2 = 52.2, and longitudes 8.0 and 8.6 give 8.3. The four Double fields
            // are unboxed here.
            centroid = new Centroid(
                    minPointLatitude + ((maxPointLatitude - minPointLatitude) / 2),
                    minPointLongitude + ((maxPointLongitude - minPointLongitude) / 2)
            );

            // fall back to the stored center when the bounding box yields no position
            if(centroid.getLat() == 0.0 && centroid.getLng() == 0.0) {
                // Both stored center values replace the computed ones only when both computed
                // coordinates are exactly 0.0, for example when all four corners are 0.0.
                centroid.setLat(this.centerLatitude);
                centroid.setLng(this.centerLongitude);
            }
        }

        // Returns the cached centroid; later changes to the coordinates are not reflected because
        // nothing clears this field.
        return centroid;
    }

    public boolean isActive(){
        // A task counts as inactive only when its status maps to FINISHED or CANCELED; every other
        // result of TaskStatus.fromInt counts as active.
        if(TaskStatus.fromInt(this.status) == TaskStatus.FINISHED || TaskStatus.fromInt(this.status) == TaskStatus.CANCELED) return false;
        else return true;
    }

}
