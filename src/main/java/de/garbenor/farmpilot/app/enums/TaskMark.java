/*
 * Three task mark constants with no stored code.
 */
package de.garbenor.farmpilot.app.enums;

public enum TaskMark {
    IS_WORKED_BY_MASTER,
    IS_WORKED_BY_PARTNER,
    IS_CLAIMED_BY_PARTNER
}
