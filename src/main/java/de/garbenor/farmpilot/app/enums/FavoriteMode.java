/*
 * Edit or display state that FavoriteDetailFragment uses to pick which layout it shows first.
 */
package de.garbenor.farmpilot.app.enums;

public enum FavoriteMode {
    EDIT, DISPLAY
}
