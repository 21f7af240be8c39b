/*
 * Plain enum with no stored codes, so only the constant names and their declaration order tell the
 * four values apart.
 */
package de.garbenor.farmpilot.app.enums;

public enum AutomaticFieldDetectionSetting {

    NONE, START, STOP, START_AND_STOP;

}
