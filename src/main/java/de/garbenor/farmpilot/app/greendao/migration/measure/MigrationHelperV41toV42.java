/*
 * Upgrade step from measure schema 41 to 42 that adds a TEXT column, named by MeasureFormDao's
 * SendEventValue property, to MEASURE_FORM.
 */
package de.garbenor.farmpilot.app.greendao.migration.measure;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV41toV42 extends AbstractMigrationHelper {

	@Override
	public void onUpgrade(SQLiteDatabase db) {
		// Nothing is caught here: if execSQL fails, the transaction ends unmarked and the
		// exception propagates through MeasureOpenHelper.onUpgrade.
		try {
			db.beginTransaction();
			String sql = "ALTER TABLE MEASURE_FORM ADD '" + MeasureFormDao.Properties.SendEventValue.columnName + "' TEXT";
			Log.d(MigrationHelperV41toV42.class.getName(), sql);
			db.execSQL(sql);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
