/*
 * Creates, drops and registers the thirteen DAO-backed tables of schema version 53, and hands out
 * DaoSession objects over one SQLiteDatabase. OpenHelper ties Android's SQLiteOpenHelper to
 * SCHEMA_VERSION, so a new database gets every table through createAllTables. DevOpenHelper
 * handles any version change by dropping all tables and creating them again, so all stored rows
 * are lost. The constructor registers each DAO class, and newSession passes the resulting
 * configurations to DaoSession.
 */
package de.garbenor.farmpilot.app.greendao.generatedIsoXml;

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
     * Passed to both SQLiteOpenHelper and AbstractDaoMaster; raising it makes an existing database
     * with a lower stored version go through onUpgrade on its next open.
     */
    public static final int SCHEMA_VERSION = 53;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, a table that already exists makes execSQL throw, so this mode
        // suits only an empty database.
        TaskDao.createTable(db, ifNotExists);
        PartfieldDao.createTable(db, ifNotExists);
        PartfieldPointDao.createTable(db, ifNotExists);
        PartfieldWayDao.createTable(db, ifNotExists);
        PileDao.createTable(db, ifNotExists);
        CustomerDao.createTable(db, ifNotExists);
        FarmDao.createTable(db, ifNotExists);
        GeneralInformationDao.createTable(db, ifNotExists);
        TaskSequenceDao.createTable(db, ifNotExists);
        PositionHistoryPointDao.createTable(db, ifNotExists);
        VehiclePositionHistoryDao.createTable(db, ifNotExists);
        SpcMeasureDao.createTable(db, ifNotExists);
        SzVariableDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping an absent table throws; DevOpenHelper passes true so a
        // partly built schema can still be cleared.
        TaskDao.dropTable(db, ifExists);
        PartfieldDao.dropTable(db, ifExists);
        PartfieldPointDao.dropTable(db, ifExists);
        PartfieldWayDao.dropTable(db, ifExists);
        PileDao.dropTable(db, ifExists);
        CustomerDao.dropTable(db, ifExists);
        FarmDao.dropTable(db, ifExists);
        GeneralInformationDao.dropTable(db, ifExists);
        TaskSequenceDao.dropTable(db, ifExists);
        PositionHistoryPointDao.dropTable(db, ifExists);
        VehiclePositionHistoryDao.dropTable(db, ifExists);
        SpcMeasureDao.dropTable(db, ifExists);
        SzVariableDao.dropTable(db, ifExists);
    }
    
    /**
     * Leaves onUpgrade abstract, so each concrete subclass must decide how an older schema is
     * migrated.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // SQLiteOpenHelper calls onCreate only for a database with no stored version, so plain
            // CREATE TABLE is used.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            // Recreates every table at SCHEMA_VERSION after the drop; no row from before the
            // upgrade is kept.
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each registration builds a DaoConfig keyed by the DAO class in daoConfigMap, which
        // DaoSession later looks up by the same class.
        registerDaoClass(TaskDao.class);
        registerDaoClass(PartfieldDao.class);
        registerDaoClass(PartfieldPointDao.class);
        registerDaoClass(PartfieldWayDao.class);
        registerDaoClass(PileDao.class);
        registerDaoClass(CustomerDao.class);
        registerDaoClass(FarmDao.class);
        registerDaoClass(GeneralInformationDao.class);
        registerDaoClass(TaskSequenceDao.class);
        registerDaoClass(PositionHistoryPointDao.class);
        registerDaoClass(VehiclePositionHistoryDao.class);
        registerDaoClass(SpcMeasureDao.class);
        registerDaoClass(SzVariableDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // Session scope caches loaded entities by key, so loading the same row twice in one
        // session yields the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
