/*
 * Migrates the TASK table from schema 10 to 11. It adds four INTEGER flag columns that default to
 * 0, then folds three older status values into FINISHED while recording the former status in one
 * of the new flags. All statements share one transaction. Any exception skips
 * setTransactionSuccessful, so endTransaction rolls back every change; the error is only logged,
 * and the upgrade loop continues.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.enums.TaskStatus;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.TaskDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV10toV11 extends AbstractMigrationHelper {

    public static final int STATUS_FINISHED = 4;
    public static final int STATUS_MASTERTASK = 5;

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV10toV11.class.getName(), "migrating isoxml db ");

        db.beginTransaction();
        try {
            // The columns must exist before the UPDATE statements below, which write to them;
            // DEFAULT 0 gives every existing row a defined flag value.
            executeCommand(db, "ALTER TABLE TASK ADD 'IS_CLAIMED_BY_PARTNER' INTEGER DEFAULT 0");
            executeCommand(db, "ALTER TABLE TASK ADD '" + TaskDao.Properties.IsWorkedByMaster.columnName + "' INTEGER DEFAULT 0");
            executeCommand(db, "ALTER TABLE TASK ADD '" + TaskDao.Properties.IsWorkedByPartner.columnName + "' INTEGER DEFAULT 0");
            executeCommand(db, "ALTER TABLE TASK ADD 'IS_CLAIMED_BY_ME' INTEGER DEFAULT 0");
            // Rows in MASTERTASK become FINISHED with IsWorkedByMaster set to 1. The next two
            // statements do the same for ACTIVE_MEMBER, setting IsWorkedByPartner, and for
            // CLAIMED, setting IS_CLAIMED_BY_PARTNER.
            executeCommand(db, "UPDATE TASK SET " + TaskDao.Properties.Status.columnName + " = '" + TaskStatus.FINISHED.getValue() + "', " + TaskDao.Properties.IsWorkedByMaster.columnName + " = 1 WHERE " + TaskDao.Properties.Status.columnName + " == " + TaskStatus.MASTERTASK.getValue() + ";");
            executeCommand(db, "UPDATE TASK SET " + TaskDao.Properties.Status.columnName + " = '" + TaskStatus.FINISHED.getValue() + "', " + TaskDao.Properties.IsWorkedByPartner.columnName + " = 1 WHERE " + TaskDao.Properties.Status.columnName + " == " + TaskStatus.ACTIVE_MEMBER.getValue() + ";");
            executeCommand(db, "UPDATE TASK SET " + TaskDao.Properties.Status.columnName + " = '" + TaskStatus.FINISHED.getValue() + "', IS_CLAIMED_BY_PARTNER = 1 WHERE " + TaskDao.Properties.Status.columnName + " == " + TaskStatus.CLAIMED.getValue() + ";");

            db.setTransactionSuccessful();

            Log.w(MigrationHelperV10toV11.class.getName(), "migrating isoxml db success");
        } catch (Exception e) {
            Log.e(MigrationHelperV10toV11.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV10toV11.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    private void executeCommand(SQLiteDatabase db, String command) {
        Log.d(MigrationHelperV10toV11.class.getName(), command);
        db.execSQL(command);
    }

}
