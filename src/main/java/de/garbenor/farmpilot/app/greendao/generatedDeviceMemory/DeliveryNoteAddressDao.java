/*
 * Maps DeliveryNoteAddress objects to the DELIVERY_NOTE_ADDRESS SQLite table through greenDAO's
 * AbstractDao, keyed by a Long row id. The static createTable and dropTable set up and remove the
 * table. On writes, bindValues puts each non-null field into the 1-based statement parameter for
 * its column, and updateKeyAfterInsert then copies the new row id into the entity. On reads,
 * readEntity takes the same columns in the same order, starting at a cursor offset chosen by the
 * caller. The ordinals in Properties, the CREATE TABLE column order and the bind and read
 * positions must all stay in step.
 */
package de.garbenor.farmpilot.app.greendao.generatedDeviceMemory;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "DELIVERY_NOTE_ADDRESS".
*/
public class DeliveryNoteAddressDao extends AbstractDao<DeliveryNoteAddress, Long> {

    public static final String TABLENAME = "DELIVERY_NOTE_ADDRESS";

    /**
     * Properties of entity DeliveryNoteAddress.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property holds the column ordinal, Java type, field name, primary-key flag and
         * column name. The ordinal is the cursor offset readEntity uses, and it is one less than
         * the bind index bindValues uses. For example, ZipCode has ordinal 4, so it is read at
         * offset + 4 and bound at index 5.
         */
        public final static Property _id = new Property(0, Long.class, "_id", true, "_ID");
        public final static Property StreetName = new Property(1, String.class, "streetName", false, "STREET_NAME");
        public final static Property StreetNo = new Property(2, String.class, "streetNo", false, "STREET_NO");
        public final static Property AdditionalAddress = new Property(3, String.class, "additionalAddress", false, "ADDITIONAL_ADDRESS");
        public final static Property ZipCode = new Property(4, Integer.class, "zipCode", false, "ZIP_CODE");
        public final static Property City = new Property(5, String.class, "city", false, "CITY");
        public final static Property CountryCode = new Property(6, String.class, "countryCode", false, "COUNTRY_CODE");
        public final static Property CountryName = new Property(7, String.class, "countryName", false, "COUNTRY_NAME");
        public final static Property AddressStatus = new Property(8, String.class, "addressStatus", false, "ADDRESS_STATUS");
        public final static Property PrintLine1 = new Property(9, String.class, "printLine1", false, "PRINT_LINE1");
        public final static Property AddressPk = new Property(10, String.class, "addressPk", false, "ADDRESS_PK");
    };

    public DeliveryNoteAddressDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Same as the one-argument constructor but also hands the DaoSession to AbstractDao.
     */
    public DeliveryNoteAddressDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS, so running it
        // against a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Because _ID is INTEGER PRIMARY KEY AUTOINCREMENT, SQLite assigns a new, increasing id
        // whenever the inserted value is NULL, which is what an unbound _id in bindValues gives.
        db.execSQL("CREATE TABLE " + constraint + "\"DELIVERY_NOTE_ADDRESS\" (" + //
                "\"_ID\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," + // 0: _id
                "\"STREET_NAME\" TEXT," + // 1: streetName
                "\"STREET_NO\" TEXT," + // 2: streetNo
                "\"ADDITIONAL_ADDRESS\" TEXT," + // 3: additionalAddress
                "\"ZIP_CODE\" INTEGER," + // 4: zipCode
                "\"CITY\" TEXT," + // 5: city
                "\"COUNTRY_CODE\" TEXT," + // 6: countryCode
                "\"COUNTRY_NAME\" TEXT," + // 7: countryName
                "\"ADDRESS_STATUS\" TEXT," + // 8: addressStatus
                "\"PRINT_LINE1\" TEXT," + // 9: printLine1
                "\"ADDRESS_PK\" TEXT);"); // 10: addressPk
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, execSQL raises an SQLException if the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DELIVERY_NOTE_ADDRESS\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DeliveryNoteAddress entity) {
        // Resets every parameter to NULL first. The fields below are bound only when non-null, so
        // without this a reused statement would keep the previous entity's value for any field
        // that is now null.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
 
        String streetName = entity.getStreetName();
        if (streetName != null) {
            stmt.bindString(2, streetName);
        }
 
        String streetNo = entity.getStreetNo();
        if (streetNo != null) {
            stmt.bindString(3, streetNo);
        }
 
        String additionalAddress = entity.getAdditionalAddress();
        if (additionalAddress != null) {
            stmt.bindString(4, additionalAddress);
        }
 
        Integer zipCode = entity.getZipCode();
        if (zipCode != null) {
            // The Integer is widened to long for bindLong; readEntity reads it back from the
            // INTEGER column with getInt.
            stmt.bindLong(5, zipCode);
        }
 
        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(6, city);
        }
 
        String countryCode = entity.getCountryCode();
        if (countryCode != null) {
            stmt.bindString(7, countryCode);
        }
 
        String countryName = entity.getCountryName();
        if (countryName != null) {
            stmt.bindString(8, countryName);
        }
 
        String addressStatus = entity.getAddressStatus();
        if (addressStatus != null) {
            stmt.bindString(9, addressStatus);
        }
 
        String printLine1 = entity.getPrintLine1();
        if (printLine1 != null) {
            stmt.bindString(10, printLine1);
        }
 
        String addressPk = entity.getAddressPk();
        if (addressPk != null) {
            stmt.bindString(11, addressPk);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's block, so it sits at offset + 0; a NULL
        // there gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DeliveryNoteAddress readEntity(Cursor cursor, int offset) {
        // Builds a new object through the all-fields constructor, passing columns offset + 0
        // through offset + 10 in constructor order. Each column is checked with isNull first, so a
        // NULL column becomes a null field.
        DeliveryNoteAddress entity = new DeliveryNoteAddress( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // streetName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // streetNo
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // additionalAddress
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // zipCode
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // city
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // countryCode
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // countryName
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // addressStatus
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // printLine1
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // addressPk
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DeliveryNoteAddress entity, int offset) {
        // Overwrites every field of an existing object from the same column positions and sets a
        // field to null where its column is NULL. No value from the object's earlier state
        // survives.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStreetName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStreetNo(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAdditionalAddress(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setZipCode(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setCity(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCountryCode(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCountryName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setAddressStatus(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPrintLine1(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setAddressPk(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DeliveryNoteAddress entity, long rowId) {
        // Writes the row id SQLite assigned into the entity, so the object now carries its key,
        // and returns that id as the key for AbstractDao.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DeliveryNoteAddress entity) {
        // Returns null both for a null entity and for one not yet inserted, because that entity's
        // _id is still null.
        if(entity != null) {
            return entity.get_id();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True; the entity has a setter for every column, which the overwriting readEntity and
        // updateKeyAfterInsert rely on.
        return true;
    }

}
