/*
 * Maps Customer objects to the CUSTOMER SQLite table for the greenDAO AbstractDao and gives each
 * customer it attaches the DaoSession its farm relation needs. Here the primary key is the TEXT
 * column ID_REF, supplied by the caller, while _ID is an ordinary nullable INTEGER UNIQUE column.
 * Column position n has Property ordinal n, bind index n+1 and cursor position offset+n, which is
 * why readKey reads offset+1. Since the key comes from the entity itself, updateKeyAfterInsert
 * ignores SQLite's row id and never changes the object.
 */
package de.garbenor.farmpilot.app.greendao.generatedIsoXml;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "CUSTOMER".
*/
public class CustomerDao extends AbstractDao<Customer, String> {

    public static final String TABLENAME = "CUSTOMER";

    /**
     * Properties of entity Customer.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * _id carries the false primary-key flag and IdRef the true one, so key lookups and getKey
         * use the string.
         */
        public final static Property _id = new Property(0, Long.class, "_id", false, "_ID");
        public final static Property IdRef = new Property(1, String.class, "idRef", true, "ID_REF");
        public final static Property Description = new Property(2, String.class, "description", false, "DESCRIPTION");
        public final static Property Firstname = new Property(3, String.class, "firstname", false, "FIRSTNAME");
        public final static Property Street = new Property(4, String.class, "street", false, "STREET");
        public final static Property Pobox = new Property(5, String.class, "pobox", false, "POBOX");
        public final static Property Postalcode = new Property(6, String.class, "postalcode", false, "POSTALCODE");
        public final static Property City = new Property(7, String.class, "city", false, "CITY");
        public final static Property State = new Property(8, String.class, "state", false, "STATE");
        public final static Property Country = new Property(9, String.class, "country", false, "COUNTRY");
        public final static Property Phone = new Property(10, String.class, "phone", false, "PHONE");
        public final static Property Phone2 = new Property(11, String.class, "phone2", false, "PHONE2");
        public final static Property Mobile = new Property(12, String.class, "mobile", false, "MOBILE");
        public final static Property Mobile2 = new Property(13, String.class, "mobile2", false, "MOBILE2");
        public final static Property Fax = new Property(14, String.class, "fax", false, "FAX");
        public final static Property Email = new Property(15, String.class, "email", false, "EMAIL");
    };

    /**
     * Only the two-argument constructor sets this. With the one-argument constructor it stays
     * null, attached customers receive a null session, and their getFarms throws DaoException.
     */
    private DaoSession daoSession;

    public CustomerDao(DaoConfig config) {
        super(config);
    }
    
    public CustomerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ID_REF is TEXT PRIMARY KEY NOT NULL, so a customer with a null idRef cannot be inserted,
        // and a duplicate idRef conflicts. _ID is UNIQUE but nullable, and SQLite allows many
        // NULLs in a UNIQUE column.
        db.execSQL("CREATE TABLE " + constraint + "\"CUSTOMER\" (" + //
                "\"_ID\" INTEGER UNIQUE ," + // 0: _id
                "\"ID_REF\" TEXT PRIMARY KEY NOT NULL UNIQUE ," + // 1: idRef
                "\"DESCRIPTION\" TEXT," + // 2: description
                "\"FIRSTNAME\" TEXT," + // 3: firstname
                "\"STREET\" TEXT," + // 4: street
                "\"POBOX\" TEXT," + // 5: pobox
                "\"POSTALCODE\" TEXT," + // 6: postalcode
                "\"CITY\" TEXT," + // 7: city
                "\"STATE\" TEXT," + // 8: state
                "\"COUNTRY\" TEXT," + // 9: country
                "\"PHONE\" TEXT," + // 10: phone
                "\"PHONE2\" TEXT," + // 11: phone2
                "\"MOBILE\" TEXT," + // 12: mobile
                "\"MOBILE2\" TEXT," + // 13: mobile2
                "\"FAX\" TEXT," + // 14: fax
                "\"EMAIL\" TEXT);"); // 15: email
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CUSTOMER\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Customer entity) {
        // Clearing first means any field skipped below for being null is written as SQL NULL, not
        // as a value bound for an earlier customer on the same statement.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        // When _id is null, _ID is stored as NULL. Nothing assigns it afterwards, because _ID is
        // not the rowid alias here.
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
 
        String idRef = entity.getIdRef();
        // An unbound idRef is NULL, which the NOT NULL key column rejects on insert.
        if (idRef != null) {
            stmt.bindString(2, idRef);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(3, description);
        }
 
        String firstname = entity.getFirstname();
        if (firstname != null) {
            stmt.bindString(4, firstname);
        }
 
        String street = entity.getStreet();
        if (street != null) {
            stmt.bindString(5, street);
        }
 
        String pobox = entity.getPobox();
        if (pobox != null) {
            stmt.bindString(6, pobox);
        }
 
        String postalcode = entity.getPostalcode();
        if (postalcode != null) {
            stmt.bindString(7, postalcode);
        }
 
        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(8, city);
        }
 
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(9, state);
        }
 
        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(10, country);
        }
 
        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(11, phone);
        }
 
        String phone2 = entity.getPhone2();
        if (phone2 != null) {
            stmt.bindString(12, phone2);
        }
 
        String mobile = entity.getMobile();
        if (mobile != null) {
            stmt.bindString(13, mobile);
        }
 
        String mobile2 = entity.getMobile2();
        if (mobile2 != null) {
            stmt.bindString(14, mobile2);
        }
 
        String fax = entity.getFax();
        if (fax != null) {
            stmt.bindString(15, fax);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(16, email);
        }
    }

    /**
     * The base class's attach step runs first; then the entity receives this DAO's session so
     * getFarms can reach FarmDao.
     */
    @Override
    protected void attachEntity(Customer entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the second column, so with offset 0 it is read from column 1, and with offset
        // 16 from column 17.
        return cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
    }    

    /** @inheritdoc */
    @Override
    public Customer readEntity(Cursor cursor, int offset) {
        // Every column is checked with isNull first, so empty contact fields come back as null and
        // a NULL _ID stays null rather than 0.
        Customer entity = new Customer( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // idRef
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // description
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // firstname
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // street
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // pobox
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // postalcode
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // city
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // state
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // country
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // phone
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // phone2
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // mobile
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // mobile2
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // fax
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15) // email
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Customer entity, int offset) {
        // Overwrites all sixteen fields of an existing object, using the same offsets and null
        // handling as the constructor path; the farms list and session are left untouched.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIdRef(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDescription(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFirstname(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStreet(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPobox(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPostalcode(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCity(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setState(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCountry(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setPhone(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setPhone2(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setMobile(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setMobile2(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setFax(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setEmail(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Customer entity, long rowId) {
        // A TEXT primary key does not alias SQLite's rowid, so rowId is not this row's key. The
        // idRef already on the entity is returned, and nothing is written back.
        return entity.getIdRef();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Customer entity) {
        // Returns idRef, or null when the entity itself is null.
        if(entity != null) {
            return entity.getIdRef();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true marks customers as changeable in place, which the three-argument
        // readEntity relies on to refill them through setters.
        return true;
    }

}
