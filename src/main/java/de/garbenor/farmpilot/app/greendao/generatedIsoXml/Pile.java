package de.garbenor.farmpilot.app.greendao.generatedIsoXml;

import java.util.List;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "PILE".
 */
public class Pile {

    private Long _id;
    private String partFieldIdRef;
    private Integer type;
    private String name;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private List<PartfieldPoint> points;

    public Pile() {
    }

    public Pile(Long _id) {
        this._id = _id;
    }

    public Pile(Long _id, String partFieldIdRef, Integer type, String name) {
        this._id = _id;
        this.partFieldIdRef = partFieldIdRef;
        this.type = type;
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

    public String getPartFieldIdRef() {
        return partFieldIdRef;
    }

    public void setPartFieldIdRef(String partFieldIdRef) {
        this.partFieldIdRef = partFieldIdRef;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<PartfieldPoint> getPoints() {
        if (points == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PartfieldPointDao targetDao = daoSession.getPartfieldPointDao();
            List<PartfieldPoint> pointsNew = targetDao._queryPile_Points(_id);
            synchronized (this) {
                if(points == null) {
                    points = pointsNew;
                }
            }
        }
        return points;
    }
}
