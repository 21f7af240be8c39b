/*
 * Maps LoginEntry objects to the LOGIN_ENTRY SQLite table for the greenDAO AbstractDao, which
 * calls these hooks when inserting, loading and updating rows. Four things must stay aligned: the
 * column order in createTable, the Property ordinals, the bind indices in bindValues and the
 * cursor offsets in readEntity. Column n has ordinal n, bind index n+1 and cursor position
 * offset+n; for example, password is ordinal 2, bind index 3 and offset+2. A null id is left
 * unbound so SQLite assigns one, and updateKeyAfterInsert copies that row id back into the entity.
 */
package de.garbenor.farmpilot.app.greendao.generatedDeviceMemory;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "LOGIN_ENTRY".
*/
public class LoginEntryDao extends AbstractDao<LoginEntry, Long> {

    public static final String TABLENAME = "LOGIN_ENTRY";

    /**
     * Properties of entity LoginEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 with the true flag marks _id as the primary key; the ordinals must equal the
         * column positions in createTable.
         */
        public final static Property _id = new Property(0, Long.class, "_id", true, "_ID");
        public final static Property User = new Property(1, String.class, "user", false, "USER");
        public final static Property Password = new Property(2, String.class, "password", false, "PASSWORD");
    };

    public LoginEntryDao(DaoConfig config) {
        super(config);
    }
    
    public LoginEntryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, the statement does nothing on an existing table instead of failing
        // with an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"LOGIN_ENTRY\" (" + //
                "\"_ID\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," + // 0: _id
                "\"USER\" TEXT," + // 1: user
                "\"PASSWORD\" TEXT);"); // 2: password
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LOGIN_ENTRY\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, LoginEntry entity) {
        // The same statement can be bound for many entities, so clearing first makes a null field
        // go in as SQL NULL rather than a value left over from the previous entity.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        // A null id stays unbound, so on insert SQLite picks the next AUTOINCREMENT value.
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
 
        String user = entity.getUser();
        if (user != null) {
            stmt.bindString(2, user);
        }
 
        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(3, password);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin; with offset 4 the key is
        // read from column 4, and a NULL there yields null rather than a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public LoginEntry readEntity(Cursor cursor, int offset) {
        LoginEntry entity = new LoginEntry( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // user
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // password
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, LoginEntry entity, int offset) {
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUser(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPassword(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(LoginEntry entity, long rowId) {
        // rowId is what SQLite returned for the insert; because _ID is an INTEGER PRIMARY KEY it
        // is the new _ID, so storing it keeps the object in step with its row.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(LoginEntry entity) {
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
