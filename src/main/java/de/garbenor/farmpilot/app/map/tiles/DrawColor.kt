/*
 * Maps each named drawing color to a fixed integer value and an Android color resource, and turns
 * that resource into an ARGB int each time color is read.
 */
package de.garbenor.farmpilot.app.map.tiles

import androidx.core.content.ContextCompat

import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.activities.MainActivity

enum class DrawColor private constructor(val value: Int, private val colorResId: Int) {
    PILE_PLANNED(0, R.color.pile_planned),
    PILE_EXISTING(1, R.color.pile_existing),
    FIELD_ACCESS(2, R.color.field_access),
    FIELD_EXIT(3, R.color.field_exit),
    /**
     * Shares R.color.field_access with FIELD_ACCESS, so the two differ only by name and value;
     * FIELD_EXIT_DASHED likewise shares its resource with FIELD_EXIT.
     */
    FIELD_ACCESS_DASHED(4, R.color.field_access),
    FIELD_EXIT_DASHED(5, R.color.field_exit),
    FIELD_ACCESS_SURROUNDING_FIELD(6, R.color.field_access_surrounding_field),
    FIELD_EXIT_SURROUNDING_FIELD(7, R.color.field_exit_surrounding_field),
    FP_RED(8, R.color.fp_red),
    FP_BLUE(9, R.color.fp_blue),
    EDIT_FIELD_ACTIVE(10, R.color.edit_field_active),
    EDIT_FIELD_SURROUNDING_FIELD(11, R.color.edit_field_surrounding_field),
    FP_ORANGE(12, R.color.fp_orange),
    FP_GREEN(13, R.color.fp_green),
    FP_YELLOW(14, R.color.fp_yellow),
    FP_BROWN(15, R.color.fp_brown),
    FP_MAGENTA(16, R.color.fp_magenta),
    SZ_HARVESTING(17, R.color.szHarvesting),
    FP_PURPLE(18, R.color.fp_purple),
    FP_GRAY(19, R.color.fp_gray);

    /**
     * Looks the resource up through MainActivity's instance on every read and caches nothing, so
     * that instance must exist when a color is read.
     */
    val color: Int
        get() = ContextCompat.getColor(MainActivity.getInstance(), colorResId)
}
