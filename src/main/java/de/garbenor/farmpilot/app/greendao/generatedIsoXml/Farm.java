/*
 * Holds one FARM row: an optional integer _id, the text key idRef, address fields, and
 * customerIdRef, which links it to a Customer by that customer's key. FarmDao fills it through the
 * ten-argument constructor and, on attach, sets daoSession, which getPartfields needs to load the
 * farm's Partfield rows once and keep them.
 */
package de.garbenor.farmpilot.app.greendao.generatedIsoXml;

import java.util.List;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "FARM".
 */
public class Farm {

    /**
     * Not the primary key; FarmDao keys rows by idRef and maps this to a separate UNIQUE integer
     * column that is stored as NULL when this is null.
     */
    private Long _id;
    private String idRef;
    private String description;
    private String street;
    private String pobox;
    private String postalcode;
    private String city;
    private String state;
    private String country;
    private String customerIdRef;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Null until the first getPartfields call; after that the cached list is returned without a
     * new query.
     */
    private List<Partfield> partfields;

    public Farm() {
    }

    public Farm(String idRef) {
        this.idRef = idRef;
    }

    /**
     * Argument order matches columns 0 to 9 in FarmDao, whose readEntity calls this constructor.
     */
    public Farm(Long _id, String idRef, String description, String street, String pobox, String postalcode, String city, String state, String country, String customerIdRef) {
        this._id = _id;
        this.idRef = idRef;
        this.description = description;
        this.street = street;
        this.pobox = pobox;
        this.postalcode = postalcode;
        this.city = city;
        this.state = state;
        this.country = country;
        this.customerIdRef = customerIdRef;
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

    public String getIdRef() {
        return idRef;
    }

    public void setIdRef(String idRef) {
        this.idRef = idRef;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getPobox() {
        return pobox;
    }

    public void setPobox(String pobox) {
        this.pobox = pobox;
    }

    public String getPostalcode() {
        return postalcode;
    }

    public void setPostalcode(String postalcode) {
        this.postalcode = postalcode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCustomerIdRef() {
        return customerIdRef;
    }

    public void setCustomerIdRef(String customerIdRef) {
        this.customerIdRef = customerIdRef;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Partfield> getPartfields() {
        if (partfields == null) {
            // A Farm built with new and never loaded or inserted through FarmDao has no session,
            // so the relation cannot be resolved.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PartfieldDao targetDao = daoSession.getPartfieldDao();
            // Passes idRef, the farm's key, to PartfieldDao; this query runs outside the lock.
            List<Partfield> partfieldsNew = targetDao._queryFarm_Partfields(idRef);
            // If two threads both miss the cache, both query, but only the first list stored is
            // kept and returned to later callers.
            synchronized (this) {
                if(partfields == null) {
                    partfields = partfieldsNew;
                }
            }
        }
        return partfields;
    }
}
