/*
 * Sets up the device-memory SQLite schema. Static helpers create or drop the eight entity tables.
 * An abstract open helper creates them when the database is new, and a development helper drops
 * and rebuilds them on a version change. Building the master registers each DAO class with the
 * greenDAO base, whose config map then seeds every session made by newSession.
 */
package de.garbenor.farmpilot.app.greendao.generatedDeviceMemory;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 53): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * This value is passed to SQLiteOpenHelper as the database version. Raising it makes Android
     * call onUpgrade on an existing database, and with DevOpenHelper that means all stored rows
     * are lost.
     */
    public static final int SCHEMA_VERSION = 53;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // The flag is handed unchanged to each DAO's own createTable, so how an existing table is
        // treated depends on those DAOs.
        FavoriteDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        SearchHistoryEntryDao.createTable(db, ifNotExists);
        LoginEntryDao.createTable(db, ifNotExists);
        DeliveryNoteDao.createTable(db, ifNotExists);
        DeliveryNoteAddressDao.createTable(db, ifNotExists);
        KmlPlacemarkDao.createTable(db, ifNotExists);
        KmlFileDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        FavoriteDao.dropTable(db, ifExists);
        MessageDao.dropTable(db, ifExists);
        SearchHistoryEntryDao.dropTable(db, ifExists);
        LoginEntryDao.dropTable(db, ifExists);
        DeliveryNoteDao.dropTable(db, ifExists);
        DeliveryNoteAddressDao.dropTable(db, ifExists);
        KmlPlacemarkDao.dropTable(db, ifExists);
        KmlFileDao.dropTable(db, ifExists);
    }
    
    /**
     * Subclasses must supply onUpgrade, because SQLiteOpenHelper declares it abstract and this
     * class leaves it out.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passing false is enough because Android calls onCreate only for a database that has
            // no version set yet.
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade and recreates them. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // True is passed here because an older schema may lack some of the current tables.
            // Dropping before onCreate lets the new definitions apply.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * Every DAO class must be registered here, because DaoSession's constructor clones each one's
     * config from daoConfigMap. A class left out makes that lookup return null, and the clone call
     * then throws.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(FavoriteDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(SearchHistoryEntryDao.class);
        registerDaoClass(LoginEntryDao.class);
        registerDaoClass(DeliveryNoteDao.class);
        registerDaoClass(DeliveryNoteAddressDao.class);
        registerDaoClass(KmlPlacemarkDao.class);
        registerDaoClass(KmlFileDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // Session scope makes this session keep its own cache of entities by key for as long as it
        // lives.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
