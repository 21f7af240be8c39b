/*
 * Loads ISO-XML task data into SQLite databases through `DatabaseParserJni` and folds the results
 * into the databases the app works with. There are three paths. A full load rebuilds the
 * productive database. An incremental update is parsed into a separate update database, which is
 * then merged into the productive one through an `ATTACH`ed schema. A tracking taskset is parsed
 * off the UI thread and copied table by table into the tracking database. Each parse writes into
 * temp database files that are deleted first and moved into place only on success, followed by a
 * `reinitialiseDb` call so the DAO factories reopen the new files. The public entry points are
 * `synchronized` on the single shared instance, so only one of them runs at a time.
 */
package de.garbenor.farmpilot.app.parser.isoxml;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.enums.CustomerIdentification;
import de.garbenor.farmpilot.app.enums.PointTag;
import de.garbenor.farmpilot.app.enums.PointType;
import de.garbenor.farmpilot.app.enums.TaskStatus;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedMeasureFormTemplateDao;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedPartfieldDao;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedPartfieldPointDao;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedPartfieldWayDao;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedPileDao;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedTaskDao;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedTaskSequenceDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.CustomerDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.DaoMaster;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Farm;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.FarmDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPoint;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPointDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldWay;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldWayDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Pile;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PileDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.SzVariableDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.TaskDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.TaskSequenceDao;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormTemplate;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormTemplateDao;
import de.garbenor.farmpilot.app.parser.FileHandler;
import de.garbenor.farmpilot.app.tasks.TaskHandler;
import de.garbenor.farmpilot.app.tasks.UpdateInformation;
import de.garbenor.farmpilot.app.tasks.UpdateInformation.UpdateStatus;
import de.garbenor.farmpilot.app.utils.FileUtil;
import de.garbenor.farmpilot.app.utils.TimerUtil;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;
import de.garbenor.farmpilot.fieldmap.StopWatch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * All the `synchronized` methods below lock the one instance returned by `getInstance`. The
 * private parse helpers are also `synchronized`, but they are only reached while that lock is
 * already held, and Java monitors are reentrant.
 */
public class DatabaseParser {
    public static final String LOGTAG = DatabaseParser.class.getName();
    /**
     * This is the schema alias for the incremental update database while it is attached to the
     * productive connection. Every merge query below qualifies update tables with it, so those
     * queries only work between `attachUpdateDbToProdDb` and `detachUpdateDbFromProdDb`.
     */
    private static final String ATTACHED_INC_UPDATE_DB = "ATTACHED_INC_UPDATE_DB";
    private static DatabaseParser instance;

    private DatabaseParser() {

    }

    /**
     * The instance is created lazily on the first call, and every later call returns the same
     * object.
     */
    public static DatabaseParser getInstance() {
        if (instance == null) {
            instance = new DatabaseParser();
        }
        return instance;
    }

    /**
     * A null, empty or whitespace-only string writes nothing. An `IOException` is printed and
     * swallowed, so the caller gets no signal that the file was not written.
     */
    public synchronized void writeXmlFile(Context context, String xmlString) {
        if (xmlString != null && !xmlString.trim().equals("")) {
            try {
                TimerUtil.logTime("WriteISOXMLStart");
                FileHandler.writeIsoXmlToFileProductive(context, xmlString);
                TimerUtil.logTime("WriteISOXMLEnd");

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Full reload of the productive task database from the stored ISO-XML file. The result starts
     * as `FAIL` with both "too many changed" flags set. Only the status is switched to `SUCCESS`
     * later, so a successful full load still reports both flags as true. Any exception ends in a
     * fresh `FAIL` result that does not carry those flags.
     */
    public synchronized UpdateInformation parseTasksetToProductive() {
        try {
            Context context = MyApplicationContext.getInstance();
            final UpdateInformation retUpdateInformation = new UpdateInformation();

            retUpdateInformation.setStatus(UpdateStatus.FAIL);
            retUpdateInformation.setToManyTasksChanged(true);
            retUpdateInformation.setToManyFieldsChanged(true);

            File xmlFileProductive = FileHandler.getIsoXmlFileProductive(context);
            File isoXmlTaskDbFileProductive = FileHandler.getIsoXmlDBFileProductive(context);
            File isoXmlTaskDbFileUpdateTemp = FileHandler.getIsoXmlDBFileUpdateTemp(context);
            File measXmlTaskDbFileUpdateTemp = FileHandler.getMeasureXmlDbFileUpdateTemp(context);
            File measXmlTaskDbFileUpdate = FileHandler.getMeasureXmlDbFileUpdate(context);

            // Both temp files are removed first, so the parser always starts from an empty file
            // rather than from leftovers of an earlier run.
            FileUtil.deleteFile(isoXmlTaskDbFileUpdateTemp);
            FileUtil.deleteFile(measXmlTaskDbFileUpdateTemp);
            // Without the XML file nothing is parsed or moved, and the prepared `FAIL` result is
            // returned.
            if (xmlFileProductive.exists()) {
                TimerUtil.logTime("ParserStart");
                boolean success = parseIsoXmlToDBProductiveTemp(
                        xmlFileProductive.getAbsolutePath(),
                        isoXmlTaskDbFileUpdateTemp.getAbsolutePath(),
                        measXmlTaskDbFileUpdateTemp.getAbsolutePath());
                // The tables are ensured after the parse with "if not exists", whether or not
                // parsing succeeded. This way the file moved into place contains every table,
                // including tables the parser wrote no rows for. The same version stamp is used on
                // all three parse paths.
                SQLiteDatabase db = context.openOrCreateDatabase(isoXmlTaskDbFileUpdateTemp.getAbsolutePath(), SQLiteDatabase.CREATE_IF_NECESSARY, null);
                DaoMaster.createAllTables(db, true);
                db.setVersion(53);
                db.close();
                SQLiteDatabase measDb = context.openOrCreateDatabase(measXmlTaskDbFileUpdateTemp.getAbsolutePath(), SQLiteDatabase.CREATE_IF_NECESSARY, null);
                de.garbenor.farmpilot.app.greendao.generatedMeasure.DaoMaster.createAllTables(measDb, true);
                measDb.setVersion(53);
                measDb.close();


                if (success) {
                    // The temp files are copied over the target files and then deleted. The
                    // factories are reinitialised afterwards so their connections point at the new
                    // files rather than at the replaced ones.
                    FileUtil.copyAndDeleteSourceFile(isoXmlTaskDbFileUpdateTemp, isoXmlTaskDbFileProductive);
                    // The measure output goes to the measure update file, not the productive one.
                    // `mergeMeasureFormUpdatesToProduction` then appends those templates to
                    // production, so it must run after this factory has been reinitialised.
                    FileUtil.copyAndDeleteSourceFile(measXmlTaskDbFileUpdateTemp, measXmlTaskDbFileUpdate);
                    DaoFactoryIsoXml.getInstanceProductive().reinitialiseDb();
                    DaoFactoryMeasureXml.getInstanceUpdate().reinitialiseDb();
                    mergeMeasureFormUpdatesToProduction();
                    // As a slave, the freshly loaded tasks are adjusted by three calls in
                    // sequence. First, running tasks are flagged as worked by the master. Then
                    // running or paused tasks are set back to their initial state. Finally, claims
                    // are dropped unless they belong to the master vehicle.
                    if(AppStatus.getInstance().isSlave()){
                        DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao()
                                .markAllRunningTasksAsWorkedByMaster();
                        DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao()
                                .setAllRunningOrPausedTasksToInitial();
                        // The master vehicle id is passed through
                        // `Task.removeCustomerIdFromVehicleId` before it is used for the claim
                        // comparison.
                        String masterVehicleId =AppStatus.getInstance().getMasterVehicleId();
                        DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao()
                                .unclaimAllNotClaimedBy(Task.removeCustomerIdFromVehicleId(masterVehicleId));
                    }
                    TimerUtil.logTime("ParserEnd");
                } else {
                    Log.e(LOGTAG, "Failed to Parse ISO XML");
                }
                // The running task is refreshed after both successful and failed parses, because
                // the database files may have been replaced.
                TaskHandler.getInstance().refreshRunningTask();
                if(success){
                    retUpdateInformation.setStatus(UpdateStatus.SUCCESS);
                }
            } else {
                Log.e(LOGTAG, "xml file does not exist " + xmlFileProductive);
            }

            return retUpdateInformation;

        } catch(Exception e){
            e.printStackTrace();
        }

        UpdateInformation updateInformation = new UpdateInformation();
        updateInformation.setStatus(UpdateStatus.FAIL);
        return updateInformation;
    }

    /**
     * Every template in the measure update database is copied into production under a new id
     * counted up from production's current last id. For example, with a last id of 12 and three
     * update templates, they are inserted as 13, 14 and 15. Each template is detached from the
     * update DAO first, so the entity with its new key is no longer tied to the update session.
     * The update database itself is not cleared here.
     */
    private void mergeMeasureFormUpdatesToProduction(){
        ExtendedMeasureFormTemplateDao updateDao = DaoFactoryMeasureXml.getInstanceUpdate().getExtendedMeasureFormTemplateDao();
        ExtendedMeasureFormTemplateDao prodDao = DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormTemplateDao();
        long lastId = prodDao.getLastId();
        List<MeasureFormTemplate> updateTemplates = updateDao.getAll();
        for(MeasureFormTemplate template : updateTemplates){
            updateDao.dao.detach(template);
            template.set_id(++lastId);
            prodDao.insertOrReplace(template);
        }
    }

    /**
     * Non-blank XML is written to the update file before parsing. For blank input, an update file
     * already on disk is parsed instead. If there is none, the result is `NO_DATA`. The update
     * file is deleted after every attempt. The merge into production runs only when parsing
     * reported `SUCCESS`, and the merge's result then replaces the parse result.
     */
    public synchronized UpdateInformation parseAndMergeIncrementalUpdate(Context context, String updateXml){
        UpdateInformation updateInformation = new UpdateInformation();
        try {
            if (updateXml != null && updateXml.trim().length() > 0) {
                FileHandler.writeIsoXmlToFileUpdate(context, updateXml);
                TimerUtil.logTime("WriteISOXMLEnd");

                updateInformation = parseDatabaseXmlToUpdateSyncronized(context);
            } else {
                if (FileHandler.getIsoXmlFileUpdate(context).exists()) {
                    updateInformation = parseDatabaseXmlToUpdateSyncronized(context);
                } else {
                    updateInformation.setStatus(UpdateStatus.NO_DATA);
                }
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "incremental update failed!", e);
            updateInformation.setStatus(UpdateStatus.FAIL);
        }

        // Deleting the file has its own try, so a failed delete is only logged and does not change
        // the status already computed.
        try {
            FileHandler.deleteIsoXmlUpdateFile(context);
        } catch (Exception e){
            Log.e(LOGTAG, "failed to delete update xml", e);
        }

        if (UpdateStatus.SUCCESS == updateInformation.getStatus()) {
            UpdateInformation mergeUpdateInformation = new UpdateInformation();
            try {
                // The merge result replaces the placeholder. If the merge throws, the placeholder
                // is marked `FAIL` and returned instead.
                mergeUpdateInformation = mergeUpdateDataToProductiveInternal();
            } catch (Exception e) {
                Log.e(LOGTAG, "incremental update failed!", e);
                mergeUpdateInformation.setStatus(UpdateStatus.FAIL);
            }
            return mergeUpdateInformation;
        } else {
            Log.e(LOGTAG, "incremental update failed!");
        }
        return updateInformation;
    }

    /**
     * The background work runs on `AsyncTask.THREAD_POOL_EXECUTOR`. This method returns as soon as
     * the task is scheduled, so its own `synchronized` only covers the scheduling. The background
     * thread takes the instance lock when it enters `parseDatabaseXmlToTrackingSyncronized`. The
     * listener is called from `onPostExecute`, which `AsyncTask` runs on the main thread.
     */
    public synchronized void parseAndMergeTrackingTaskset(Context context, String updateXml, DatabaseParserResultListener listener){
        new AsyncTask<String, Void, UpdateInformation>() {

            @Override
            protected UpdateInformation doInBackground(String... params) {
                // The result defaults to `FAIL`. An exception anywhere in parsing is only logged,
                // so it leaves `FAIL` in place. Blank input gives `NO_DATA` without touching any
                // database.
                UpdateInformation updateInformation = new UpdateInformation();

                updateInformation.setStatus(UpdateInformation.UpdateStatus.FAIL);
                try {
                    if (updateXml != null && updateXml.trim().length() > 0) {
                        TimerUtil.logTime("WriteISOXMLStart");
                        FileHandler.writeIsoXmlToFileTracking(context, updateXml);
                        TimerUtil.logTime("WriteISOXMLEnd");

                        updateInformation = parseDatabaseXmlToTrackingSyncronized(context);
                    } else {
                        updateInformation.setStatus(UpdateInformation.UpdateStatus.NO_DATA);
                    }
                } catch (Exception e) {
                    Log.e(LOGTAG, "parsing of tracking taskset failed!", e);
                }

                // The tracking XML file is deleted on every outcome, in its own try so a failed
                // delete does not alter the result.
                try {
                    FileHandler.deleteIsoXmlTrackingFile(context);
                } catch (Exception e) {
                    Log.e(LOGTAG, "failed to delete tracking xml", e);
                }

                return updateInformation;
            }

            @Override
            protected void onPostExecute(UpdateInformation updateInformation) {
                // A null listener is allowed; the result is then dropped.
                if (listener != null) {
                    listener.onParserFinished(updateInformation);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Parses the update XML file into the incremental update databases, using the Farmpilot
     * customer identification. It is called from `parseAndMergeIncrementalUpdate` while that
     * method already holds the instance lock. It returns `SUCCESS` only when the parser reports
     * success and no exception follows.
     */
    private synchronized UpdateInformation parseDatabaseXmlToUpdateSyncronized(Context context) {

        UpdateInformation updateInformation = new UpdateInformation();
        updateInformation.setStatus(UpdateStatus.FAIL);

        try {

            File xmlFileUpdate = FileHandler.getIsoXmlFileUpdate(context);
            File isoXmlTaskDbFileUpdate = FileHandler.getIsoXmlTaskDbFileUpdate(context);
            File isoXmlTaskDbFileUpdateTemp = FileHandler.getIsoXmlDBFileUpdateTemp(context);
            File measXmlTaskDbFileUpdate = FileHandler.getMeasureXmlDbFileUpdate(context);
            File measXmlTaskDbFileUpdateTemp = FileHandler.getMeasureXmlDbFileUpdateTemp(context);

            // The temp outputs are cleared so the parser writes into fresh files.
            FileUtil.deleteFile(isoXmlTaskDbFileUpdateTemp);
            FileUtil.deleteFile(measXmlTaskDbFileUpdateTemp);

            TimerUtil.logTime("ParserStart");
            boolean success = parseIsoXmlToDBUpdateTemp(xmlFileUpdate.getAbsolutePath(),
                    isoXmlTaskDbFileUpdateTemp.getAbsolutePath(),
                    measXmlTaskDbFileUpdateTemp.getAbsolutePath(),
                    CustomerIdentification.getFarmpilotCustomerIdentification());
            // The tables are ensured in both temp databases even after a failed parse. On failure
            // the temp files are simply left in place, and they are deleted at the start of the
            // next run.
            SQLiteDatabase db = context.openOrCreateDatabase(isoXmlTaskDbFileUpdateTemp.getAbsolutePath(), SQLiteDatabase.CREATE_IF_NECESSARY, null);
            DaoMaster.createAllTables(db, true);
            db.setVersion(53);
            db.close();

            SQLiteDatabase measDb = context.openOrCreateDatabase(measXmlTaskDbFileUpdateTemp.getAbsolutePath(), SQLiteDatabase.CREATE_IF_NECESSARY, null);
            de.garbenor.farmpilot.app.greendao.generatedMeasure.DaoMaster.createAllTables(measDb, true);
            measDb.setVersion(53);
            measDb.close();

            // The update files are replaced only on success. Otherwise they keep their previous
            // contents.
            if(success){
                FileUtil.copyAndDeleteSourceFile(isoXmlTaskDbFileUpdateTemp, isoXmlTaskDbFileUpdate);
                FileUtil.copyAndDeleteSourceFile(measXmlTaskDbFileUpdateTemp, measXmlTaskDbFileUpdate);
            }

            // Both update factories are reopened on every outcome, so after a failure they
            // reconnect to the unchanged update files.
            DaoFactoryIsoXml.getInstanceUpdate().reinitialiseDb();
            DaoFactoryMeasureXml.getInstanceUpdate().reinitialiseDb();

            TimerUtil.logTime("ParserEnd");
            if (!success) {
                Log.e(LOGTAG, "Failed to Parse Update XML");
            } else {
                updateInformation.setStatus(UpdateStatus.SUCCESS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return updateInformation;
    }

    /**
     * Parses the tracking XML into a tracking update database, then replaces the contents of the
     * tracking database with that data inside one transaction. The measure output of this parse
     * goes to the dummy file and is not read again here. Unlike the other two paths, the tables
     * are ensured only after a successful parse.
     */
    private synchronized UpdateInformation parseDatabaseXmlToTrackingSyncronized(Context context){

        UpdateInformation updateInformation = new UpdateInformation();
        updateInformation.setStatus(UpdateStatus.FAIL);

        try {
            File xmlFileTracking = FileHandler.getIsoXmlFileTracking(context);
            File isoXmlTaskDbFileTracking = FileHandler.getIsoXmlTaskDbFileUpdateTracking(context);
            File isoXmlTaskDbFileTrackingTemp = FileHandler.getIsoXmlDBFileTrackingTemp(context);
            File isoXmlTaskDbFileDummy = FileHandler.getDBFileDummy(context);

            FileUtil.deleteFile(isoXmlTaskDbFileTrackingTemp);

            boolean success = parseIsoXmlToDBUpdateTemp(xmlFileTracking.getAbsolutePath(),
                    isoXmlTaskDbFileTrackingTemp.getAbsolutePath(),
                    isoXmlTaskDbFileDummy.getAbsolutePath(),
                    CustomerIdentification.getFarmpilotCustomerIdentification());

            if(success){
                SQLiteDatabase db = context.openOrCreateDatabase(isoXmlTaskDbFileTrackingTemp.getAbsolutePath(), SQLiteDatabase.CREATE_IF_NECESSARY, null);
                DaoMaster.createAllTables(db, true);
                db.setVersion(53);
                db.close();
                FileUtil.copyAndDeleteSourceFile(isoXmlTaskDbFileTrackingTemp, isoXmlTaskDbFileTracking);
                DaoFactoryIsoXml.getInstanceUpdateTracking().reinitialiseDb();

                // Despite its name, `dbProductive` is the connection of the tracking database. The
                // transaction is opened on it before `clearDb`, and all copy steps run inside it.
                SQLiteDatabase dbProductive = DaoFactoryIsoXml.getInstanceTracking().getDb();
                dbProductive.beginTransaction();
                DaoFactoryIsoXml.getInstanceTracking().clearDb();

                // `insertOrReplace` keeps the keys read from the tracking update database. Because
                // of that, references between the copied rows, such as points to their ways, stay
                // consistent in the tracking database.
                try {
                    // copy fields to the tracking database
                    List<Partfield> fieldList = DaoFactoryIsoXml.getInstanceUpdateTracking().getExtendedPartfieldDao().getAllPartfields();
                    for (Partfield partfield : fieldList) {
                        DaoFactoryIsoXml.getInstanceTracking().getExtendedPartfieldDao().insertOrReplace(partfield);
                    }

                    // copy field points to the tracking database
                    List<PartfieldPoint> pointList = DaoFactoryIsoXml.getInstanceUpdateTracking().getExtendedPartfieldPointDao().getAllPartfieldPoints();
                    for (PartfieldPoint partfieldPoint : pointList) {
                        DaoFactoryIsoXml.getInstanceTracking().getExtendedPartfieldPointDao().insertOrReplace(partfieldPoint);
                    }

                    // copy field ways to the tracking database
                    List<PartfieldWay> wayList = DaoFactoryIsoXml.getInstanceUpdateTracking().getExtendedPartfieldWayDao().getAll();
                    for (PartfieldWay partfieldWay : wayList) {
                        DaoFactoryIsoXml.getInstanceTracking().getExtendedPartfieldWayDao().insertOrReplace(partfieldWay);
                    }

                    // copy farms to the tracking database
                    List<Farm> farmList = DaoFactoryIsoXml.getInstanceUpdateTracking().getExtendedFarmDao().getAllFarms();
                    for (Farm farm : farmList) {
                        DaoFactoryIsoXml.getInstanceTracking().getExtendedFarmDao().insertOrReplace(farm);
                    }

                    // copy tasks to the tracking database
                    List<Task> taskList = DaoFactoryIsoXml.getInstanceUpdateTracking().getExtendedTaskDao().getAllTasks();
                    for (Task task : taskList) {
                        DaoFactoryIsoXml.getInstanceTracking().getExtendedTaskDao().insertOrReplace(task);
                    }

                    // copy piles to the tracking database
                    List<Pile> pileList = DaoFactoryIsoXml.getInstanceUpdateTracking().getExtendedPileDao().getAll();
                    for (Pile pile : pileList) {
                        DaoFactoryIsoXml.getInstanceTracking().getExtendedPileDao().insertOrReplace(pile);
                    }

                    // Only when every table has been copied is the transaction marked successful,
                    // so `endTransaction` commits it.
                    dbProductive.setTransactionSuccessful();
                } catch (Exception e){
                    Log.e(LOGTAG, "tracking DB copy failed", e);
                    // This returns the still-`FAIL` result. The `finally` block runs
                    // `endTransaction` without the success mark, which rolls back the work done on
                    // this connection since `beginTransaction`.
                    return updateInformation;
                } finally {
                    dbProductive.endTransaction();
                }

                updateInformation.setStatus(UpdateStatus.SUCCESS);
            } else {
                Log.e(LOGTAG, "Failed to Parse Tracking XML");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return updateInformation;
    }

    /**
     * Stores a recorded point list as one new way of the given field plus its points. A null or
     * empty list writes nothing. The way is inserted first so its generated id can be put on every
     * point. The points are changed in place: each one is detached from `partfieldPointDao`, given
     * a null id so the insert creates a new row, and stamped with the point type code and field
     * reference. Detaching uses `partfieldPointDao` while inserting uses `pointDao`, so the two
     * may belong to different sessions.
     */
    public static void savePathToDb(List<PartfieldPoint> pointList, PointType pointType, Partfield field,
                                    ExtendedPartfieldWayDao wayDao, ExtendedPartfieldPointDao pointDao,
                                    ExtendedPartfieldPointDao partfieldPointDao){
        if(pointList != null && pointList.size() > 0){
            PartfieldWay partfieldWay = new PartfieldWay();
            partfieldWay.setSequenceNumber(1);
            partfieldWay.setType(pointType.getValue());
            partfieldWay.setPartfieldIdRef(field.getIdRef());
            // A null key makes the insert generate a new id, which greenDAO writes back into the
            // entity for use by the points below.
            partfieldWay.set_id(null);
            wayDao.insert(partfieldWay);

            for(int i =0; i <pointList.size() ; i++){
                PartfieldPoint point = pointList.get(i);
                partfieldPointDao.dao.detach(point);
                point.set_id(null);
                point.setCode(pointType.getValue());
                point.setPartfieldIdRef(field.getIdRef());
                point.setPartfieldWayId(partfieldWay.get_id());
                // Points without a tag get `PointTag.NONE`, so the stored tag is never null.
                if (point.getTag() == null) {
                    point.setTag(PointTag.NONE.getValue());
                }
                pointDao.insert(point);
            }
        }
    }

    /**
     * Merges the attached update database into production in a fixed order. Customers and farms
     * come before fields. Fields come before tasks, because new tasks take their bounding box from
     * the already-merged productive field. Sequence numbers come last, because their query joins
     * the productive `TASK` table, which by then includes the new tasks. Detaching happens in
     * `finally`. An exception from a step propagates after that, which skips both the clearing of
     * the update databases and the `SUCCESS` status.
     */
    private UpdateInformation mergeUpdateDataToProductiveInternal() {
        Log.d(LOGTAG, "IncUpdate: start merging update DBs");
        UpdateInformation updateInformation = new UpdateInformation();

        attachUpdateDbToProdDb();

        ArrayList<String> changedFieldIds;
        try {
            mergeCustomers();
            mergeFarms();
            changedFieldIds = mergeFields(updateInformation);
            mergeSzVariables();
            mergeTasks(updateInformation);
            mergeMeasureTemplates();
            mergeSequenceNumbers(updateInformation);
        } finally {
            detachUpdateDbFromProdDb();
        }
        Log.d(LOGTAG, "DBs merge complete. Resetting Update DBs");
        // The update databases are emptied only after a completed merge, so the same data is not
        // merged a second time.
        DaoFactoryIsoXml.getInstanceUpdate().clearDb();
        DaoFactoryMeasureXml.getInstanceUpdate().clearDb();
        Log.d(LOGTAG, "update DB resettet");

        // This list holds every field id found in the update database. Crop types, keywords and
        // districts for those fields are requested from the service through broadcasts.
        if(!changedFieldIds.isEmpty()){
            Log.d(LOGTAG, "requesting additionalisoxml for " + changedFieldIds.size() + " fields added by inc. update");
            AppToServiceBroadcaster.requestCropTypeUpdate(changedFieldIds);
            AppToServiceBroadcaster.requestKeywordsUpdate(changedFieldIds);
            AppToServiceBroadcaster.requestDistrictsUpdate(changedFieldIds);
        }

        updateInformation.setStatus(UpdateStatus.SUCCESS);
        return updateInformation;
    }

    /**
     * Merges tasks one at a time, matching update tasks to productive tasks by `IdRef`. Unmatched
     * tasks are collected and inserted at the end with new ids. Matched productive tasks get their
     * status, text fields, filter values and claim adjusted from the update. They are saved in
     * batches of 15.
     */
    private void mergeTasks(UpdateInformation updateInformation) {
        StopWatch sw = new StopWatch();

        AppStatus status = AppStatus.getInstance();
        boolean masterSlaveActive = status.isSlave();
        String masterVehicleId = status.getMasterVehicleId();

        DaoFactoryIsoXml updateDaoFactory =  DaoFactoryIsoXml.getInstanceUpdate();
        DaoFactoryIsoXml productiveDaoFactory = DaoFactoryIsoXml.getInstanceProductive();

        ExtendedTaskDao extendedTaskDao = productiveDaoFactory.getExtendedTaskDao();
        ExtendedMeasureFormTemplateDao extendedMeasureFormTemplateDaoUpdate = DaoFactoryMeasureXml.getInstanceUpdate().getExtendedMeasureFormTemplateDao();
        ExtendedMeasureFormTemplateDao extendedMeasureFormTemplateDaoProductive = DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormTemplateDao();

        // The last ids are read once, before anything is saved. They are the base for numbering
        // the new tasks.
        long lastTaskId = extendedTaskDao.getLastId();
        long lastMeasureTemplateId = extendedMeasureFormTemplateDaoProductive.getLastId();

        List<Task> updatedTasks = new ArrayList<>(15);
        ArrayList<Task> newTasks = new ArrayList<>();

        // This decides whether finishing a task also raises an SPC update event below.
        boolean isUsingSPC = productiveDaoFactory.getExtendedGeneralInformationDao().isSequentialProceccChain();

        List<Task> tasksUpdate = updateDaoFactory.getExtendedTaskDao().getAllTasks();
        for (Task updateTask : tasksUpdate) {
            TaskStatus updateTaskStatus = updateTask.getStatusEnum();
            String taskIdRef = updateTask.getIdRef();

            Task productiveTask = extendedTaskDao.getTaskByIdRef(taskIdRef);

            // Every task in the update is reported as changed, whether it is new or already
            // present.
            updateInformation.addChangedTask(taskIdRef);

            // Slave handling. An update task that is `RUNNING` means the master is working on it.
            // The previous master task is unflagged and saved at once, and the update task is
            // flagged. For any other status, the task is unflagged and a stop event is added. Both
            // copies also get the current time as their finish time if the productive task had
            // been flagged. For example, a task that is `INITIAL` in the update still produces a
            // stop event.
            if(AppStatus.getInstance().isSlave()){
                Task masterTask = extendedTaskDao.getMasterTask();
                if(updateTaskStatus == TaskStatus.RUNNING){
                    if (masterTask != null){
                        masterTask.setIsWorkedByMaster(false);
                        extendedTaskDao.update(masterTask);
                    }
                    updateTask.setIsWorkedByMaster(true);
                    updateInformation.addEvent(UpdateEventType.MASTER_TASK_START, taskIdRef);
                    if (productiveTask != null){
                        productiveTask.setIsWorkedByMaster(true);
                    }
                } else {
                    if (productiveTask != null && productiveTask.getIsWorkedByMaster()){
                        productiveTask.setFinishedTimeStamp(System.currentTimeMillis());
                        updateTask.setFinishedTimeStamp(System.currentTimeMillis());
                    }
                    updateTask.setIsWorkedByMaster(false);
                    updateInformation.addEvent(UpdateEventType.MASTER_TASK_STOP, taskIdRef);
                    if (productiveTask != null){
                        productiveTask.setIsWorkedByMaster(false);
                    }
                }

                // On a slave, a productive `INITIAL` task that the update reports `FINISHED` is
                // set to `FINISHED` here. This happens before `statusProductive` is read further
                // down.
                if(updateTaskStatus == TaskStatus.FINISHED
                        && productiveTask != null
                        && TaskStatus.toInt(TaskStatus.INITIAL) == productiveTask.getStatus()){
                    updateInformation.addEvent(UpdateEventType.MASTER_TASK_STOP, taskIdRef);
                    productiveTask.setStatus(TaskStatus.toInt(TaskStatus.FINISHED));
                }
            }

            // New task. It is detached from the update session so it can be inserted into
            // production under a new key.
            if (productiveTask == null) {
                //new tasks
                updateDaoFactory.getExtendedTaskDao().dao.detach(updateTask);

                // Fields were merged before tasks, so this lookup also finds fields added by this
                // update. Without a matching field, the task keeps the bounding box it was parsed
                // with.
                Partfield  productiveField = DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldDao().getPartfieldByIdRef(updateTask.getPartfieldIdRef());

                if (productiveField != null) {
                    updateTask.setCenterLatitude(productiveField.getCenterLatitude());
                    updateTask.setCenterLongitude(productiveField.getCenterLongitude());
                    updateTask.setMaxPointLatitude(productiveField.getMaxPointLatitude());
                    updateTask.setMaxPointLongitude(productiveField.getMaxPointLongitude());
                    updateTask.setMinPointLatitude(productiveField.getMinPointLatitude());
                    updateTask.setMinPointLongitude(productiveField.getMinPointLongitude());
                }

                newTasks.add(updateTask);
                updateInformation.addEvent(UpdateEventType.TASK_ADDED, taskIdRef);
            } else {
                // Existing task. Its previously required measure template is removed from
                // production, and its in-memory measure form list is replaced with the update's
                // list.
                productiveTask.resetSzVariables();

                MeasureFormTemplate templateToDelete = extendedMeasureFormTemplateDaoProductive
                        .getRequiredTemplateForTask(productiveTask.getIdRef());
                if (templateToDelete != null) {
                    extendedMeasureFormTemplateDaoProductive.delete(templateToDelete);
                }

                // update measure form templates
                productiveTask.getMeasureForms().clear();
                productiveTask.getMeasureForms().addAll(updateTask.getMeasureForms());

                // Status is read after the slave block above. For example, on a slave with
                // productive `INITIAL` and update `FINISHED`, the value is already `FINISHED`
                // here. In that case, neither the finish transition below nor its events run.
                TaskStatus statusProductive = productiveTask.getStatusEnum();

                // update task status
                if((statusProductive == TaskStatus.INITIAL) && (updateTaskStatus == TaskStatus.CANCELED)){
                    productiveTask.setStatusEnum(TaskStatus.CANCELED);
                    updateInformation.addEvent(UpdateEventType.TASK_CANCELED, taskIdRef);
                }
                // update task status
                if((statusProductive == TaskStatus.CANCELED) && (updateTaskStatus == TaskStatus.INITIAL)){
                    productiveTask.setStatusEnum(TaskStatus.INITIAL);
                    productiveTask.setUpdated(true);
                }
                // update task status
                if((statusProductive == TaskStatus.FINISHED) && (updateTaskStatus == TaskStatus.INITIAL)){
                    productiveTask.setStatusEnum(TaskStatus.INITIAL);

                    // Reopening a finished task clears the field's last SPC measure data. The
                    // field is saved immediately, outside the task batch.
                    Partfield partfield = productiveTask.getPartfield();
                    if (partfield != null) {
                        partfield.setLastSpcMeasureDate(null);
                        partfield.setLastSpcMeasureId(null);
                        partfield.setLastSpcMeasurePlanedDate(null);
                        DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldDao().update(partfield);
                    }

                    productiveTask.setUpdated(true);
                }
                // update task status
                if((statusProductive == TaskStatus.INITIAL) && (updateTaskStatus == TaskStatus.FINISHED)){
                    productiveTask.setStatusEnum(TaskStatus.FINISHED);
                    updateInformation.addEvent(UpdateEventType.TASK_FINISHED, taskIdRef);

                    if(isUsingSPC){
                        updateInformation.addEvent(UpdateEventType.SPC_UPDATE_REQUIRED, taskIdRef);
                    }
                }

                // update comment allocation
                if(!stringEquals(productiveTask.getCommentAllocation(), updateTask.getCommentAllocation())){
                    productiveTask.setCommentAllocation(updateTask.getCommentAllocation());
                    productiveTask.setUpdated(true);
                }


                // For SZ tasksets, a few more fields are compared, and each difference marks the
                // task updated. Both start dates are unboxed to `long`, so both must be non-null
                // here. A null would throw `NullPointerException` out of `mergeTasks`.
                if (CustomerIdentification.isAnySZTaskset()) {

                    // update startdate
                    if(productiveTask.getStartdate().longValue() != updateTask.getStartdate().longValue()){
                        productiveTask.setStartdate(updateTask.getStartdate());
                        productiveTask.setUpdated(true);
                    }

                    if(!stringEquals(productiveTask.getSzCombinationNumber(), updateTask.getSzCombinationNumber())){
                        productiveTask.setSzCombinationNumber(updateTask.getSzCombinationNumber());
                        productiveTask.setUpdated(true);
                    }
                    if(!stringEquals(productiveTask.getPlannedHandles(), updateTask.getPlannedHandles())){
                        productiveTask.setPlannedHandles(updateTask.getPlannedHandles());
                        productiveTask.setUpdated(true);
                    }
                    if(!stringEquals(productiveTask.getReceptionPlantNo(), updateTask.getReceptionPlantNo())){
                        productiveTask.setReceptionPlantNo(updateTask.getReceptionPlantNo());
                        productiveTask.setUpdated(true);
                    }
                    if(!stringEquals(productiveTask.getTaskSurfaceArea(), updateTask.getTaskSurfaceArea())){
                        productiveTask.setTaskSurfaceArea(updateTask.getTaskSurfaceArea());
                        productiveTask.setUpdated(true);
                    }

                    // update task status
                    if((statusProductive == TaskStatus.INITIAL) && (updateTaskStatus == TaskStatus.FINISHED)){
                        productiveTask.setStatusEnum(TaskStatus.FINISHED);
                        productiveTask.setUpdated(true);
                        productiveTask.setHasUserChangedStatus(true);
                    }
                }

                // The SZ filter labels and values and the loading fields are copied on every
                // merge, whether or not they differ, and they do not set the updated flag.
                productiveTask.setSzFilterLabel0(updateTask.getSzFilterLabel0());
                productiveTask.setSzFilterLabel1(updateTask.getSzFilterLabel1());
                productiveTask.setSzFilterLabel2(updateTask.getSzFilterLabel2());
                productiveTask.setSzFilterLabel3(updateTask.getSzFilterLabel3());
                productiveTask.setSzFilterLabel4(updateTask.getSzFilterLabel4());
                productiveTask.setSzFilterLabel5(updateTask.getSzFilterLabel5());
                productiveTask.setSzFilterLabel6(updateTask.getSzFilterLabel6());
                productiveTask.setSzFilterLabel7(updateTask.getSzFilterLabel7());
                productiveTask.setSzFilterValue0(updateTask.getSzFilterValue0());
                productiveTask.setSzFilterValue1(updateTask.getSzFilterValue1());
                productiveTask.setSzFilterValue2(updateTask.getSzFilterValue2());
                productiveTask.setSzFilterValue3(updateTask.getSzFilterValue3());
                productiveTask.setSzFilterValue4(updateTask.getSzFilterValue4());
                productiveTask.setSzFilterValue5(updateTask.getSzFilterValue5());
                productiveTask.setSzFilterValue6(updateTask.getSzFilterValue6());
                productiveTask.setSzFilterValue7(updateTask.getSzFilterValue7());
                productiveTask.setNzLoaderStatus(updateTask.getNzLoaderStatus());
                productiveTask.setNzPileCoveringStatus(updateTask.getNzPileCoveringStatus());
                productiveTask.setSzWorkflowStatus(updateTask.getSzWorkflowStatus());
                productiveTask.setNzIsLoadingFinished(updateTask.getNzIsLoadingFinished());
                productiveTask.setPlannedLoadingDate(updateTask.getPlannedLoadingDate());

                // Claim rules. If a partner claims the update task and we are a slave, the claim
                // is taken over only when it is our master's. In that case, every task claimed by
                // other vehicles is unclaimed first, and each is saved at once. Otherwise the
                // existing claim stays. If we are not a slave, the partner's claim is copied. Our
                // own claim is kept. With no claim in the update, the task is unclaimed, with an
                // event only if a partner held it and the update task is not `RUNNING`.
                if (updateTask.isClaimedByPartner()){ // partner claimed task of update
                    if (masterSlaveActive){ // we are the slave
                        if (updateTask.isClaimedBy(masterVehicleId)){ // our master claimed task of update
                            List<Task> allTasksClaimedByOthers = productiveDaoFactory.getExtendedTaskDao().getAllTasksClaimedByOthers();
                            for (Task task : allTasksClaimedByOthers){
                                task.setIdOfClaimingVehicle(null);
                                extendedTaskDao.update(task);
                            }
                            updateInformation.addEvent(UpdateEventType.MASTER_TASK_CLAIM, taskIdRef);
                            productiveTask.setIdOfClaimingVehicle(updateTask.getIdOfClaimingVehicle());
                        }
                    } else { // not a slave -> keep the partner's claim
                        updateInformation.addEvent(UpdateEventType.PARTNER_TASK_CLAIM, taskIdRef);
                        productiveTask.setIdOfClaimingVehicle(updateTask.getIdOfClaimingVehicle());
                    }
                } else if (updateTask.isClaimedByMe()) { // keep our own claim from the isoxml
                    productiveTask.setIdOfClaimingVehicle(updateTask.getIdOfClaimingVehicle());
                } else {
                    if (productiveTask.isClaimedByPartner() && updateTaskStatus != TaskStatus.RUNNING) {
                        updateInformation.addEvent(UpdateEventType.TASK_UNCLAIM, taskIdRef);
                    }
                    productiveTask.setIdOfClaimingVehicle(null);
                }
                // Every matched task is queued for saving, whether or not a field on it changed.
                updatedTasks.add(productiveTask);
            }
            // Queued tasks are flushed every 15 tasks, so each transaction stays small. For
            // example, 40 matched tasks are saved as 15 and 15 inside the loop, and the remaining
            // 10 by the call after the loop.
            if (updatedTasks.size() >= 15){
                lastMeasureTemplateId = saveUpdatedTasks(lastMeasureTemplateId, updatedTasks);
                updatedTasks.clear();
            }
        }
        lastMeasureTemplateId = saveUpdatedTasks(lastMeasureTemplateId, updatedTasks);

        // New tasks are saved last. Their ids continue from the productive last id read before the
        // loop.
        saveCreatedTasks(lastTaskId, lastMeasureTemplateId, newTasks);
    }

    // returns last measure form template id
    private long saveUpdatedTasks(long lastMeasureTemplateId, List<Task> updatedTasks){
        SQLiteDatabase db = DaoFactoryIsoXml.getInstanceProductive().getDb();
        try {
            db.beginTransaction();
            for(Task task: updatedTasks){
                DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().update(task);
                task.resetBoundingBox();
            }
            db.setTransactionSuccessful();
        } catch (Exception e){
            Log.e(LOGTAG, "failed to save " + updatedTasks.size() + " updated tasks", e);
        } finally {
            db.endTransaction();
        }
        return lastMeasureTemplateId;
    }

    /**
     * Attaches the measure update database to the productive measure connection under its own
     * alias. Inside one transaction, it does two things. First, it makes every productive template
     * non-selectable when its task reference also appears in the update. Then it appends all
     * update templates. Their primary key is not in the column list, so the inserted rows get
     * fresh ids in production. The old rows remain as non-selectable entries.
     */
    private void mergeMeasureTemplates(){
        SQLiteDatabase db = DaoFactoryMeasureXml.getInstanceProductive().getDb();
        db.execSQL("ATTACH DATABASE '" + DaoFactoryMeasureXml.getInstanceUpdate().getDb().getPath() + "' as ATTACHED_MEASURE_UPDATE_DB");

        StopWatch stopWatch = new StopWatch();

        try {
            db.beginTransaction();

            String updateValuesQuery = "UPDATE " + MeasureFormTemplateDao.TABLENAME + " SET "
                    + MeasureFormTemplateDao.Properties.IsSelectable.columnName + " = 0 "
                    + "WHERE " + MeasureFormTemplateDao.Properties.TaskRefId.columnName
                    + " IN ( SELECT " + MeasureFormTemplateDao.Properties.TaskRefId.columnName
                    + " FROM ATTACHED_MEASURE_UPDATE_DB." + MeasureFormTemplateDao.TABLENAME
                    +")";
            db.execSQL(updateValuesQuery);

            // insert all measure templates of the update
            String columnList =
                    MeasureFormTemplateDao.Properties.Guid.columnName + "," +
                    MeasureFormTemplateDao.Properties.Name.columnName + "," +
                    MeasureFormTemplateDao.Properties.Description.columnName + "," +
                    MeasureFormTemplateDao.Properties.MeasureXML.columnName + "," +
                    MeasureFormTemplateDao.Properties.TaskRefId.columnName + "," +
                    MeasureFormTemplateDao.Properties.IsSelectable.columnName;

            String query = "INSERT INTO " + MeasureFormTemplateDao.TABLENAME + "(" + columnList + ") "
                    + "SELECT " + columnList
                    + " FROM ATTACHED_MEASURE_UPDATE_DB." + MeasureFormTemplateDao.TABLENAME;

            db.execSQL(query);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(LOGTAG, "failed to merge measure templates", e);
        } finally {
            // On failure, the transaction is rolled back and only logged. The detach below still
            // runs after the transaction has ended.
            db.endTransaction();
        }

        db.execSQL("DETACH ATTACHED_MEASURE_UPDATE_DB");
        // The DAO cache is cleared because rows were changed by raw SQL, which the cached entities
        // do not reflect.
        DaoFactoryMeasureXml.getInstanceProductive().clearCache();
    }

    /**
     * Gives each new task the next id after `lastTaskId` and stores it with `insertOrReplace`, all
     * in one transaction. For example, with a last id of 120, three new tasks become 121, 122 and
     * 123. Each is flagged as updated. A failure is logged and rolls back all new tasks together.
     */
    private void saveCreatedTasks(long lastTaskId, long lastMeasureTemplateId, ArrayList<Task> newTasks) {
        SQLiteDatabase db = DaoFactoryIsoXml.getInstanceProductive().getDb();
        try {
            db.beginTransaction();
            for(Task task: newTasks){
                task.setUpdated(true);
                task.set_id(++lastTaskId);
                DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().insertOrReplace(task);
            }
            db.setTransactionSuccessful();
        } catch (Exception e){
            Log.e(LOGTAG, "failed to save " + newTasks.size() + " new tasks", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs only when the update carries sequence rows. It empties the productive sequence table.
     * It records tasks whose sequence number differs from the update, and then copies the update's
     * sequence numbers onto the productive `TASK` rows. The changed-task query must run before the
     * `UPDATE`, because afterwards the numbers would already match.
     */
    private void mergeSequenceNumbers(UpdateInformation updateInformation) {
        SQLiteDatabase db = DaoFactoryIsoXml.getInstanceProductive().getDb();
        ExtendedTaskSequenceDao sequenceDaoProductive = DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskSequenceDao();
        ExtendedTaskSequenceDao sequenceDaoUpdate= DaoFactoryIsoXml.getInstanceUpdate().getExtendedTaskSequenceDao();

        if (sequenceDaoUpdate.getCount()>0){
            sequenceDaoProductive.deleteAll();

            // Joins the attached sequence rows to productive tasks by `IdRef` and returns those
            // whose numbers differ. Because `!=` with `NULL` is not true in SQL, a task whose
            // productive sequence number is `NULL` is not reported.
            String sequenceChangedQuery = "SELECT " + TaskDao.Properties.IdRef.columnName + " " +
                    "FROM " + ATTACHED_INC_UPDATE_DB + "." + TaskSequenceDao.TABLENAME + " " +
                    "JOIN " + TaskDao.TABLENAME + " ON " +
                    TaskSequenceDao.Properties.TaskIdRef.columnName + " = " + TaskDao.Properties.IdRef.columnName + " " +
                    "WHERE " +
                    ATTACHED_INC_UPDATE_DB + "." + TaskSequenceDao.TABLENAME + "." +
                    TaskSequenceDao.Properties.SequenceNumber.columnName + " != " +
                    TaskDao.TABLENAME + "." + TaskDao.Properties.SequenceNumber.columnName;

            Cursor cursor = db.rawQuery(sequenceChangedQuery, null);
            while (cursor.moveToNext()) {
                updateInformation.addChangedTask(cursor.getString(0));
            }
            cursor.close();

            // Tasks with a sequence row in the update take that number. `ifnull` keeps the current
            // number for tasks that have no row there.
            String updateQuery = "UPDATE " + TaskDao.TABLENAME + " SET " + TaskDao.Properties.SequenceNumber.columnName
                    + " = ifnull((SELECT " + TaskSequenceDao.Properties.SequenceNumber.columnName + " FROM " + ATTACHED_INC_UPDATE_DB + "." + TaskSequenceDao.TABLENAME
                    + " WHERE " + TaskSequenceDao.Properties.TaskIdRef.columnName + " = " + TaskDao.Properties.IdRef.columnName
                    +"), " + TaskDao.Properties.SequenceNumber.columnName +")";

            db.execSQL(updateQuery);
        } else {
            Log.d(LOGTAG," no sequenceNumbers to merge");
        }
    }

    /**
     * Replaces productive customers that share an `IdRef` with the update: it deletes them, then
     * inserts every update customer. Both statements are in one transaction, so a failure rolls
     * back both and is only logged. The primary key is not in the column list, so the reinserted
     * rows receive new keys.
     */
    private void mergeCustomers() {
        StopWatch stopWatch = new StopWatch();

        SQLiteDatabase db = DaoFactoryIsoXml.getInstanceProductive().getDb();

        try {
            db.beginTransaction();
            String deleteQuery = "DELETE FROM " + CustomerDao.TABLENAME + " WHERE " + CustomerDao.Properties.IdRef.columnName +
                    " IN (SELECT " + CustomerDao.Properties.IdRef.columnName +
                    " FROM " + ATTACHED_INC_UPDATE_DB + "." + CustomerDao.TABLENAME +")";
            db.execSQL(deleteQuery);

            String columnList =
                    CustomerDao.Properties.IdRef.columnName + "," +
                    CustomerDao.Properties.Description.columnName + "," +
                    CustomerDao.Properties.Firstname.columnName + "," +
                    CustomerDao.Properties.Street.columnName + "," +
                    CustomerDao.Properties.Pobox.columnName + "," +
                    CustomerDao.Properties.Postalcode.columnName + "," +
                    CustomerDao.Properties.City.columnName + "," +
                    CustomerDao.Properties.State.columnName + "," +
                    CustomerDao.Properties.Country.columnName + "," +
                    CustomerDao.Properties.Phone.columnName + "," +
                    CustomerDao.Properties.Phone2.columnName + "," +
                    CustomerDao.Properties.Mobile.columnName + "," +
                    CustomerDao.Properties.Mobile2.columnName + "," +
                    CustomerDao.Properties.Fax.columnName + "," +
                    CustomerDao.Properties.Email.columnName;

            String insertQuery = "INSERT INTO " + CustomerDao.TABLENAME + "("
                    + columnList + ") " +
                    "SELECT " + columnList +
                    " FROM " + ATTACHED_INC_UPDATE_DB + "." + CustomerDao.TABLENAME;
            db.execSQL(insertQuery);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(LOGTAG, "failed to merge customers", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the SZ variables of every task present in the update database, then inserts all SZ
     * variables from the update. For example, a task with three productive variables that appears
     * in the update with none ends up with none. A failure rolls back both steps and is only
     * logged.
     */
    private void mergeSzVariables() {
        StopWatch stopWatch = new StopWatch();
        SQLiteDatabase db = DaoFactoryIsoXml.getInstanceProductive().getDb();
        try {
            db.beginTransaction();

            String deleteQuery = "DELETE FROM " + SzVariableDao.TABLENAME + " WHERE " + SzVariableDao.Properties.TaskIdRef.columnName +
                    " IN (SELECT " + TaskDao.Properties.IdRef.columnName +
                    " FROM " + ATTACHED_INC_UPDATE_DB + "." + TaskDao.TABLENAME +")";
            db.execSQL(deleteQuery);

            String columnList =
                    SzVariableDao.Properties.Label.columnName + "," +
                    SzVariableDao.Properties.Value.columnName + "," +
                    SzVariableDao.Properties.Position.columnName + "," +
                    SzVariableDao.Properties.TaskIdRef.columnName;
            String insertQuery = "INSERT INTO " + SzVariableDao.TABLENAME + "("
                    + columnList + ") " +
                    "SELECT " + columnList +
                    " FROM " + ATTACHED_INC_UPDATE_DB + "." + SzVariableDao.TABLENAME;
            db.execSQL(insertQuery);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(LOGTAG, "failed to merge sz variables", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Follows the same delete-then-insert pattern as customers, keyed by farm `IdRef`. It runs in
     * its own transaction, and a failure is only logged.
     */
    private void mergeFarms() {
        SQLiteDatabase db = DaoFactoryIsoXml.getInstanceProductive().getDb();
         StopWatch sw = new StopWatch();
        try {
            db.beginTransaction();
            String deleteQuery = "DELETE FROM " + FarmDao.TABLENAME + " WHERE " + FarmDao.Properties.IdRef.columnName +
                    " IN (SELECT " + FarmDao.Properties.IdRef.columnName +
                    " FROM " + ATTACHED_INC_UPDATE_DB + "." + FarmDao.TABLENAME +")";
            db.execSQL(deleteQuery);

            String columnList =
                    FarmDao.Properties.IdRef.columnName + "," +
                    FarmDao.Properties.Description.columnName + "," +
                    FarmDao.Properties.Street.columnName + "," +
                    FarmDao.Properties.Pobox.columnName + "," +
                    FarmDao.Properties.Postalcode.columnName + "," +
                    FarmDao.Properties.City.columnName + "," +
                    FarmDao.Properties.State.columnName + "," +
                    FarmDao.Properties.Country.columnName + "," +
                    FarmDao.Properties.CustomerIdRef.columnName;

            String insertQuery = "INSERT INTO " + FarmDao.TABLENAME + "("
                    + columnList + ") " +
                    "SELECT " + columnList +
                    " FROM " + ATTACHED_INC_UPDATE_DB + "." + FarmDao.TABLENAME;
            db.execSQL(insertQuery);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(LOGTAG, "failed to merge farms", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces every field in the update, together with its ways, piles and points, inside one
     * productive transaction, then refreshes the bounding box of tasks on those fields. The
     * update's way and pile ids are shifted above production's highest ids so they cannot collide.
     * Points are shifted by the same amounts, so they still reference their way and pile. A
     * failure rolls everything back and is logged, but the list of update field ids is returned in
     * every case.
     */
    private ArrayList<String> mergeFields(UpdateInformation updateInformation) {
        DaoFactoryIsoXml factory = DaoFactoryIsoXml.getInstanceProductive();
        ExtendedPartfieldPointDao extendedPartfieldPointDaoProductive = factory.getExtendedPartfieldPointDao();
        ExtendedPartfieldWayDao extendedPartfieldWayDaoProductive = factory.getExtendedPartfieldWayDao();
        ExtendedPileDao extendedPileDaoProductive = factory.getExtendedPileDao();
        ExtendedPartfieldDao extendedPartfieldDaoProductive = factory.getExtendedPartfieldDao();
        ExtendedTaskDao extendedTaskDao = factory.getExtendedTaskDao();
        ExtendedPartfieldDao extendedPartfieldDaoUpdate =  DaoFactoryIsoXml.getInstanceUpdate().getExtendedPartfieldDao();


        StopWatch stopWatch = new StopWatch();

        ArrayList<String> allFieldIds = extendedPartfieldDaoUpdate.getAllPartFieldIds();
        updateInformation.addChangedFields(allFieldIds);

        String fieldIdList = getCommaSeperatedList(allFieldIds);

        Log.d(LOGTAG, "fond fields to update: " + allFieldIds.size());

        SQLiteDatabase db = DaoFactoryIsoXml.getInstanceProductive().getDb();
        try {
            db.beginTransaction();
            extendedPartfieldDaoProductive.deletePartFields(fieldIdList);
            copyAllFieldsFromUpdateDb(db);

            extendedPartfieldWayDaoProductive.deleteWaysOfFields(fieldIdList);
            // The highest way id is read after the changed fields' ways were deleted. For example,
            // with a remaining maximum of 40, update way 1 is stored as 141.
            long maxWayProductive = extendedPartfieldWayDaoProductive.getLastId();
            copyAllWaysFromUpdateDb(db, (maxWayProductive + 100));

            extendedPileDaoProductive.deletePilesOfFields(fieldIdList);
            long maxPileProductive = extendedPileDaoProductive.getLastId();
            copyAllPilesFromUpdateDb(db, (maxPileProductive + 100));

            // Points must use exactly the offsets passed to the way and pile copies. Otherwise
            // their way and pile references would point at the wrong rows.
            extendedPartfieldPointDaoProductive.deletePointsOfFields(fieldIdList);
            copyAllPointsFromUpdateDb(db, (maxWayProductive + 100), (maxPileProductive + 100));


            // copy the bounding box of the changed fields to their tasks
            String updateQuery = "UPDATE TASK SET CENTER_LATITUDE = (SELECT CENTER_LATITUDE FROM PARTFIELD WHERE ID_REF = PARTFIELD_ID_REF) , "
                    + "CENTER_LONGITUDE = (SELECT CENTER_LONGITUDE FROM PARTFIELD WHERE ID_REF = PARTFIELD_ID_REF) , "
                    + "MIN_POINT_LATITUDE = (SELECT MIN_POINT_LATITUDE FROM PARTFIELD WHERE ID_REF = PARTFIELD_ID_REF) , "
                    + "MAX_POINT_LATITUDE = (SELECT MAX_POINT_LATITUDE FROM PARTFIELD WHERE ID_REF = PARTFIELD_ID_REF) , "
                    + "MIN_POINT_LONGITUDE = (SELECT MIN_POINT_LONGITUDE FROM PARTFIELD WHERE ID_REF = PARTFIELD_ID_REF) , "
                    + "MAX_POINT_LONGITUDE = (SELECT MAX_POINT_LONGITUDE FROM PARTFIELD WHERE ID_REF = PARTFIELD_ID_REF) "
                    + "WHERE PARTFIELD_ID_REF IN (" + fieldIdList + ")";
            db.execSQL(updateQuery);

            // Tasks on changed fields are reported as changed as well, since their bounding box
            // may have moved.
            updateInformation.addChangedTasks(extendedTaskDao.getTasksIdsByPartfieldIds(fieldIdList));

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to move fields", e);
        } finally {
            db.endTransaction();
        }
        return allFieldIds;
    }

    private void detachUpdateDbFromProdDb() {
        DaoFactoryIsoXml.getInstanceProductive().getDb().execSQL("DETACH " + ATTACHED_INC_UPDATE_DB);
    }

    private void attachUpdateDbToProdDb() {
        SQLiteDatabase db = DaoFactoryIsoXml.getInstanceProductive().getDb();
        db.execSQL("ATTACH DATABASE '" + DaoFactoryIsoXml.getInstanceUpdate().getDb().getPath() + "' as " + ATTACHED_INC_UPDATE_DB);
    }

    /**
     * Builds a quoted, comma-separated SQL list. For example, the ids `A1` and `O'B` become
     * `'A1','O''B'`. An empty collection yields an empty string. A null element becomes the text
     * `'null'` through `String.valueOf`.
     */
    public String getCommaSeperatedList(Collection<String> dataList){
        StringBuilder idRefs = new StringBuilder();
        for (String idRef: dataList) {
            // quotes inside an id are doubled to keep the SQL literal intact
            idRefs.append("'").append(String.valueOf(idRef).replace("'", "''")).append("',");
        }
        // This removes the trailing comma left by the last element. The check avoids deleting from
        // an empty builder.
        if (idRefs.length() > 0) {
            idRefs.deleteCharAt(idRefs.length() - 1);
        }
        return idRefs.toString();
    }

    /**
     * Copies every field row from the attached update database. The primary key is not listed, so
     * rows get new keys, and columns outside the list take their column default.
     */
    private void copyAllFieldsFromUpdateDb(SQLiteDatabase db) {
        String columnList =
                PartfieldDao.Properties.IdRef.columnName + "," +
                PartfieldDao.Properties.Code.columnName + "," +
                PartfieldDao.Properties.Description.columnName + "," +
                PartfieldDao.Properties.Area.columnName + "," +
                PartfieldDao.Properties.CenterLatitude.columnName + "," +
                PartfieldDao.Properties.CenterLongitude.columnName + "," +
                PartfieldDao.Properties.MinPointLatitude.columnName + "," +
                PartfieldDao.Properties.MinPointLongitude.columnName + "," +
                PartfieldDao.Properties.MaxPointLatitude.columnName + "," +
                PartfieldDao.Properties.MaxPointLongitude.columnName + "," +
                PartfieldDao.Properties.SzRank.columnName + "," +
                PartfieldDao.Properties.SzCustomerId.columnName + "," +
                PartfieldDao.Properties.SzExternalFieldNo.columnName + "," +
                PartfieldDao.Properties.SzExternalFieldNoRef.columnName + "," +
                PartfieldDao.Properties.CropType.columnName + "," +
                PartfieldDao.Properties.CropTypeName.columnName + "," +
                PartfieldDao.Properties.CropGroup.columnName + "," +
                PartfieldDao.Properties.LocationName.columnName + "," +
                PartfieldDao.Properties.LastSpcMeasureId.columnName + "," +
                PartfieldDao.Properties.LastSpcMeasureDate.columnName + "," +
                PartfieldDao.Properties.CustomerIdRef.columnName + "," +
                PartfieldDao.Properties.FarmIdRef.columnName;

        String insertQuery = "INSERT INTO " + PartfieldDao.TABLENAME + "("
                + columnList + ") " +
                "SELECT " + columnList +
                " FROM " + ATTACHED_INC_UPDATE_DB + "." + PartfieldDao.TABLENAME;
        db.execSQL(insertQuery);
    }

    /**
     * Copies every way and adds `wayOffset` to its id. For example, with an offset of 140, ways 1
     * and 2 become 141 and 142.
     */
    private void copyAllWaysFromUpdateDb(SQLiteDatabase db, long wayOffset) {
        String columnListUpdate =
                PartfieldWayDao.Properties._id.columnName + "," +
                PartfieldWayDao.Properties.Type.columnName + "," +
                PartfieldPointDao.Properties.SequenceNumber.columnName + "," +
                PartfieldPointDao.Properties.PartfieldIdRef.columnName;
        String columnListProductive =
                "(" + PartfieldWayDao.Properties._id.columnName + " + " + wayOffset +"), "+
                PartfieldWayDao.Properties.Type.columnName + ", " +
                PartfieldWayDao.Properties.SequenceNumber.columnName + ", " +
                PartfieldWayDao.Properties.PartfieldIdRef.columnName;

        String insertQuery = "INSERT INTO " + PartfieldWayDao.TABLENAME + "("
                + columnListUpdate + ") " +
                "SELECT " + columnListProductive +
                " FROM " + ATTACHED_INC_UPDATE_DB + "." + PartfieldWayDao.TABLENAME;
        db.execSQL(insertQuery);
    }

    /**
     * Copies every pile and adds `pileOffset` to its id, in the same way as the ways.
     */
    private void copyAllPilesFromUpdateDb(SQLiteDatabase db, long pileOffset) {
        String columnListUpdate =
                PileDao.Properties._id.columnName + "," +
                PileDao.Properties.Type.columnName + "," +
                PileDao.Properties.PartFieldIdRef.columnName;
        String columnListProductive =
                "(" + PileDao.Properties._id.columnName + " + " + pileOffset +"), "+
                PileDao.Properties.Type.columnName + ", " +
                PileDao.Properties.PartFieldIdRef.columnName;

        String insertQuery = "INSERT INTO " + PileDao.TABLENAME + "("
                + columnListUpdate + ") " +
                "SELECT " + columnListProductive +
                " FROM " + ATTACHED_INC_UPDATE_DB + "." + PileDao.TABLENAME;
        db.execSQL(insertQuery);
    }

    /**
     * Copies every point. `_id` is omitted so each row gets a new key, and the way and pile ids
     * get the same offsets used when their rows were copied. A point with a `NULL` pile id keeps
     * `NULL`, because `NULL` plus a number is `NULL` in SQL.
     */
    private void copyAllPointsFromUpdateDb(SQLiteDatabase db, long wayOffset, long pileOffset) {
        String columnListUpdate =
                PartfieldPointDao.Properties.Code.columnName + "," +
                PartfieldPointDao.Properties.Latitude.columnName + "," +
                PartfieldPointDao.Properties.Longitude.columnName + "," +
                PartfieldPointDao.Properties.SequenceNumber.columnName + "," +
                PartfieldPointDao.Properties.Tag.columnName + "," +
                PartfieldPointDao.Properties.Collection.columnName + "," +
                PartfieldPointDao.Properties.Name.columnName + "," +
                PartfieldPointDao.Properties.PartfieldIdRef.columnName + "," +
                PartfieldPointDao.Properties.PartfieldWayId.columnName + "," +
                PartfieldPointDao.Properties.PileId.columnName;

        String columnListProductive =
                PartfieldPointDao.Properties.Code.columnName + "," +
                PartfieldPointDao.Properties.Latitude.columnName + "," +
                PartfieldPointDao.Properties.Longitude.columnName + "," +
                PartfieldPointDao.Properties.SequenceNumber.columnName + "," +
                PartfieldPointDao.Properties.Tag.columnName + "," +
                PartfieldPointDao.Properties.Collection.columnName + "," +
                PartfieldPointDao.Properties.Name.columnName + "," +
                PartfieldPointDao.Properties.PartfieldIdRef.columnName + "," +
                "(" + PartfieldPointDao.Properties.PartfieldWayId.columnName + " + " + wayOffset +")," +
                "(" + PartfieldPointDao.Properties.PileId.columnName + " + " + pileOffset +")";

        String insertQuery = "INSERT INTO " + PartfieldPointDao.TABLENAME + "("
                + columnListUpdate + ") " +
                "SELECT " + columnListProductive +
                " FROM " + ATTACHED_INC_UPDATE_DB + "." + PartfieldPointDao.TABLENAME;
        db.execSQL(insertQuery);
    }


    /**
     * Null-safe string equality: two nulls are equal, and one null against a value is not.
     */
    private static boolean stringEquals(String string, String string2){
        if(string == null && string2 == null){
            return true;
        }
        if(string == null){
            return false;
        }
        if(string2 == null){
            return false;
        }
        return string.equals(string2);
    }

    /**
     * A new `DatabaseParserJni` is created for each call, and its boolean result is returned
     * unchanged as the parse success flag.
     */
    private synchronized boolean parseIsoXmlToDBProductiveTemp(String xmlFilePath, String dbFilePathTemp, String measXmlDbFileTemp) {
        DatabaseParserJni parser = new DatabaseParserJni();
        return parser.parseIsoXmlProductive(xmlFilePath, dbFilePathTemp, measXmlDbFileTemp);
    }

    /**
     * Same as the productive variant, but it passes the customer identification's value to the
     * update parser.
     */
    private synchronized boolean parseIsoXmlToDBUpdateTemp(String xmlFilePath, String dbFilePathTemp, String measXmlDbFileTemp, CustomerIdentification customerId) {
        DatabaseParserJni parser = new DatabaseParserJni();
        return parser.parseIsoXmlUpdate(xmlFilePath, dbFilePathTemp, measXmlDbFileTemp, customerId.getValue());
    }
}
