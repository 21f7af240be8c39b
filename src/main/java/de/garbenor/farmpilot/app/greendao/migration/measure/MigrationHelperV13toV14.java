/*
 * Upgrade step from measure schema 13 to 14 that changes nothing, so MeasureOpenHelper runs it
 * without an error log.
 */
package de.garbenor.farmpilot.app.greendao.migration.measure;

import android.database.sqlite.SQLiteDatabase;

import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV13toV14 extends AbstractMigrationHelper {

    public MigrationHelperV13toV14(){
    }

    @Override
    public void onUpgrade(SQLiteDatabase db) {
    }
}
