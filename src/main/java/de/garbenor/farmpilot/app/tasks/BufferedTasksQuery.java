package de.garbenor.farmpilot.app.tasks;

import android.os.AsyncTask;
import android.os.Handler;

import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.enums.TaskMark;
import de.garbenor.farmpilot.app.enums.TaskStatus;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Möchten Komponenten Tasks anzeigen, so erfolgt der Zugriff auf die DB über die benötigten Filter und
 * sind immer auf dem aktuellen Stand.
 * - Werden viele Anfragen gleichzeitig gestartet, so passiert diese effektiv nacheinander.
 * - eine gerade laufende Query wird nicht unterbrochen.
 * - pro ID wird nur der zuletzt übergebene Callback bedient.
 * Ein Countdown von einigen ms. Verhindert, dass bereits der erste der abgehenden Querys sehr häufig in die
 * DB erfolgt
 * Extra "überladene" Klassen mit dem "BufferedTasksQuery" als Basis erledigen dann die entsprechenden
 * Auswertungen sowie was damit zu tun ist
 * Cancel Methode vorhanden, falls gerade eine Query in Arbeit ist, deren Ergebnis nicht mehr gebraucht wird.
 **/
public class BufferedTasksQuery {

    private static final String LOGTAG = BufferedTasksQuery.class.getName();

    /**
     * Keys for the pending callbacks. ID_TOURLINE has the same value as ID_MAP, so a callback
     * registered under one replaces one registered under the other.
     */
    public static final int ID_TASKLIST = 1;
    public static final int ID_MAP = 2;

    public static final int ID_DAY_TOURLINE = 3;
    public static final int ID_TOURLINE = 2;


    /**
     * Delay between the first request and the database query. Requests arriving in this window are
     * answered by the same query.
     */
    public static final int QUERY_COUNTDOWN_MS = 200;
    /**
     * One waiting callback per id. A second request with the same id before the query starts
     * replaces the first callback.
     */
    private Map<Integer, OnQueryFinished> callbacksWaitingForNextQuery = new HashMap<>();
    private boolean isQueryRunning = false;
    private boolean isCountdownRunning = false;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so instances must be
     * created on a Looper thread such as the main thread.
     */
    private Handler handler = new Handler();

    private AsyncTask<Void, Void, List<Task>> runningQuery;


    public synchronized void getAllTasksUsingCurrentFilter(OnQueryFinished callbackfinished, int id) {
        // Register first, then schedule, so the callback is in the map when the delayed runnable
        // takes its snapshot.
        this.callbacksWaitingForNextQuery.put(id, callbackfinished);
        startCountdown();
    }

    /**
     * Startet nach QUERY_COUNTDOWN_MS eine neue Query, sofern gerade keine läuft.
     */
    private synchronized void startCountdown() {
        if (isCountdownRunning) {
            return;
        }

        // If a query is already running, the runnable does nothing. finishCurrentQuery then picks
        // up the waiting callbacks.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (BufferedTasksQuery.this) {
                    if (!isQueryRunning) {
                        runNewDbQuery();
                    }
                }
            }
        }, QUERY_COUNTDOWN_MS);
    }

    /**
     * Snapshots and clears the waiting callbacks. Requests made while this query runs wait for the
     * next round.
     */
    private synchronized void runNewDbQuery() {
        final List<OnQueryFinished> callbacksCurrentQuery = new ArrayList<>();

        for (Map.Entry<Integer, OnQueryFinished> entryHelfer : callbacksWaitingForNextQuery.entrySet()) {
            callbacksCurrentQuery.add(entryHelfer.getValue());
        }

        callbacksWaitingForNextQuery.clear();

        AsyncTask<Void, Void, List<Task>> queryHelfer = new AsyncTask<Void, Void, List<Task>>() {
            @Override
            protected List<Task> doInBackground(Void... voids) {
                return getTasksFromDb();
            }

            @Override
            protected void onPostExecute(List<Task> tasks) {
                super.onPostExecute(tasks);

                // A cancelled task hands over no callbacks and no tasks. The flags are still reset
                // and waiting callbacks still get a new query.
                if (isCancelled()) {
                    finishCurrentQuery(new ArrayList<OnQueryFinished>(), null);
                } else {
                    finishCurrentQuery(callbacksCurrentQuery, tasks);
                }
            }
        };

        runningQuery = queryHelfer;

        isQueryRunning = true;
        queryHelfer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on the main thread from onPostExecute. Callbacks are invoked before the running flag is
     * cleared.
     */
    private synchronized void finishCurrentQuery(List<OnQueryFinished> callbacks, List<Task> tasks) {

        for (OnQueryFinished callbackfinished : callbacks) {
            callbackfinished.onFinished(tasks);
        }
        isQueryRunning = false;
        runningQuery = null;

        // Follow-up queries start at once, without a new countdown.
        if (!callbacksWaitingForNextQuery.isEmpty()) {
            runNewDbQuery();
        }
    }

    /**
     * The status and mark filters are read from preferences on every run, so each query uses the
     * current filter. Subclasses override this to change the selection.
     */
    protected List<Task> getTasksFromDb() {
        List<TaskStatus> taskStatisToDisplay = MyApplicationContext.getSharedPreferencesHandler().getTaskStatisToDisplay();
        List<TaskMark> taskMarksToDisplay = MyApplicationContext.getSharedPreferencesHandler().getTaskMarksToDisplay();

        return DaoFactoryIsoXml.getInstanceProductive().getExtendedTaskDao().getTasksMatchingCurrentFilter(taskStatisToDisplay, taskMarksToDisplay, null);
    }


    /**
     * Drops pending countdowns and waiting callbacks, and interrupts the running task. No callback
     * from before this call is served afterwards.
     */
    public synchronized void cancelAllQuerys() {

        handler.removeCallbacksAndMessages(null);
        callbacksWaitingForNextQuery.clear();

        if (runningQuery != null) {
            runningQuery.cancel(true); //Gerade laufende Query wird abgebrochen
        }

        isCountdownRunning = false;
        isQueryRunning = false;
    }


    /**
     * Called on the main thread with the result of the query that ran after the callback was
     * registered.
     */
    public interface OnQueryFinished {
        public void onFinished(List<Task> allTasksMatchingCurrentFilter);
    }
}
