package de.garbenor.farmpilot.app.map.tiles

import android.graphics.Canvas

import de.garbenor.farmpilot.app.map.tiles.field.FieldFillPaintBox
import de.garbenor.farmpilot.app.map.tiles.field.FieldOutlinePaintBox
import de.garbenor.farmpilot.app.map.tiles.piles.PilePaintBox
import de.garbenor.farmpilot.app.map.tiles.ref1.Ref1PaintBox
import de.garbenor.farmpilot.app.map.tiles.ways.WayPaintBox

class TilePaintBox {

    val tileColor: TileColorPaintBox
    val fieldOutline: FieldOutlinePaintBox
    val fieldFill: FieldFillPaintBox
    val ways: WayPaintBox
    val piles: PilePaintBox
    val ref1: Ref1PaintBox

    /**
     * @param adjustAlpha if the tile should draw with low alpha depending on the zoom level.
     */
    constructor(adjustAlpha: Boolean) : this() {
        this.fieldFill.adjustAlpha = adjustAlpha
        this.ways.adjustAlpha = adjustAlpha
    }

    constructor() {
        tileColor = TileColorPaintBox()
        fieldOutline = FieldOutlinePaintBox()
        fieldFill = FieldFillPaintBox()
        ways = WayPaintBox()
        piles = PilePaintBox()
        ref1 = Ref1PaintBox()
    }

    /**
     * draw paint-box in this order:
     * tile-color
     * fill fields (with transparency)
     * outline-field
     * piles in rivers
     * ref1 signs
     * ways
     */
    fun draw(canvas: Canvas) {

        tileColor.draw(canvas)
        fieldFill.draw(canvas)
        fieldOutline.draw(canvas)
        piles.draw(canvas)
        ref1.draw(canvas)
        ways.draw(canvas)


    }

}
