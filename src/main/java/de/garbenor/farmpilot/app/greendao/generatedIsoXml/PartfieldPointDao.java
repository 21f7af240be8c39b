/*
 * Maps PartfieldPoint objects to the PARTFIELD_POINT SQLite table, whose eleven columns hold a
 * coordinate pair, integer attributes, a name and three parent references. Writes go through
 * bindValues and reads through readKey and the readEntity methods, all using the same column order
 * as Properties and createTable. The three _query methods load the points of one parent: a
 * PartfieldWay by PARTFIELD_WAY_ID, a Pile by PILE_ID, or a part field by the PARTFIELD_ID_REF
 * string, each sorted by SEQUENCE_NUMBER. Each of these queries is built once per DAO under a lock
 * and cached in a field, then run through a per-thread copy with the parent key bound.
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
 * DAO for table "PARTFIELD_POINT".
*/
public class PartfieldPointDao extends AbstractDao<PartfieldPoint, Long> {

    public static final String TABLENAME = "PARTFIELD_POINT";

    /**
     * Properties of entity PartfieldPoint.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first Property argument is the cursor column ordinal, and bindValues uses ordinal
         * plus one as the statement parameter index, so PileId with ordinal 10 binds at index 11.
         */
        public final static Property _id = new Property(0, Long.class, "_id", true, "_ID");
        public final static Property Code = new Property(1, Integer.class, "code", false, "CODE");
        public final static Property Latitude = new Property(2, Double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(3, Double.class, "longitude", false, "LONGITUDE");
        public final static Property SequenceNumber = new Property(4, Integer.class, "sequenceNumber", false, "SEQUENCE_NUMBER");
        public final static Property Tag = new Property(5, Integer.class, "tag", false, "TAG");
        public final static Property Collection = new Property(6, Integer.class, "collection", false, "COLLECTION");
        public final static Property Name = new Property(7, String.class, "name", false, "NAME");
        /**
         * Text reference to the owning part field, matched by _queryPartfield_Points rather than
         * through a numeric id.
         */
        public final static Property PartfieldIdRef = new Property(8, String.class, "partfieldIdRef", false, "PARTFIELD_ID_REF");
        /**
         * Foreign key of the owning PartfieldWay, matched by _queryPartfieldWay_Points.
         */
        public final static Property PartfieldWayId = new Property(9, Long.class, "partfieldWayId", false, "PARTFIELD_WAY_ID");
        /**
         * Foreign key of the owning Pile, matched by _queryPile_Points.
         */
        public final static Property PileId = new Property(10, Long.class, "pileId", false, "PILE_ID");
    };

    /**
     * Cached queries, each built lazily on first use inside synchronized (this) and reused
     * afterwards; each holds a placeholder parameter that callers fill on every call.
     */
    private Query<PartfieldPoint> partfieldWay_PointsQuery;
    private Query<PartfieldPoint> pile_PointsQuery;
    private Query<PartfieldPoint> partfield_PointsQuery;

    public PartfieldPointDao(DaoConfig config) {
        super(config);
    }
    
    public PartfieldPointDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order here must stay aligned with the Properties ordinals and with the
        // indices in bindValues and readEntity, since all three address columns by position.
        db.execSQL("CREATE TABLE " + constraint + "\"PARTFIELD_POINT\" (" + //
                "\"_ID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: _id
                "\"CODE\" INTEGER," + // 1: code
                "\"LATITUDE\" REAL," + // 2: latitude
                "\"LONGITUDE\" REAL," + // 3: longitude
                "\"SEQUENCE_NUMBER\" INTEGER," + // 4: sequenceNumber
                "\"TAG\" INTEGER," + // 5: tag
                "\"COLLECTION\" INTEGER," + // 6: collection
                "\"NAME\" TEXT," + // 7: name
                "\"PARTFIELD_ID_REF\" TEXT," + // 8: partfieldIdRef
                "\"PARTFIELD_WAY_ID\" INTEGER," + // 9: partfieldWayId
                "\"PILE_ID\" INTEGER);"); // 10: pileId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PARTFIELD_POINT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PartfieldPoint entity) {
        // The reused statement is cleared first, so fields skipped below for being null end up
        // unbound (NULL) instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
 
        Integer code = entity.getCode();
        if (code != null) {
            // Integer values are widened to long for SQLite's INTEGER binding, and readEntity
            // narrows them back with getInt.
            stmt.bindLong(2, code);
        }
 
        Double latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(3, latitude);
        }
 
        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(4, longitude);
        }
 
        Integer sequenceNumber = entity.getSequenceNumber();
        if (sequenceNumber != null) {
            stmt.bindLong(5, sequenceNumber);
        }
 
        Integer tag = entity.getTag();
        if (tag != null) {
            stmt.bindLong(6, tag);
        }
 
        Integer collection = entity.getCollection();
        if (collection != null) {
            stmt.bindLong(7, collection);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(8, name);
        }
 
        String partfieldIdRef = entity.getPartfieldIdRef();
        if (partfieldIdRef != null) {
            stmt.bindString(9, partfieldIdRef);
        }
 
        Long partfieldWayId = entity.getPartfieldWayId();
        if (partfieldWayId != null) {
            stmt.bindLong(10, partfieldWayId);
        }
 
        Long pileId = entity.getPileId();
        if (pileId != null) {
            stmt.bindLong(11, pileId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Returns null when the _ID column at this offset is NULL; offset is where this entity's
        // columns begin in the cursor row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PartfieldPoint readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, so an SQL NULL maps to a Java null in the
        // boxed field rather than to whatever a primitive getter returns for NULL.
        PartfieldPoint entity = new PartfieldPoint( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // code
            cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2), // latitude
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // longitude
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // sequenceNumber
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // tag
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // collection
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // name
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // partfieldIdRef
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // partfieldWayId
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10) // pileId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PartfieldPoint entity, int offset) {
        // Refills an existing entity in place with the same column mapping as the constructing
        // readEntity above, so the two must change together.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCode(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setLatitude(cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2));
        entity.setLongitude(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setSequenceNumber(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setTag(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setCollection(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPartfieldIdRef(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPartfieldWayId(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setPileId(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PartfieldPoint entity, long rowId) {
        // Writes the new row id into the entity so getKey returns it after the insert.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PartfieldPoint entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.get_id();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "points" to-many relationship of PartfieldWay. */
    public List<PartfieldPoint> _queryPartfieldWay_Points(Long partfieldWayId) {
        // The lock makes only one thread build and store the shared query; later calls find it
        // non-null and skip the builder.
        synchronized (this) {
            if (partfieldWay_PointsQuery == null) {
                QueryBuilder<PartfieldPoint> queryBuilder = queryBuilder();
                // eq(null) reserves parameter 0 as a placeholder, and setParameter below binds the
                // actual partfieldWayId on each call.
                queryBuilder.where(Properties.PartfieldWayId.eq(null));
                // Raw ORDER BY on the T alias of the main table returns points by ascending
                // SEQUENCE_NUMBER, so rows stored as 3, 1, 2 come back as 1, 2, 3.
                queryBuilder.orderRaw("T.\"SEQUENCE_NUMBER\" ASC");
                partfieldWay_PointsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives a query instance owned by the calling thread, so binding the
        // parameter here does not disturb another thread running the same cached query.
        Query<PartfieldPoint> query = partfieldWay_PointsQuery.forCurrentThread();
        query.setParameter(0, partfieldWayId);
        // Runs the query and returns the matching points, already in sequence order.
        return query.list();
    }

    /** Internal query to resolve the "points" to-many relationship of Pile. */
    public List<PartfieldPoint> _queryPile_Points(Long pileId) {
        // Same lazy build and per-thread run as the PartfieldWay query, but filtered on PILE_ID.
        synchronized (this) {
            if (pile_PointsQuery == null) {
                QueryBuilder<PartfieldPoint> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.PileId.eq(null));
                queryBuilder.orderRaw("T.\"SEQUENCE_NUMBER\" ASC");
                pile_PointsQuery = queryBuilder.build();
            }
        }
        Query<PartfieldPoint> query = pile_PointsQuery.forCurrentThread();
        query.setParameter(0, pileId);
        return query.list();
    }

    /** Internal query to resolve the "points" to-many relationship of Partfield. */
    public List<PartfieldPoint> _queryPartfield_Points(String partfieldIdRef) {
        // Same pattern again, this time filtered on the PARTFIELD_ID_REF text column instead of a
        // numeric id.
        synchronized (this) {
            if (partfield_PointsQuery == null) {
                QueryBuilder<PartfieldPoint> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.PartfieldIdRef.eq(null));
                queryBuilder.orderRaw("T.\"SEQUENCE_NUMBER\" ASC");
                partfield_PointsQuery = queryBuilder.build();
            }
        }
        Query<PartfieldPoint> query = partfield_PointsQuery.forCurrentThread();
        query.setParameter(0, partfieldIdRef);
        return query.list();
    }

}
