/*
 * Adds the Name TEXT column to PILE inside a transaction, taking the column name from the
 * generated DAO property so it matches what the DAO maps; existing piles get NULL.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PileDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV37toV38 extends AbstractMigrationHelper {
    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV37toV38.class.getName(), "migrating isoxml db to v38");
        try {
            db.beginTransaction();
            executeCommand(db, "ALTER TABLE PILE ADD COLUMN '" + PileDao.Properties.Name.columnName + "' TEXT");
            db.setTransactionSuccessful();
            Log.w(MigrationHelperV37toV38.class.getName(), "migrating isoxml db success");
        } catch (Exception ex) {
            // A failure is logged and swallowed; because setTransactionSuccessful was skipped,
            // endTransaction rolls the change back.
            Log.e(MigrationHelperV37toV38.class.getName(), "migrating isoxml db FAILED");
            Log.e(MigrationHelperV37toV38.class.getName(), ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Logs the SQL at debug level, then runs it.
     */
    private void executeCommand(SQLiteDatabase db, String sql) {
        Log.d(MigrationHelperV37toV38.class.getName(), sql);
        db.execSQL(sql);
    }

}
