/*
 * Holds one shared registry of fleet vehicles: members keyed by id, the own vehicle and the master
 * of its group, a separate map of masters, an optional list of all vehicle positions, and the
 * vehicle chosen for tracking. Setters replace whole maps instead of changing them in place, and
 * most of them then send a package-scoped broadcast so that listeners read the getters again. The
 * map-display getters filter members against preferences and app status each time they are called.
 * activate registers three broadcast receivers once, and deactivate unregisters them. The tracking
 * dialog fetches all members from the server, stores the one the user picks as tracked and
 * requests its tracking data.
 */
package de.garbenor.farmpilot.app.members

import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

import de.garbenor.farmpilot.app.AppStatus
import de.garbenor.farmpilot.app.MyApplicationContext
import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.activities.MainActivity
import de.garbenor.farmpilot.app.enums.VehicleType
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder
import de.garbenor.farmpilot.app.tasks.UpdateInformation
import de.garbenor.farmpilot.app.utils.JSONUtils
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster
import de.garbenor.farmpilot.app.utils.broadcaster.ServerConnector

/**
 * Singleton: the constructor is private, and callers use instance, which is exposed to Java as a
 * static field.
 */
class NewVehicleTrackingHandler private constructor() {

    companion object {
        /**
         * Action of the broadcast sent by broadcastVehiclesChanged; receivers must filter on this
         * exact string.
         */
        const val VEHICLE_UPDATE_INTENT = "farmpilot.vehicles.updated"

        @JvmStatic
        val instance = NewVehicleTrackingHandler()
    }

    /**
     * Set only by setMembers. It holds the last member with isOwnVehicle true, or null if no
     * member has that flag.
     */
    var ownVehicle: NewTrackedVehicle? = null
        private set
    var ownMaster: NewTrackedVehicle? = null
        private set
    private var membersById = HashMap<String, NewTrackedVehicle>()
    private var masterVehicles = HashMap<String, NewTrackedVehicle>()
    /**
     * Stays null until setAllVehiclePositions is called, and goes back to null after
     * resetAllMembersToDisplayOnMap; while null, getAllMembersToDisplayOnMap returns an empty map.
     */
    private var allMemberVehicles: MutableList<NewTrackedVehicle>? = null
    private var getVehicleTrackingDataResponseReceiver: GetVehicleTrackingDataResponseReceiver? = null
    private var superFleetMemberPositionReceiver: SuperFleetMemberPositionReceiver? = null
    private var allVehiclePositionReceiver: AllVehiclePositionReceiver? = null

    @JvmOverloads
    fun setMembers(nullableMemberList: List<NewTrackedVehicle>?, updateTimeLine: Boolean = false, updateLabel: Boolean = false) {
        // A null list counts as empty, which clears membersById and sets ownVehicle and ownMaster
        // to null; clear() relies on this.
        val members = nullableMemberList ?: ArrayList<NewTrackedVehicle>()
        var newOwnVehicle: NewTrackedVehicle? = null
        val newMembersById = HashMap<String, NewTrackedVehicle>()
        // Duplicate ids keep the last vehicle, and if several vehicles carry isOwnVehicle, the
        // last one seen becomes the own vehicle.
        for (vehicle in members) {
            newMembersById[vehicle.id] = vehicle
            if (vehicle.isOwnVehicle) {
                newOwnVehicle = vehicle
            }
        }

        ownVehicle = newOwnVehicle
        membersById = newMembersById
        // Must run after ownVehicle and membersById are replaced, because getMasterOfGroup
        // searches membersById and excludes ownVehicle through getAllMastersOfSuperfleet.
        ownMaster = getMasterOfGroup(newOwnVehicle?.groupId)

        if (updateTimeLine) {
            MainActivity.getInstance().updateTimeLine(updateLabel)
        }
        broadcastVehiclesChanged()
    }

    /**
     * When the backing field is null, the getter returns whatever the preferences handler holds.
     * The setter stores the value in preferences, clears the tracking database on null, and
     * broadcasts the change.
     */
    var trackedVehicle: NewTrackedVehicle? = null
        get() = field ?: MyApplicationContext.getSharedPreferencesHandler().getTrackedVehicle()
        set(value) {
            field = value
            MyApplicationContext.getSharedPreferencesHandler().setTrackedVehicle(value)
            if (value == null){
                DaoFactoryIsoXml.getInstanceTracking().clearDb()
            }
            broadcastVehiclesChanged()
        }

    /**
     * Stores the caller's list reference, then broadcasts.
     */
    fun setAllVehiclePositions(allVehicles: MutableList<NewTrackedVehicle>?) {
        this.allMemberVehicles = allVehicles
        broadcastVehiclesChanged()
    }

    /**
     * Skips the own vehicle and sends no broadcast. ownMaster does not use this map; it is derived
     * from membersById.
     */
    fun setMasters(nullableMemberList: List<NewTrackedVehicle>?) {
        val members = nullableMemberList ?: ArrayList<NewTrackedVehicle>()
        val newMasterVehicles = HashMap<String, NewTrackedVehicle>()
        for (vehicle in members) {
            if (!vehicle.isOwnVehicle) {
                newMasterVehicles[vehicle.id] = vehicle
            }
        }
        masterVehicles = newMasterVehicles
    }

    /**
     * Returns the first master in HashMap iteration order whose fleet contains groupId. If several
     * masters match, which one is returned is not defined.
     */
    fun getMasterOfGroup(groupId: String?): NewTrackedVehicle? {
        if (groupId == null) {
            return null
        }

        return getAllMastersOfSuperfleet().values.find { it.isMemberOfFleet(groupId) }
    }

    /**
     * The tracking database is cleared on every call, while the null checks make sure each
     * receiver is registered only once across repeated calls.
     */
    fun activate() {
        DaoFactoryIsoXml.getInstanceTracking().clearDb()

        if (getVehicleTrackingDataResponseReceiver == null) {
            getVehicleTrackingDataResponseReceiver = GetVehicleTrackingDataResponseReceiver()
            // The action strings must match the ones used by whatever sends these responses.
            val filter = IntentFilter("farmpilot.Getvehicletrackingdata.received.intent")
            MyApplicationContext.getInstance().registerReceiver(getVehicleTrackingDataResponseReceiver, filter)
        }
        if (superFleetMemberPositionReceiver == null) {
            superFleetMemberPositionReceiver = SuperFleetMemberPositionReceiver()
            val filter = IntentFilter("farmpilot.getmemberposition.received.intent")
            MyApplicationContext.getInstance().registerReceiver(superFleetMemberPositionReceiver, filter)
        }
        if (allVehiclePositionReceiver == null) {
            allVehiclePositionReceiver = AllVehiclePositionReceiver()
            val filter = IntentFilter("farmpilot.getallmemberposition.received.intent")
            MyApplicationContext.getInstance().registerReceiver(allVehiclePositionReceiver, filter)
        }
    }

    /**
     * Setting each field back to null lets a later activate register a fresh receiver.
     */
    fun deactivate() {
        if (getVehicleTrackingDataResponseReceiver != null) {
            MyApplicationContext.getInstance().unregisterReceiver(getVehicleTrackingDataResponseReceiver)
            getVehicleTrackingDataResponseReceiver = null
        }
        if (superFleetMemberPositionReceiver != null) {
            MyApplicationContext.getInstance().unregisterReceiver(superFleetMemberPositionReceiver)
            superFleetMemberPositionReceiver = null
        }
        if (allVehiclePositionReceiver != null) {
            MyApplicationContext.getInstance().unregisterReceiver(allVehiclePositionReceiver)
            allVehiclePositionReceiver = null
        }

    }

    /**
     * Returns an empty map while ownVehicle is null. The own vehicle is excluded by comparing ids,
     * not by its isOwnVehicle flag.
     */
    fun getFleetMembersWithoutOwn(): HashMap<String, NewTrackedVehicle> {
        val outList = HashMap<String, NewTrackedVehicle>()
        for (vehicle in membersById.values) {
            if (ownVehicle != null && vehicle.isMemberOfSameFleet(ownVehicle!!)) {
                if (vehicle.id != ownVehicle?.id) {
                    outList[vehicle.id] = vehicle
                }
            }
        }

        return outList
    }

    /**
     * Returns the internal map itself, so changes made by a caller alter the handler's state.
     * Because setMasters swaps in a new map, a map obtained earlier does not show later updates.
     */
    fun getMasterFleetMembersWithoutOwn(): HashMap<String, NewTrackedVehicle> {
        return masterVehicles
    }

    /**
     * Returns vehicles from the all-positions list whose ids are not already in
     * getMembersToDisplayOnMap, so a vehicle shown as a member is not returned a second time.
     */
    fun getAllMembersToDisplayOnMap(): HashMap<String, NewTrackedVehicle>{
        val membersToDisplayOnMap = getMembersToDisplayOnMap()
        val out = HashMap<String, NewTrackedVehicle>()
        if (allMemberVehicles != null){
            for (vehicle in allMemberVehicles!!){
                if (!membersToDisplayOnMap.containsKey(vehicle.id)){
                    out[vehicle.id] = vehicle
                }
            }
        }

        return out
    }

    fun getMembersToDisplayOnMap(): HashMap<String, NewTrackedVehicle> {
        val out = HashMap<String, NewTrackedVehicle>()
        val selectedTaskSet = AppStatus.getInstance().taskSetId

        // Preferences and app status are read once per call and passed to the per-vehicle check.
        val showSlaves = MyApplicationContext.getSharedPreferencesHandler().isShowSlaveVehicles
        val showNearbySlaveVehiclesOfSuperfleet = MyApplicationContext.getSharedPreferencesHandler().isShowNearbySlavesOfSuperfleet
        val showMasterVehiclesOfSuperfleet = MyApplicationContext.getSharedPreferencesHandler().isShowMasterOfSuperfleet
        val isPPKMember = AppStatus.getInstance().isProcessMember
        val isMaster = AppStatus.getInstance().isMaster

        for (vehicle in membersById.values) {
            if (isMemberToDisplayOnMap(showSlaves, showNearbySlaveVehiclesOfSuperfleet, showMasterVehiclesOfSuperfleet,
                            vehicle, isPPKMember, isMaster)) {
                out[vehicle.id] = vehicle
            }
        }

        return out
    }

    fun resetAllMembersToDisplayOnMap() {
        allMemberVehicles = null
    }

    // A member is shown if any of the display rules applies, but never the own vehicle
    private fun isMemberToDisplayOnMap(showSlaves: Boolean, showNearbySlaveVehiclesOfSuperfleet: Boolean,
                               showMasterVehiclesOfSuperfleet: Boolean, member: NewTrackedVehicle,
                               isPPKMember: Boolean, isMaster: Boolean): Boolean {
        // A TRACKED vehicle passes from the start, and while ownVehicle is null every member
        // passes. The remaining rules can only add members, and the last step can only remove the
        // own vehicle.
        var pass = member.vehicleType == VehicleType.TRACKED

        pass = ownVehicle == null || pass
        val memberOfSameFleet = member.isMemberOfSameFleet(ownVehicle)
        pass = pass || (showSlaves && memberOfSameFleet && member.vehicleType == VehicleType.SLAVE_TO_REF1)
        pass = pass || (showMasterVehiclesOfSuperfleet && member.isMaster)
        pass = pass || (member.isMaster && memberOfSameFleet)
        // The radius is multiplied by 1000 before it is compared with distToOwnVehicle: with a
        // radius of 5, a non-master member at 4200 passes when the nearby preference is on, and
        // one at 5000 fails because the comparison is strict.
        val radius = MyApplicationContext.getSharedPreferencesHandler().radiusForNearbyFleetMembers
        pass = pass || (showNearbySlaveVehiclesOfSuperfleet && member.distToOwnVehicle <
                radius * 1000.0 && !member.isMaster)
        pass = pass || (isMaster && member.isMaster)
        pass = pass || (isPPKMember && member.isMaster)
        pass = pass && !member.isOwnVehicle

        return pass
    }

    /**
     * Uses <= instead of the strict < in the display rule, so a vehicle exactly on the limit
     * counts as nearby here. Masters are not filtered out.
     */
    fun getNearbySuperFleetMembers(): HashMap<String, NewTrackedVehicle> {
        val members = HashMap<String, NewTrackedVehicle>()
        val radius = MyApplicationContext.getSharedPreferencesHandler().radiusForNearbyFleetMembers * 1000
        for (otherVehicle in membersById.values) {
            if (!otherVehicle.isSameVehicle(ownVehicle)) {
                if (otherVehicle.distToOwnVehicle <= radius) {
                    members[otherVehicle.id] = otherVehicle
                }
            }
        }

        return members
    }

    /**
     * Filters on the isOwnVehicle flag, unlike getFleetMembersWithoutOwn, which compares ids.
     */
    fun getMembersWithoutOwn(): MutableList<NewTrackedVehicle> {
        return membersById.values.filter { !it.isOwnVehicle }.toMutableList()
    }

    /**
     * Leaves out the own vehicle even when it is a master, so getMasterOfGroup never returns the
     * device's own vehicle.
     */
    fun getAllMastersOfSuperfleet(): HashMap<String, NewTrackedVehicle> {
        val out = HashMap<String, NewTrackedVehicle>()
        for (vehicle in membersById.values) {
            if (vehicle.isMaster && !vehicle.isSameVehicle(ownVehicle)) {
                out[vehicle.id] = vehicle
            }
        }
        return out
    }

    fun broadcastVehiclesChanged() {
        val intent = Intent()
        intent.action = VEHICLE_UPDATE_INTENT
        // Restricting the broadcast to the app package keeps it from reaching other apps.
        intent.setPackage("de.garbenor.farmpilot.app")
        MyApplicationContext.getInstance().sendBroadcast(intent)
    }

    /**
     * Goes through the trackedVehicle setter, so preferences and the tracking database are cleared
     * and a broadcast is sent.
     */
    fun stopVehicleTracking() {
        this.trackedVehicle = null
    }

    /**
     * Shows the loading dialog first; on success the private overload hides it. A status string
     * without a quoted "0", or a failure, is only logged.
     */
    fun showVehicleTrackingDialog() {
        AppLocalBroadcaster.broadcastShowLoadingStatusDialogIntent()
        ServerConnector.sendEventAndBlockUi(JSONUtils.createGetAllMemberEventJson(),
                object : ServerConnector.OnResultRecivedListener {
                    override fun onSuccess(statuscodes: String, eventResult: String, eventResultList: String) {
                        if (statuscodes.contains("\"0\"")) {
                            val vehicleList = VehicleUtils.getVehicleListFromEventResultList(eventResultList, true)
                            this@NewVehicleTrackingHandler.showVehicleTrackingDialog(vehicleList)
                        } else {
                            Log.w(javaClass.name, "StatusCode not 0.")
                        }
                    }

                    override fun onFailure(statuscodes: String?, eventResult: String?, eventResultList: String?) {
                        Log.w(javaClass.name, "getAllMembers Failed!")
                    }
                }, MainActivity.getInstance(), ServerConnector.DEFAULT_TIME_TO_RETRY_MS, true)
    }

    /**
     * Hides the loading indicator before the foreground check, so it disappears even when no
     * dialog is shown.
     */
    private fun showVehicleTrackingDialog(vehicleList: List<VehicleInfo>) {
        AppLocalBroadcaster.broadcastHideLoadingStatusDialogIntent()
        val mainActivity = MainActivity.getInstance()
        if (mainActivity != null && mainActivity.isInForground) {
            val builder = FarmpilotDialogBuilder(mainActivity)
            builder.setTitle(R.string.terminal_choose_title)

            if (vehicleList.isEmpty()) {
                builder.setMessage(R.string.terminal_choose_no_terminal)
            } else {
                val adapter = SelectTerminalArrayAdapter(MainActivity.getInstance(), vehicleList)

                builder.setAdapter(adapter, DialogInterface.OnClickListener { dialog, item ->
                    val vehicle = vehicleList[item]

                    // vehicleType is set after the setter has already stored and broadcast the
                    // vehicle.
                    this.trackedVehicle = NewTrackedVehicle(vehicle)
                    trackedVehicle?.vehicleType = VehicleType.TRACKED

                    // Asks for tracking data of the chosen vehicle's terminal by its GUID, then
                    // switches to the task map.
                    AppToServiceBroadcaster.getVehicleTrackingData(vehicle.terminalGUId)
                    AppLocalBroadcaster.broadcastHideLoadingStatusDialogIntent()
                    mainActivity.switchToTaskMap()
                })
            }

            builder.setDismissButtonDisplayed(true)

            // Stop clears the tracked vehicle through the setter and sends a tasks-changed event
            // marked as a successful tracking update.
            builder.addButton(R.string.ve_stop, DialogInterface.OnClickListener { dialog, which ->
                trackedVehicle = null
                val information = UpdateInformation()
                information.status = UpdateInformation.UpdateStatus.SUCCESS
                information.isTrackingUpdate = true
                AppLocalBroadcaster.broadcastTasksChanged(information)
                dialog.dismiss()
            })

            val dialog = builder.createWithAdaptiveSize()
            dialog.show()
        }
    }

    /**
     * Sends two broadcasts, one from setMembers and one from the trackedVehicle setter.
     * masterVehicles and allMemberVehicles are left unchanged.
     */
    fun clear() {
        setMembers(null)
        trackedVehicle = null
    }
}
