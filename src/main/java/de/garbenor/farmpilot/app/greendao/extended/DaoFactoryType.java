/*
 * Selects which database file a factory instance opens.
 */
package de.garbenor.farmpilot.app.greendao.extended;

public enum DaoFactoryType {
    PRODUCTIVE,
    ARCHIVE,
    UPDATE,
    TRACKING,
    UPDATE_TRACKING
}
