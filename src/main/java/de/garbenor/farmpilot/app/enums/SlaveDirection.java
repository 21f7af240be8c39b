/*
 * Three direction constants with no stored code.
 */
package de.garbenor.farmpilot.app.enums;

public enum SlaveDirection {
    NONE,
    TO_REF2,
    TO_REF1
}
