/*
 * Migrates schema 14 to 15 by adding three indexes in one transaction: one on PARTFIELD's IdRef
 * column and two on TASK's IdRef and Status columns. If any CREATE INDEX fails, all three are
 * rolled back, and the exception is logged with its stack trace rather than rethrown.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.TaskDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV14toV15 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV14toV15.class.getName(), "migrating isoxml db ");

        db.beginTransaction();
        try {
            // Without IF NOT EXISTS, SQLite rejects an index name that already exists, so running
            // this step on an already-migrated database fails and rolls back.
            executeCommand(db, "CREATE INDEX IDX_PARTFIELD_ID_REF ON PARTFIELD(" + PartfieldDao.Properties.IdRef.columnName + ")");
            executeCommand(db, "CREATE INDEX IDX_TASK_ID_REF ON TASK(" + TaskDao.Properties.IdRef.columnName + ")");
            executeCommand(db, "CREATE INDEX IDX_TASK_STATUS ON TASK(" + TaskDao.Properties.Status.columnName + ")");

            db.setTransactionSuccessful();

            Log.w(MigrationHelperV14toV15.class.getName(), "migrating isoxml db success");
        } catch (Exception e) {
            Log.e(MigrationHelperV14toV15.class.getName(), "migrating isoxml db FAILED", e);
        } finally {
            db.endTransaction();
        }

    }

    private void executeCommand(SQLiteDatabase db, String command) {
        Log.d(MigrationHelperV14toV15.class.getName(), command);
        db.execSQL(command);
    }

}
