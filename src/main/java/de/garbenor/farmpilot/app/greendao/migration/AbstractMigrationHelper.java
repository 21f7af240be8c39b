/*
 * Base type for a single schema step run by onUpgrade. It also holds the SQLite column type names;
 * note that BOOLEAN maps to INTEGER.
 */
package de.garbenor.farmpilot.app.greendao.migration;

import android.database.sqlite.SQLiteDatabase;

public abstract class AbstractMigrationHelper {
    public abstract void onUpgrade(SQLiteDatabase db);

    public static final String INTEGER = "INTEGER", STRING = "TEXT", BOOLEAN = "INTEGER",
            DOUBLE = "REAL";
}
