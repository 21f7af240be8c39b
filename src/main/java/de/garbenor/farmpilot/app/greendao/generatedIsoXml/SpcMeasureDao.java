/*
 * Maps SpcMeasure objects to the six-column SPC_MEASURE table for the greenDAO base class. Each
 * column keeps one position across the Properties ordinals, the CREATE TABLE order, the bind index
 * minus one and the cursor offset. bindValues writes an entity, the two readEntity methods build
 * or refresh one from a cursor row, and updateKeyAfterInsert stores the row id SQLite assigned. It
 * defines no relation queries.
 */
package de.garbenor.farmpilot.app.greendao.generatedIsoXml;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "SPC_MEASURE".
*/
public class SpcMeasureDao extends AbstractDao<SpcMeasure, Long> {

    public static final String TABLENAME = "SPC_MEASURE";

    /**
     * Properties of entity SpcMeasure.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * _id is the row key the DAO uses; Id is a separate text column with no key role in this
         * class.
         */
        public final static Property _id = new Property(0, Long.class, "_id", true, "_ID");
        public final static Property Id = new Property(1, String.class, "id", false, "ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property OrderNr = new Property(3, Integer.class, "orderNr", false, "ORDER_NR");
        public final static Property Type = new Property(4, Integer.class, "type", false, "TYPE");
        public final static Property Role = new Property(5, String.class, "role", false, "ROLE");
    };

    public SpcMeasureDao(DaoConfig config) {
        super(config);
    }
    
    public SpcMeasureDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // true yields CREATE TABLE IF NOT EXISTS, which leaves an existing table alone; false
        // makes execSQL throw if the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"SPC_MEASURE\" (" + //
                "\"_ID\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," + // 0: _id
                "\"ID\" TEXT," + // 1: id
                "\"NAME\" TEXT," + // 2: name
                "\"ORDER_NR\" INTEGER," + // 3: orderNr
                "\"TYPE\" INTEGER," + // 4: type
                "\"ROLE\" TEXT);"); // 5: role
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SPC_MEASURE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SpcMeasure entity) {
        // Resets all six parameters to NULL so fields that are null on this entity are not filled
        // from the entity bound before.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        // With no _id the key parameter stays NULL and SQLite picks the next AUTOINCREMENT row id.
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(2, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        Integer orderNr = entity.getOrderNr();
        if (orderNr != null) {
            // orderNr and type widen from Integer to long; every int value fits.
            stmt.bindLong(4, orderNr);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(5, type);
        }
 
        String role = entity.getRole();
        if (role != null) {
            stmt.bindString(6, role);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SpcMeasure readEntity(Cursor cursor, int offset) {
        // Column offset+n feeds constructor argument n; example: with offset 0, cursor column 2
        // becomes name.
        SpcMeasure entity = new SpcMeasure( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // orderNr
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // type
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // role
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SpcMeasure entity, int offset) {
        // Overwrites every field of an existing object, setting fields to null for NULL columns.
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setOrderNr(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setType(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setRole(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(SpcMeasure entity, long rowId) {
        // Copies the new row id into the entity so later updates and deletes on it address that
        // row.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SpcMeasure entity) {
        // A null entity gives a null key instead of throwing.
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
