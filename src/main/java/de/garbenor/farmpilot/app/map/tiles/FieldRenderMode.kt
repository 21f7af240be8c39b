/*
 * Lists the tile rendering modes; option is mutable and shared by every user of a constant.
 */
package de.garbenor.farmpilot.app.map.tiles

enum class FieldRenderMode(var option: String = "") {
    TASKS_DEFAULT,
    TASKS_EDIT_WAYS,
    TASKS_EDIT_PILES,
    AD_HOC_FIELDS
}
