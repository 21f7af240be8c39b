/*
 * Upgrade step from measure schema 8 to 9 that adds an INTEGER column, named by
 * MeasureFormTemplateDao's IsSelectable property, to MEASURE_FORM_TEMPLATE.
 */
package de.garbenor.farmpilot.app.greendao.migration.measure;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormTemplateDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV8toV9 extends AbstractMigrationHelper {

	public MigrationHelperV8toV9(){
	}

	@Override
	public void onUpgrade(SQLiteDatabase db) {
		Log.w(MigrationHelperV8toV9.class.getName(), "migrating measure db");

		// DEFAULT 1 means every existing template reads as 1 in the new column. An error from
		// execSQL is not caught and propagates.
		String addIsSelectable = "ALTER TABLE MEASURE_FORM_TEMPLATE ADD COLUMN '" +
				MeasureFormTemplateDao.Properties.IsSelectable.columnName + "' INTEGER DEFAULT 1";

		executeCommand(db, addIsSelectable);

		Log.w(MigrationHelperV8toV9.class.getName(), "migrating measure db success");
	}

	private void executeCommand(SQLiteDatabase db, String statement) {
		Log.d(MigrationHelperV8toV9.class.getName(), statement);
		db.execSQL(statement);
	}
}
