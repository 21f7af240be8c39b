/*
 * Maps PartfieldWay objects to the PARTFIELD_WAY SQLite table and lets them resolve their point
 * lists. bindValues writes rows, and readKey and readEntity read them back, using the column order
 * fixed in Properties and createTable. When the DAO is built with a DaoSession, it passes that
 * session to every entity it attaches; PartfieldWay.getPoints needs the session to reach
 * PartfieldPointDao. _queryPartfield_Ways lists the ways whose PARTFIELD_ID_REF equals a given
 * part field reference, using a query built once and then run per thread.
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
 * DAO for table "PARTFIELD_WAY".
*/
public class PartfieldWayDao extends AbstractDao<PartfieldWay, Long> {

    public static final String TABLENAME = "PARTFIELD_WAY";

    /**
     * Properties of entity PartfieldWay.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property _id = new Property(0, Long.class, "_id", true, "_ID");
        public final static Property PartfieldIdRef = new Property(1, String.class, "partfieldIdRef", false, "PARTFIELD_ID_REF");
        public final static Property Type = new Property(2, Integer.class, "type", false, "TYPE");
        public final static Property SequenceNumber = new Property(3, Integer.class, "sequenceNumber", false, "SEQUENCE_NUMBER");
    };

    /**
     * Set only by the two-argument constructor. With the one-argument constructor it stays null,
     * attached entities get a null session, and their getPoints throws DaoException.
     */
    private DaoSession daoSession;

    private Query<PartfieldWay> partfield_WaysQuery;

    public PartfieldWayDao(DaoConfig config) {
        super(config);
    }
    
    public PartfieldWayDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        // Kept separately so that attachEntity can hand the session to each PartfieldWay.
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Positions here must match the Properties ordinals and the bind and read indices: _ID 0,
        // PARTFIELD_ID_REF 1, TYPE 2, SEQUENCE_NUMBER 3.
        db.execSQL("CREATE TABLE " + constraint + "\"PARTFIELD_WAY\" (" + //
                "\"_ID\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," + // 0: _id
                "\"PARTFIELD_ID_REF\" TEXT," + // 1: partfieldIdRef
                "\"TYPE\" INTEGER," + // 2: type
                "\"SEQUENCE_NUMBER\" INTEGER);"); // 3: sequenceNumber
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PARTFIELD_WAY\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PartfieldWay entity) {
        // Cleared first because the statement is reused and null fields below are skipped, leaving
        // them unbound so that SQLite stores NULL.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
 
        String partfieldIdRef = entity.getPartfieldIdRef();
        if (partfieldIdRef != null) {
            stmt.bindString(2, partfieldIdRef);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(3, type);
        }
 
        Integer sequenceNumber = entity.getSequenceNumber();
        if (sequenceNumber != null) {
            stmt.bindLong(4, sequenceNumber);
        }
    }

    /**
     * Runs the base attach first, then gives the entity the session so its lazy points relation
     * can query PartfieldPointDao.
     */
    @Override
    protected void attachEntity(PartfieldWay entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset marks the first column of this entity in the cursor, and a NULL _ID yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PartfieldWay readEntity(Cursor cursor, int offset) {
        PartfieldWay entity = new PartfieldWay( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // partfieldIdRef
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3) // sequenceNumber
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PartfieldWay entity, int offset) {
        // Overwrites every field, including those that are NULL in the row, so stale values in the
        // reused entity do not survive.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPartfieldIdRef(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setSequenceNumber(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PartfieldWay entity, long rowId) {
        // Stores the new row id so the entity and getKey match the inserted row.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PartfieldWay entity) {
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
    
    /** Internal query to resolve the "ways" to-many relationship of Partfield. */
    public List<PartfieldWay> _queryPartfield_Ways(String partfieldIdRef) {
        synchronized (this) {
            if (partfield_WaysQuery == null) {
                QueryBuilder<PartfieldWay> queryBuilder = queryBuilder();
                // Parameter 0 is a placeholder, filled on each call by setParameter below.
                queryBuilder.where(Properties.PartfieldIdRef.eq(null));
                // No ordering is set, so ways come back in whatever order SQLite returns them,
                // unlike the points queries, which sort by SEQUENCE_NUMBER.
                partfield_WaysQuery = queryBuilder.build();
            }
        }
        // A thread-local instance of the cached query, so concurrent callers can bind different
        // references without interfering.
        Query<PartfieldWay> query = partfield_WaysQuery.forCurrentThread();
        query.setParameter(0, partfieldIdRef);
        return query.list();
    }

}
