/*
 * Creates the position history point table through PositionHistoryPointDao.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PositionHistoryPointDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV2toV3 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        // Passing true creates the table only if it does not already exist, so running this step
        // again does nothing.
        PositionHistoryPointDao.createTable(db, true);
        Log.d(MigrationHelperV2toV3.class.getName(), "PositionHistoryPointDao.createTable(db, true);");
    }
}
