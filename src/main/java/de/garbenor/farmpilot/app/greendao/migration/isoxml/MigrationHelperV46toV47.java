/*
 * Adds three INTEGER columns for bale counts to the PARTFIELD table for the isoxml database step
 * from schema 46 to 47, logging before and after. Each column name comes from the generated
 * PartfieldDao properties, so the SQL follows the DAO's naming.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV46toV47 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV46toV47.class.getName(), "migrating isoxml db ");

        // The three statements run one after another with no explicit transaction here, and
        // existing rows get NULL in each new column.
        executeCommand(db, "ALTER TABLE PARTFIELD ADD '"
                + PartfieldDao.Properties.NumberOfBalesInStack.columnName + "' INTEGER");
        executeCommand(db, "ALTER TABLE PARTFIELD ADD '"
                + PartfieldDao.Properties.NumberOfBalesLoadedOnTruck.columnName + "' INTEGER");
        executeCommand(db, "ALTER TABLE PARTFIELD ADD '"
                + PartfieldDao.Properties.NumberOfBalesProduced.columnName + "' INTEGER");

        Log.w(MigrationHelperV46toV47.class.getName(), "migrating isoxml db success");
    }

    /**
     * Logs the SQL at debug level before running it, so a failing statement still appears in the
     * log.
     */
    private void executeCommand(final SQLiteDatabase db, final String command) {
        Log.d(MigrationHelperV46toV47.class.getName(), command);
        db.execSQL(command);
    }

}
