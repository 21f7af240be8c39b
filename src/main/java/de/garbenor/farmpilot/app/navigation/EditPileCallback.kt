/*
 * Declares the callback invoked when saving piles is clicked.
 */
package de.garbenor.farmpilot.app.navigation

interface EditPileCallback {
    fun onSavePilesClicked()
}
