/*
 * Upgrade step from measure schema 12 to 13 that changes nothing, so MeasureOpenHelper runs it
 * without an error log.
 */
package de.garbenor.farmpilot.app.greendao.migration.measure;

import android.database.sqlite.SQLiteDatabase;

import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV12toV13 extends AbstractMigrationHelper {

    public MigrationHelperV12toV13(){
    }

    @Override
    public void onUpgrade(SQLiteDatabase db) {
    }
}
