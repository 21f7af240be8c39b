package de.garbenor.farmpilot.app.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garbenor.farmpilot.app.service.database.helper.EventCacheSQLiteHelper;
import de.garbenor.farmpilot.app.utils.FarmpilotFileLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * This Classe defines the access for the SQLite DB
 *
 *
 */
public class ServerRequestQueue {




    public static final  String TAG = ServerRequestQueue.class.getName();


    // Database fields
    private SQLiteDatabase database;
    private EventCacheSQLiteHelper dbHelper;
    private String[] allColumns = { "pk", "broadcastIntent", "event" };
    private Context context;

    private QueueGuard queueGuard = new QueueGuard();



    /**
     * The database is opened before cleanup because cleanUpOldQueue deletes rows right away. Every
     * construction drops queued rows of the listed intents.
     */
    public ServerRequestQueue(Context context) {
        dbHelper = new EventCacheSQLiteHelper(context);
        this.context = context;
        initialise();
        cleanUpOldQueue();
    }

    /**
     * Unknown signals do nothing. "RELEASE_GUARD_MESSAGE_ALL" unlocks every event registered with
     * it.
     */
    public synchronized void unlockGuard(String lockStopAfterEvent){
        queueGuard.onReleaseSignal(lockStopAfterEvent);
    }


    private synchronized void initialise() throws SQLException
    {
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Releases the DB connection
     */
    public synchronized void disconnectFromDb() {
        dbHelper.close();
        database = null;
    }

    /**
     * Null checks come first, then the guard, then the insert. A blocked request is dropped with
     * only a log entry and no exception.
     */
    public synchronized void add(ServerRequest request) throws IllegalStateException, IllegalArgumentException {

        Log.d(TAG, "try to add " + request.resultIntentName);

        if (request.resultIntentName == null) {
            throw new IllegalArgumentException("intent is NULL. Dropping event!");
        }
        if (request.eventJson == null) {
            FarmpilotFileLogger.logTimeAccountingServiceIfIntentMatches(request.resultIntentName,"dropping because of json = null: " + request.toString());
            throw new IllegalArgumentException("event is NULL. Dropping event!");
        }


        // This must run before the insert. Many events list themselves as blockers and would
        // otherwise always find their own row.
        if (queueGuard.isBlocked(request.resultIntentName, request.eventJson)) {
            FarmpilotFileLogger.logTimeAccountingServiceIfIntentMatches(request.resultIntentName, "dropping because queue is blocked: " + request.toString());

            Log.d(TAG, "event dropped because of queue-guard:" + request.resultIntentName + " : " + request.eventJson);
            return;
        }


        ContentValues values = new ContentValues();
        values.put("broadcastIntent", request.resultIntentName);
        values.put("event", request.eventJson);

        // A priority row gets a key one below the current minimum, so peek, poll and batching
        // return it first. For example, if the lowest pk is 5, the new row gets 4. Other rows get
        // the key the database assigns.
        if(isPriorizedRequest(request)){

            long id = getLowestQueueId()-1;
            values.put("pk",id);


        }

        database.insert("events", null, values);

        FarmpilotFileLogger.logTimeAccountingServiceIfIntentMatches(request.resultIntentName,"added to queue: " + request.toString());

            Log.d(TAG, "event added:" + request.resultIntentName + " : " + request.eventJson);
    }


    /**
     * Returns true if the request should be priorized in the server queue.
     * @param request
     * @return
     */
    private boolean isPriorizedRequest(ServerRequest request) {
        return "farmpilot.tasksetupdatestatus.received.intent".equals(request.resultIntentName) ||
                "farmpilot.tasksetupdate.received.intent".equals(request.resultIntentName) ||
                "farmpilot.getmastertaskdata.received.intent".equals(request.resultIntentName) ||
                "farmpilot.getprocesschaintaskdatastatus.received.intent".equals(request.resultIntentName)||
                "farmpilot.newactivitydata.received.intent".equals(request.resultIntentName);

    }

    /**
     * return this smallest queueID.
     * @return
     */
    private long getLowestQueueId() {
        String countQuery = "SELECT MIN(pk) AS min_id FROM events";
        Cursor cursor = database.rawQuery(countQuery, null);
        cursor.moveToFirst();
        int min_id = cursor.getInt(0);
        cursor.close();
        return min_id;
    }

    /**
     * Returns the first Event in the queue and remains it in the queue
     *
     * @return serverRequest - if Event are available null
     */
    public synchronized ServerRequestFromQueue peek() {

        // Only the row with the lowest pk is read. That includes priority rows, whose keys sit
        // below the rest.
        Cursor cursor = database.query("events", allColumns, null, null, null, null, "pk"+" ASC", " 1");

        if(cursor.moveToFirst()){
            ServerRequestFromQueue request= buildRequest(cursor);
            cursor.close();
            return request;
        }
        cursor.close();
        return null;

    }



    public static final int MAX_CARACTERS_IN_BATCH = 50000;
    public static final int MAX_EVENTS_IN_BATCH = 20;

    /**
     * Returns the first Events with same Intent from Queue and remains it in the queue.
     *
     * @return list of serverRequest - An Empty ArrayList means no Events are available, never null
     */
    public synchronized List<ServerRequestFromQueue> peekRequestsWithSameIntent(){
        // A batch holds consecutive rows with the intent of the first row, taken in pk order. It
        // stops at a different intent, at the character or count limit, after a time-consuming
        // request, or after a row without intent.
        List<ServerRequestFromQueue> requests = new ArrayList<ServerRequestFromQueue>();
        String baseIntentName = null;
        Cursor cursor = database.query("events", allColumns, null, null, null, null, "pk"+" ASC");
        int size = 0;
        boolean differentIntent = false;
        boolean loopReachedMaxEvents = false;
        while(cursor.moveToNext()){

            ServerRequestFromQueue req = buildRequest(cursor);

            if (baseIntentName == null) {
                baseIntentName = req.resultIntentName;
            }
            //if intent = null -> found a message with an error code // break
            if(req.resultIntentName == null){
                // A row without intent is still returned and ends the batch, even if other rows
                // were collected before it.
                requests.add(req);
                break;
            }
            // The row with the second intent is not added, so the batch never mixes intents.
            differentIntent |= !baseIntentName.equals(req.resultIntentName); //stop looking after finding a second intent
            // The limits apply only once a row is held, so the first row is always returned even
            // if its text alone exceeds MAX_CARACTERS_IN_BATCH. For example, with 49,000
            // characters collected, a 2,000-character row ends the batch.
            loopReachedMaxEvents |= requests.size()>0 &&
                    ( (size+req.eventJson.length() > MAX_CARACTERS_IN_BATCH) ||
                            (requests.size() >= MAX_EVENTS_IN_BATCH));

            if(differentIntent|| loopReachedMaxEvents){
                break;
            }
            requests.add(req);
            size+=req.eventJson.length();



            // A time-consuming request is included, but nothing after it is.
            if(isTimeConsumingRequest(req)){
                break;
            }

        }
        cursor.close();
        return requests;
    }

    private boolean isTimeConsumingRequest(ServerRequestFromQueue req) {
        return "farmpilot.statuscode.recived.from.time.consuming.request.intent".equals(req.resultIntentName);
    }


    /**
     * Returns the first Event in the queue and removes it from the Database
     *
     * @return serverRequest - if Event are available null
     */
    public synchronized ServerRequest poll() {

        Cursor cursor = database.query("events", allColumns, null, null, null, null, "pk"+" ASC", " 1");

        ServerRequest request = null;
		if (cursor.moveToFirst()) {
            // The id is read before the delete, and only that one row is removed.
            long id = cursor.getLong(0);
            request = buildRequest(cursor);

            database.delete("events", "pk" +" = " + id, null);
		}

		cursor.close();

        if (request != null) {
            // The guard is updated only when a row was actually taken. That row may lock its own
            // event type or unlock the events it acknowledges.
            queueGuard.onQueuePoll(request.resultIntentName);
        }

        return request;



    }

    /**
     * Delete a desired event from the queue
     *
     * @param queueRequest - Event to delete
     */
    public synchronized void remove(ServerRequestFromQueue queueRequest) {

		// Deletes by the pk that buildRequest stored in queueId. The guard then reacts exactly as
		// it does after poll.
		database.delete("events", "pk" + " = " + queueRequest.queueId, null);
        queueGuard.onQueuePoll(queueRequest.resultIntentName);
    }

    /**
     * removes all entries from the database
     */
    public synchronized void removeAll() {

        // Guard locks stay as they are. Only a poll, a release signal or a timeout clears them.
        database.delete("events", null, null);
    }

    public synchronized int getCount() {
        int count = 0;

        // After disconnectFromDb this returns 0, so isEmpty reports true.
        if (database != null) {
            count = (int) DatabaseUtils.queryNumEntries(database, "events");
        }
        return count;
    }

    public synchronized boolean isEmpty() {
        return  getCount() <= 0;
    }


    /**
     * This method clears the Queue from old Events that not longer usefull.
     *
     */
    private void cleanUpOldQueue(){


        deleteAllQueueEntriesOfEvent("farmpilot.tasksetupdate.received.intent");
        deleteAllQueueEntriesOfEvent("farmpilot.newtaskdata.received.intent");
        deleteAllQueueEntriesOfEvent("farmpilot.getmastertaskdata.received.intent");
        deleteAllQueueEntriesOfEvent("farmpilot.getprocesschaintaskdatastatus.received.intent");
        deleteAllQueueEntriesOfEvent("farmpilot.message.received.intent");
        deleteAllQueueEntriesOfEvent("farmpilot.ping.answer.received.intent");
        deleteAllQueueEntriesOfEvent("farmpilot.getmemberposition.received.intent");
        deleteAllQueueEntriesOfEvent("farmpilot.getallmemberposition.received.intent");
        deleteAllQueueEntriesOfEvent("farmpilot.Getvehicletrackingdata.received.intent");
        queueGuard.softlockedEvents.clear();


    }

    private void deleteAllQueueEntriesOfEvent(String eventName){

        database.delete("events", "broadcastIntent"+"=?",new String[]{eventName});
    }


    /**
     * This method builds a ServerRequest from a Cursor.
     *
     * @param cursor
     * @return
     */
    private ServerRequestFromQueue buildRequest(Cursor cursor) {

        ServerRequestFromQueue request = null;
		// Returns null on an empty cursor. The callers here only call it after a successful move.
		if (cursor.getCount() > 0) {

            request = new ServerRequestFromQueue();
			request.queueId = cursor.getLong(0);
            request.resultIntentName  = cursor.getString(1);
            request.eventJson =cursor.getString(2);

		}
        return request;
    }



    /**
     * Decides whether an incoming request is dropped. It checks two things: whether a blocking
     * event is still queued, and whether it is soft-locked waiting for an acknowledging event.
     */
    private class QueueGuard{
        /**
         * This value is used as an acknowledge name. A lock waiting for it ends only on one of the
         * event's release signals, on timeout, or if a request with this exact name is polled.
         */
        public static final String LOCK_UNTIL_EXPLICIT_RELEASE_SIGNAL = "LOCK_UNTIL_EXPLICIT_RELEASE_SIGNAL";

        private HashSet<String> singleContentRequests = new HashSet();
        //which events may be blocked until a certain event has been acnowledged - e.g. sending back the updatestatus
        HashMap<String,String[]> eventToBlockingEvents = new HashMap<String,String[]>();
        //which events get acknowledged by which response
        private  HashMap<String,Collection<String>> acknoledgeEventToEvents = new HashMap<String,Collection<String>>();
        private  HashMap<String,String> eventToAcknoledgeEvent = new HashMap<String,String>();
        //releasesignal -> blocking Content
        private HashMap<String,List<String>> releaseSignalToEvents = new HashMap<String,List<String>>();

        /**
         * Maps an event name to the time in ms when it was locked.
         */
        private HashMap<String,Long> softlockedEvents = new HashMap<String,Long>();
        /**
         * 30 * 60 * 1000 = 1,800,000 ms.
         */
        public static final int SOFTLOCK_TIMEOUT_MS = 30*60*1000; // 30min

        /**
         * Each entry lists the sending event, the events whose queued rows or locks block it, the
         * event whose poll unlocks it, and its release signals.
         */
        public QueueGuard()
        {

            //Important: Multiple events can be acknowledged by the same event, but one event can only be acknowledged by one event.
            //("eventsender" "blocker-Content" "ack-Event" "unclock signal")

            addLockInformations("farmpilot.tasksetupdate.received.intent",
                    new String[]{"farmpilot.tasksetupdatestatus.received.intent","farmpilot.tasksetupdate.received.intent","farmpilot.newtaskdata.received.intent", "farmpilot.tasksetdownload.acknowledged.intent"},
                    LOCK_UNTIL_EXPLICIT_RELEASE_SIGNAL,
                    new String[]{"RELEASE_GUARD_INC_UPDATE", "RELEASE_GUARD_MESSAGE_ALL"});

            addLockInformations("farmpilot.newtaskdata.received.intent",
                    new String[]{"farmpilot.newtaskdata.received.intent", "farmpilot.tasksetdownload.acknowledged.intent"},
                    "farmpilot.tasksetdownload.acknowledged.intent",
                    new String[] {"RELEASE_GUARD_TASKSETDOWNLOAD",
                            "RELEASE_GUARD_MESSAGE_ALL"});


            addLockInformations("farmpilot.getmastertaskdata.received.intent",
                    new String[]{
                            "farmpilot.getmastertaskdata.received.intent",
                            "farmpilot.newtaskdata.received.intent",
                            "farmpilot.tasksetdownload.acknowledged.intent"
                    },
                     LOCK_UNTIL_EXPLICIT_RELEASE_SIGNAL,
                    new String[]{
                            "RELEASE_GUARD_MASTERDATA_UPDATE",
                            "RELEASE_GUARD_MESSAGE_ALL"});

            addLockInformations("farmpilot.getprocesschaintaskdatastatus.received.intent",
                    new String[]{
                            "farmpilot.getprocesschaintaskdatastatus.received.intent",
                            "farmpilot.newtaskdata.received.intent",
                            "farmpilot.tasksetdownload.acknowledged.intent"
                    },
                     LOCK_UNTIL_EXPLICIT_RELEASE_SIGNAL,
                    new String[]{
                            "RELEASE_GUARD_PARTNERDATA_UPDATE",
                            "RELEASE_GUARD_MESSAGE_ALL"});

            addLockInformations("farmpilot.message.received.intent",
                    new String[]{"farmpilot.message.status.sended","farmpilot.message.received.intent"},
                    "farmpilot.message.status.sended", //acknowledged by StatusIntent
                    new String[] {"RELEASE_GUARD_MESSAGE_DOWNLOAD",
                            "RELEASE_GUARD_MESSAGE_ALL"});


            addLockInformations("farmpilot.get.daytourlist.intent",
                    new String[]{"farmpilot.get.daytourlist.intent"},
                    "farmpilot.daytourlist.recived.intent",
                    new String[]{"RELEASE_GUARD_MESSAGE_ALL", "RELEASE_GUARD_GET_DAY_TOUR_LIST"});

            addLockInformations("farmpilot.spc.status.received.intent",
                    new String[]{"farmpilot.spc.status.received.intent"}, //acnknowledged every time and ever, every time it will be blocked.
                    "farmpilot.spc.status.received.intent",//acknowledged by itself
                    new String[]{"RELEASE_GUARD_MESSAGE_ALL"});

            addLockInformations("farmpilot.ping.answer.received.intent",
                    new String[]{"farmpilot.ping.answer.received.intent"}, //acnknowledged every time and ever, every time it will be blocked.
                    "farmpilot.ping.answer.received.intent",//acknowledged by itself
                    null);

            addLockInformations("farmpilot.getmemberposition.received.intent",
                    new String[]{"farmpilot.getmemberposition.received.intent"}, //acnknowledged every time and ever, every time it will be blocked.
                    "farmpilot.getmemberposition.received.intent",//acknowledged by itself
                    null);


            addLockInformations("farmpilot.getallmemberposition.received.intent",
                    new String[]{"farmpilot.getallmemberposition.received.intent"}, //acnknowledged every time and ever, every time it will be blocked.
                    "farmpilot.getallmemberposition.received.intent",//acknowledged by itself
                    null);

            addLockInformations("farmpilot.Getvehicletrackingdata.received.intent",
                    new String[]{"farmpilot.Getvehicletrackingdata.received.intent"}, //acnknowledged every time and ever, every time it will be blocked.
                    "farmpilot.Getvehicletrackingdata.received.intent",//acknowledged by itself
                    null);


            addLockInformations("farmpilot.newactivitydata.received.intent",
                    new String[]{"farmpilot.newactivitydata.received.intent"}, //acnknowledged every time and ever, every time it will be blocked.
                    "farmpilot.newactivitydata.received.intent",//acknowledged by itself
                    null);




            //Querrys with only one (the last) content



            singleContentRequests.add("farmpilot.position.sended.intent");
            singleContentRequests.add("farmpilot.connected.intent");

        }

        /**
         * Add some information about request blocking to the internal database
         *
         * Look comment above.
         *
         * @param eventName
         * @param blockingEvents
         * @param acknowledgeRequest
         * @param unlockSignals
         */

        private void addLockInformations(String eventName, String[] blockingEvents, String acknowledgeRequest, String[] unlockSignals) {
            // put replaces an earlier entry, so each event keeps one list of blockers and one
            // acknowledging event.
            eventToBlockingEvents.put(eventName, blockingEvents);



            // With a null acknowledge name the event is never soft-locked on poll.
            if (acknowledgeRequest != null) {

                Collection<String> requests = acknoledgeEventToEvents.get(acknowledgeRequest);
                if (requests == null) {
                    requests = new ArrayList<String>();
                    acknoledgeEventToEvents.put(acknowledgeRequest, requests);
                }
                requests.add(eventName);
                eventToAcknoledgeEvent.put(eventName, acknowledgeRequest);
            }

            // With null signals, only an acknowledging poll or a timeout releases the lock.
            if (unlockSignals != null) {
                for (String signal : unlockSignals) {
                    connectEventToReleaseSignal(signal, eventName);
                }
            }
        }

        /**
         * Add some information about request blocking to the internal database
         *
         * Look comment above.
         * @param releaseSignal
         * @param eventName
         */
        private void connectEventToReleaseSignal(String releaseSignal, String eventName) {
            List<String> eventList = releaseSignalToEvents.get(releaseSignal);

            if (eventList == null) {
                eventList = new ArrayList<String>();
                releaseSignalToEvents.put(releaseSignal, eventList);
            }
            eventList.add(eventName);
        }

        /**
         * "soft lock" the given request for the defined acknowledgeRequest (see above)
         *
         * @param requestName
         * @param acknowledgeRequest
         */
        private void lock(String requestName, String acknowledgeRequest)
        {
            Log.d(TAG,"locking "+requestName + " and waiting for acc event: " + acknowledgeRequest);
            softlockedEvents.put(requestName, System.currentTimeMillis());
        }

        /**
         * Unlock the event if it was programmed to do so and locked.
         *
         * @param requestName
         */
        private void unlock(String requestName)
        {
            Log.d(TAG,"UNlocking "+requestName);
            softlockedEvents.remove(requestName);
        }

        /**
         * unlock events that shall somehow receive some special external signal to get unlocked.
         *
         * Look comment above.
         * @param signal
         */
        private void onReleaseSignal(String signal)
        {
            Log.d(TAG,"recived release " + signal);
            List<String> eventList = releaseSignalToEvents.get(signal);
            if(eventList != null) {
                for(String event: eventList){
                    if(event!=null){
                        unlock(event);
                    }
                }
            }
        }


        /**
         * returns true if for this event type the same event sould not already wait in the queue twice.
         *
         * @param requestName
         * @return
         */
        private boolean isSingleContentEvent(String requestName) {
            return singleContentRequests.contains(requestName);
        }


        /**
         * Matches any content of that intent.
         */
        private boolean isInQueue(String inquireRequestName) {
            String countQuery = "select count(*) from events where broadcastIntent= ? ";
            Cursor cursor = database.rawQuery(countQuery, new String[] {inquireRequestName});
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count >= 1 ;
        }
        /**
         * Both the intent and the content must match exactly.
         */
        private boolean isInQueue(String inquireRequestName,String content) {
            String countQuery = "select count(*) from events where event= ?  and broadcastIntent= ? ";
            Cursor cursor = database.rawQuery(countQuery, new String[] {content, inquireRequestName});
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count >= 1 ;
        }




        /**
         * This method checks if the given request is blocked by a other request.
         *
         * @param requestName
         * @param requestContet
         * @return
         */
        public boolean isBlocked(String requestName,String requestContet) {

            //prevent multiple entries of the same event (with same content)
            if(isSingleContentEvent(requestName) && isInQueue(requestName,requestContet)){
                Log.d(TAG, "event dropped because of isSingleContentEvent && isInQueue:" + requestName + " : " + requestContet);
                return true;
            }

            // Any single blocker that is locked or still queued drops the request. Self-listed
            // events therefore keep at most one copy waiting.
            String boundEventsToDrop [] = eventToBlockingEvents.get(requestName);
            if(boundEventsToDrop != null){
                for(String  blocker : boundEventsToDrop) {
                    if(isLocked(blocker)) {
                        Log.d(TAG, "event '"+requestName+"' dropped because of softlockedEvent: "+blocker);
                        return true;
                    }
                    if(isInQueue(blocker)) {
                        Log.d(TAG, "event dropped because of blockingEvents:" + requestName + " : " + requestContet +" blocked by: "+ blocker);
                        return true;
                    }

                }
            }
            //at this point, the event is not blocked
            return false;
        }

        /**
         * This method checks if a request is still in "lock-mode".
         * returns true if the event is locked.
         * Also established a timeout, so that a dropped Event dont screw the queue forever
         * @param requestName
         * @return
         */
        private boolean isLocked(String requestName) {
            Long locktime = softlockedEvents.get(requestName);
            if(locktime == null) {
                return false;
            }
            //unlock if timedout
            if( (locktime+ SOFTLOCK_TIMEOUT_MS) < System.currentTimeMillis()){
                //timeout
                Log.d(TAG,"Log timed out"+requestName);
                // Expired locks are removed only here, when they are checked.
                unlock(requestName);
                return false;
            }
            return true;

        }


        /**
         * This method should be called when a request was taken from the queue. It locks the event if the event is blocking
         * and unlocks the "waiting" events.
         *
         * @param requestName
         */
        public void onQueuePoll(String requestName)
        {
            // Lock first, then unlock. A self-acknowledged event, such as the ping answer, is
            // locked and immediately unlocked in the same call. It therefore only blocks while a
            // copy is still queued.
            String ackevent = eventToAcknoledgeEvent.get(requestName);
            if(ackevent != null){
                lock(requestName,ackevent);

            }

            // Events acknowledged by this request are released, whatever their lock age.
            Collection<String> releaseEvents = acknoledgeEventToEvents.get(requestName);
            if(releaseEvents != null) {
                for(String event: releaseEvents){
                    unlock(event);
                }
            }
            return;
        }

    }


}
