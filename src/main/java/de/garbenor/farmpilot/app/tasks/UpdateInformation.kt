package de.garbenor.farmpilot.app.tasks

import de.garbenor.farmpilot.app.parser.isoxml.UpdateEvent
import de.garbenor.farmpilot.app.parser.isoxml.UpdateEventType

import java.io.Serializable

/**
 * Class for storing information about updates from ISOXML files.
 *
 *
 *
 */
class UpdateInformation : Serializable {

    /**
     * Both id sets stop growing at 200 entries; past that only the matching isToMany flag is set.
     */
    val changedTasks = HashSet<String>()
    val changedFields = HashSet<String>()
    var isToManyTasksChanged = false
    var isToManyFieldsChanged = false
    var isFilterChanged = false
    var isFilterChangedByUser = false
    var isTrackingUpdate = false

    /**
     * Keyed by type, so only one event per type is kept.
     */
    private val events = HashMap<UpdateEventType, UpdateEvent>()
    /**
     * Stays FAIL until a caller sets another status.
     */
    var status = UpdateStatus.FAIL

    fun addEvent(type: UpdateEventType, taskId: String?) {
        // A second call with the same type replaces the earlier event and its task id.
        events[type] = UpdateEvent(type, taskId)
    }

    /**
     * Returns false for an empty collection.
     */
    fun containsAtLeastOne(eventsIn: Collection<UpdateEventType>): Boolean {
        for (event in eventsIn) {
            if (events.containsKey(event)) {
                return true
            }
        }
        return false
    }

    /**
     * Checks if the given event has happened.
     *
     * @param event type
     * @return true if event happened, false if not
     */
    fun containsEvent(event: UpdateEventType): Boolean {
        return events.containsKey(event)
    }

    fun getEvent(eventType: UpdateEventType): UpdateEvent? {
        return events[eventType]
    }

    fun addChangedTask(taskId: String) {
        // Adds only while fewer than 200 are stored, so the set can reach 200 at most.
        if (changedTasks.size < 200) {
            changedTasks.add(taskId)
        } else {
            isToManyTasksChanged = true
        }
    }

    fun addChangedTasks(taskIds: List<String>) {
        // The batch is added whole or not at all. With 150 stored and 60 incoming, 210 is not
        // below 200, so none are added and the flag is set. Duplicate or already stored ids still
        // count toward the total.
        if (changedTasks.size + taskIds.size < 200) {
            changedTasks.addAll(taskIds)
        } else {
            isToManyTasksChanged = true
        }
    }

    fun addChangedField(fieldId: String) {
        if (changedFields.size < 200) {
            changedFields.add(fieldId)
        } else {
            isToManyFieldsChanged = true
        }
    }

    fun addChangedFields(fieldIds: Collection<String>) {
        if (changedFields.size + fieldIds.size < 200) {
            changedFields.addAll(fieldIds)
        } else {
            isToManyFieldsChanged = true
        }
    }

    /**
     * Checks if the update was successful.
     *
     * @return true if successful, false if not
     */
    val isSuccess: Boolean
        get() = status == UpdateStatus.SUCCESS

    /**
     * Checks if any point data has changed.
     *
     * @return true when changed, false when unchanged
     */
    fun hasPointChanges(): Boolean {
        // Point changes are judged by field ids only, and an overflowed field set still counts as
        // changed.
        return isToManyFieldsChanged || changedFields.isNotEmpty()
    }

    /**
     * Checks if any task data has changed.
     *
     * @return true when changed, false when unchanged
     */
    fun hasTaskChanges(): Boolean {
        return isToManyTasksChanged || changedTasks.isNotEmpty()
    }

    /**
     * Checks if any data has changed.
     *
     * @return true when changed, false when unchanged
     */
    fun hasChanges(): Boolean {
        return hasPointChanges() || hasTaskChanges()
    }

    /**
     * Enum indicating status outcome of parser
     *
     *
     * SUCCESS - parse successful
     * FAIL - parse failed
     * NO_DATA - no relevant information could be found in the given data
     *
     */
    enum class UpdateStatus : Serializable {
        SUCCESS,
        FAIL,
        NO_DATA
    }
}
