package de.garbenor.farmpilot.app.navigation

/**
 * Appends item only when statement is true, so optional entries can be listed inline.
 */
inline fun MutableList<OverflowPopupAdapter.OverflowPopupItems>.addIf(item : OverflowPopupAdapter.OverflowPopupItems, statement: Boolean)
{
    if (statement) add(item)
}
