/*
 * Creates the Pile table through PileDao and adds an INTEGER column named after
 * PartfieldPointDao's PileId property to PARTFIELD_POINT for the step from schema 9 to 10. Both
 * changes run in one transaction: either both stay or, on an exception, both roll back after the
 * message is logged.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPointDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PileDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV9toV10 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV9toV10.class.getName(), "migrating isoxml db ");

        db.beginTransaction();
        try {
            Log.d(MigrationHelperV9toV10.class.getName(), "creating table 'Pile'");
            // Passing true makes greenDAO emit CREATE TABLE IF NOT EXISTS, so an existing Pile
            // table does not cause a failure.
            PileDao.createTable(db, true);
            executeCommand(db, "ALTER TABLE PARTFIELD_POINT ADD '" + PartfieldPointDao.Properties.PileId.columnName + "' INTEGER");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(MigrationHelperV9toV10.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
        Log.w(MigrationHelperV9toV10.class.getName(), "migrating isoxml db success");
    }

    /**
     * Logs the SQL at debug level ahead of running it.
     */
    private void executeCommand(final SQLiteDatabase db, final String command) {
        Log.d(MigrationHelperV9toV10.class.getName(), command);
        db.execSQL(command);
    }

}
