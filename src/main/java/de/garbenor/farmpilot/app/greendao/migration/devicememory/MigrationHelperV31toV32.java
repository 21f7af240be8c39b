/*
 * Adds a login TEXT column to the FAVORITE table, then fills it on every existing row with the
 * currently logged-in user name from AppStatus. onUpgrade calls the two steps in this order
 * because the UPDATE names the column the ALTER creates. Each step uses its own transaction and
 * catches and logs its own exceptions, so if the first step fails, the second fails too and is
 * also logged.
 */
package de.garbenor.farmpilot.app.greendao.migration.devicememory;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.FavoriteDao;
import de.garbenor.farmpilot.app.greendao.migration.AbstractMigrationHelper;

public class MigrationHelperV31toV32 extends AbstractMigrationHelper {

    @Override
    public void onUpgrade(SQLiteDatabase db) {
        Log.w(MigrationHelperV31toV32.class.getName(), "migrating DeviceMemory db ");

        addColumnLoginToFavorite(db);
        updateLoginToCurrentFavorites(db);

        Log.w(MigrationHelperV31toV32.class.getName(), "migrating DeviceMemory db success");
    }

    private void executeCommand (SQLiteDatabase db, String command){
        Log.d(MigrationHelperV31toV32.class.getName(), command);
        db.execSQL(command);
    }

    private void addColumnLoginToFavorite(SQLiteDatabase db){
        try {
            String command = new StringBuilder("ALTER TABLE ")
                    .append("FAVORITE")
                    .append(" ADD '")
                    .append(FavoriteDao.Properties.Login.columnName)
                    .append("'")
                    .append(" TEXT")
                    .toString();

            db.beginTransaction();
            executeCommand(db, command);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(MigrationHelperV31toV32.class.getName(), "migrating DeviceMemory db FAILED");
            Log.e(MigrationHelperV31toV32.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    private void updateLoginToCurrentFavorites(SQLiteDatabase db) {
        // started before the try so that endTransaction always has a matching transaction
        db.beginTransaction();
        try {
            // Read at upgrade time, so the value depends on the app state when the database is
            // opened.
            String login = AppStatus.getInstance().getLoginUserName();

            // With no logged-in user, nothing runs and the transaction ends without being marked
            // successful, leaving Login NULL on all rows.
            if (login != null) {

                // There is no WHERE clause, so every FAVORITE row gets the same login. Single
                // quotes are doubled for the SQL literal, so ab'c becomes 'ab''c'.
                String command = new StringBuilder("UPDATE ")
                        .append("FAVORITE")
                        .append(" SET ")
                        .append(FavoriteDao.Properties.Login.columnName)
                        .append(" = '")
                        .append(login.replace("'", "''"))
                        .append("'")
                        .toString();

                executeCommand(db, command);
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Log.e(MigrationHelperV31toV32.class.getName(), "migrating DeviceMemory db FAILED");
            Log.e(MigrationHelperV31toV32.class.getName(), e.getMessage());
        } finally {
            db.endTransaction();
        }
    }
}
