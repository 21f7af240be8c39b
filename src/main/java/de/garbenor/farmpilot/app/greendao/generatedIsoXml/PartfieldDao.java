/*
 * Maps Partfield entities to and from the PARTFIELD SQLite table on top of greenDAO's AbstractDao,
 * keyed by the text column ID_REF rather than the numeric _ID column. createTable and dropTable
 * manage the schema. bindValues writes an entity into a prepared statement, and the two readEntity
 * methods read a cursor row back. All of these rely on one column order: the Properties ordinals,
 * the CREATE TABLE column list, the bind indexes (ordinal plus one) and the cursor offsets must
 * stay aligned, or values land in the wrong fields. A session passed to the second constructor is
 * kept and handed to each entity in attachEntity. Two queries, built on first use and then cached,
 * fetch the partfields whose CUSTOMER_ID_REF or FARM_ID_REF equals a given value.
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
 * DAO for table "PARTFIELD".
*/
public class PartfieldDao extends AbstractDao<Partfield, String> {

    /**
     * Must match the quoted table name used in createTable, dropTable and the index statement;
     * renaming only this constant leaves those SQL strings pointing at the old table.
     */
    public static final String TABLENAME = "PARTFIELD";

    /**
     * Properties of entity Partfield.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument of each Property is its ordinal: it is the cursor offset read in
         * readEntity, and one less than its parameter index in bindValues. The fourth argument
         * marks the primary key, which is set only for IdRef, so _id is an ordinary nullable
         * column here.
         */
        public final static Property _id = new Property(0, Long.class, "_id", false, "_ID");
        /**
         * Being the sole primary-key property is what makes String the key type of this DAO;
         * getKey, readKey and updateKeyAfterInsert all work with this value.
         */
        public final static Property IdRef = new Property(1, String.class, "idRef", true, "ID_REF");
        public final static Property Code = new Property(2, String.class, "code", false, "CODE");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property Area = new Property(4, Double.class, "area", false, "AREA");
        public final static Property CenterLatitude = new Property(5, Double.class, "centerLatitude", false, "CENTER_LATITUDE");
        public final static Property CenterLongitude = new Property(6, Double.class, "centerLongitude", false, "CENTER_LONGITUDE");
        public final static Property MinPointLatitude = new Property(7, Double.class, "minPointLatitude", false, "MIN_POINT_LATITUDE");
        public final static Property MinPointLongitude = new Property(8, Double.class, "minPointLongitude", false, "MIN_POINT_LONGITUDE");
        public final static Property MaxPointLatitude = new Property(9, Double.class, "maxPointLatitude", false, "MAX_POINT_LATITUDE");
        public final static Property MaxPointLongitude = new Property(10, Double.class, "maxPointLongitude", false, "MAX_POINT_LONGITUDE");
        public final static Property SzRank = new Property(11, String.class, "szRank", false, "SZ_RANK");
        public final static Property SzCustomerId = new Property(12, String.class, "szCustomerId", false, "SZ_CUSTOMER_ID");
        public final static Property SzExternalFieldNo = new Property(13, String.class, "szExternalFieldNo", false, "SZ_EXTERNAL_FIELD_NO");
        public final static Property SzExternalFieldNoRef = new Property(14, String.class, "szExternalFieldNoRef", false, "SZ_EXTERNAL_FIELD_NO_REF");
        public final static Property CropType = new Property(15, String.class, "cropType", false, "CROP_TYPE");
        public final static Property CropTypeName = new Property(16, String.class, "cropTypeName", false, "CROP_TYPE_NAME");
        public final static Property CropGroup = new Property(17, String.class, "cropGroup", false, "CROP_GROUP");
        public final static Property LocationName = new Property(18, String.class, "locationName", false, "LOCATION_NAME");
        public final static Property LastSpcMeasureId = new Property(19, String.class, "lastSpcMeasureId", false, "LAST_SPC_MEASURE_ID");
        /**
         * Both date columns are kept as raw Long values in INTEGER columns; this DAO does no date
         * conversion in either direction.
         */
        public final static Property LastSpcMeasureDate = new Property(20, Long.class, "lastSpcMeasureDate", false, "LAST_SPC_MEASURE_DATE");
        public final static Property Keywords = new Property(21, String.class, "keywords", false, "KEYWORDS");
        public final static Property LastSpcMeasurePlanedDate = new Property(22, Long.class, "lastSpcMeasurePlanedDate", false, "LAST_SPC_MEASURE_PLANED_DATE");
        public final static Property NumberOfBalesLoadedOnTruck = new Property(23, Long.class, "numberOfBalesLoadedOnTruck", false, "NUMBER_OF_BALES_LOADED_ON_TRUCK");
        public final static Property NumberOfBalesInStack = new Property(24, Long.class, "numberOfBalesInStack", false, "NUMBER_OF_BALES_IN_STACK");
        public final static Property NumberOfBalesProduced = new Property(25, Long.class, "numberOfBalesProduced", false, "NUMBER_OF_BALES_PRODUCED");
        public final static Property District = new Property(26, String.class, "district", false, "DISTRICT");
        /**
         * CustomerIdRef and FarmIdRef are declared NOT NULL in the schema, and the two
         * relationship queries at the end of the class filter on them.
         */
        public final static Property CustomerIdRef = new Property(27, String.class, "customerIdRef", false, "CUSTOMER_ID_REF");
        public final static Property FarmIdRef = new Property(28, String.class, "farmIdRef", false, "FARM_ID_REF");
    };

    /**
     * Stays null when the one-argument constructor is used, in which case attachEntity passes null
     * on to every entity.
     */
    private DaoSession daoSession;


    /**
     * Builds a DAO without a session; entities loaded through it receive a null session in
     * attachEntity.
     */
    public PartfieldDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session is kept in a field because attachEntity needs it later for each entity.
     */
    public PartfieldDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix is used for both the table and the index statement. With false, a second
        // call fails as soon as the table already exists, so callers that may repeat schema
        // creation should pass true.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _ID is only UNIQUE and nullable; SQLite lets several rows hold NULL in a UNIQUE column.
        // ID_REF is the TEXT primary key, so two entities with the same idRef cannot both be
        // stored.
        db.execSQL("CREATE TABLE " + constraint + "\"PARTFIELD\" (" + //
                "\"_ID\" INTEGER UNIQUE ," + // 0: _id
                "\"ID_REF\" TEXT PRIMARY KEY NOT NULL UNIQUE ," + // 1: idRef
                "\"CODE\" TEXT," + // 2: code
                "\"DESCRIPTION\" TEXT," + // 3: description
                "\"AREA\" REAL," + // 4: area
                "\"CENTER_LATITUDE\" REAL," + // 5: centerLatitude
                "\"CENTER_LONGITUDE\" REAL," + // 6: centerLongitude
                "\"MIN_POINT_LATITUDE\" REAL," + // 7: minPointLatitude
                "\"MIN_POINT_LONGITUDE\" REAL," + // 8: minPointLongitude
                "\"MAX_POINT_LATITUDE\" REAL," + // 9: maxPointLatitude
                "\"MAX_POINT_LONGITUDE\" REAL," + // 10: maxPointLongitude
                "\"SZ_RANK\" TEXT," + // 11: szRank
                "\"SZ_CUSTOMER_ID\" TEXT," + // 12: szCustomerId
                "\"SZ_EXTERNAL_FIELD_NO\" TEXT," + // 13: szExternalFieldNo
                "\"SZ_EXTERNAL_FIELD_NO_REF\" TEXT," + // 14: szExternalFieldNoRef
                "\"CROP_TYPE\" TEXT," + // 15: cropType
                "\"CROP_TYPE_NAME\" TEXT," + // 16: cropTypeName
                "\"CROP_GROUP\" TEXT," + // 17: cropGroup
                "\"LOCATION_NAME\" TEXT," + // 18: locationName
                "\"LAST_SPC_MEASURE_ID\" TEXT," + // 19: lastSpcMeasureId
                "\"LAST_SPC_MEASURE_DATE\" INTEGER," + // 20: lastSpcMeasureDate
                "\"KEYWORDS\" TEXT," + // 21: keywords
                "\"LAST_SPC_MEASURE_PLANED_DATE\" INTEGER," + // 22: lastSpcMeasurePlanedDate
                "\"NUMBER_OF_BALES_LOADED_ON_TRUCK\" INTEGER," + // 23: numberOfBalesLoadedOnTruck
                "\"NUMBER_OF_BALES_IN_STACK\" INTEGER," + // 24: numberOfBalesInStack
                "\"NUMBER_OF_BALES_PRODUCED\" INTEGER," + // 25: numberOfBalesProduced
                "\"DISTRICT\" TEXT," + // 26: district
                "\"CUSTOMER_ID_REF\" TEXT NOT NULL ," + // 27: customerIdRef
                "\"FARM_ID_REF\" TEXT NOT NULL );"); // 28: farmIdRef
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_PARTFIELD_ID_REF ON PARTFIELD" +
                " (\"ID_REF\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw instead of
        // doing nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PARTFIELD\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Partfield entity) {
        // The statement is reused across entities. Nullable fields below are skipped rather than
        // bound, so this reset is what makes a null field go in as NULL instead of keeping the
        // previous entity's value.
        stmt.clearBindings();
 
        // SQLite parameters are 1-based, so each index is the property ordinal plus one: _id
        // (ordinal 0) binds at 1, and district (ordinal 26) binds at 27.
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
 
        String idRef = entity.getIdRef();
        if (idRef != null) {
            stmt.bindString(2, idRef);
        }
 
        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(3, code);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }
 
        Double area = entity.getArea();
        if (area != null) {
            stmt.bindDouble(5, area);
        }
 
        Double centerLatitude = entity.getCenterLatitude();
        if (centerLatitude != null) {
            stmt.bindDouble(6, centerLatitude);
        }
 
        Double centerLongitude = entity.getCenterLongitude();
        if (centerLongitude != null) {
            stmt.bindDouble(7, centerLongitude);
        }
 
        Double minPointLatitude = entity.getMinPointLatitude();
        if (minPointLatitude != null) {
            stmt.bindDouble(8, minPointLatitude);
        }
 
        Double minPointLongitude = entity.getMinPointLongitude();
        if (minPointLongitude != null) {
            stmt.bindDouble(9, minPointLongitude);
        }
 
        Double maxPointLatitude = entity.getMaxPointLatitude();
        if (maxPointLatitude != null) {
            stmt.bindDouble(10, maxPointLatitude);
        }
 
        Double maxPointLongitude = entity.getMaxPointLongitude();
        if (maxPointLongitude != null) {
            stmt.bindDouble(11, maxPointLongitude);
        }
 
        String szRank = entity.getSzRank();
        if (szRank != null) {
            stmt.bindString(12, szRank);
        }
 
        String szCustomerId = entity.getSzCustomerId();
        if (szCustomerId != null) {
            stmt.bindString(13, szCustomerId);
        }
 
        String szExternalFieldNo = entity.getSzExternalFieldNo();
        if (szExternalFieldNo != null) {
            stmt.bindString(14, szExternalFieldNo);
        }
 
        String szExternalFieldNoRef = entity.getSzExternalFieldNoRef();
        if (szExternalFieldNoRef != null) {
            stmt.bindString(15, szExternalFieldNoRef);
        }
 
        String cropType = entity.getCropType();
        if (cropType != null) {
            stmt.bindString(16, cropType);
        }
 
        String cropTypeName = entity.getCropTypeName();
        if (cropTypeName != null) {
            stmt.bindString(17, cropTypeName);
        }
 
        String cropGroup = entity.getCropGroup();
        if (cropGroup != null) {
            stmt.bindString(18, cropGroup);
        }
 
        String locationName = entity.getLocationName();
        if (locationName != null) {
            stmt.bindString(19, locationName);
        }
 
        String lastSpcMeasureId = entity.getLastSpcMeasureId();
        if (lastSpcMeasureId != null) {
            stmt.bindString(20, lastSpcMeasureId);
        }
 
        Long lastSpcMeasureDate = entity.getLastSpcMeasureDate();
        if (lastSpcMeasureDate != null) {
            stmt.bindLong(21, lastSpcMeasureDate);
        }
 
        String keywords = entity.getKeywords();
        if (keywords != null) {
            stmt.bindString(22, keywords);
        }
 
        Long lastSpcMeasurePlanedDate = entity.getLastSpcMeasurePlanedDate();
        if (lastSpcMeasurePlanedDate != null) {
            stmt.bindLong(23, lastSpcMeasurePlanedDate);
        }
 
        Long numberOfBalesLoadedOnTruck = entity.getNumberOfBalesLoadedOnTruck();
        if (numberOfBalesLoadedOnTruck != null) {
            stmt.bindLong(24, numberOfBalesLoadedOnTruck);
        }
 
        Long numberOfBalesInStack = entity.getNumberOfBalesInStack();
        if (numberOfBalesInStack != null) {
            stmt.bindLong(25, numberOfBalesInStack);
        }
 
        Long numberOfBalesProduced = entity.getNumberOfBalesProduced();
        if (numberOfBalesProduced != null) {
            stmt.bindLong(26, numberOfBalesProduced);
        }
 
        String district = entity.getDistrict();
        if (district != null) {
            stmt.bindString(27, district);
        }
        // Unlike the fields above, these two are bound without a null check. Android's bindString
        // rejects null with an IllegalArgumentException, so both references must be set before the
        // entity is inserted or updated, which also matches the NOT NULL columns.
        stmt.bindString(28, entity.getCustomerIdRef());
        stmt.bindString(29, entity.getFarmIdRef());
    }

    @Override
    protected void attachEntity(Partfield entity) {
        // Runs the base hook first, then gives the entity this DAO's session through
        // __setDaoSession.
        super.attachEntity(entity);
        // Receives null when the DAO was built without a session.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is read from ID_REF at offset + 1, not from _ID at offset + 0. The offset lets
        // the entity start partway through a wider row; with offset 5, for example, the key is
        // read from column 6.
        return cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
    }    

    /** @inheritdoc */
    @Override
    public Partfield readEntity(Cursor cursor, int offset) {
        // Arguments follow the ordinal order and must match the Partfield constructor's parameter
        // order exactly. For each nullable column, the isNull check keeps a NULL as null rather
        // than letting getLong or getDouble supply a number such as 0.
        Partfield entity = new Partfield( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // idRef
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // code
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // description
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // area
            cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5), // centerLatitude
            cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6), // centerLongitude
            cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7), // minPointLatitude
            cursor.isNull(offset + 8) ? null : cursor.getDouble(offset + 8), // minPointLongitude
            cursor.isNull(offset + 9) ? null : cursor.getDouble(offset + 9), // maxPointLatitude
            cursor.isNull(offset + 10) ? null : cursor.getDouble(offset + 10), // maxPointLongitude
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // szRank
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // szCustomerId
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // szExternalFieldNo
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // szExternalFieldNoRef
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // cropType
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // cropTypeName
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // cropGroup
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // locationName
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // lastSpcMeasureId
            cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20), // lastSpcMeasureDate
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // keywords
            cursor.isNull(offset + 22) ? null : cursor.getLong(offset + 22), // lastSpcMeasurePlanedDate
            cursor.isNull(offset + 23) ? null : cursor.getLong(offset + 23), // numberOfBalesLoadedOnTruck
            cursor.isNull(offset + 24) ? null : cursor.getLong(offset + 24), // numberOfBalesInStack
            cursor.isNull(offset + 25) ? null : cursor.getLong(offset + 25), // numberOfBalesProduced
            cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26), // district
            cursor.getString(offset + 27), // customerIdRef
            cursor.getString(offset + 28) // farmIdRef
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Partfield entity, int offset) {
        // Fills an existing instance in place instead of creating one, using the same offsets as
        // the constructor variant above; any column added to one of the two methods must be added
        // to the other.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIdRef(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setArea(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setCenterLatitude(cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5));
        entity.setCenterLongitude(cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6));
        entity.setMinPointLatitude(cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7));
        entity.setMinPointLongitude(cursor.isNull(offset + 8) ? null : cursor.getDouble(offset + 8));
        entity.setMaxPointLatitude(cursor.isNull(offset + 9) ? null : cursor.getDouble(offset + 9));
        entity.setMaxPointLongitude(cursor.isNull(offset + 10) ? null : cursor.getDouble(offset + 10));
        entity.setSzRank(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setSzCustomerId(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setSzExternalFieldNo(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setSzExternalFieldNoRef(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setCropType(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setCropTypeName(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setCropGroup(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setLocationName(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setLastSpcMeasureId(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setLastSpcMeasureDate(cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20));
        entity.setKeywords(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setLastSpcMeasurePlanedDate(cursor.isNull(offset + 22) ? null : cursor.getLong(offset + 22));
        entity.setNumberOfBalesLoadedOnTruck(cursor.isNull(offset + 23) ? null : cursor.getLong(offset + 23));
        entity.setNumberOfBalesInStack(cursor.isNull(offset + 24) ? null : cursor.getLong(offset + 24));
        entity.setNumberOfBalesProduced(cursor.isNull(offset + 25) ? null : cursor.getLong(offset + 25));
        entity.setDistrict(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        // As in the other readEntity method, the NOT NULL columns are read without a null check.
        entity.setCustomerIdRef(cursor.getString(offset + 27));
        entity.setFarmIdRef(cursor.getString(offset + 28));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Partfield entity, long rowId) {
        // The key is the caller-supplied idRef text, not a value generated by SQLite, so rowId is
        // ignored. An entity whose idRef is null is bound as NULL and fails the NOT NULL
        // constraint on ID_REF at insert.
        return entity.getIdRef();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Partfield entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getIdRef();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells the base class that Partfield rows may be changed in place by
        // update calls, not only inserted and deleted.
        return true;
    }

    /** Internal query to resolve the "partfields" to-many relationship of Customer. */
    public List<Partfield> _queryCustomer_Partfields(String customerIdRef) {
        // The lock makes concurrent first callers build the query only once. Only the lazy build
        // is inside the lock; running the query happens outside it.
        synchronized (this) {
            if(customer_PartfieldsQuery == null) {
                QueryBuilder<Partfield> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0 in the WHERE clause; each call fills it with
                // the customer reference before listing.
                queryBuilder.where(Properties.CustomerIdRef.eq(null));
                customer_PartfieldsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a query instance bound to the calling thread, so the
        // setParameter below does not disturb other threads using the same cached query.
        Query<Partfield> query = customer_PartfieldsQuery.forCurrentThread();
        query.setParameter(0, customerIdRef);
        // Returns every row whose CUSTOMER_ID_REF equals the argument, or an empty list when none
        // match.
        return query.list();
    }

    /** Internal query to resolve the "partfields" to-many relationship of Farm. */
    public List<Partfield> _queryFarm_Partfields(String farmIdRef) {
        // Works the same way as the customer query above, but filters on FARM_ID_REF and caches
        // its query in farm_PartfieldsQuery.
        synchronized (this) {
            if(farm_PartfieldsQuery == null) {
                QueryBuilder<Partfield> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.FarmIdRef.eq(null));
                farm_PartfieldsQuery = queryBuilder.build();
            }
        }
        Query<Partfield> query = farm_PartfieldsQuery.forCurrentThread();
        query.setParameter(0, farmIdRef);
        // Returns every partfield of the given farm reference, or an empty list when none match.
        return query.list();
    }
    /**
     * Both cached queries are null until their method's first call, and are read and assigned only
     * inside synchronized (this).
     */
    private Query<Partfield> customer_PartfieldsQuery;
    private Query<Partfield> farm_PartfieldsQuery;

}
