/*
 * Maps DeliveryNote objects to and from rows of the SQLite table DELIVERY_NOTE, supplying the
 * hooks that the greenDAO AbstractDao base class calls. Each of the 33 fields has four matching
 * positions: one Properties entry whose ordinal is its cursor offset, one column at that same
 * position in the CREATE TABLE text, and one bind index equal to the ordinal plus one. On write,
 * bindValues fills a statement from an entity, and after an insert updateKeyAfterInsert stores the
 * new row id back into it. On read, readKey and both readEntity forms pull values out of a cursor.
 * Adding or moving a field means changing the Properties list, the schema, bindValues and both
 * readers together so these positions stay aligned.
 */
package de.garbenor.farmpilot.app.greendao.generatedDeviceMemory;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * The generic arguments make DeliveryNote the entity type and Long the key type; because the key
 * is the boxed _id, it may be null before the entity is inserted.
 */
public class DeliveryNoteDao extends AbstractDao<DeliveryNote, Long> {

    /**
     * Must equal the quoted table name in createTable and dropTable. Those SQL strings spell the
     * name out instead of using this constant, so a rename has to touch all three places.
     */
    public static final String TABLENAME = "DELIVERY_NOTE";

    /**
     * Properties of entity DeliveryNote.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, and it is the only entry whose fourth argument is true.
         * Each Property holds the ordinal, Java type, field name, primary-key flag and column
         * name, and query conditions built from it refer to that column name.
         */
        public final static Property _id = new Property(0, Long.class, "_id", true, "_ID");
        public final static Property IdRef = new Property(1, String.class, "idRef", false, "ID_REF");
        /**
         * Pk is an ordinary TEXT column, not the primary key. The table's key is _id alone, and
         * only _id takes part in the key methods below.
         */
        public final static Property Pk = new Property(2, String.class, "pk", false, "PK");
        /**
         * Boolean here but stored as an INTEGER column. bindValues writes 1 or 0, and the readers
         * treat any nonzero value as true.
         */
        public final static Property Canceled = new Property(3, Boolean.class, "canceled", false, "CANCELED");
        /**
         * A Long holding whatever number the entity supplies. Nothing here converts or checks it;
         * it is bound and read back unchanged as INTEGER.
         */
        public final static Property CreationDate = new Property(4, Long.class, "creationDate", false, "CREATION_DATE");
        public final static Property VehicleId = new Property(5, String.class, "vehicleId", false, "VEHICLE_ID");
        /**
         * Double fields map to REAL columns through bindDouble and getDouble. Only this field and
         * FieldSize at ordinal 22 are floating point.
         */
        public final static Property ChargeAmount = new Property(6, Double.class, "chargeAmount", false, "CHARGE_AMOUNT");
        public final static Property ChargeUnit = new Property(7, String.class, "chargeUnit", false, "CHARGE_UNIT");
        public final static Property ChargeItemDescription = new Property(8, String.class, "chargeItemDescription", false, "CHARGE_ITEM_DESCRIPTION");
        public final static Property Measure = new Property(9, String.class, "measure", false, "MEASURE");
        public final static Property DestinationCompanyName = new Property(10, String.class, "destinationCompanyName", false, "DESTINATION_COMPANY_NAME");
        public final static Property DestinationContactName = new Property(11, String.class, "destinationContactName", false, "DESTINATION_CONTACT_NAME");
        public final static Property DestinationPostCode = new Property(12, String.class, "destinationPostCode", false, "DESTINATION_POST_CODE");
        public final static Property DestinationStreet = new Property(13, String.class, "destinationStreet", false, "DESTINATION_STREET");
        public final static Property DestinationCountryCode = new Property(14, String.class, "destinationCountryCode", false, "DESTINATION_COUNTRY_CODE");
        public final static Property DestinationCity = new Property(15, String.class, "destinationCity", false, "DESTINATION_CITY");
        public final static Property ClientCompanyName = new Property(16, String.class, "clientCompanyName", false, "CLIENT_COMPANY_NAME");
        public final static Property ClientPostCode = new Property(17, String.class, "clientPostCode", false, "CLIENT_POST_CODE");
        public final static Property ClientCity = new Property(18, String.class, "clientCity", false, "CLIENT_CITY");
        public final static Property ClientStreet = new Property(19, String.class, "clientStreet", false, "CLIENT_STREET");
        public final static Property ClientCountryCode = new Property(20, String.class, "clientCountryCode", false, "CLIENT_COUNTRY_CODE");
        public final static Property FieldDescription = new Property(21, String.class, "fieldDescription", false, "FIELD_DESCRIPTION");
        public final static Property FieldSize = new Property(22, Double.class, "fieldSize", false, "FIELD_SIZE");
        public final static Property GrowerFullName = new Property(23, String.class, "growerFullName", false, "GROWER_FULL_NAME");
        public final static Property GrowerStreet = new Property(24, String.class, "growerStreet", false, "GROWER_STREET");
        public final static Property GrowerPostCode = new Property(25, String.class, "growerPostCode", false, "GROWER_POST_CODE");
        public final static Property GrowerCity = new Property(26, String.class, "growerCity", false, "GROWER_CITY");
        public final static Property GrowerCountryCode = new Property(27, String.class, "growerCountryCode", false, "GROWER_COUNTRY_CODE");
        public final static Property GrowerTelNumber = new Property(28, String.class, "growerTelNumber", false, "GROWER_TEL_NUMBER");
        public final static Property GrowerMobileNumber = new Property(29, String.class, "growerMobileNumber", false, "GROWER_MOBILE_NUMBER");
        public final static Property CustomerIdent = new Property(30, String.class, "customerIdent", false, "CUSTOMER_IDENT");
        public final static Property LkwName = new Property(31, String.class, "lkwName", false, "LKW_NAME");
        /**
         * Ordinal 32 is the last. With 33 fields, the highest bind index is 33 and the highest
         * cursor column is offset + 32.
         */
        public final static Property LkwLicensePlate = new Property(32, String.class, "lkwLicensePlate", false, "LKW_LICENSE_PLATE");
    }


    /**
     * Sets up the base class from a DaoConfig alone, without a session.
     */
    public DeliveryNoteDao(DaoConfig config) {
        super(config);
    }

    /**
     * Same as the constructor above, but also hands the DaoSession to the base class.
     */
    public DeliveryNoteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS, so calling it
        // on a database that already has the table does nothing instead of making execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _ID is declared INTEGER PRIMARY KEY, which in SQLite makes it an alias for the rowid;
        // this is why the row id returned by an insert can be copied straight into _id by
        // updateKeyAfterInsert. No other column has a NOT NULL constraint, which fits the null
        // checks in bindValues. The column order here must equal the Properties ordinals.
        db.execSQL("CREATE TABLE " + constraint + "\"DELIVERY_NOTE\" (" +
                "\"_ID\" INTEGER PRIMARY KEY UNIQUE ," + // 0: _id
                "\"ID_REF\" TEXT," + // 1: idRef
                "\"PK\" TEXT," + // 2: pk
                "\"CANCELED\" INTEGER," + // 3: canceled
                "\"CREATION_DATE\" INTEGER," + // 4: creationDate
                "\"VEHICLE_ID\" TEXT," + // 5: vehicleId
                "\"CHARGE_AMOUNT\" REAL," + // 6: chargeAmount
                "\"CHARGE_UNIT\" TEXT," + // 7: chargeUnit
                "\"CHARGE_ITEM_DESCRIPTION\" TEXT," + // 8: chargeItemDescription
                "\"MEASURE\" TEXT," + // 9: measure
                "\"DESTINATION_COMPANY_NAME\" TEXT," + // 10: destinationCompanyName
                "\"DESTINATION_CONTACT_NAME\" TEXT," + // 11: destinationContactName
                "\"DESTINATION_POST_CODE\" TEXT," + // 12: destinationPostCode
                "\"DESTINATION_STREET\" TEXT," + // 13: destinationStreet
                "\"DESTINATION_COUNTRY_CODE\" TEXT," + // 14: destinationCountryCode
                "\"DESTINATION_CITY\" TEXT," + // 15: destinationCity
                "\"CLIENT_COMPANY_NAME\" TEXT," + // 16: clientCompanyName
                "\"CLIENT_POST_CODE\" TEXT," + // 17: clientPostCode
                "\"CLIENT_CITY\" TEXT," + // 18: clientCity
                "\"CLIENT_STREET\" TEXT," + // 19: clientStreet
                "\"CLIENT_COUNTRY_CODE\" TEXT," + // 20: clientCountryCode
                "\"FIELD_DESCRIPTION\" TEXT," + // 21: fieldDescription
                "\"FIELD_SIZE\" REAL," + // 22: fieldSize
                "\"GROWER_FULL_NAME\" TEXT," + // 23: growerFullName
                "\"GROWER_STREET\" TEXT," + // 24: growerStreet
                "\"GROWER_POST_CODE\" TEXT," + // 25: growerPostCode
                "\"GROWER_CITY\" TEXT," + // 26: growerCity
                "\"GROWER_COUNTRY_CODE\" TEXT," + // 27: growerCountryCode
                "\"GROWER_TEL_NUMBER\" TEXT," + // 28: growerTelNumber
                "\"GROWER_MOBILE_NUMBER\" TEXT," + // 29: growerMobileNumber
                "\"CUSTOMER_IDENT\" TEXT," + // 30: customerIdent
                "\"LKW_NAME\" TEXT," + // 31: lkwName
                "\"LKW_LICENSE_PLATE\" TEXT);"); // 32: lkwLicensePlate
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping an absent table makes execSQL throw; with true, that case
        // becomes a no-op.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DELIVERY_NOTE\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DeliveryNote entity) {
        // The statement can be reused for many entities, and SQLite treats an unbound parameter as
        // NULL. Clearing first turns every skipped null field below into a NULL column instead of
        // leaving the previous entity's value in that slot.
        stmt.clearBindings();
 
        // Index 1 is the SQLite bind position of ordinal 0, and every bind below uses the ordinal
        // plus one. A null _id leaves the key unbound, so on insert SQLite assigns a new rowid.
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
 
        String idRef = entity.getIdRef();
        if (idRef != null) {
            stmt.bindString(2, idRef);
        }
 
        String pk = entity.getPk();
        if (pk != null) {
            stmt.bindString(3, pk);
        }
 
        Boolean canceled = entity.getCanceled();
        if (canceled != null) {
            // Example: canceled true binds 1L at index 4, false binds 0L, and null binds nothing,
            // so the column stays NULL; readEntity later turns that NULL back into null rather
            // than false.
            stmt.bindLong(4, canceled ? 1L: 0L);
        }
 
        Long creationDate = entity.getCreationDate();
        if (creationDate != null) {
            stmt.bindLong(5, creationDate);
        }
 
        String vehicleId = entity.getVehicleId();
        if (vehicleId != null) {
            stmt.bindString(6, vehicleId);
        }
 
        Double chargeAmount = entity.getChargeAmount();
        if (chargeAmount != null) {
            // The null check comes first because unboxing a null Double for bindDouble would throw
            // a NullPointerException. Every numeric bind in this method follows the same pattern.
            stmt.bindDouble(7, chargeAmount);
        }
 
        String chargeUnit = entity.getChargeUnit();
        if (chargeUnit != null) {
            stmt.bindString(8, chargeUnit);
        }
 
        String chargeItemDescription = entity.getChargeItemDescription();
        if (chargeItemDescription != null) {
            stmt.bindString(9, chargeItemDescription);
        }
 
        String measure = entity.getMeasure();
        if (measure != null) {
            stmt.bindString(10, measure);
        }
 
        String destinationCompanyName = entity.getDestinationCompanyName();
        if (destinationCompanyName != null) {
            stmt.bindString(11, destinationCompanyName);
        }
 
        String destinationContactName = entity.getDestinationContactName();
        if (destinationContactName != null) {
            stmt.bindString(12, destinationContactName);
        }
 
        String destinationPostCode = entity.getDestinationPostCode();
        if (destinationPostCode != null) {
            stmt.bindString(13, destinationPostCode);
        }
 
        String destinationStreet = entity.getDestinationStreet();
        if (destinationStreet != null) {
            stmt.bindString(14, destinationStreet);
        }
 
        String destinationCountryCode = entity.getDestinationCountryCode();
        if (destinationCountryCode != null) {
            stmt.bindString(15, destinationCountryCode);
        }
 
        String destinationCity = entity.getDestinationCity();
        if (destinationCity != null) {
            stmt.bindString(16, destinationCity);
        }
 
        String clientCompanyName = entity.getClientCompanyName();
        if (clientCompanyName != null) {
            stmt.bindString(17, clientCompanyName);
        }
 
        String clientPostCode = entity.getClientPostCode();
        if (clientPostCode != null) {
            stmt.bindString(18, clientPostCode);
        }
 
        String clientCity = entity.getClientCity();
        if (clientCity != null) {
            stmt.bindString(19, clientCity);
        }
 
        String clientStreet = entity.getClientStreet();
        if (clientStreet != null) {
            stmt.bindString(20, clientStreet);
        }
 
        String clientCountryCode = entity.getClientCountryCode();
        if (clientCountryCode != null) {
            stmt.bindString(21, clientCountryCode);
        }
 
        String fieldDescription = entity.getFieldDescription();
        if (fieldDescription != null) {
            stmt.bindString(22, fieldDescription);
        }
 
        Double fieldSize = entity.getFieldSize();
        if (fieldSize != null) {
            // Index 23 for ordinal 22: the second and last REAL column.
            stmt.bindDouble(23, fieldSize);
        }
 
        String growerFullName = entity.getGrowerFullName();
        if (growerFullName != null) {
            stmt.bindString(24, growerFullName);
        }
 
        String growerStreet = entity.getGrowerStreet();
        if (growerStreet != null) {
            stmt.bindString(25, growerStreet);
        }
 
        String growerPostCode = entity.getGrowerPostCode();
        if (growerPostCode != null) {
            stmt.bindString(26, growerPostCode);
        }
 
        String growerCity = entity.getGrowerCity();
        if (growerCity != null) {
            stmt.bindString(27, growerCity);
        }
 
        String growerCountryCode = entity.getGrowerCountryCode();
        if (growerCountryCode != null) {
            stmt.bindString(28, growerCountryCode);
        }
 
        String growerTelNumber = entity.getGrowerTelNumber();
        if (growerTelNumber != null) {
            stmt.bindString(29, growerTelNumber);
        }
 
        String growerMobileNumber = entity.getGrowerMobileNumber();
        if (growerMobileNumber != null) {
            stmt.bindString(30, growerMobileNumber);
        }
 
        String customerIdent = entity.getCustomerIdent();
        if (customerIdent != null) {
            stmt.bindString(31, customerIdent);
        }
 
        String lkwName = entity.getLkwName();
        if (lkwName != null) {
            stmt.bindString(32, lkwName);
        }
 
        String lkwLicensePlate = entity.getLkwLicensePlate();
        if (lkwLicensePlate != null) {
            // Index 33 is the last placeholder, so the statement this method fills must list all
            // 33 columns in ordinal order.
            stmt.bindString(33, lkwLicensePlate);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits in the entity's first column, so only offset is added. Checking isNull
        // first keeps a NULL key as null instead of reading it as a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DeliveryNote readEntity(Cursor cursor, int offset) {
        // Arguments go to the DeliveryNote constructor in ordinal order, each read at offset plus
        // its ordinal. The offset lets an entity's columns start partway through a row: with
        // offset 5, _id comes from column 5 and lkwLicensePlate from column 37. Each isNull test
        // keeps an SQL NULL as a Java null for the boxed types.
        DeliveryNote entity = new DeliveryNote(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // idRef
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // pk
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // canceled
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // creationDate
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // vehicleId
            cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6), // chargeAmount
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // chargeUnit
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // chargeItemDescription
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // measure
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // destinationCompanyName
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // destinationContactName
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // destinationPostCode
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // destinationStreet
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // destinationCountryCode
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // destinationCity
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // clientCompanyName
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // clientPostCode
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // clientCity
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // clientStreet
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // clientCountryCode
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // fieldDescription
            cursor.isNull(offset + 22) ? null : cursor.getDouble(offset + 22), // fieldSize
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // growerFullName
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // growerStreet
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // growerPostCode
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // growerCity
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // growerCountryCode
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // growerTelNumber
            cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29), // growerMobileNumber
            cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30), // customerIdent
            cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31), // lkwName
            cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32) // lkwLicensePlate
        );
        // Every field is filled through the constructor call, so no setters run on this path.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DeliveryNote entity, int offset) {
        // Refreshes an existing object in place. All 33 setters run, so a NULL column overwrites
        // whatever value the field held before, and _id itself is replaced from the row.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIdRef(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPk(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // The test getShort(...) != 0 mirrors the 1 or 0 written by bindValues; a stored 2 would
        // also read as true.
        entity.setCanceled(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setCreationDate(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setVehicleId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setChargeAmount(cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6));
        entity.setChargeUnit(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setChargeItemDescription(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setMeasure(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDestinationCompanyName(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setDestinationContactName(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setDestinationPostCode(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setDestinationStreet(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setDestinationCountryCode(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setDestinationCity(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setClientCompanyName(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setClientPostCode(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setClientCity(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setClientStreet(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setClientCountryCode(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setFieldDescription(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setFieldSize(cursor.isNull(offset + 22) ? null : cursor.getDouble(offset + 22));
        entity.setGrowerFullName(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setGrowerStreet(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setGrowerPostCode(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setGrowerCity(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        entity.setGrowerCountryCode(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setGrowerTelNumber(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setGrowerMobileNumber(cursor.isNull(offset + 29) ? null : cursor.getString(offset + 29));
        entity.setCustomerIdent(cursor.isNull(offset + 30) ? null : cursor.getString(offset + 30));
        entity.setLkwName(cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31));
        // This is the last setter. offset + 32 is the final column this entity reads, so in a
        // joined row the next entity's columns would start at offset + 33.
        entity.setLkwLicensePlate(cursor.isNull(offset + 32) ? null : cursor.getString(offset + 32));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DeliveryNote entity, long rowId) {
        // rowId comes from the insert. Because _ID is the rowid alias, it equals the stored key,
        // and writing it back lets later updates and deletes of the same object find its row.
        // Example: inserting with _id 42 gives rowId 42, and the entity keeps 42.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DeliveryNote entity) {
        // A null entity gives a null key instead of a NullPointerException. An entity with no _id
        // yet also gives null.
        if(entity != null) {
            return entity.get_id();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class treat DeliveryNote rows as updatable through this
        // DAO. Because the value is a constant, no check specific to any entity is made.
        return true;
    }
    
}
