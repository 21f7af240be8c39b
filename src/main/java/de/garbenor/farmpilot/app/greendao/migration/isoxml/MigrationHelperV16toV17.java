/*
 * Migrates schema 16 to 17 by adding a PARTFIELD_WAY table and grouping part-field points into
 * ways. After the schema changes it reads every PARTFIELD ID_REF. For each field, it turns the
 * points with CODE 2, and then those with CODE 3, into one way each: it inserts a PARTFIELD_WAY
 * row and stamps that row's id on those points. Way ids come from the instance counter, so the
 * order of fields and codes decides the numbering. Everything runs in one transaction, whose
 * failure is logged and rolled back.
 */
package de.garbenor.farmpilot.app.greendao.migration.isoxml;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPointDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MigrationHelperV16toV17 extends AbstractMigrationHelper {

    /**
     * Next PARTFIELD_WAY _ID to hand out. It starts at 1 for each new instance and grows only when
     * a way is actually created. For example, field A with both code 2 and code 3 points gets ways
     * 1 and 2, and a following field B with only code 3 points gets way 3.
     */
    int partFieldWaycounter = 1;

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV16toV17.class.getName(), "migrating isoxml db ");

        db.beginTransaction();
        try {
            // change table layout of Partfield Point
            executeCommand(db, "ALTER TABLE PARTFIELD_POINT ADD '" + PartfieldPointDao.Properties.PartfieldWayId.columnName + "' INTEGER DEFAULT -1");

            // db schema for new Partfield Way table
            executeCommand(db, "CREATE TABLE 'PARTFIELD_WAY' ('_ID' INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE,'PARTFIELD_ID_REF' TEXT,'TYPE' INTEGER,'SEQUENCE_NUMBER' INTEGER)");

            Log.w(MigrationHelperV16toV17.class.getName(), "migrating isoxml SCHEMA db success");

            // convert data
            List<String> partfieldIdRefs = getAllPartFieldrefIds(db);
            Log.w(MigrationHelperV16toV17.class.getName(), "Creating ACCESS and EXIT Ways for [" + partfieldIdRefs.size() + "] fields");

            // A failure for one field is caught here and logged, and the loop moves on; the
            // transaction is still committed for the other fields.
            for (String fieldRefId : partfieldIdRefs) {
                try {
                    createAccesWayForField(db, fieldRefId);
                    createExitWayForField(db, fieldRefId);

                    Log.w(MigrationHelperV16toV17.class.getName(), "[" + fieldRefId + "] SUCCESS");
                } catch (Exception e) {
                    Log.e(MigrationHelperV16toV17.class.getName(), "[" + fieldRefId + "] FAILED", e);
                }
            }

            db.setTransactionSuccessful();

            Log.w(MigrationHelperV16toV17.class.getName(), "migrating isoxml DATA db success");
        } catch (Exception e) {
            Log.e(MigrationHelperV16toV17.class.getName(), "migrating DATA db FAILED");
            Log.e(MigrationHelperV16toV17.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }

    }


    private void executeCommand(SQLiteDatabase db, String command) {
        Log.d(MigrationHelperV16toV17.class.getName(), command);
        db.execSQL(command);
    }

    private List<String> getAllPartFieldrefIds(SQLiteDatabase db) {
        List<String> partfieldIds = new ArrayList<>();

        // Reads every ID_REF into a list and closes the cursor before the caller starts issuing
        // updates.
        Cursor c = db.rawQuery("SELECT ID_REF FROM PARTFIELD", new String[0]);
        while (c.moveToNext()) {
            partfieldIds.add(c.getString(0));
        }
        c.close();

        return partfieldIds;
    }

    private void creatWayForField(SQLiteDatabase db, String partfieldIdRef, int type) {
        // Collects the _ID of every point of this field with the given code; the code is bound as
        // a string parameter.
        Cursor c = db.rawQuery("SELECT _ID FROM PARTFIELD_POINT WHERE PARTFIELD_ID_REF = ? AND CODE = ?", new String[]{partfieldIdRef, String.valueOf(type)});

        Log.w(MigrationHelperV16toV17.class.getName(), "Updating points partFieldRefID[" + partfieldIdRef + "] type[" + type + "]");

        // Every point maps to the same current counter value; the map only gathers the ids so that
        // the cursor can be closed before the updates run.
        Map<Integer, Integer> partfieldPointIdToWayIdMap = new HashMap<>();
        while (c.moveToNext()) {
            partfieldPointIdToWayIdMap.put(c.getInt(0), partFieldWaycounter);
        }
        c.close();
        // Only a non-empty group produces a way row and uses up an id, so a field without points
        // of this code leaves no gap in the numbering.
        if (partfieldPointIdToWayIdMap.size() > 0) {
            for (Integer pointId : partfieldPointIdToWayIdMap.keySet()) {
                updatePoint(db, pointId, partfieldPointIdToWayIdMap.get(pointId));
            }

            Log.w(MigrationHelperV16toV17.class.getName(), partfieldPointIdToWayIdMap.size() + " Points successfully updated");

            // create line in partfield_way
            createNewPartFieldWay(db, partFieldWaycounter, type, partfieldIdRef);
            Log.w(MigrationHelperV16toV17.class.getName(), "Partfieldway with Type[" + type + "] successfully created for Field[" + partfieldIdRef + "]");
            partFieldWaycounter++;
        } else {
            Log.w(MigrationHelperV16toV17.class.getName(), "0 Points found, nothing to updated");
        }
    }

    private void createAccesWayForField(SQLiteDatabase db, String partfieldIdRef) {
        creatWayForField(db, partfieldIdRef, 2);
    }

    private void createExitWayForField(SQLiteDatabase db, String partfieldIdRef) {
        creatWayForField(db, partfieldIdRef, 3);
    }

    private void updatePoint(SQLiteDatabase db, int pointId, int wayId) {
        db.execSQL("UPDATE PARTFIELD_POINT SET PARTFIELD_WAY_ID = ? WHERE _ID = ?", new Object[]{wayId, pointId});
    }

    private void createNewPartFieldWay(SQLiteDatabase db, int wayId, int type, String partfieldIdRef) {
        // The way id is inserted explicitly into the AUTOINCREMENT _ID column so that it matches
        // the ids already written to the points; each way gets SEQUENCE_NUMBER 1.
        db.execSQL("INSERT INTO PARTFIELD_WAY (_ID, TYPE, SEQUENCE_NUMBER, PARTFIELD_ID_REF) VALUES (?,?,?,?)", new Object[]{wayId, type, 1, partfieldIdRef});
    }

}
