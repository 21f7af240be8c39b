package de.garbenor.farmpilot.app.greendao.generatedIsoXml;

import java.util.List;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "PARTFIELD_WAY".
 */
public class PartfieldWay {

    private Long _id;
    private String partfieldIdRef;
    private Integer type;
    private Integer sequenceNumber;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private List<PartfieldPoint> points;

    public PartfieldWay() {
    }

    public PartfieldWay(Long _id) {
        this._id = _id;
    }

    public PartfieldWay(Long _id, String partfieldIdRef, Integer type, Integer sequenceNumber) {
        this._id = _id;
        this.partfieldIdRef = partfieldIdRef;
        this.type = type;
        this.sequenceNumber = sequenceNumber;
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

    public String getPartfieldIdRef() {
        return partfieldIdRef;
    }

    public void setPartfieldIdRef(String partfieldIdRef) {
        this.partfieldIdRef = partfieldIdRef;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(Integer sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<PartfieldPoint> getPoints() {
        if (points == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PartfieldPointDao targetDao = daoSession.getPartfieldPointDao();
            List<PartfieldPoint> pointsNew = targetDao._queryPartfieldWay_Points(_id);
            synchronized (this) {
                if(points == null) {
                    points = pointsNew;
                }
            }
        }
        return points;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPoints() {
        points = null;
    }
}
