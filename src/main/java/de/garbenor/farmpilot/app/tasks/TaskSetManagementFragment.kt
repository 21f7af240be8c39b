/*
 * Shows a dialog of task-set actions (finish/upload, download, history, ad hoc task) under a
 * header with the set's name, description, dates and area sums. onCreateView inflates the layout
 * without a title bar, then onViewCreated fills the header and wires the buttons. Every enable
 * rule is a computed property that re-reads the app status or the shared preferences each time it
 * is used, so the click handlers check the rule again and either act and dismiss or show a toast.
 * The area sums run in coroutines tied to one Job, which onDestroy cancels. History asks the
 * server for past task sets and shows a chooser through MainActivity.
 */
package de.garbenor.farmpilot.app.tasks

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import de.garbenor.farmpilot.app.AppStatus
import de.garbenor.farmpilot.app.MyApplicationContext
import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.activities.MainActivity
import de.garbenor.farmpilot.app.enums.CustomerIdentification
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder
import de.garbenor.farmpilot.app.tasks.adhoc.CreateAdHocTaskDialog
import de.garbenor.farmpilot.app.utils.AreaCalculator
import de.garbenor.farmpilot.app.utils.DateTimeFormatUtil
import de.garbenor.farmpilot.app.utils.DialogUtil
import de.garbenor.farmpilot.app.utils.JSONUtils
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster
import de.garbenor.farmpilot.app.utils.broadcaster.ServerConnector

import java.text.DecimalFormat

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TaskSetManagementFragment : DialogFragment() {

    /**
     * Set when the server returns a non-empty history, and read with !! in that chooser's
     * item-click lambda, which can only run after it has been assigned.
     */
    var adapter: ChooseTaskSetAdapter? = null

    // Cancel coroutines jobs when the fragment gets destroyed.
    private val job = Job()

    /**
     * Enabled only while a task set id is loaded. Like the other flags, it reads the singleton
     * status on every access, so it reflects the state at the moment of the click.
     */
    private val isUploadTasksetEnabled: Boolean
        get() = MyApplicationContext.getInstance().status.taskSetId != null

    /**
     * For example, with a task set loaded and no announcement the button is disabled. It becomes
     * enabled again once the status reports a new download.
     */
    private val isDownloadTasksetEnabled: Boolean
        get() = (MyApplicationContext.getInstance().status.taskSetId == null
                || isNewTasksetAnnounced)

    /**
     * History is blocked only on slave devices.
     */
    private val isHistoryEnabled: Boolean
        get() = (!MyApplicationContext.getInstance().status.isSlave)

    private val isNewTasksetAnnounced: Boolean
        get() = MyApplicationContext.getInstance().status.isTaskSetDownloadAvailable

    /**
     * Add is disabled by restricted mode, by the constricted task list preference or by slave
     * status. Any one of the three is enough. The slave check here reads AppStatus.getInstance(),
     * whereas history reads the status held by MyApplicationContext.
     */
    private val isAddEnabled: Boolean
        get() {
            val isDisabledAdHocTask = MyApplicationContext.getSharedPreferencesHandler().isRestrictedMode
            val isDisabledAdHocForSimpleTaskList =
                MyApplicationContext.getSharedPreferencesHandler().isConstrictedTaskList

            var isAddDisabled = isDisabledAdHocForSimpleTaskList

            isAddDisabled = isAddDisabled || isDisabledAdHocTask
            return !AppStatus.getInstance().isSlave && !isAddDisabled
        }

    /**
     * Combining the fragment's Job with the main dispatcher makes each launch start on the UI
     * thread and stop when job is cancelled.
     */
    private val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // requestFeature must run before the window gets its content, so it is done here before
        // inflation. When the fragment is not shown as a dialog, dialog is null and the step is
        // skipped.
        if (dialog != null && dialog!!.window != null) dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        return inflater.inflate(R.layout.taskset_management_fragment, container, false)
    }

    /**
     * Both helpers reach their widgets through view, which is only non-null once onCreateView has
     * returned. That is why they run here rather than in onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupHeader()
        updateButtons()
    }

    override fun onDestroy() {
        // Cancelling here stops any area computation still running, so it cannot write to a
        // destroyed view.
        job.cancel()
        super.onDestroy()
    }

    private fun setupHeader() {
        val name = AppStatus.getTaskSetName()
        val description = AppStatus.getTaskSetDescription()
        val lastSuccessFullIncrementalUpdate = AppStatus.getInstance().lastSuccessFullIncrementalUpdate
        val taskOrderDate = AppStatus.getTaskOrderDate()

        // A timestamp of 0 or less counts as never updated and shows "-". onUploadClicked resets
        // this value.
        view?.findViewById<TextView>(R.id.tasksetUdateDate)?.text =
            if (lastSuccessFullIncrementalUpdate > 0) DateTimeFormatUtil.getReadableDateAndTimeFromTimeStamp(
                lastSuccessFullIncrementalUpdate
            )
            else
                "-"

        view?.findViewById<TextView>(R.id.tasksetOrderDate)?.text =
            if (taskOrderDate != null) DateTimeFormatUtil.getReadableDateString(taskOrderDate) else "-"

        // An empty string is treated the same as a missing name or description.
        val setName = name != null && name.isNotEmpty()
        val setDescription = description != null && description.isNotEmpty()

        // With neither text present, the header falls back to the generic management title and
        // hides the description, the date group and the area group.
        if (!setName && !setDescription) {
            view?.findViewById<TextView>(R.id.tasksetName)?.text =
                getString(R.string.overflow_manage_taskset)
            view?.findViewById<TextView>(R.id.tasksetName)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.tasksetDesc)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.dateViewGroup)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.areaViewGroup)?.visibility = View.GONE
        } else {
            view?.findViewById<LinearLayout>(R.id.dateViewGroup)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.tasksetName)?.visibility =
                if (setName) View.VISIBLE else View.GONE
            view?.findViewById<TextView>(R.id.tasksetName)?.text = name
            view?.findViewById<TextView>(R.id.tasksetDesc)?.visibility =
                if (setDescription) View.VISIBLE else View.GONE
            view?.findViewById<TextView>(R.id.tasksetDesc)?.text = description
            // The area group is shown only for SZ task sets. The branch below sets VISIBLE again
            // and starts the two area sums.
            view?.findViewById<LinearLayout>(R.id.areaViewGroup)?.visibility =
                if (CustomerIdentification.isAnySZTaskset()) View.VISIBLE else View.GONE

            if (CustomerIdentification.isAnySZTaskset()) {
                view?.findViewById<LinearLayout>(R.id.areaViewGroup)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.tasksetPartfieldArea)?.setText(R.string.computation_running)
                // calculate area off the sum of all the partfields
                CoroutineScope(coroutineContext).launch {
                    var area: Double = 0.0
                    withContext(Dispatchers.IO) {
                        area = AreaCalculator.calculatePartfieldAreaSum()
                    }
                    withContext(Dispatchers.Main) {
                        view?.findViewById<TextView>(R.id.tasksetPartfieldArea)?.text =
                            getFormattedArea(area)
                    }
                }

                view?.findViewById<TextView>(R.id.tasksetTaskSurfaceArea)?.setText(R.string.computation_running)
                CoroutineScope(coroutineContext).launch {
                    var area: Double = 0.0
                    withContext(Dispatchers.IO) {
                        area = AreaCalculator.calculateTaskSurfaceAreaSum()
                    }
                    withContext(Dispatchers.Main) {
                        view?.findViewById<TextView>(R.id.tasksetTaskSurfaceArea)?.text =
                            getFormattedArea(area)
                    }
                }
            }
        }
    }

    /**
     * DecimalFormat(String) uses the default locale's symbols and always gives two decimals. For
     * example, 3.5 becomes "3.50 ha", or "3,50 ha" in a German locale.
     */
    private fun getFormattedArea(area: Double): String {
        val format = DecimalFormat("0.00")
        return format.format(area) + " ha"
    }

    /**
     * The click listeners are attached whatever the enabled state. A disabled button is only
     * dimmed, and its handler explains the reason in a toast.
     */
    private fun updateButtons() {
        view?.findViewById<ImageView>(R.id.downloadIcon)?.setImageResource(
            if (isNewTasksetAnnounced)
                R.drawable.btn_download_with_alert
            else
                R.drawable.btn_download
        )
        setButtonEnabled(
            view?.findViewById<TextView>(R.id.uploadText),
            view?.findViewById<ImageView>(R.id.uploadIcon),
            view?.findViewById<View>(R.id.uploadButton),
            isUploadTasksetEnabled
        )
        setButtonEnabled(
            view?.findViewById<TextView>(R.id.downloadText),
            view?.findViewById<ImageView>(R.id.downloadIcon),
            view?.findViewById<View>(R.id.downloadButton),
            isDownloadTasksetEnabled
        )
        setButtonEnabled(
            view?.findViewById<TextView>(R.id.historyText),
            view?.findViewById<ImageView>(R.id.historyIcon),
            view?.findViewById<View>(R.id.historyButton),
            isHistoryEnabled
        )
        setButtonEnabled(
            view?.findViewById<TextView>(R.id.addText),
            view?.findViewById<ImageView>(R.id.addIcon),
            view?.findViewById<View>(R.id.addButton),
            isAddEnabled
        )
        // Add and history are forced visible, whether or not their flags allow the action.
        view?.findViewById<LinearLayout>(R.id.addButton)?.visibility = View.VISIBLE
        view?.findViewById<LinearLayout>(R.id.historyButton)?.visibility = View.VISIBLE
        view?.findViewById<LinearLayout>(R.id.addButton)?.setOnClickListener { onAddClicked() }
        view?.findViewById<LinearLayout>(R.id.downloadButton)?.setOnClickListener { onDownloadClicked() }
        view?.findViewById<LinearLayout>(R.id.historyButton)?.setOnClickListener { onHistoryClicked() }
        view?.findViewById<LinearLayout>(R.id.uploadButton)?.setOnClickListener { onUploadClicked() }
    }

    /**
     * Only the look changes: 1.0 versus 0.4 alpha, and the list selector drawable versus a flat
     * disabled colour. Clickability is left as it is.
     */
    private fun setButtonEnabled(title: TextView?, icon: ImageView?, background: View?, isEnabled: Boolean) {
        icon?.alpha = (if (isEnabled) 1f else 0.4f)
        title?.alpha = (if (isEnabled) 1f else 0.4f)

        if (isEnabled) {
            background?.background = (
                    resources.getDrawable(R.drawable.list_selector))
        } else {
            background?.setBackgroundColor(resources.getColor(R.color.disabled_list_entry))
        }
    }

    /**
     * Finishing the set also resets the task filter and the incremental-update timestamp. After
     * that, the header would show "-" as its update date.
     */
    private fun onUploadClicked() {
        if (isUploadTasksetEnabled) {
            TaskSetHandler.getInstance().finishTaskSet(null)
            DaoFactoryIsoXml.getInstanceProductive().extendedTaskDao.resetFilter()
            AppStatus.getInstance().resetLastSuccessFullIncrementalUpdate()
            dismiss()
        } else {
            Toast.makeText(context, R.string.taskset_upload_disabled, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The dialog dismisses at once. The server reply is then handled through MainActivity and
     * never through this fragment's view.
     */
    private fun onHistoryClicked() {
        if (isHistoryEnabled) {
            downloadHistoricTasksetNames()
            dismiss()
        } else {
            Toast.makeText(context, R.string.taskset_history_disabled, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * A loading dialog is broadcast first. The request is then sent with the UI blocked, using the
     * default retry interval, and its result comes back through the listener below.
     */
    private fun downloadHistoricTasksetNames() {
        AppLocalBroadcaster.broadcastShowLoadingStatusDialogIntent()
        ServerConnector.sendEventAndBlockUi(
            JSONUtils.createGettasksetHistoryListEventJSON(),
            object : ServerConnector.OnResultRecivedListener {
                override fun onSuccess(statusCodes: String, eventResult: String, eventResultList: String) {
                    val mainActivity = MainActivity.getInstance()
                    // If MainActivity no longer exists, the reply has nowhere to show a dialog, so
                    // it is dropped.
                    if (mainActivity == null) {
                        return
                    }

                    // This is a plain substring check on the raw status string. It passes whenever
                    // the quoted "0" appears anywhere in it.
                    if (statusCodes.contains(STATUS_SUCCESS)) {
                        val historicalTaskSetList: List<TaskSetInformations> =
                            parseHistoricTaskSetInformations(eventResultList)

                        // An empty history leads to an informative OK dialog, not an empty
                        // chooser.
                        if (historicalTaskSetList.isEmpty()) {
                            DialogUtil.showOkDialog(
                                mainActivity,
                                mainActivity.getString(R.string.choose_taskset_empty_list_title),
                                mainActivity.getString(R.string.choose_taskset_empty_list_message),
                                mainActivity.getString(R.string.alertOk),
                                null, false
                            )
                        } else {
                            val builder = FarmpilotDialogBuilder(MainActivity.getInstance())
                            builder.setTitle(R.string.choose_taskset_title)
                            builder.setDismissButtonDisplayed(true)
                            adapter = ChooseTaskSetAdapter(MainActivity.getInstance())
                            adapter?.data = historicalTaskSetList
                            // Picking a row loads that task set by its jobDescriptionPk, turned
                            // into a string by concatenation.
                            builder.setAdapter(
                                adapter
                            ) { dialog, position ->
                                val taskSetInformations = adapter!!.getItem(position)
                                TaskSetHandler.getInstance()
                                    .loadTaskSet("" + taskSetInformations.jobDescriptionPk)
                                dismiss()
                            }
                            builder.createWithAdaptiveSize().show()
                        }
                    } else {
                        // A non-success status shows a failure dialog and logs a warning. A
                        // transport failure, handled in onFailure, only logs.
                        DialogUtil.showOkDialog(
                            mainActivity,
                            mainActivity.getString(R.string.choose_taskset_failed_title),
                            mainActivity.getString(R.string.choose_taskset_failed_message),
                            mainActivity.getString(R.string.alertOk),
                            null, false
                        )
                        Log.w(javaClass.name, "StatusCode not 0.")
                    }
                }

                override fun onFailure(statusCodes: String, eventResult: String, eventResultList: String) {
                    Log.w(javaClass.name, "downloadHistoricTasksetNames failed!")
                }
            }, MainActivity.getInstance(), ServerConnector.DEFAULT_TIME_TO_RETRY_MS, true
        )
    }

    /**
     * Unlike a history pick, which passes a key, the download button calls loadTaskSet with null.
     */
    private fun onDownloadClicked() {
        if (isDownloadTasksetEnabled) {
            TaskSetHandler.getInstance().loadTaskSet(null)
            dismiss()
        } else {
            Toast.makeText(context, R.string.taskset_download_disabled, Toast.LENGTH_LONG).show()
        }
    }

    private fun onAddClicked() {
        if (isAddEnabled) {
            // The ad hoc dialog goes on MainActivity's fragment manager, so it stays shown after
            // this dialog dismisses.
            val dialog = CreateAdHocTaskDialog()
            dialog.show(
                MainActivity.getInstance().supportFragmentManager,
                CreateAdHocTaskDialog::class.java.name
            )
            dismiss()
        } else {
            // The toast names the reason: slave status, or otherwise one of the two preference
            // restrictions.
            if (AppStatus.getInstance().isSlave) {
                Toast.makeText(context, R.string.ad_task_disabled_for_slave, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(context, R.string.ad_task_disabled_restricted_mode, Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        /**
         * This is the literal zero including its JSON quotes, matched against the raw status text
         * in onSuccess.
         */
        const val STATUS_SUCCESS = "\"0\""

        /**
         * A null or empty input returns an empty list without calling Gson. Any other text is
         * parsed as a JSON array into an ArrayList of TaskSetInformations.
         */
        fun parseHistoricTaskSetInformations(eventResultList: String?): List<TaskSetInformations> {
            if (eventResultList == null || "" == eventResultList) {
                return ArrayList()
            } else {
                val gson = GsonBuilder().create()
                return gson.fromJson(
                    eventResultList,
                    object : TypeToken<ArrayList<TaskSetInformations?>?>() {
                    }.type
                )
            }
        }
    }
}
