/*
 * Maps SearchHistoryEntry objects to the SEARCH_HISTORY_ENTRY SQLite table for the greenDAO
 * AbstractDao, which calls these hooks when inserting, loading and updating rows. The four columns
 * keep one order everywhere. Column n in createTable has Property ordinal n, bind index n+1 in
 * bindValues and cursor position offset+n in readEntity; for example, searchString is ordinal 2,
 * bind index 3 and offset+2. Nulls are stored as SQL NULL and read back as null. The SQLite row id
 * from an insert becomes the entity's _id.
 */
package de.garbenor.farmpilot.app.greendao.generatedDeviceMemory;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "SEARCH_HISTORY_ENTRY".
*/
public class SearchHistoryEntryDao extends AbstractDao<SearchHistoryEntry, Long> {

    public static final String TABLENAME = "SEARCH_HISTORY_ENTRY";

    /**
     * Properties of entity SearchHistoryEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals must equal the column positions in createTable; the true flag makes _id the
         * primary key.
         */
        public final static Property _id = new Property(0, Long.class, "_id", true, "_ID");
        public final static Property FieldId = new Property(1, Integer.class, "fieldId", false, "FIELD_ID");
        public final static Property SearchString = new Property(2, String.class, "searchString", false, "SEARCH_STRING");
        public final static Property Timestamp = new Property(3, Long.class, "timestamp", false, "TIMESTAMP");
    };

    public SearchHistoryEntryDao(DaoConfig config) {
        super(config);
    }
    
    public SearchHistoryEntryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With ifNotExists false, calling this on an existing table fails with an SQL error rather
        // than doing nothing.
        db.execSQL("CREATE TABLE " + constraint + "\"SEARCH_HISTORY_ENTRY\" (" + //
                "\"_ID\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," + // 0: _id
                "\"FIELD_ID\" INTEGER," + // 1: fieldId
                "\"SEARCH_STRING\" TEXT," + // 2: searchString
                "\"TIMESTAMP\" INTEGER);"); // 3: timestamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SEARCH_HISTORY_ENTRY\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SearchHistoryEntry entity) {
        // Clearing first means fields skipped below for being null go in as SQL NULL, not as
        // values bound for an earlier entity on a reused statement.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        // A null id is left unbound, so SQLite assigns the next AUTOINCREMENT value on insert.
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
 
        Integer fieldId = entity.getFieldId();
        if (fieldId != null) {
            // The Integer is widened to long, because integral values are bound only as long.
            stmt.bindLong(2, fieldId);
        }
 
        String searchString = entity.getSearchString();
        if (searchString != null) {
            stmt.bindString(3, searchString);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(4, timestamp);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin; with offset 2 the key is
        // read from column 2, and a NULL gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SearchHistoryEntry readEntity(Cursor cursor, int offset) {
        // Every column is checked with isNull before reading, so a NULL fieldId becomes null
        // rather than 0.
        SearchHistoryEntry entity = new SearchHistoryEntry( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // fieldId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // searchString
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // timestamp
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SearchHistoryEntry entity, int offset) {
        // Overwrites all four fields of an existing object, using the same offsets and null
        // handling as the constructor path.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFieldId(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setSearchString(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTimestamp(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(SearchHistoryEntry entity, long rowId) {
        // Because _ID is an INTEGER PRIMARY KEY, the insert's rowId is the new _ID; storing it
        // keeps the object matched to its row.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SearchHistoryEntry entity) {
        // A null entity, or one whose _id was never set, gives a null key.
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

}
