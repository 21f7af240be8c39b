/*
 * Turns a FieldMarker into a map icon. For a visible marker, it copies the marker's texts, text
 * appearances, colors, icons and button flags into IconParams and lets FieldIconGenerator draw
 * them at the requested level of detail. For a marker whose icon is hidden, it returns a single
 * shared 1x1 blank bitmap, so the marker still exists but shows nothing. FieldMarkerManager also
 * reads iconFactory's anchor values, so drawn icons are placed consistently.
 */
package de.garbenor.farmpilot.fieldmap

import android.content.Context
import android.graphics.Bitmap

import com.google.android.m4b.maps.model.BitmapDescriptor
import com.google.android.m4b.maps.model.BitmapDescriptorFactory

class FieldMarkerRenderer(val ctx: Context?) {
    /**
     * Public because FieldMarkerManager uses its anchorU and anchorV to place markers.
     */
    val iconFactory: FieldIconGenerator = FieldIconGenerator(ctx)
    // if there's no need for marker.isVisible = false
    private val emptyMarker: BitmapDescriptor

    init {
        // A newly created ARGB_8888 bitmap is fully transparent, so this icon draws nothing. It is
        // built once and reused for every hidden marker.
        emptyMarker =
            BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
    }

    /**
     *
     * @param fieldMarkerType    the type of how much information we want to show
     */
    fun getIconFromIconGenerator(
        fieldMarker: FieldMarker,
        fieldMarkerType: FieldMarkerManager.FieldMarkerType
    ): BitmapDescriptor {
        val iconParams = FieldIconGenerator.IconParams()


        if (fieldMarker.isIconVisible) {


            iconParams.fieldNameTextAppearance = fieldMarker.fieldNameTextAppearence
            iconParams.markerNumberTextAppearance = fieldMarker.markerNumberTextAppearence
            iconParams.farmerNameTextApearance = fieldMarker.farmerNameTextAppearence
            iconParams.commentTextApearance = fieldMarker.commentTextAppearence
            iconParams.cropTypeTextApearance = fieldMarker.cropTypeTextAppearence
            iconParams.keywordsTextAppearance = fieldMarker.keywordsTextAppearence
            iconParams.fieldSizeTextAppearance = fieldMarker.fieldSizeTextAppearance
            iconParams.currentRoundTextAppearance = fieldMarker.currentRoundTextAppearance
            iconParams.planNumberTextAppearance = fieldMarker.planNumberTextAppearance

            iconParams.backgroundColor = fieldMarker.markerBgColor

            iconParams.fieldName = fieldMarker.fieldName
            iconParams.farmerName = fieldMarker.farmerName
            iconParams.markerNumber = fieldMarker.markerNumber
            iconParams.comment = fieldMarker.comment
            iconParams.cropType = fieldMarker.cropType
            iconParams.keywords = fieldMarker.keywords
            iconParams.iconResIds = fieldMarker.iconResIds
            iconParams.fieldSize = fieldMarker.fieldSize
            iconParams.currentRound = fieldMarker.currentRound
            iconParams.variableValue = fieldMarker.variableValue
            iconParams.isAddButtonVisible = fieldMarker.isAddButtonVisible
            iconParams.isRemoveButtonVisible = fieldMarker.isRemoveButtonVisible

            // The generator uses this type to decide how much of the copied data to draw, from
            // just the number up to all details.
            iconParams.fieldMarkerType = fieldMarkerType

            return iconFactory.makeIcon(iconParams)
        } else {
            return emptyMarker
        }

    }
}
