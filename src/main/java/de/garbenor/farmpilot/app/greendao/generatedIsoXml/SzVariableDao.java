/*
 * Maps SzVariable objects to the five-column SZ_VARIABLE table for the greenDAO base class, with
 * one fixed position per column shared by the Properties ordinals, CREATE TABLE order, bind index
 * minus one and cursor offset. bindValues writes rows, the readEntity pair builds or refreshes
 * objects, and updateKeyAfterInsert returns the assigned row id to the object.
 * _queryTask_SzVariables lazily builds one cached query listing the variables with a given task
 * reference sorted by POSITION, and reuses it with a new parameter on each call.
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
 * DAO for table "SZ_VARIABLE".
*/
public class SzVariableDao extends AbstractDao<SzVariable, Long> {

    public static final String TABLENAME = "SZ_VARIABLE";

    /**
     * Properties of entity SzVariable.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property _id = new Property(0, Long.class, "_id", true, "_ID");
        public final static Property Label = new Property(1, String.class, "label", false, "LABEL");
        public final static Property Value = new Property(2, String.class, "value", false, "VALUE");
        public final static Property Position = new Property(3, Integer.class, "position", false, "POSITION");
        /**
         * Text reference matched by _queryTask_SzVariables; createTable declares no constraint
         * tying it to another table.
         */
        public final static Property TaskIdRef = new Property(4, String.class, "taskIdRef", false, "TASK_ID_REF");
    };

    /**
     * Null until the first _queryTask_SzVariables call builds it; read and written under this
     * DAO's lock.
     */
    private Query<SzVariable> task_SzVariablesQuery;

    public SzVariableDao(DaoConfig config) {
        super(config);
    }
    
    public SzVariableDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // true gives CREATE TABLE IF NOT EXISTS; false makes execSQL throw when SZ_VARIABLE
        // already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"SZ_VARIABLE\" (" + //
                "\"_ID\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," + // 0: _id
                "\"LABEL\" TEXT," + // 1: label
                "\"VALUE\" TEXT," + // 2: value
                "\"POSITION\" INTEGER," + // 3: position
                "\"TASK_ID_REF\" TEXT);"); // 4: taskIdRef
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SZ_VARIABLE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SzVariable entity) {
        // Resets every parameter to NULL so a null field is stored as NULL, not as the value left
        // from the last entity.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
 
        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(2, label);
        }
 
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(3, value);
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(4, position);
        }
 
        String taskIdRef = entity.getTaskIdRef();
        if (taskIdRef != null) {
            stmt.bindString(5, taskIdRef);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SzVariable readEntity(Cursor cursor, int offset) {
        // offset marks this entity's first column; with offset 0, column 3 becomes position and
        // column 4 taskIdRef.
        SzVariable entity = new SzVariable( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // label
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // value
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // position
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // taskIdRef
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SzVariable entity, int offset) {
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLabel(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setValue(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPosition(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setTaskIdRef(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(SzVariable entity, long rowId) {
        // Stores the id SQLite gave the inserted row so later updates on this object hit that row.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SzVariable entity) {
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
    
    /** Internal query to resolve the "szVariables" to-many relationship of Task. */
    public List<SzVariable> _queryTask_SzVariables(String taskIdRef) {
        // Lock plus null check builds the query once even when threads call this at the same time.
        synchronized (this) {
            if (task_SzVariablesQuery == null) {
                QueryBuilder<SzVariable> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.TaskIdRef.eq(null));
                // Ascending POSITION; rows with NULL position come first in SQLite's ordering.
                queryBuilder.orderRaw("T.\"POSITION\" ASC");
                task_SzVariablesQuery = queryBuilder.build();
            }
        }
        // A per-thread instance, so the parameter set here does not disturb another thread's use
        // of the query.
        Query<SzVariable> query = task_SzVariablesQuery.forCurrentThread();
        // Fills the placeholder made by eq(null); a null taskIdRef makes the condition TASK_ID_REF
        // = NULL, which matches nothing and yields an empty list.
        query.setParameter(0, taskIdRef);
        return query.list();
    }

}
