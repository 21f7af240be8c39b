/*
 * Feeds a timeline list that interleaves arriving and leaving vehicles: even positions take the
 * next arriving vehicle and odd positions the next leaving one, so each pair of positions pairs
 * one of each. setMembers stores the full lists and refreshVisibleMember derives the visible lists
 * from them, and getItemCount and binding read only the visible lists. Binding colours each cell
 * by direction and by whether it is the own vehicle, sets margins, load and connection icons, and
 * shows the last message sent to the vehicle if it is recent. Slots past the end of the shorter
 * list are bound as invisible cells with no click handling.
 */
package de.garbenor.farmpilot.app.activities

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.garbenor.farmpilot.app.MyApplicationContext
import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.enums.VehicleConnectionStatus
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml
import de.garbenor.farmpilot.app.greendao.extended.ExtendedMessageDao
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.Message
import de.garbenor.farmpilot.app.members.Direction
import de.garbenor.farmpilot.app.members.NewTrackedVehicle
import de.garbenor.farmpilot.app.members.NewVehicleTrackingHandler
import de.garbenor.farmpilot.app.members.VehicleInfo
import de.garbenor.farmpilot.app.settings.SharedPreferencesHandler
import de.garbenor.farmpilot.app.utils.AndroidUtils
import de.garbenor.farmpilot.app.utils.visibleIf

class TimeLineRecyclerViewAdapter(
    private val context: Context,
    private val onItemClickedCallback: OnItemClickedCallback
) : RecyclerView.Adapter<TimeLineRecyclerViewAdapter.ViewHolder>() {

    /**
     * The "all" lists hold what setMembers received, and the "visible" lists hold those after the
     * hide-inactive filter; only the visible lists decide positions and item count.
     */
    private var allMembersArriving: List<NewTrackedVehicle> = ArrayList()
    private var visibleMembersArriving: List<NewTrackedVehicle> = ArrayList()
    private var allMembersLeaving: List<NewTrackedVehicle> = ArrayList()
    private var visibleMembersLeaving: List<NewTrackedVehicle> = ArrayList()
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    private val messageDao: ExtendedMessageDao =
        DaoFactoryDeviceMemoryXml.getInstanceProductive().extendedMessageDao
    /**
     * Computed once from the construction context; the 4 dp value is half of it, used as the gap
     * next to the neighbouring cell.
     */
    private var dp8inpixel: Float = AndroidUtils.convertDpToPixel(8f, context)
    private var dp4inpixel: Float = dp8inpixel / 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = layoutInflater.inflate(R.layout.timeline_entry, parent, false)
        return ViewHolder(view)
    }

    /**
     * A null vehicle means this position is padding for the shorter list.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val vehicle = getVehicleByPosition(position)

        vehicle?.let {
            holder.container.visibility = View.VISIBLE
            holder.vehicleName.text = vehicle.name
            holder.vehicleDuration.text =
                vehicle.getDurationAsString() + " / " + vehicle.getDistanceAsString()
            holder.gpsInformation.text = "+-" + vehicle.gpsAccuracy + " m"
            val layoutParams: ViewGroup.LayoutParams = holder.container.layoutParams
            // The cast needs the list to be laid out by a GridLayoutManager, and it throws
            // ClassCastException under any other layout manager.
            val params = layoutParams as GridLayoutManager.LayoutParams
            val extendedMessage: Message? = messageDao.getLastMessageSendTo(vehicle.id)
            // A message counts only if it was created no more than five hours ago; a message from
            // six hours ago falls to the else branch and hides the text.
            if (extendedMessage != null
                && extendedMessage.creationDate + SHOWN_MESSAGES_MAX_SEND_AGO >= System.currentTimeMillis()
            ) {
                // A recent message that is null or blank still leaves the view hidden.
                holder.lastMessage.visibleIf(!extendedMessage.message.isNullOrBlank())
                holder.lastMessage.text = extendedMessage.message
            } else {
                holder.lastMessage.visibility = View.GONE
            }

            // Any direction other than ARRIVING gets the leaving colours and margins.
            if (vehicle.direction == Direction.ARRIVING) {
                // The own vehicle is recognised by name, so another vehicle with the same name
                // gets the same highlight.
                if (NewVehicleTrackingHandler.instance.ownVehicle != null && vehicle.name == NewVehicleTrackingHandler.instance.ownVehicle!!.name) {
                    holder.container.setBackgroundColor(
                        ContextCompat.getColor(
                            this.context,
                            R.color.fp_green_lighter
                        )
                    )
                } else {
                    holder.container.setBackgroundColor(
                        ContextCompat.getColor(
                            this.context,
                            R.color.fp_green_light
                        )
                    )
                }
                // Arriving cells get 4 dp on the right and leaving cells 4 dp on the left, so
                // neighbouring cells sit 8 dp apart, and both get 8 dp below.
                params.setMargins(0, 0, dp4inpixel.toInt(), dp8inpixel.toInt())
                holder.container.layoutParams = params
            } else {
                if (NewVehicleTrackingHandler.instance.ownVehicle != null && vehicle.name == NewVehicleTrackingHandler.instance.ownVehicle!!.name) {
                    holder.container.setBackgroundColor(
                        ContextCompat.getColor(
                            this.context,
                            R.color.fp_red_light
                        )
                    )
                } else {
                    holder.container.setBackgroundColor(
                        ContextCompat.getColor(
                            this.context,
                            R.color.lockScreenDataTransferDisable
                        )
                    )
                }
                params.setMargins(dp4inpixel.toInt(), 0, 0, dp8inpixel.toInt())
                holder.container.layoutParams = params
            }
            when (vehicle.loadingStatus) {
                SharedPreferencesHandler.VehicleLoadingStatus.EMPTY -> {
                    holder.loadStatus.setImageResource(R.drawable.empty_truck)
                }
                SharedPreferencesHandler.VehicleLoadingStatus.FULL -> {
                    holder.loadStatus.setImageResource(R.drawable.full_truck)
                }
                SharedPreferencesHandler.VehicleLoadingStatus.BREAK -> {
                    holder.loadStatus.setImageResource(R.drawable.parking)
                }
                else -> {
                }
            }

            // INACTIVE and UNKNOWN show the same offline icon; only CONNECTED gets the GPS icon.
            when (vehicle.communicationStatus) {
                VehicleConnectionStatus.CONNECTED -> {
                    holder.connectionStatus.setImageResource(R.drawable.ic_crosshairs_gps_black)
                    holder.connectionStatus.visibility = View.VISIBLE
                }
                VehicleConnectionStatus.DISCONNECTED -> {
                    holder.connectionStatus.setImageResource(R.drawable.ic_disconnected_warning)
                    holder.connectionStatus.visibility = View.VISIBLE
                }
                VehicleConnectionStatus.INACTIVE -> {
                    holder.connectionStatus.setImageResource(R.drawable.ic_offline_warning)
                    holder.connectionStatus.visibility = View.VISIBLE
                }
                VehicleConnectionStatus.UNKNOWN -> {
                    holder.connectionStatus.setImageResource(R.drawable.ic_offline_warning)
                    holder.connectionStatus.visibility = View.VISIBLE
                }
                else -> {
                }
            }

            // Each click builds a new VehicleInfo from the bound vehicle and passes it to the
            // callback.
            holder.container.setOnClickListener { view: View? ->
                onItemClickedCallback.onItemClicked(
                    VehicleInfo(vehicle)
                )
            }
        } ?: run {
            // INVISIBLE keeps the cell's space, unlike GONE. Clearing the listener stops a
            // recycled holder from reporting the vehicle it showed before.
            holder.container.visibility = View.INVISIBLE
            holder.container.setOnClickListener(null)
        }

    }

    override fun getItemCount(): Int {
        // Twice the longer visible list. For example, 3 arriving and 1 leaving give 6 positions,
        // and positions 3 and 5 then resolve to null.
        return (if (visibleMembersArriving.size > visibleMembersLeaving.size) visibleMembersArriving.size else visibleMembersLeaving.size) * 2
    }

    private fun getVehicleByPosition(position: Int): NewTrackedVehicle? {
        // Position 4 is even and maps to arriving index 2. Position 5 maps to leaving index (5 -
        // 1) / 2 = 2, which is null when fewer than three vehicles are leaving.
        if (position % 2 == 0) {
            val index = position / 2
            return if (index >= visibleMembersArriving.size) null else visibleMembersArriving[index]
        }

        val index = (position - 1) / 2
        return if (index >= visibleMembersLeaving.size) null else visibleMembersLeaving[index]
    }

    /**
     * Looks up the entry's views once per inflated layout so that binding can reuse them.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var vehicleName: TextView = itemView.findViewById(R.id.vehicleName)
        var vehicleDuration: TextView = itemView.findViewById(R.id.vehicleDuration)
        var container: LinearLayout = itemView.findViewById(R.id.container)
        var gpsInformation: TextView = itemView.findViewById(R.id.gpsInformation)
        var loadStatus: ImageView = itemView.findViewById(R.id.imageView_loadStatus)
        var connectionStatus: ImageView = itemView.findViewById(R.id.connectionStatusWarning)
        var lastMessage: TextView = itemView.findViewById(R.id.lastMessage)

    }

    /**
     * Only DISCONNECTED vehicles are removed; INACTIVE and UNKNOWN stay visible. No notify call is
     * made here, so the caller must trigger a redraw after it.
     */
    fun refreshVisibleMember() {
        val hideInactiveVehicles: Boolean =
            MyApplicationContext.getSharedPreferencesHandler().isHideInactiveVehicles
        // With the preference off, the visible list is the same list object as the full list.
        visibleMembersArriving = if (hideInactiveVehicles) { // Remove disconnected cars
            allMembersArriving.filter { m -> m.communicationStatus != VehicleConnectionStatus.DISCONNECTED }
        } else {
            // Display every car
            allMembersArriving
        }
        visibleMembersLeaving = if (hideInactiveVehicles) { // Remove disconnected cars
            allMembersLeaving.filter { m -> m.communicationStatus != VehicleConnectionStatus.DISCONNECTED }
        } else {
            // Display every car
            allMembersLeaving
        }
    }

    /**
     * A null list counts as empty, so one direction can be cleared alone while the other column
     * stays filled.
     */
    fun setMembers(membersArriving: List<NewTrackedVehicle>?, membersLeaving: List<NewTrackedVehicle>?) {
        allMembersArriving = membersArriving ?: emptyList()
        allMembersLeaving = membersLeaving ?: emptyList()
        refreshVisibleMember()
    }

    interface OnItemClickedCallback {
        /**
         * The adapter always passes a non-null VehicleInfo, even though the parameter allows null.
         */
        fun onItemClicked(vehicleInfo: VehicleInfo?)
    }

    companion object {
        /**
         * Five hours in milliseconds: 5 × 60 × 60 × 1000 = 18,000,000.
         */
        private const val SHOWN_MESSAGES_MAX_SEND_AGO = 5 * 60 * 60 * 1000
    }
}
