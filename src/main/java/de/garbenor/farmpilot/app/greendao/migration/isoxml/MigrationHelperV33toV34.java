/*
 * Gives each TASK row a sequential _id and adds the driver employee name column, all in one
 * transaction. When any task has a null _id, every _id is cleared and the rows are renumbered from
 * 0, with each row found again through its IdRef value; otherwise the numbering step is skipped.
 * The new TEXT column is added in both cases. An exception is logged and not rethrown, and
 * endTransaction then rolls everything back.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.TaskDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

/**
 * Add driverEmployeeName column to Task table.
 * This class update all Task records with new _id value (to fill the null values).
 */
public class MigrationHelperV33toV34  extends AbstractMigrationHelper {
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV33toV34.class.getName(), "migrating isoxml db ");
        try {
            db.beginTransaction();


            // Counts only tasks with a null _id; for example, 3 tasks of which 2 lack an id give
            // 2, which triggers renumbering of all 3.
            long countRecords = DatabaseUtils.queryNumEntries(db,
                    "TASK",
                    TaskDao.Properties._id.columnName + " IS NULL");

            if (countRecords > 0) {
                executeCommand(db, "UPDATE TASK SET " +
                        TaskDao.Properties._id.columnName + " = null where "+TaskDao.Properties._id.columnName +" IS NOT NULL");

                Cursor cursor = db.query("TASK", new String[]{TaskDao.Properties.IdRef.columnName}, null, null, null, null, null);
                try {
                long counter = 0;
                // Each row read gets the next counter, starting at 0. Rows sharing an IdRef are
                // all updated on each matching pass, so they end with the last counter given to
                // that IdRef. A null IdRef binds as NULL, matches nothing, and leaves that row's
                // _id null.
                while (cursor.moveToNext()) {
                    String idRef=cursor.getString(cursor.getColumnIndex(TaskDao.Properties.IdRef.columnName));
                    // the id reference is bound as argument, so quotes in it cannot break the statement
                    executeCommand(db, "UPDATE TASK SET " +
                            TaskDao.Properties._id.columnName + " =" + counter +" WHERE " +
                            TaskDao.Properties.IdRef.columnName +" = ?", new Object[]{idRef});

                    counter++;
                }
                } finally {
                // Closed in finally so the cursor is released even when an update throws.
                cursor.close();
                }
            }

            db.execSQL(
                    "ALTER TABLE TASK ADD COLUMN "+ TaskDao.Properties.DriverEmployeeName.columnName+" TEXT");


            // Without this call, endTransaction discards all changes.
            db.setTransactionSuccessful();
            Log.w(MigrationHelperV33toV34.class.getName(), "migrating isoxml db success");

        } catch (Exception ex) {
            Log.e(MigrationHelperV33toV34.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV33toV34.class.getName(), ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    private void executeCommand(SQLiteDatabase db, String sql) {
        Log.d(MigrationHelperV33toV34.class.getName(), sql);
        db.execSQL(sql);
    }

    private void executeCommand(SQLiteDatabase db, String sql, Object[] bindArgs) {
        Log.d(MigrationHelperV33toV34.class.getName(), sql);
        db.execSQL(sql, bindArgs);
    }

}
