/*
 * Shows a vehicle's past jobs, parsed from a JSON string in the fragment arguments, as a list with
 * the newest first. Tapping a job sends a server request for that job's positions. On success, it
 * stores one VehiclePositionHistory header and one PositionHistoryPoint per returned location,
 * then closes the dialog. The arguments set by newInstance are read both when the view is built
 * and later inside the server callback.
 */
package de.garbenor.farmpilot.app.tasks

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.activities.MainActivity
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PositionHistoryPoint
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.VehiclePositionHistory
import de.garbenor.farmpilot.app.messages.FarmpilotDialogFragment
import de.garbenor.farmpilot.app.utils.JSONUtils
import de.garbenor.farmpilot.app.utils.broadcaster.ServerConnector

class LocationHistoryDialog : FarmpilotDialogFragment() {

    init {
        isAdaptiveLayout = true
        setDismissButtonDisplayed(true)
    }

    override fun onResume() {
        super.onResume()
        // Size the dialog relative to the screen
        val dialog = dialog
        val params = dialog?.window?.attributes
        val displayMetrics = DisplayMetrics()
        val wm = activity?.windowManager
        val d = wm?.defaultDisplay

        d?.getMetrics(displayMetrics)
        val deviceHeight = displayMetrics.heightPixels
        val deviceWidth = displayMetrics.widthPixels
        // Sizes the window from the display: a 1920 by 1080 pixel display gives 1536 pixels of
        // height (0.80) and 1026 pixels of width (0.95).
        params?.height = (deviceHeight * 0.80).toInt()
        params?.width = (deviceWidth * 0.95).toInt()
        dialog?.window?.attributes = params
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent; customView is assigned and its recycler view configured
        // before super.onCreateView is called at the end.
        customView = inflater.inflate(R.layout.simple_recycler_view, null, false)
        setTitle(getString(R.string.vehicle_location_history_dialog_title))
        val eventResultList = getLocationHistoryJobs(arguments?.getString(ARG_EVENT_RESULT_LIST))
        // The adapter and layout manager are only attached when a context exists; the click
        // handler is passed as a function reference.
        context?.let {
            customView.findViewById<RecyclerView>(R.id.recyclerView).adapter = LocationHistoryAdapter(it, eventResultList, ::onLocationHistoryJobClicked)
            customView.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(it)
        }

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Returns an empty list when the string is null, empty or exactly "[[]]"; otherwise Gson
     * parses it as a list of jobs.
     */
    private fun getLocationHistoryJobs(eventResultList: String?): ArrayList<LocationHistoryJob> {
        var locationHistoryJobs = ArrayList<LocationHistoryJob>()
        if(!eventResultList.isNullOrEmpty() && eventResultList != "[[]]") {
            var gson = Gson()
            val listType = object : TypeToken<ArrayList<LocationHistoryJob>>() {}.type
            locationHistoryJobs = gson.fromJson(eventResultList, listType)
        }
        // Newest jobs come first: start times 100, 300 and 200 end up ordered 300, 200, 100.
        if(locationHistoryJobs.size > 1) locationHistoryJobs.sortByDescending { it.jobStartTime }
        return locationHistoryJobs
    }

    private fun onLocationHistoryJobClicked(item: LocationHistoryJob) {
        // Requests the position history for the tapped job, identified by its jobPk and
        // terminalGUId; the UI stays blocked until a result arrives.
        ServerConnector.sendEventAndBlockUi(JSONUtils.createGetHistoryByJob(item.jobPk, item.terminalGUId),
                object : ServerConnector.OnResultRecivedListener {
                    override fun onSuccess(statuscodes: String?, eventResult: String?, eventResultList: String?) {
                        // The response can arrive after the dialog's view is gone, so nothing is
                        // stored or shown then.
                        if (this@LocationHistoryDialog.view == null)
                            return

                        val locationHistories = getLocationHistories(eventResultList)
                        val vehiclePositionHistory = VehiclePositionHistory()

                        vehiclePositionHistory.jobPK = item.jobPk
                        vehiclePositionHistory.taskIdRef = arguments!!.getString(ARG_TASK_ID)
                        vehiclePositionHistory.vehicleId = item.vehicleId
                        vehiclePositionHistory.vehicleName = item.vehicleName

                        // The header row is inserted before the points, because every point takes
                        // its link id from the dao's positionHistory afterwards.
                        DaoFactoryIsoXml.getInstanceProductive().extendedVehiclePositionHistoryPointDao.insertOrReplace(vehiclePositionHistory)
                        val positionHistory = DaoFactoryIsoXml.getInstanceProductive().extendedVehiclePositionHistoryPointDao.positionHistory
                        val positionHistoryPoints = ArrayList<PositionHistoryPoint>()
                        // The list index becomes sequenceNumber, so the points keep the order in
                        // which the server returned them.
                        for ((index, location) in locationHistories.withIndex()) {
                            val historyPoint = PositionHistoryPoint()
                            // pointLatLong holds latitude and longitude separated by a comma; a
                            // part that is not a number becomes null instead of throwing.
                            historyPoint.latitude = location.pointLatLong.split(",")[0].toDoubleOrNull()
                            historyPoint.longitude = location.pointLatLong.split(",")[1].toDoubleOrNull()
                            historyPoint.sequenceNumber = index
                            historyPoint.taskIdRef = arguments!!.getString(ARG_TASK_ID)
                            historyPoint.setVehicleLocationHistoryId(positionHistory.get_id())
                            positionHistoryPoints.add(historyPoint)
                        }
                        // All points are written in one batch after the loop.
                        DaoFactoryIsoXml.getInstanceProductive().extendedPositionHistoryPointDao.insertOrReplace(positionHistoryPoints)

                        Toast.makeText(context, getString(R.string.vehicle_location_history_download_success_toast), Toast.LENGTH_SHORT).show()
                        // Dismisses only after both inserts, so a successful download closes the
                        // dialog.
                        this@LocationHistoryDialog.dismiss()
                    }

                    // On failure the dialog stays open, so another job can be tried.
                    override fun onFailure(statuscodes: String?, eventResult: String?, eventResultList: String?) {
                        Toast.makeText(context, getString(R.string.vehicle_location_history_download_failed_toast), Toast.LENGTH_LONG).show()
                    }
                }, MainActivity.getInstance(), ServerConnector.DEFAULT_TIME_TO_RETRY_MS, true)
    }

    /**
     * Uses the same rules for empty input as getLocationHistoryJobs but keeps the server order
     * without sorting.
     */
    private fun getLocationHistories(eventResultList: String?): List<LocationHistory> {
        var locationHistories = emptyList<LocationHistory>()
        if(!eventResultList.isNullOrEmpty() && eventResultList != "[[]]") {
            var gson = Gson()
            val listType = object : TypeToken<ArrayList<LocationHistory>>() {}.type
            locationHistories = gson.fromJson(eventResultList, listType)
        }
        return locationHistories
    }

    /**
     * Field names must match the JSON keys of the server's job list for Gson to fill them.
     */
    data class LocationHistoryJob(val partFieldName: String, val partFieldId: String, val jobPk: String, val terminalGUId: String, val vehicleId: String, val jobStartTime: Long, val jobEndTime: Long, val vehicleName: String)

    data class LocationHistory(val setId: String, val jobId: String, val pointLatLong: String, val measurementTime: Long)

    companion object {

        @JvmStatic
        fun newInstance(taskId: String, partfieldId: String, eventResultList: String?): LocationHistoryDialog {
            val args = Bundle()
            args.putString(ARG_TASK_ID, taskId)
            args.putString(ARG_PARTFIELD_ID, partfieldId)
            args.putString(ARG_EVENT_RESULT_LIST, eventResultList)
            val fragment = LocationHistoryDialog()
            fragment.arguments = args
            return fragment
        }

        private const val ARG_TASK_ID = "ARG_TASK_ID"
        private const val ARG_PARTFIELD_ID = "ARG_PARTFIELD_ID"
        private const val ARG_EVENT_RESULT_LIST = "ARG_EVENT_RESULT_LIST"
    }
}
