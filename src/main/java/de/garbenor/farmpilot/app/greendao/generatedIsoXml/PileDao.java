/*
 * Maps Pile objects to the PILE SQLite table. bindValues writes entity fields as statement
 * parameters, and readKey and the readEntity methods rebuild entities from cursor rows, all by the
 * column positions fixed in Properties and createTable. A DAO built with a DaoSession passes the
 * session to each attached Pile, so Pile.getPoints can load its points through PartfieldPointDao.
 * _queryPartfield_Piles returns the piles of one part field, using a lazily built, cached query
 * that runs per thread.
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
 * DAO for table "PILE".
*/
public class PileDao extends AbstractDao<Pile, Long> {

    public static final String TABLENAME = "PILE";

    /**
     * Properties of entity Pile.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property _id = new Property(0, Long.class, "_id", true, "_ID");
        /**
         * The column is named PART_FIELD_ID_REF here, spelled differently from PARTFIELD_ID_REF in
         * PARTFIELD_WAY and PARTFIELD_POINT, so raw SQL against this table must use this name.
         */
        public final static Property PartFieldIdRef = new Property(1, String.class, "partFieldIdRef", false, "PART_FIELD_ID_REF");
        public final static Property Type = new Property(2, Integer.class, "type", false, "TYPE");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
    };

    /**
     * Null when the one-argument constructor is used; attached piles then have no session, and
     * Pile.getPoints throws DaoException.
     */
    private DaoSession daoSession;

    private Query<Pile> partfield_PilesQuery;

    public PileDao(DaoConfig config) {
        super(config);
    }
    
    public PileDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"PILE\" (" + //
                "\"_ID\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," + // 0: _id
                "\"PART_FIELD_ID_REF\" TEXT," + // 1: partFieldIdRef
                "\"TYPE\" INTEGER," + // 2: type
                "\"NAME\" TEXT);"); // 3: name
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PILE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Pile entity) {
        // Clears bindings left from the previous use of this statement, since null fields are
        // skipped below and must end up as NULL.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
 
        String partFieldIdRef = entity.getPartFieldIdRef();
        if (partFieldIdRef != null) {
            stmt.bindString(2, partFieldIdRef);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(3, type);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
    }

    @Override
    protected void attachEntity(Pile entity) {
        // Runs the base attach first, then hands the session to the entity for lazy relation
        // loading.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _ID at offset yields null; offset is where this entity's columns start in the
        // row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Pile readEntity(Cursor cursor, int offset) {
        // The isNull checks keep an SQL NULL as a Java null in the boxed fields.
        Pile entity = new Pile( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // partFieldIdRef
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // name
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Pile entity, int offset) {
        // Overwrites every field of the given entity, so it must read the same positions as the
        // constructing readEntity.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPartFieldIdRef(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Pile entity, long rowId) {
        // Copies the new row id into the entity so getKey reflects the insert.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Pile entity) {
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
    
    /** Internal query to resolve the "piles" to-many relationship of Partfield. */
    public List<Pile> _queryPartfield_Piles(String partFieldIdRef) {
        // The lock makes sure the shared query is built and stored once; other threads then reuse
        // it.
        synchronized (this) {
            if (partfield_PilesQuery == null) {
                QueryBuilder<Pile> queryBuilder = queryBuilder();
                // eq(null) leaves parameter 0 as a placeholder, filled with partFieldIdRef on each
                // call.
                queryBuilder.where(Properties.PartFieldIdRef.eq(null));
                partfield_PilesQuery = queryBuilder.build();
            }
        }
        // A per-thread copy of the cached query, so binding here cannot affect another thread's
        // run. No ORDER BY is set, so the order of piles is unspecified.
        Query<Pile> query = partfield_PilesQuery.forCurrentThread();
        query.setParameter(0, partFieldIdRef);
        return query.list();
    }

}
