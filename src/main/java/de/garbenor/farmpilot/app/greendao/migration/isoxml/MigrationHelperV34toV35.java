package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

/**
 * Move data from SzFilter table to new szFilterLabelValue columns of Task table.
 * The indexes of the migrated values/labels go from 0 to 7.
 */
public class MigrationHelperV34toV35 extends AbstractMigrationHelper {
    /**
     * Adds sixteen TASK columns, copies SZ_FILTER labels and values into them by position, then
     * drops SZ_FILTER, all in one transaction.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV34toV35.class.getName(), "migrating isoxml db ");
        try {
            db.beginTransaction();
            /**
             * FIRST: ADD ALL NECESSARY COLUMNS TO THE Task TABLE
             */

            db.execSQL("ALTER TABLE TASK ADD COLUMN SZ_FILTER_VALUE0 TEXT");
            db.execSQL("ALTER TABLE TASK ADD COLUMN SZ_FILTER_VALUE1 TEXT");
            db.execSQL("ALTER TABLE TASK ADD COLUMN SZ_FILTER_VALUE2 TEXT");
            db.execSQL("ALTER TABLE TASK ADD COLUMN SZ_FILTER_VALUE3 TEXT");
            db.execSQL("ALTER TABLE TASK ADD COLUMN SZ_FILTER_VALUE4 TEXT");
            db.execSQL("ALTER TABLE TASK ADD COLUMN SZ_FILTER_VALUE5 TEXT");
            db.execSQL("ALTER TABLE TASK ADD COLUMN SZ_FILTER_VALUE6 TEXT");
            db.execSQL("ALTER TABLE TASK ADD COLUMN SZ_FILTER_VALUE7 TEXT");


            // Labels use the same indexes, 0 to 7, as the value columns above.
            db.execSQL("ALTER TABLE TASK ADD COLUMN SZ_FILTER_LABEL0 TEXT");
            db.execSQL("ALTER TABLE TASK ADD COLUMN SZ_FILTER_LABEL1 TEXT");
            db.execSQL("ALTER TABLE TASK ADD COLUMN SZ_FILTER_LABEL2 TEXT");
            db.execSQL("ALTER TABLE TASK ADD COLUMN SZ_FILTER_LABEL3 TEXT");
            db.execSQL("ALTER TABLE TASK ADD COLUMN SZ_FILTER_LABEL4 TEXT");
            db.execSQL("ALTER TABLE TASK ADD COLUMN SZ_FILTER_LABEL5 TEXT");
            db.execSQL("ALTER TABLE TASK ADD COLUMN SZ_FILTER_LABEL6 TEXT");
            db.execSQL("ALTER TABLE TASK ADD COLUMN SZ_FILTER_LABEL7 TEXT");


            /**
             * SECOND: Update each Task record adding not null values for szFilterLabel and szFilterValue
             * of each row
             */
            String updateBaseSQL =
                    "UPDATE TASK SET " +
                            "SZ_FILTER_LABEL0=''," +
                            "SZ_FILTER_LABEL1=''," +
                            "SZ_FILTER_LABEL2=''," +
                            "SZ_FILTER_LABEL3=''," +
                            "SZ_FILTER_LABEL4=''," +
                            "SZ_FILTER_LABEL5=''," +
                            "SZ_FILTER_LABEL6=''," +
                            "SZ_FILTER_LABEL7=''," +
                            "SZ_FILTER_VALUE0=''," +
                            "SZ_FILTER_VALUE1=''," +
                            "SZ_FILTER_VALUE2=''," +
                            "SZ_FILTER_VALUE3=''," +
                            "SZ_FILTER_VALUE4=''," +
                            "SZ_FILTER_VALUE5=''," +
                            "SZ_FILTER_VALUE6=''," +
                            "SZ_FILTER_VALUE7=''";

            db.execSQL(updateBaseSQL);

            // Only positions 0 to 7 are copied. SZ_FILTER rows at any other position are lost when
            // the table is dropped below.
            for (int maxSzFilterItemCount = 0; maxSzFilterItemCount <= 7; maxSzFilterItemCount++) {
                // A task with no SZ_FILTER row at a position keeps an empty string in that column.
                // If several rows share one position, only one of them
                // is used.
                migrateSzFilterValue(db, maxSzFilterItemCount);
                migrateSzFilterLabel(db, maxSzFilterItemCount);
            }

            /**
             * THIRD: delete SZ FIlter table
             */
            db.execSQL("DROP TABLE SZ_FILTER");

            // If any step fails, the rollback keeps SZ_FILTER and leaves TASK without the new
            // columns. The error is only logged.
            db.setTransactionSuccessful();
            Log.w(MigrationHelperV34toV35.class.getName(), "migrating isoxml db success");

        } catch (Exception ex) {
            Log.e(MigrationHelperV34toV35.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV34toV35.class.getName(), ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Move (copy) every szFilter value to szFilterValue. The szFilterValue index
     * is used as szFilter position.
     */
    private void migrateSzFilterValue(SQLiteDatabase db, int szFilterValueIndex) {
        // The column index equals the position, so SZ_FILTER_VALUE3 takes the VALUE at POSITION 3.
        int szFilterPosition = szFilterValueIndex;
        String taskSzFilterColumnName = "SZ_FILTER_VALUE" + szFilterValueIndex;
        // TASK.ID_REF refers to the row being updated, so each task reads only its own filters.
        // With no WHERE clause, every task row is updated.
        String szFIlterUpdatelUpdateSQL =
                "UPDATE TASK SET " +
                        taskSzFilterColumnName + " = " +
                        "COALESCE((SELECT VALUE FROM SZ_FILTER " +
                        "WHERE " +
                        "TASK_ID_REF = TASK.ID_REF " +
                        "AND " +
                        "POSITION = " +
                        szFilterPosition + "), '')";

        executeCommand(db, szFIlterUpdatelUpdateSQL);
    }

    /**
     * Move (copy) every szFilter label to szFilterLabel. The szFilterLabel index
     * is used as szFilter position.
     */
    private void migrateSzFilterLabel(SQLiteDatabase db, int szFilterLabelIndex) {
        // SZ_FILTER_LABEL3 takes the LABEL at POSITION 3.
        int szFilterPosition = szFilterLabelIndex;
        String taskSzFilterColumnName = "SZ_FILTER_LABEL" + szFilterLabelIndex;
        String szFIlterUpdatelUpdateSQL =
                "UPDATE TASK SET " +
                        taskSzFilterColumnName + " = " +
                        "COALESCE((SELECT LABEL FROM SZ_FILTER " +
                        "WHERE " +
                        "TASK_ID_REF = TASK.ID_REF " +
                        "AND " +
                        "POSITION = " +
                        szFilterPosition + "), '')";


        executeCommand(db, szFIlterUpdatelUpdateSQL);
    }

    private void executeCommand(SQLiteDatabase db, String sql) {
        Log.d(MigrationHelperV34toV35.class.getName(), sql);
        db.execSQL(sql);
    }


}
