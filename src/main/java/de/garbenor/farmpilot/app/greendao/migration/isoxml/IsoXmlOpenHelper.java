/*
 * Opens the ISO-XML greenDAO database and upgrades it step by step, loading one migration class
 * per schema version. For each version i from oldVersion up to newVersion minus one, it builds a
 * class name from getMigrationHelperClassName() plus "V<i>toV<i+1>". It creates that class by
 * reflection through its no-argument constructor and calls its onUpgrade(db). The helpers run in
 * ascending order, and each one expects the schema that the step before it left.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.DaoMaster;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class IsoXmlOpenHelper extends DaoMaster.OpenHelper {
    private static final String TAG = IsoXmlOpenHelper.class.getName();

    public IsoXmlOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        Log.d(TAG, "configuring db " + db.getPath() + " with Version " + db.getVersion());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // tables are not created by this helper
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpdate " + oldVersion + " -> " + newVersion + " : " + db.getPath());

        // Example: oldVersion 10 and newVersion 12 run MigrationHelperV10toV11 and then
        // MigrationHelperV11toV12; equal versions run nothing.
        int i = oldVersion;
        while (i < newVersion) {
            try {
                String fullMigrationHelperClassName = getMigrationHelperClassName() + "V" + i + "toV" + (i + 1);
                AbstractMigrationHelper migrationHelper = (AbstractMigrationHelper) Class.forName(fullMigrationHelperClassName).newInstance();
                if (migrationHelper != null) {
                    Log.d(TAG, "migrating " + i + " -> " + (i + 1) + " : " + db.getPath());
                    migrationHelper.onUpgrade(db);
                } else {
                    Log.d(TAG, "No migrationHelper found for " + i + " -> " + (i + 1) + " : " + db.getPath());
                }
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "ClassNotFoundException: Could not migrate from schema from schema: " + i + " to " + (i + 1) + " / " + db.getPath());
            } catch (ClassCastException e) {
                Log.e(TAG, "ClassCastException: Could not migrate from schema from schema: " + i + " to " + (i + 1) + " / " + db.getPath());
            } catch (IllegalAccessException e) {
                Log.e(TAG, "IllegalAccessException: Could not migrate from schema from schema: " + i + " to " + (i + 1) + " / " + db.getPath());
            } catch (InstantiationException e) {
                Log.e(TAG, "InstantiationException: Could not migrate from schema from schema: " + i + " to " + (i + 1) + " / " + db.getPath());
            }
            i++;
        }
    }

    /**
     * Package-qualified prefix to which the loop appends the version suffix; overriding it points
     * the loop at another package.
     */
    public String getMigrationHelperClassName() {
        return "de.garbenor.farmpilot.app.greendao.migration.isoxml.MigrationHelper";
    }

}
