/*
 * Opens the device memory database and upgrades it one version at a time, loading one helper class
 * per step through reflection. onConfigure changes version 0 to 1, and onCreate creates nothing.
 * onUpgrade walks each step from oldVersion up to newVersion, builds the helper's class name from
 * getMigrationHelperClassName and the step numbers, and calls that helper's onUpgrade. A step
 * whose class is missing or unusable is logged, and the loop goes on to the next step.
 */
package de.garbenor.farmpilot.app.greendao.migration.devicememory;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DaoMaster;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class DeviceMemoryOpenHelper extends DaoMaster.OpenHelper {

    private static final String TAG = DeviceMemoryOpenHelper.class.getName();

    public DeviceMemoryOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // intentionally empty: no tables are created here
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        Log.d(TAG, "configuring db " + db.getPath() + " with Version " + db.getVersion());

        // SQLiteOpenHelper reads the version after onConfigure. A new file at version 0 therefore
        // goes to onUpgrade starting from 1 instead of going to onCreate.
        if (db.getVersion() == 0) {
            db.setVersion(1);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpdate " + oldVersion + " -> " + newVersion + " : " + db.getPath());
        // Steps run in ascending order. For example, oldVersion 17 and newVersion 20 try V17toV18,
        // then V18toV19, then V19toV20.
        for (int i = oldVersion; i < newVersion; i++) {
            AbstractMigrationHelper mh = null;
            try {

                // For i = 15 the name is the prefix plus V15toV16. newInstance needs a public
                // no-argument constructor.
                mh = (AbstractMigrationHelper) Class.forName(getMigrationHelperClassName() + "V" + (i) + "toV" + (i + 1)).newInstance();
                if (mh != null) {
                    Log.d(TAG, "migrating " + i + " -> " + (i + 1) + " : " + db.getPath());
                    mh.onUpgrade(db);
                } else {
                    Log.d(TAG, "No migrationHelper found for " + i + " -> " + (i + 1) + " : " + db.getPath());
                }
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "ClassNotFoundException: Could not migrate from schema from schema: " + (i) + " to " + (i + 1) + " / " + db.getPath());
            } catch (ClassCastException e) {
                Log.e(TAG, "ClassCastException: Could not migrate from schema from schema: " + (i) + " to " + (i + 1) + " / " + db.getPath());
            } catch (IllegalAccessException e) {
                Log.e(TAG, "IllegalAccessException: Could not migrate from schema from schema: " + (i) + " to " + (i + 1) + " / " + db.getPath());
            } catch (InstantiationException e) {
                Log.e(TAG, "InstantiationException: Could not migrate from schema from schema: " + (i) + " to " + (i + 1) + " / " + db.getPath());
            }
        }
    }

    /**
     * Package-qualified prefix for every step class. A subclass may override it to look the
     * helpers up elsewhere.
     */
    public String getMigrationHelperClassName() {
        return "de.garbenor.farmpilot.app.greendao.migration.devicememory.MigrationHelper";
    }
}
