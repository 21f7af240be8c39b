/*
 * Supplies the rows of an overflow popup list. Each enum entry bundles an id, lambdas that pick
 * its icon and title, and a click action that calls into MainActivity or opens a dialog fragment.
 * The set of rows is fixed when the adapter is built, and the vehicle and night-mode rows appear
 * only if their conditions hold at that moment. Icons and titles are re-read from app state each
 * time a row is bound. getView recycles rows through a view holder kept in the view's tag, and
 * every click first notifies the caller's callback and then runs the entry's own action.
 */
package de.garbenor.farmpilot.app.navigation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import de.garbenor.farmpilot.app.AppStatus
import de.garbenor.farmpilot.app.MyApplicationContext
import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.activities.MainActivity
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml
import de.garbenor.farmpilot.app.images.ImageUtils
import de.garbenor.farmpilot.app.map.kml.KmlManagementFragment
import de.garbenor.farmpilot.app.tasks.TaskSetManagementFragment

class OverflowPopupAdapter(
    val onItemClickCallback: OnOverflowPopupItemClickedCallback
) : BaseAdapter() {

    /**
     * Built once per adapter instance, so the vehicle-change preference and the phone check are
     * read only here; a later change shows up only in a newly created adapter. The order of the
     * calls is the display order.
     */
    val allItems: List<OverflowPopupItems> = mutableListOf<OverflowPopupItems>().apply {
        clear()
        addIf(OverflowPopupItems.FILTER, true)
        addIf(OverflowPopupItems.TASKSETS, true)
        addIf(OverflowPopupItems.MAP_MODES, true)
        addIf(OverflowPopupItems.MAP_LAYERS, true)
        addIf(OverflowPopupItems.CAMERA, true)
        addIf(OverflowPopupItems.CONNECT_VEHICLE, MyApplicationContext.getSharedPreferencesHandler().isVehicleChangeAllowed)
        addIf(OverflowPopupItems.NIGHT_MODE, AppStatus.getInstance().isPhone)
    }

    /**
     * The ids run from 0 to 6 without gaps. This matters because getItemViewType returns them, and
     * a ListView requires every view type to be below getViewTypeCount, which is 7 here.
     */
    enum class OverflowPopupItems(
        val id: Int,
        val getDrawableRes: () -> Int,
        val getTitleRes: () -> Int,
        val isArrowVisible: Boolean,
        val isEnabled: Boolean,
        val onClick: (view: View) -> Unit
    ) {
        /**
         * The icon switches to the set-filter variant whenever the task DAO holds a non-null
         * filter, evaluated each time the row is bound.
         */
        FILTER(
            id = 0,
            getDrawableRes = { if (DaoFactoryIsoXml.getInstanceProductive().extendedTaskDao.filter == null) R.drawable.ic_filter else R.drawable.ic_filter_set },
            getTitleRes = { R.string.overflow_filter },
            isArrowVisible = false,
            isEnabled = true,
            onClick = { MainActivity.getInstance().toggleFilterDialog() }
        ),
        /**
         * Shows the alert variant of the icon while the app status reports a task set download as
         * available.
         */
        TASKSETS(
            id = 1,
            getDrawableRes = { if (MyApplicationContext.getInstance().status.isTaskSetDownloadAvailable) R.drawable.btn_upload_download_with_alert else R.drawable.btn_upload_download },
            getTitleRes = { R.string.overflow_manage_taskset },
            isArrowVisible = false,
            isEnabled = true,
            onClick = {
                TaskSetManagementFragment().show(
                    MainActivity.getInstance().supportFragmentManager,
                    TaskSetManagementFragment::class.java.name
                )
            }
        ),
        MAP_MODES(
            id = 2,
            getDrawableRes = { R.drawable.ic_map },
            getTitleRes = { R.string.overflow_map_mode },
            isArrowVisible = false,
            isEnabled = true,
            onClick = { MainActivity.getInstance().openMapModeDialog() }
        ),
        MAP_LAYERS(
            id = 3,
            getDrawableRes = { R.drawable.ic_map_layers },
            getTitleRes = { R.string.overflow_map_layer },
            isArrowVisible = false,
            isEnabled = true,
            onClick = {
                KmlManagementFragment().show(
                    MainActivity.getInstance().supportFragmentManager,
                    KmlManagementFragment::class.java.name
                )
            }
        ),
        /**
         * captureImage receives the active task's idRef, or null when there is no active task.
         */
        CAMERA(
            id = 4,
            getDrawableRes = { R.drawable.btn_photo_darkblue_menu },
            getTitleRes = { R.string.overflow_camera },
            isArrowVisible = false,
            isEnabled = true,
            onClick = {
                val activeTask = DaoFactoryIsoXml.getInstanceProductive().extendedTaskDao.activeTask
                ImageUtils.captureImage(MainActivity.getInstance(), activeTask?.idRef)
            }
        ),
        CONNECT_VEHICLE(
            id = 5,
            getDrawableRes = { R.drawable.ic_vehicle },
            getTitleRes = { R.string.overflow_connect_vehicle },
            isArrowVisible = false,
            isEnabled = true,
            onClick = { MainActivity.getInstance().onConnectVehicleClicked() }
        ),
        /**
         * The title depends on the current preference: the day-mode string while the task list
         * night mode is set, the night-mode string otherwise.
         */
        NIGHT_MODE(
            id = 6,
            getDrawableRes = { R.drawable.ic_action_night_mode },
            getTitleRes = {
                if (MyApplicationContext.getSharedPreferencesHandler().isTaskListNightMode) {
                    R.string.day_mode
                } else {
                    R.string.night_mode
                }
            },
            isArrowVisible = false,
            isEnabled = true,
            onClick = { MainActivity.getInstance().changeNightMode() }
        )
    }

    /**
     * Uses the entry's fixed id rather than its position, so a row keeps its type even when
     * optional entries before it are left out.
     */
    override fun getItemViewType(position: Int): Int {
        return allItems[position].id
    }

    override fun getViewTypeCount(): Int {
        return OverflowPopupItems.values().size
    }

    /**
     * Holds the inflated row and looks up the arrow, title and icon views again on every bind.
     */
    inner class OverflowViewHolder(val view: View) {
        fun bind(item: OverflowPopupItems) {
            if (item.isArrowVisible) {
                view.findViewById<ImageView>(R.id.arrow).visibility = View.VISIBLE
            } else {
                view.findViewById<ImageView>(R.id.arrow).visibility = View.GONE
            }
            // The title and icon lambdas run here, so each bind reflects the filter, download and
            // night-mode state at that moment.
            view.findViewById<TextView>(R.id.title).setText(item.getTitleRes())
            view.findViewById<ImageView>(R.id.icon).setImageResource(item.getDrawableRes())
            if (item.isEnabled) {
                view.findViewById<ImageView>(R.id.icon).alpha = 1f
                view.findViewById<TextView>(R.id.title).alpha = 1f
                // The adapter's callback is notified before the entry's action runs, with the
                // clicked row view passed on to the action.
                view.setOnClickListener {
                    onItemClickCallback.onItemClicked()
                    item.onClick.invoke(it)
                }
            } else {
                view.findViewById<ImageView>(R.id.icon).alpha = 0.4f
                view.findViewById<TextView>(R.id.title).alpha = 0.4f
                // Removes any listener left from an earlier bind, so a recycled view that once
                // showed an enabled item no longer triggers its action.
                view.setOnClickListener(null)
            }
        }
    }

    /**
     * A recycled view is reused with the holder stored in its tag. Otherwise a new row is inflated
     * without attaching it to the parent, because the list adds the returned view itself, and the
     * new holder is stored in the tag.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        var viewHolder: OverflowViewHolder? = null
        var view: View? = convertView
        if (view != null) {
            val tag = view?.tag
            if (tag is OverflowViewHolder) {
                viewHolder = tag
            }
        } else {
            view = LayoutInflater.from(parent?.context).inflate(R.layout.overflow_menu_item, parent, false)
            viewHolder = OverflowViewHolder(view)
            view.tag = viewHolder
        }
        viewHolder?.bind(allItems[position])
        return view!!
    }

    override fun getItem(position: Int): OverflowPopupItems {
        return allItems[position]
    }

    /**
     * Returns the enum id, not the position. For example, NIGHT_MODE gives 6 even when
     * CONNECT_VEHICLE is absent and NIGHT_MODE sits at position 5.
     */
    override fun getItemId(position: Int): Long {
        return allItems[position].id.toLong()
    }

    override fun getCount(): Int {
        return allItems.size
    }

    fun interface OnOverflowPopupItemClickedCallback {
        fun onItemClicked()
    }
}

/**
 * Adds the item only when the condition is true, so rows whose feature is off never reach the
 * list.
 */
inline fun MutableList<OverflowPopupAdapter.OverflowPopupItems>.addIf(item : OverflowPopupAdapter.OverflowPopupItems, statement: Boolean)
{
    if (statement) add(item)
}
