/*
 * Resolves fixed file names for the app's SQLite databases and ISO-XML text files inside one
 * storage folder, writes and deletes those XML files, and moves database files between the
 * internal and external app files directories. Every path getter builds its File from getDbFolder,
 * so the single flag decides where all of them live. The XML getters create an empty file when it
 * is missing, and the write methods replace it with the given string. The two migration methods
 * loop over the same eight database names and use copyFile, which reports failures only by
 * printing stack traces.
 */
package de.garbenor.farmpilot.app.parser;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.utils.TimerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public final class FileHandler {

    /**
     * Flag read by getDbFolder: true selects the external app files directory, false the internal
     * one; with false, every getter below points into internal storage.
     */
    private static final boolean IS_DB_SAVED_EXTERN = false;

    private FileHandler() {
        //not callable
    }

    /**
     * Single point that picks the storage folder, so every database and XML path changes together
     * when the flag changes.
     */
    private static File getDbFolder(Context context) {
        if (IS_DB_SAVED_EXTERN) {
            return context.getExternalFilesDir(null);
        } else {
            return context.getFilesDir();
        }
    }

    /**
     * Like the other .db getters, this only builds a path and creates nothing; the distinct names
     * keep the productive, temp, archive, update and tracking databases from sharing a file.
     */
    public static File getIsoXmlDBFileProductive(Context context) {
        return new File(getDbFolder(context), "isoxml-productive.db");
    }

    public static File getIsoXmlDBFileProductiveTemp(Context context) {
        return new File(getDbFolder(context), "isoxml-productive-temp.db");
    }

    public static File getIsoXmlDBFileArchive(Context context) {
        return new File(getDbFolder(context), "isoxml-archive.db");
    }

    public static File getIsoXmlTaskDbFileUpdate(Context context) {
        return new File(getDbFolder(context), "isoxml-update.db");
    }

    public static File getIsoXmlDBFileUpdateTemp(Context context) {
        return new File(getDbFolder(context), "isoxml-update-temp.db");
    }

    public static File getIsoXmlTaskDbFileTracking(Context context) {
        return new File(getDbFolder(context), "isoxml-tracking.db");
    }

    public static File getIsoXmlTaskDbFileUpdateTracking(Context context) {
        return new File(getDbFolder(context), "isoxml-update-tracking.db");
    }

    public static File getIsoXmlDBFileTrackingTemp(Context context) {
        return new File(getDbFolder(context), "isoxml-tracking-temp.db");
    }

    public static File getDBFileDummy(Context context) {
        return new File(getDbFolder(context), "dummy.db");
    }

    public static File getMeasureXmlDBFileProductive(Context context) {
        return new File(getDbFolder(context), "measurexml.db");
    }

    public static File getMeasureXmlDbFileProductiveTemp(Context context) {
        return new File(getDbFolder(context), "measurexml-temp.db");
    }

    public static File getMeasureXmlDbFileUpdate(Context context) {
        return new File(getDbFolder(context), "measurexml-update.db");
    }

    public static File getMeasureXmlDbFileUpdateTemp(Context context) {
        return new File(getDbFolder(context), "measurexml-update-temp.db");
    }

    public static File getDeviceMemoryDBFile(Context context) {
        return new File(getDbFolder(context), "favorites.db");
    }

    public static File getJobDBFile(Context context) {
        return new File(getDbFolder(context), "jobs.db");
    }

    public static File getEventQueueDBFile(Context context) {
        return new File(getDbFolder(context), "event-queue.db");
    }

    /**
     * Creates an empty file when none exists so callers get a file that exists; a failing
     * createNewFile is only printed, so the returned File may still be absent.
     */
    public static File getIsoXmlFileProductive(Context context) {
        File file = new File(getDbFolder(context), "isoxml-productive.xml");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    public static File getIsoXmlFileUpdate(Context context) {
        File file = new File(getDbFolder(context), "isoxml-update.xml");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    public static File getIsoXmlFileTracking(Context context) {
        File file = new File(getDbFolder(context), "isoxml-tracking.xml");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    public static File getTextISOXMLFile(Context context) {
        File file = new File(getDbFolder(context), "testisoxml.xml");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * The getter may create the file, which is then deleted and recreated by FileWriter with the
     * whole string; the finally block closes the writer even when write throws, and the TimerUtil
     * marks bracket only the write.
     */
    public static void writeIsoXmlToFileProductive(Context context, String isoXml) throws IOException {
        TimerUtil.logTime("ISOXMLWriteFileStart");
        File file = getIsoXmlFileProductive(context);
        if (file.exists()) {
            file.delete();
        }
        FileWriter writer = new FileWriter(file);
        try {
            writer.write(isoXml);
        } finally {
            writer.close();
        }
        TimerUtil.logTime("ISOXMLWriteFileDone");
    }

    /**
     * Same replace-and-write sequence as the productive variant, without timing marks.
     */
    public static void writeIsoXmlToFileUpdate(Context context, String isoXml) throws IOException {
        File file = getIsoXmlFileUpdate(context);
        if (file.exists()) {
            file.delete();
        }
        FileWriter writer = new FileWriter(file);
        try {
            writer.write(isoXml);
        } finally {
            writer.close();
        }
    }

    /**
     * Same sequence as the productive write, reusing the same two timing labels.
     */
    public static void writeIsoXmlToFileTracking(Context context, String isoXml) throws IOException {
        TimerUtil.logTime("ISOXMLWriteFileStart");
        File file = getIsoXmlFileTracking(context);
        if (file.exists()) {
            file.delete();
        }
        FileWriter writer = new FileWriter(file);
        try {
            writer.write(isoXml);
        } finally {
            writer.close();
        }
        TimerUtil.logTime("ISOXMLWriteFileDone");
    }

    /**
     * getIsoXmlFileUpdate creates the file when it is missing, so this may delete a file it has
     * just made; the file is absent afterwards unless delete fails, whose result is not checked.
     */
    public static void deleteIsoXmlUpdateFile(Context context) throws IOException {
        File file = getIsoXmlFileUpdate(context);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Same create-then-delete behaviour as deleteIsoXmlUpdateFile, for the tracking XML.
     */
    public static void deleteIsoXmlTrackingFile(Context context) throws IOException {
        File file = getIsoXmlFileTracking(context);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * checks if the DBs exist in the external storage and moves them back to internal if true
     */
    public static void ensureAllDbsUseInternalStorage(Context context) {
        // These names must match the getters' file names; a database not listed here is never
        // moved back.
        String[] dbs = {
                "isoxml-productive.db",
                "isoxml-productive-temp.db",
                "isoxml-archive.db",
                "isoxml-update.db",
                "isoxml-update-temp.db",
                "measurexml.db",
                "jobs.db",
                "event-queue.db"
        };
        // Each name is handled on its own, so one failed copy does not stop the rest.
        int dbLen = dbs.length;
        for (int i = 0; i < dbLen; i++) {
            ensureDbUsesInternalStorage(dbs[i], context);
        }
    }

    /**
     * The external file is deleted after copyFile only if the internal copy has the same length,
     * because copyFile reports errors only by printing them.
     */
    private static void ensureDbUsesInternalStorage(String dbName, Context context) {
        File externalDb = new File(context.getExternalFilesDir(null), dbName);
        if (externalDb.exists()) {
            File internalDb = new File(context.getFilesDir(), dbName);
            //to be sure db file exists to be copied
            SQLiteDatabase db = context.openOrCreateDatabase(internalDb.getAbsolutePath(), SQLiteDatabase.CREATE_IF_NECESSARY, null);
            // Closed at once so the handle opened only to create the file is released before
            // copyFile overwrites it.
            db.close();
            // FileOutputStream truncates the internal file, so the result is a byte copy of the
            // external database.
            copyFile(externalDb, internalDb);
            if (internalDb.length() != externalDb.length()) {
                Log.e(FileHandler.class.getName(), "copy of DB " + externalDb.getName() + " incomplete, external file kept");
                return;
            }
            // Removing the external file after a matching length means the next call finds nothing
            // to move and leaves the internal database alone.
            externalDb.delete();
            Log.d(FileHandler.class.getName(), "copied DB: " + externalDb.getName() + " from " + externalDb.getPath() + " to " + internalDb.getPath());
        }
    }

    /**
     * Reverse direction of ensureAllDbsUseInternalStorage: each existing database in the current
     * folder overwrites its external counterpart, and names without an internal file are skipped.
     */
    public static void copyAllDbsToExtern(Context context) {
        String[] dbs = {
                "isoxml-productive.db",
                "isoxml-productive-temp.db",
                "isoxml-archive.db",
                "isoxml-update.db",
                "isoxml-update-temp.db",
                "measurexml.db",
                "jobs.db",
                "event-queue.db"
        };
        int dbLen = dbs.length;
        for (int i = 0; i < dbLen; i++) {
            String dbName = dbs[i];
            File internalDb = new File(getDbFolder(context), dbName);
            if (internalDb.exists()) {
                File externalDb = new File(context.getExternalFilesDir(null), dbName);
                // An old external copy is removed first so no earlier file remains at that path if
                // the copy fails.
                if (externalDb.exists()) {
                    externalDb.delete();
                }
                copyFile(internalDb, externalDb);
                Log.e("DEBUDDING", "copied db " + dbName);

            }
        }
    }

    /**
     * Streams src into dst in 1024-byte chunks and totals the bytes copied; exceptions are
     * printed, never thrown, so callers cannot tell success from failure and must check the result
     * themselves.
     */
    private static void copyFile(File src, File dst) {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[1024];
            int read;
            int doneCounter = 0;
            // read returns -1 at end of stream, and only the bytes read are written because the
            // last chunk can be short; a 2500-byte file is copied as 1024, 1024 and 452 bytes.
            while((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                doneCounter += read;
            }
            out.flush();
            out.close();
            in.close();
            Log.d(FileHandler.class.getName(), "copied " + doneCounter + " bytes");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on both paths so a failed copy still releases its file handles; on success both
            // streams are already closed and closing them again has no effect.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
