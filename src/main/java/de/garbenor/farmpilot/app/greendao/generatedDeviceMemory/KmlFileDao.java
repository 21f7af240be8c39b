/*
 * Maps KmlFile objects to the KML_FILE SQLite table through greenDAO's AbstractDao, keyed by a
 * Long row id. bindValues writes each non-null field into the 1-based parameter for its column,
 * turning the Boolean flags into 1 or 0. readEntity reads the same seven columns from a
 * caller-given cursor offset and turns integers back into Booleans. updateKeyAfterInsert copies
 * the new row id into the entity. Column order in Properties, createTable, bindValues and both
 * readEntity methods must match.
 */
package de.garbenor.farmpilot.app.greendao.generatedDeviceMemory;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "KML_FILE".
*/
public class KmlFileDao extends AbstractDao<KmlFile, Long> {

    public static final String TABLENAME = "KML_FILE";

    /**
     * Properties of entity KmlFile.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals are cursor offsets and sit one below the bind indexes: IsDisplayed, ordinal 4,
         * is read at offset + 4 and bound at index 5. The Boolean properties map to INTEGER
         * columns.
         */
        public final static Property _id = new Property(0, Long.class, "_id", true, "_ID");
        public final static Property UrlHash = new Property(1, String.class, "urlHash", false, "URL_HASH");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property IsDisplayed = new Property(4, Boolean.class, "isDisplayed", false, "IS_DISPLAYED");
        public final static Property RawXml = new Property(5, String.class, "rawXml", false, "RAW_XML");
        public final static Property RenderOnCanvas = new Property(6, Boolean.class, "renderOnCanvas", false, "RENDER_ON_CANVAS");
    };

    public KmlFileDao(DaoConfig config) {
        super(config);
    }
    
    public KmlFileDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS is added only when ifNotExists is true.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"KML_FILE\" (" + //
                "\"_ID\" INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE ," + // 0: _id
                "\"URL_HASH\" TEXT," + // 1: urlHash
                "\"NAME\" TEXT," + // 2: name
                "\"DESCRIPTION\" TEXT," + // 3: description
                "\"IS_DISPLAYED\" INTEGER," + // 4: isDisplayed
                "\"RAW_XML\" TEXT," + // 5: rawXml
                "\"RENDER_ON_CANVAS\" INTEGER);"); // 6: renderOnCanvas
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"KML_FILE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, KmlFile entity) {
        // Clears old bindings so that null fields, which are skipped below, go in as NULL rather
        // than a value left from an earlier use of the statement.
        stmt.clearBindings();
 
        Long _id = entity.get_id();
        if (_id != null) {
            stmt.bindLong(1, _id);
        }
 
        String urlHash = entity.getUrlHash();
        if (urlHash != null) {
            stmt.bindString(2, urlHash);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }
 
        Boolean isDisplayed = entity.getIsDisplayed();
        if (isDisplayed != null) {
            // true binds 1 and false binds 0. A null Boolean is skipped and so stored as NULL,
            // keeping the three states apart.
            stmt.bindLong(5, isDisplayed ? 1l : 0l);
        }
 
        String rawXml = entity.getRawXml();
        if (rawXml != null) {
            stmt.bindString(6, rawXml);
        }
 
        Boolean renderOnCanvas = entity.getRenderOnCanvas();
        if (renderOnCanvas != null) {
            // Same 1/0 encoding as isDisplayed, at bind index 7 for ordinal 6.
            stmt.bindLong(7, renderOnCanvas ? 1l : 0l);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column at offset + 0; NULL gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public KmlFile readEntity(Cursor cursor, int offset) {
        // Passes columns offset + 0 to offset + 6 to the constructor in order. The two flag
        // columns are read with getShort and compared with 0, so any nonzero stored value reads as
        // true and NULL reads as null.
        KmlFile entity = new KmlFile( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // _id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // urlHash
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // description
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // isDisplayed
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // rawXml
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0 // renderOnCanvas
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, KmlFile entity, int offset) {
        entity.set_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUrlHash(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // Same decoding as in the constructor path: nonzero becomes true, 0 becomes false, NULL
        // becomes null.
        entity.setIsDisplayed(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setRawXml(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setRenderOnCanvas(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(KmlFile entity, long rowId) {
        // Puts the assigned row id into the entity so it now carries its key.
        entity.set_id(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(KmlFile entity) {
        // Null for a null entity and for one not yet inserted.
        if(entity != null) {
            return entity.get_id();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True; every column has a setter that the overwriting readEntity and updateKeyAfterInsert
        // use.
        return true;
    }

}
