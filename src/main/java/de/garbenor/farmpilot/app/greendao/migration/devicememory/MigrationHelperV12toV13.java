/*
 * Schema step from version 12 to 13 whose onUpgrade changes nothing. The upgrade loop finds the
 * class and runs it without error.
 */
package de.garbenor.farmpilot.app.greendao.migration.devicememory;

import android.database.sqlite.SQLiteDatabase;

import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV12toV13 extends AbstractMigrationHelper {
    @Override
    public void onUpgrade(SQLiteDatabase db) {
    }
}
