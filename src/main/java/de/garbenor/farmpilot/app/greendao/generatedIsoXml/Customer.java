/*
 * Holds one customer row in memory, keyed by the idRef string rather than by the numeric _id, with
 * name, address and contact fields that may all be null. Once CustomerDao has given it a
 * DaoSession, getFarms loads the customer's farms from FarmDao by idRef on first call. The list is
 * then kept in the farms field. getFullName joins firstname and description into one trimmed
 * string.
 */
package de.garbenor.farmpilot.app.greendao.generatedIsoXml;

import java.util.List;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "CUSTOMER".
 */
public class Customer {

    /**
     * This is not the table's key, and CustomerDao does not fill it in after an insert, so it
     * stays null unless the caller sets it.
     */
    private Long _id;
    /**
     * Primary key of the CUSTOMER table, and the value passed to FarmDao's query in getFarms.
     */
    private String idRef;
    private String description;
    private String firstname;
    private String street;
    private String pobox;
    private String postalcode;
    private String city;
    private String state;
    private String country;
    private String phone;
    private String phone2;
    private String mobile;
    private String mobile2;
    private String fax;
    private String email;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Stays null until the first getFarms call succeeds; after that, getFarms returns this list
     * without querying again.
     */
    private List<Farm> farms;

    public Customer() {
    }

    /**
     * Key-only constructor: it takes idRef instead of _id because idRef is this table's key.
     */
    public Customer(String idRef) {
        this.idRef = idRef;
    }

    public Customer(Long _id, String idRef, String description, String firstname, String street, String pobox, String postalcode, String city, String state, String country, String phone, String phone2, String mobile, String mobile2, String fax, String email) {
        this._id = _id;
        this.idRef = idRef;
        this.description = description;
        this.firstname = firstname;
        this.street = street;
        this.pobox = pobox;
        this.postalcode = postalcode;
        this.city = city;
        this.state = state;
        this.country = country;
        this.phone = phone;
        this.phone2 = phone2;
        this.mobile = mobile;
        this.mobile2 = mobile2;
        this.fax = fax;
        this.email = email;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Set through CustomerDao.attachEntity; while it is null, getFarms throws DaoException.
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

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getMobile2() {
        return mobile2;
    }

    public void setMobile2(String mobile2) {
        this.mobile2 = mobile2;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Farm> getFarms() {
        // Only the first call, or a call after farms has been cleared, reaches the database.
        if (farms == null) {
            // A customer built with new and never loaded or inserted through CustomerDao has no
            // session, so the relation cannot be resolved.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            FarmDao targetDao = daoSession.getFarmDao();
            // The query runs outside the lock, so two threads may both query. The second null
            // check inside the block keeps whichever list was stored first and discards the other.
            List<Farm> farmsNew = targetDao._queryCustomer_Farms(idRef);
            synchronized (this) {
                if(farms == null) {
                    farms = farmsNew;
                }
            }
        }
        return farms;
    }

    // KEEP METHODS - put your custom methods here
    /** First name and last name (description), blank-separated; never null. */
    public String getFullName() {
        // Missing parts are treated as empty and the result is trimmed. firstname "Ann" with
        // description "Lee" gives "Ann Lee"; a null firstname with "Lee" gives "Lee"; both null
        // give "".
        return ((firstname == null ? "" : firstname) + " " + (description == null ? "" : description)).trim();
    }
    // KEEP METHODS END
}
