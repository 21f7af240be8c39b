/*
 * Migrates schema 1 to 2 by adding an INTEGER collection column to PARTFIELD_POINT. There is no
 * transaction or catch here, so a SQL error propagates out of IsoXmlOpenHelper.onUpgrade.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPointDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV1toV2 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        String command = "ALTER TABLE PARTFIELD_POINT ADD COLUMN '" + PartfieldPointDao.Properties.Collection.columnName + "' INTEGER";

        Log.d(MigrationHelperV1toV2.class.getName(), command);
        db.execSQL(command);
    }

}
