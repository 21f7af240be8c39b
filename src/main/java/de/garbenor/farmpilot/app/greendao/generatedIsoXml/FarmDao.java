/*
 * Maps Farm objects to and from the FARM table for greenDAO, keyed by the text column ID_REF.
 * createTable and dropTable issue the DDL. bindValues writes an entity's ten fields into statement
 * slots 1 to 10, and both readEntity methods read the same ten columns back from a cursor starting
 * at an offset, so column order, Properties ordinals and both mappings must change together.
 * attachEntity hands the session to each Farm it attaches so its partfields relation can resolve,
 * and _queryCustomer_Farms serves the Customer side of the farm list.
 */
package de.garbenor.farmpilot.app.greendao.generatedIsoXml;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table "FARM".
*/
public class FarmDao extends AbstractDao<Farm, String> {

    public static final String TABLENAME = "FARM";

    /**
     * Properties of entity Farm.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal equals both the column position in CREATE TABLE and the cursor offset in
         * readEntity; only IdRef carries the primary-key flag, matching this DAO's String key
         * type.
         */
        public final static Property _id = new Property(0, Long.class, "_id", false, "_ID");
        public final static Property IdRef = new Property(1, String.class, "idRef", true, "ID_REF");
        public final static Property Description = new Property(2, String.class, "description", false, "DESCRIPTION");
        public final static Property Street = new Property(3, String.class, "street", false, "STREET");
        public final static Property Pobox = new Property(4, String.class, "pobox", false, "POBOX");
        public final static Property Postalcode = new Property(5, String.class, "postalcode", false, "POSTALCODE");
        public final static Property City = new Property(6, String.class, "city", false, "CITY");
        public final static Property State = new Property(7, String.class, "state", false, "STATE");
        public final static Property Country = new Property(8, String.class, "country", false, "COUNTRY");
        public final static Property CustomerIdRef = new Property(9, String.class, "customerIdRef", false, "CUSTOMER_ID_REF");
    };

    /**
     * Used only to pass to attached entities; it stays null when the DAO is built with the
     * one-argument constructor, and Farms attached then cannot resolve partfields.
     */
    private DaoSession daoSession;

    /**
     * Built on first use by _queryCustomer_Farms and reused after that; guarded by synchronized on
     * this DAO.
     */
    private Query<Farm> customer_FarmsQuery;

    public FarmDao(DaoConfig config) {
        super(config);
    }
    
    public FarmDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ID_REF is the NOT NULL primary key, so inserting a Farm with a null idRef fails; _ID is
        // only UNIQUE, which in SQLite still lets several rows hold NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"FARM\" (" + //
                "\"_ID\" INTEGER UNIQUE ," + // 0: _id
                "\"ID_REF\" TEXT PRIMARY KEY NOT NULL UNIQUE ," + // 1: idRef
                "\"DESCRIPTION\" TEXT," + // 2: description
                "\"STREET\" TEXT," + // 3: street
                "\"POBOX\" TEXT," + // 4: pobox
                "\"POSTALCODE\" TEXT," + // 5: postalcode
                "\"CITY\" TEXT," + // 6: city
                "\"STATE\" TEXT," + // 7: state
                "\"COUNTRY\" TEXT," + // 8: country
                "\"CUSTOMER_ID_REF\" TEXT);"); // 9: customerIdRef
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FARM\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Farm entity) {
        // The statement is reused, and a null field is skipped below, so without this clear that
        // slot would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        if (_id != null) {
            // Slots are 1-based and equal the Properties ordinal plus one: _id, ordinal 0, goes to
            // slot 1, and customerIdRef, ordinal 9, goes to slot 10.
            stmt.bindLong(1, _id);
        }
 
        String idRef = entity.getIdRef();
        if (idRef != null) {
            stmt.bindString(2, idRef);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(3, description);
        }
 
        String street = entity.getStreet();
        if (street != null) {
            stmt.bindString(4, street);
        }
 
        String pobox = entity.getPobox();
        if (pobox != null) {
            stmt.bindString(5, pobox);
        }
 
        String postalcode = entity.getPostalcode();
        if (postalcode != null) {
            stmt.bindString(6, postalcode);
        }
 
        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(7, city);
        }
 
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(8, state);
        }
 
        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(9, country);
        }
 
        String customerIdRef = entity.getCustomerIdRef();
        if (customerIdRef != null) {
            stmt.bindString(10, customerIdRef);
        }
    }

    @Override
    protected void attachEntity(Farm entity) {
        // Calls the base hook first, then gives the entity this DAO's session, which
        // Farm.getPartfields checks.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is column 1 (ID_REF), not column 0, so with offset 0 this reads cursor column 1.
        return cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
    }    

    /** @inheritdoc */
    @Override
    public Farm readEntity(Cursor cursor, int offset) {
        // The offset lets the same layout be read from a joined cursor whose Farm columns start
        // later; with offset 5, for example, city is read from column 11. Each NULL column becomes
        // a null field.
        Farm entity = new Farm( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // idRef
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // description
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // street
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // pobox
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // postalcode
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // city
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // state
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // country
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // customerIdRef
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Farm entity, int offset) {
        // Overwrites every field of an existing object, and sets a field to null wherever its
        // column is NULL.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIdRef(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDescription(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStreet(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPobox(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPostalcode(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCity(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setState(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCountry(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCustomerIdRef(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Farm entity, long rowId) {
        // The key is the caller-set idRef, so the SQLite rowId is not used, and _id keeps whatever
        // value the entity held.
        return entity.getIdRef();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Farm entity) {
        if(entity != null) {
            return entity.getIdRef();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True tells the base class that existing Farm objects may be refilled in place through
        // the three-argument readEntity.
        return true;
    }
    
    /** Internal query to resolve the "farms" to-many relationship of Customer. */
    public List<Farm> _queryCustomer_Farms(String customerIdRef) {
        // The lock covers only the build, so two threads cannot each build and store their own
        // query.
        synchronized (this) {
            if (customer_FarmsQuery == null) {
                QueryBuilder<Farm> queryBuilder = queryBuilder();
                // Builds a condition on CUSTOMER_ID_REF with one parameter at index 0, whose value
                // is set on each call below.
                queryBuilder.where(Properties.CustomerIdRef.eq(null));
                customer_FarmsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives a query bound to the calling thread, so setting the parameter
        // here does not disturb other threads; the result is every Farm whose customerIdRef equals
        // the argument.
        Query<Farm> query = customer_FarmsQuery.forCurrentThread();
        query.setParameter(0, customerIdRef);
        return query.list();
    }

}
