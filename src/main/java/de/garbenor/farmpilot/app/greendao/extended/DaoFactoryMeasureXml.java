/*
 * Handles the measure form database through two lazily created factories, one for PRODUCTIVE and
 * one for UPDATE, each picking its file by type. Opening runs the migration helper over an
 * existing file, then opens the factory's own handle and builds a DaoMaster, and a new file gets a
 * full schema. The DaoSession is built at open time, and both the form and form template wrappers
 * come from it. Bulk deletes, of everything or only of task-linked entries, run in a transaction
 * on the shared handle. closeDb drops the handle, session and wrappers together.
 */
package de.garbenor.farmpilot.app.greendao.extended;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.DaoMaster;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.DaoSession;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormDao;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormTemplateDao;
import de.garbenor.farmpilot.app.greendao.migration.measure.MeasureOpenHelper;
import de.garbenor.farmpilot.app.parser.FileHandler;

import java.io.File;

public class DaoFactoryMeasureXml {

    /**
     * Only these two types are ever assigned here; getDbFilePath throws IllegalStateException for
     * the other three.
     */
    private static DaoFactoryMeasureXml instanceProductive;
    private static DaoFactoryMeasureXml instanceUpdate;
    protected DaoMaster daoMaster;
    protected SQLiteDatabase db;
    // extended daos
    private ExtendedMeasureFormDao extendedMeasureFormDao;
    private ExtendedMeasureFormTemplateDao extendedMeasureFormTemplateDao;

    private Context context;
    /**
     * Created in makeSureDbIsInitialised together with daoMaster and null while closed; both
     * wrapper getters and clearCache read it.
     */
    private DaoSession daoSession;
    private DaoFactoryType type;

    /**
     * Type and context are assigned before reinitialiseDb because the path lookup depends on both.
     */
    public static DaoFactoryMeasureXml getInstanceProductive() {
        if (instanceProductive == null) {
            instanceProductive = new DaoFactoryMeasureXml();
            instanceProductive.type = DaoFactoryType.PRODUCTIVE;
            instanceProductive.context = MyApplicationContext.getInstance();
            instanceProductive.reinitialiseDb();
        }
        return instanceProductive;
    }

    public static DaoFactoryMeasureXml getInstanceUpdate() {
        if (instanceUpdate == null) {
            instanceUpdate = new DaoFactoryMeasureXml();
            instanceUpdate.type = DaoFactoryType.UPDATE;
            instanceUpdate.context = MyApplicationContext.getInstance();
            instanceUpdate.reinitialiseDb();
        }
        return instanceUpdate;
    }

    public void reinitialiseDb() {
        if (db == null) {
            makeSureDbIsInitialised();
        } else {
            closeDb();
            makeSureDbIsInitialised();
        }

    }

    public void makeSureDbIsInitialised() {
        if (db == null) {
            String dbFilePath = getDbFilePath();
            boolean alreadyExists = new File(dbFilePath).exists();

            // Checked before opening because the open creates a missing file; existing files go
            // through the helper first, and new ones get a fresh schema below.
            if (alreadyExists) {
                migrateIfNecessary();
            }

            //create the database
            db = context.openOrCreateDatabase(dbFilePath, 268435456, null);
            // The session is made at open time rather than on demand, so the getters can use it
            // directly while the database is open.
            daoSession = (daoMaster = new DaoMaster(db)).newSession();

            //recreate the database if there was none before, so the latest version is used
            if (!alreadyExists) {
                recreateDb();
            }

        }
    }

    private void migrateIfNecessary() {
        MeasureOpenHelper oldHelper = new MeasureOpenHelper(context, getDbFilePath(), null);
        oldHelper.getWritableDatabase().close();
    }

    private String getDbFilePath() {
        // A null type fails on the switch with a NullPointerException before any case is tried.
        switch (type) {
            case PRODUCTIVE:
                return FileHandler.getMeasureXmlDBFileProductive(context).getAbsolutePath();
            case UPDATE:
                return FileHandler.getMeasureXmlDbFileUpdate(context).getAbsolutePath();
            default:
                throw new IllegalStateException("Dao Factory Type not supported");
        }
    }

    /**
     * Resetting the wrappers along with the session makes the getters rebuild them on the next
     * open.
     */
    public void closeDb() {
        if (db != null) {
            db.close();
            db = null;
            daoMaster = null;
            daoSession = null;
            extendedMeasureFormDao = null;
            extendedMeasureFormTemplateDao = null;
        }
    }


    /**
     * Both deletes commit together or, if either throws, roll back together; the exception is only
     * printed.
     */
    public void clearDb() {
        makeSureDbIsInitialised();
        db.beginTransaction();
        try {
            getExtendedMeasureFormDao().deleteAll();
            getExtendedMeasureFormTemplateDao().deleteAll();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        Log.d(DaoFactoryMeasureXml.class.getName(), "Cleared all Tables of Measure Form Database");
    }

    /**
     * Removes only the forms and templates the extended DAOs select by task reference. It runs
     * inside one transaction, so a failure in the template delete also undoes the form delete.
     */
    public void dropTasksetDependingEntries() {
        makeSureDbIsInitialised();
        db.beginTransaction();
        try {
            getExtendedMeasureFormDao().deleteFormsWithTaskRefrence();
            getExtendedMeasureFormTemplateDao().deleteTemplatesWithTaskRefrence();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        Log.d(DaoFactoryMeasureXml.class.getName(), "Dropped all entries depending on a task set from the measure form db.");
    }

    /**
     * Drops and recreates both tables, losing all rows, and stores 53 as the user version; needs
     * an open handle.
     */
    public void recreateDb() {
        DaoMaster.dropAllTables(db, true);
        DaoMaster.createAllTables(db, true);

        db.setVersion(53);
    }

    /**
     * Uses daoSession directly, so the database must be open on the first call after construction
     * or closeDb; the form getter below has the same rule.
     */
    public ExtendedMeasureFormTemplateDao getExtendedMeasureFormTemplateDao() {
        if (extendedMeasureFormTemplateDao == null) {
            MeasureFormTemplateDao orginMeasureFormTemplateDao = daoSession.getMeasureFormTemplateDao();
            extendedMeasureFormTemplateDao = new ExtendedMeasureFormTemplateDao(orginMeasureFormTemplateDao);
        }
        return extendedMeasureFormTemplateDao;
    }

    public ExtendedMeasureFormDao getExtendedMeasureFormDao() {
        if (extendedMeasureFormDao == null) {
            MeasureFormDao orginMeasureFormDao = daoSession.getMeasureFormDao();
            extendedMeasureFormDao = new ExtendedMeasureFormDao(orginMeasureFormDao);
        }
        return extendedMeasureFormDao;
    }


    /**
     * Null after closeDb until the next open.
     */
    public SQLiteDatabase getDb() {
        return db;
    }

    public void clearCache() {
        // only clear the session if it has been initialised
        if (daoSession != null) {
            daoSession.clear();
        }
    }
}
