/*
 * Kinds of task and SPC update events that an UpdateEvent can carry.
 */
package de.garbenor.farmpilot.app.parser.isoxml

enum class UpdateEventType {
    MASTER_TASK_START,
    MASTER_TASK_STOP,
    PARTNER_TASK_START,
    PARTNER_TASK_STOP,
    MASTER_TASK_CLAIM,
    PARTNER_TASK_CLAIM,
    TASK_UNCLAIM,
    TASK_ADDED,
    TASK_CANCELED,
    TASK_FINISHED,
    SPC_UPDATE_REQUIRED
}
