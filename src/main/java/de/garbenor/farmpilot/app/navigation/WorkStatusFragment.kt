/*
 * Shows which job records are running: one colored block per running record, a title that gains a
 * count when several run, and, for a single run, its start time and elapsed duration, refreshed
 * each minute by a Handler loop. update() rebuilds all of this on every resume and also stores in
 * shared preferences whether working time is started. A broadcast receiver, registered in
 * onActivityCreated and removed in onDestroy, drives the task area line: it either shows a loading
 * hint or computes areas on the IO dispatcher and writes them on the main thread. Runs longer than
 * ten hours raise a dialog, throttled to one per thirty minutes.
 */
package de.garbenor.farmpilot.app.navigation

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import de.garbenor.farmpilot.app.AppStatus
import de.garbenor.farmpilot.app.MyApplicationContext
import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.activities.MainActivity
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryJobXml
import de.garbenor.farmpilot.app.greendao.generatedJob.JobRecord
import de.garbenor.farmpilot.app.tasks.TaskSetHandler
import de.garbenor.farmpilot.app.utils.AndroidUtils
import de.garbenor.farmpilot.app.utils.AreaCalculator
import de.garbenor.farmpilot.app.utils.DialogUtil
import de.garbenor.farmpilot.app.utils.ViewUtil
import de.garbenor.farmpilot.app.utils.broadcaster.OkDialogClickListener

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WorkStatusFragment : Fragment() {

    /**
     * Non-null only between registration in onActivityCreated and unregistration in onDestroy; the
     * null check there keeps a second onActivityCreated from registering twice.
     */
    private var taskListUpdateReceiver: TaskListUpdateReceiver? = null
    /**
     * Epoch millis of the last long working time warning; the starting 0 lets the first check pass
     * the interval test.
     */
    var timestampLastWarning: Long = 0
    private var computeAreaTask: AsyncTask<Void, Void, Void>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.work_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // On phones the start time and task area views are handed to ViewUtil with other view ids
        // as anchors before the overlay is set.
        if (AppStatus.getInstance().isPhone) {
            ViewUtil.moveViewBelowView(requireView().findViewById(R.id.work_status_start_time), R.id.day_tour_side_menu)
            ViewUtil.moveViewBelowView(requireView().findViewById(R.id.tasklistArea), R.id.daytour_top_h_layout)
        }
        updateDaytourOverlay()
    }

    fun updateDaytourOverlay() {
        val overlay = view?.findViewById<View>(R.id.day_tour_editing_overlay)
        // view is null before onCreateView and after the view is destroyed, so the call then does
        // nothing.
        overlay?.visibility = if (MyApplicationContext.getSharedPreferencesHandler().isDayTourListEditingMode) View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()
        update()
    }

    /**
     * Updates the status display according to the running job records
     */
    fun update() {
        // Each running record adds one block, so the container is emptied first; without that,
        // repeated updates would stack duplicate blocks.
        val statuses = DaoFactoryJobXml.getInstance().extendedJobRecordDao.getJobRecordByState("RUNNING")
        val layout = view?.findViewById<LinearLayout>(R.id.work_status_indicator_container)
        layout?.removeAllViews()
        for (i in statuses.indices) {
            addStatus(statuses[i].jobTypeColor)
        }
        var jobTypeDescription = getString(R.string.ta_status_title)
        // Zero records hide the start time, stop the minute loop and store false. One record shows
        // start and duration and starts the loop. Several, e.g. three, turn the title into "title
        // (3)" and hide the start time, since no single start applies.
        if (statuses.size > 0) {
            if (statuses.size > 1) { // parallel jobs running
                jobTypeDescription += " (" + statuses.size + ")"
                view?.findViewById<TextView>(R.id.work_status_start_time)?.text = ""
                view?.findViewById<TextView>(R.id.work_status_start_time)?.visibility = View.GONE
                stopDurationUpdater()
            } else { // only one job running, display detailed information
                setWorkingTimeInfo(statuses[0])
                view?.findViewById<TextView>(R.id.work_status_start_time)?.visibility = View.VISIBLE
                activateDurationUpdater(statuses[0])
            }
            // With several running records only the first in the returned list is checked for the
            // long working time warning.
            checkForLongWorkingTime(statuses[0])
            MyApplicationContext.getSharedPreferencesHandler().setIsWorkingTimeStarted(true)
        } else {
            MyApplicationContext.getSharedPreferencesHandler().setIsWorkingTimeStarted(false)
            stopDurationUpdater()
            view?.findViewById<TextView>(R.id.work_status_start_time)?.text = ""
            view?.findViewById<TextView>(R.id.work_status_start_time)?.visibility = View.GONE
        }
        view?.findViewById<TextView>(R.id.work_status_title)?.text = jobTypeDescription
    }

    private fun displayLoadingHint() {
        val textView = view?.findViewById<TextView>(R.id.tasklistArea)
        textView?.setText(R.string.task_area_computation_running)
    }

    fun updatetasklistArea(
        filteredTasks: Int,
        filteredTasksAreaHA: Double?,
        totalTasks: Int,
        totalTasksAreaHA: Double?
    ) {
        val title = getString(R.string.title_task_area)
        // DecimalFormat uses the default locale, so the separator may be a comma; the Locale.US
        // below affects only the %d and %s fields.
        val deciFormat = DecimalFormat("0.00")
        val filteredHAString = deciFormat.format(filteredTasksAreaHA)
        // Equal counts give e.g. "title 5 (12.30 ha)"; otherwise "title 3 of 5 (4.10 of 12.30ha)",
        // where "of" is the task_area_filtered_of string.
        if (filteredTasks == totalTasks) {
            view?.findViewById<TextView>(R.id.tasklistArea)?.text =
                "$title $filteredTasks ($filteredHAString ha)"
        } else {
            val ofString: String =
                MainActivity.getInstance().resources.getString(R.string.task_area_filtered_of)
            val totalHAString = deciFormat.format(totalTasksAreaHA)
            view?.findViewById<TextView>(R.id.tasklistArea)?.text =
                String.format(
                    Locale.US,
                    "%s %d %s %d (%s %s %sha)",
                    title,
                    filteredTasks,
                    ofString,
                    totalTasks,
                    filteredHAString,
                    ofString,
                    totalHAString
                )
        }
    }

    private fun addStatus(colorString: String) {
        // Each block is 40dp wide, as tall as the container, with a 2dp gap to its right.
        val view = View(MainActivity.getInstance())
        val rectShape = LinearLayout.LayoutParams(
            AndroidUtils.convertDpToPixel(40f, MainActivity.getInstance()).toInt(),
            LinearLayout.LayoutParams.MATCH_PARENT
        )

        rectShape.rightMargin = AndroidUtils.convertDpToPixel(2f, MainActivity.getInstance()).toInt()
        val layout = this.view?.findViewById<LinearLayout>(R.id.work_status_indicator_container)
        layout?.addView(view, rectShape)

        var colorPart = Color.WHITE
        try {
            // The stored color has no leading '#', so one is prepended; a string parseColor
            // rejects leaves the block white.
            colorPart = Color.parseColor("#$colorString")
        } catch (iae: IllegalArgumentException) {
            Log.e(LOGTAG, "unable to parse work record color: $colorString. Fallback to white")
        }
        view.setBackgroundColor(colorPart)
    }

    private fun setWorkingTimeInfo(lastRecord: JobRecord) {
        // Start time is shown as 24-hour HH:mm and followed by the text from getDuration.
        val sdf = SimpleDateFormat("HH:mm", Locale.GERMANY)
        val timeString: String = sdf.format(lastRecord.startTime)
        try {
            view?.findViewById<TextView>(R.id.work_status_start_time)
                ?.setTextColor(Color.parseColor("#" + lastRecord.jobTypeColor))
        } catch (iae: IllegalArgumentException) {
            Log.e(
                LOGTAG, "unable to parse work record color: " +
                        lastRecord.jobTypeColor + ". Fallback to white"
            )
            // When the job color cannot be parsed, the start time text is drawn in black.
            view?.findViewById<TextView>(R.id.work_status_start_time)
                ?.setTextColor(Color.parseColor("#000000"))
        }
        val duration = getDuration(lastRecord)
        view?.findViewById<TextView>(R.id.work_status_start_time)?.text =
            MainActivity.getInstance().getString(R.string.startTime) + " " + timeString + duration
    }

    /**
     * A non-null durationRunnable means a minute refresh chain is scheduled on durationHandler.
     */
    private var durationHandler: Handler? = null
    private var durationRunnable: Runnable? = null

    private fun activateDurationUpdater(lastRecord: JobRecord) {
        // Stopping first ensures only one self-reposting chain exists per fragment. Handler()
        // binds to the calling thread's looper, the main thread when reached from update().
        stopDurationUpdater()

        if (durationHandler == null) {
            durationHandler = Handler()
        }
        durationRunnable = object : Runnable {
            override fun run() {
                setWorkingTimeInfo(lastRecord)
                checkForLongWorkingTime(lastRecord)
                // The repost reads the field, so once stopDurationUpdater nulls it the chain ends
                // after the current pass.
                durationRunnable?.let { durationHandler?.postDelayed(it, 60 * 1000) }
            }
        }
        durationHandler?.postDelayed(durationRunnable!!, 60 * 1000)
    }

    private fun stopDurationUpdater() {
        if (durationHandler != null && durationRunnable != null) {
            // Passing null removes every pending callback and message on this handler.
            durationHandler!!.removeCallbacksAndMessages(null)
        }
        durationRunnable = null
    }

    private fun getDuration(lastRecord: JobRecord): String {
        // Integer division truncates. For 9,000,000 ms: hours 2, minutes (9,000,000 − 7,200,000) /
        // 60,000 = 30, giving " duration 2h 30min ". For 1,500,000 ms the hours part is omitted: "
        // duration 25min ".
        val durationMillis = System.currentTimeMillis() - lastRecord.startTime.time
        val hours = durationMillis / FACTOR_MS_HOURES
        val minutes = (durationMillis - hours * FACTOR_MS_HOURES) / FACTOR_MS_MINUTES
        return if (hours > 0) {
            " " + MainActivity.getInstance().getString(R.string.duration) + " " + hours + "h " + minutes + "min "
        } else " " + MainActivity.getInstance().getString(R.string.duration) + " " + minutes + "min "
    }

    private fun checkForLongWorkingTime(lastRecord: JobRecord) {
        // Without a MainActivity instance no warning can be shown, so the check is skipped.
        val activity = MainActivity.getInstance() ?: return
        val duration = System.currentTimeMillis() - lastRecord.startTime.time
        if (isTimeToWarn(duration)) {
            showLongWorkingTimeWarning(activity)
        }
    }

    private fun showLongWorkingTimeWarning(activity: Activity) {
        // The timestamp is set even when the dialog preference is off, so the thirty minute
        // throttle still applies.
        timestampLastWarning = System.currentTimeMillis()
        if (MyApplicationContext.getSharedPreferencesHandler().isShowWorkingHoursDialog) {
            DialogUtil.showOkDialog(activity,
                MainActivity.getInstance().getString(R.string.over10hours_dialog_title), MainActivity.getInstance()
                    .getString(R.string.over10hours_dialog_message), MainActivity.getInstance()
                    .getString(R.string.over10hours_dialog_button) , OkDialogClickListener { d -> d.dismiss() }, false)
        }
    }

    private fun isTimeToWarn(jobDurationMs: Long): Boolean {
        // True only when the run exceeds 36,000,000 ms (10 h) and more than 1,800,000 ms passed
        // since the last warning. A run at 10h 1min with no prior warning warns; the minute ticks
        // that follow fail until thirty minutes pass.
        val warningIntervallMs = WARNING_INTERVALL_MINUTES * FACTOR_MS_MINUTES.toLong()
        return jobDurationMs > MAX_WORKTIME_HOURS * FACTOR_MS_HOURES &&
                System.currentTimeMillis() - timestampLastWarning > warningIntervallMs
    }

    fun setMasterOfflineIndicator(isMasterOffline: Boolean) {
        view?.findViewById<TextView>(R.id.masterOfflineIndicator)?.visibility =
            if (isMasterOffline) View.VISIBLE else View.GONE
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (taskListUpdateReceiver == null) {
            taskListUpdateReceiver = TaskListUpdateReceiver()
            // Registered on the application context for broadcasts with action
            // "tasklist.update.intent".
            val filter = IntentFilter("tasklist.update.intent")
            MyApplicationContext.getInstance().registerReceiver(taskListUpdateReceiver, filter)
        }
    }

    override fun onStop() {
        super.onStop()
        if (computeAreaTask != null) {
            computeAreaTask!!.cancel(true)
        }
        computeAreaTask = null
        // The minute loop stops while not visible; onResume calls update(), which restarts it if
        // exactly one record runs.
        stopDurationUpdater()
    }

    private fun updateUIWithArea(showLoadingHint: Boolean) {
        if (showLoadingHint) {
            displayLoadingHint()
        } else {
            // Without a filtered task set nothing is computed and the area text stays as it was.
            val currentTasks = TaskSetHandler.getInstance().currentFilteredTasks ?: return
            // Cancelling drops a still-running older calculation so its stale result cannot
            // overwrite a newer one; a new Job is needed because a cancelled job cannot start
            // children.
            job.cancel()
            job = Job()

            CoroutineScope(coroutineContext).launch {
                val res = withContext(Dispatchers.IO) {
                    AreaCalculator.calculate(currentTasks)
                }
                withContext(Dispatchers.Main) {
                    // isAdded stops the result from being written after the fragment was detached
                    // while the calculation ran.
                    if (isAdded) {
                        updatetasklistArea(res.filteredCount, res.filteredArea, res.overallCount, res.overallArea)
                    }
                }
            }
        }
    }

    private val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    private var job: CompletableJob = Job()

    inner class TaskListUpdateReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // The extra defaults to false, so a broadcast without it starts the area calculation
            // instead of showing the hint.
            val displayLoadingHint = intent.getBooleanExtra("show.spinner", false)
            updateUIWithArea(displayLoadingHint)

        }
    }

    override fun onDestroy() {
        // Cancels any pending area calculation and the minute loop before the receiver is
        // released.
        job.cancel()
        stopDurationUpdater()
        if (taskListUpdateReceiver != null) {
            MyApplicationContext.getInstance().unregisterReceiver(taskListUpdateReceiver)
            taskListUpdateReceiver = null
        }
        super.onDestroy()
    }

    companion object {
        private const val LOGTAG = "WorkStatusFragment"
        /**
         * Derived limits: 10 h is 36,000,000 ms and the 30 minute warning interval is 1,800,000
         * ms.
         */
        const val MAX_WORKTIME_HOURS = 10
        const val FACTOR_MS_HOURES = 60 * 60 * 1000
        const val FACTOR_MS_MINUTES = 60 * 1000
        const val WARNING_INTERVALL_MINUTES = 30
    }
}
