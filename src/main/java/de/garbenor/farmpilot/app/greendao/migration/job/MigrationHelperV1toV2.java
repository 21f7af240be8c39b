/*
 * Upgrade step from job schema 1 to 2 that changes nothing, letting JobOpenHelper complete this
 * step without an error log.
 */
package de.garbenor.farmpilot.app.greendao.migration.job;

import android.database.sqlite.SQLiteDatabase;

import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV1toV2 extends AbstractMigrationHelper {

	public MigrationHelperV1toV2(){
	}


	@Override
	public void onUpgrade(SQLiteDatabase db) {

	}
}
