/*
 * Manages the single job database through one lazily created static factory. It opens the file
 * given by FileHandler and runs the job migration helper over a file that already exists. It then
 * builds a DaoMaster on its own handle and creates a fresh schema when the file was new. Job
 * record, job template and employee wrappers are created on first request, each around a DAO from
 * its own new DaoSession, and closeDb drops them. The getters use daoMaster directly, so the
 * database must be open when they are first called.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.greendao.generatedJob.DaoMaster;
import de.garbenor.farmpilot.app.greendao.generatedJob.EmployeeDao;
import de.garbenor.farmpilot.app.greendao.generatedJob.JobRecordDao;
import de.garbenor.farmpilot.app.greendao.generatedJob.JobTemplateDao;
import de.garbenor.farmpilot.app.greendao.migration.job.JobOpenHelper;
import de.garbenor.farmpilot.app.parser.FileHandler;

import java.io.File;

public class DaoFactoryJobXml {
    public static final String STATE_RUNNING = "RUNNING";
    public static final String STATE_FINISH = "FINISHED";
    private static DaoFactoryJobXml instance;
    protected DaoMaster daoMaster;
    protected SQLiteDatabase db;
    private Context context;
    // extended daos
    private ExtendedJobRecordDao extendedJobRecordDao;
    private ExtendedJobTemplateDao extendedJobTemplateDao;
    private ExtendedEmployeeDao extendedEmployeeDao;

    /**
     * Context is set before reinitialiseDb because both the path lookup and the open use it.
     */
    public static DaoFactoryJobXml getInstance() {
        if (instance == null) {
            instance = new DaoFactoryJobXml();
            instance.context = MyApplicationContext.getInstance();
            instance.reinitialiseDb();
        }
        return instance;
    }


    public void reinitialiseDb() {
        if (db == null) {
            makeSureDbIsInitialised();
        } else {
            closeDb();
            makeSureDbIsInitialised();
        }
    }


    /**
     * Existence is checked before the open because opening creates a missing file; only an
     * existing file goes through migrateIfNecessary, and only a new one gets recreateDb.
     */
    public void makeSureDbIsInitialised() {
        if (db == null) {
            String dbFilePath = getDbFilePath();
            boolean alreadyExists = new File(dbFilePath).exists();

            if (alreadyExists) {
                migrateIfNecessary();
            }

            //create the database
            db = context.openOrCreateDatabase(dbFilePath, 268435456, null);
            daoMaster = new DaoMaster(db);

            //recreate the database if there was none before, so the latest version is used
            if (!alreadyExists) {
                recreateDb();
            }
        }
    }

    private void migrateIfNecessary() {
        JobOpenHelper oldHelper = new JobOpenHelper(context, getDbFilePath(), null);
        // The helper's writable handle is closed at once, so the factory's own handle is the only
        // one kept.
        oldHelper.getWritableDatabase().close();
    }

    private String getDbFilePath() {
        return FileHandler.getJobDBFile(context).getAbsolutePath();

    }

    /**
     * Nulls the wrappers so the next getter builds them on the reopened DaoMaster; does nothing if
     * already closed.
     */
    public void closeDb() {
        if (db != null) {
            db.close();
            db = null;
            daoMaster = null;
            extendedJobRecordDao = null;
            extendedJobTemplateDao = null;
            extendedEmployeeDao = null;
        }
    }

    /**
     * All three deletes share one transaction on db; if one throws, endTransaction rolls all of
     * them back and the exception is only printed.
     */
    public void clearDb() {
        makeSureDbIsInitialised();
        db.beginTransaction();
        try {
            getExtendedJobRecordDao().deleteAll();
            getExtendedEmployeeDao().deleteAll();
            getExtendedJobTemplateDao().deleteAll();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        Log.d(DaoFactoryJobXml.class.getName(), "Cleared all Tables of Job Database");
    }

    /**
     * Wipes all job tables, recreates them and writes 53 as the user version; needs an open
     * handle.
     */
    public void recreateDb() {
        DaoMaster.dropAllTables(db, true);
        DaoMaster.createAllTables(db, true);

        db.setVersion(53);
    }

    /**
     * Each getter opens a separate session, so the three wrappers do not share an entity cache;
     * daoMaster must be non-null, meaning the database is open, on the first call after
     * construction or closeDb.
     */
    public ExtendedJobRecordDao getExtendedJobRecordDao() {
        if (extendedJobRecordDao == null) {

            JobRecordDao orginJobRecordDao = daoMaster.newSession().getJobRecordDao();
            extendedJobRecordDao = new ExtendedJobRecordDao(orginJobRecordDao);
        }
        return extendedJobRecordDao;
    }

    public ExtendedJobTemplateDao getExtendedJobTemplateDao() {
        if (extendedJobTemplateDao == null) {

            JobTemplateDao orgineJobTemplateDao = daoMaster.newSession().getJobTemplateDao();
            extendedJobTemplateDao = new ExtendedJobTemplateDao(orgineJobTemplateDao);
        }
        return extendedJobTemplateDao;
    }

    public ExtendedEmployeeDao getExtendedEmployeeDao() {
        if (extendedEmployeeDao == null) {
            EmployeeDao orginEmployeeDao = daoMaster.newSession().getEmployeeDao();
            extendedEmployeeDao = new ExtendedEmployeeDao(orginEmployeeDao);
        }
        return extendedEmployeeDao;
    }

}
