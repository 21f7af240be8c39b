/*
 * Handles the step from schema 4 to 5 without any SQL; it only writes the start and success
 * messages to the log.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV4toV5 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV4toV5.class.getName(), "migrating isoxml db ");

        Log.w(MigrationHelperV4toV5.class.getName(), "migrating isoxml db success");
    }

}
