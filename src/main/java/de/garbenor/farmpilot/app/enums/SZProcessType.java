/*
 * Process type stored as a string value, with a decoder that falls back to DEFAULT.
 */
package de.garbenor.farmpilot.app.enums;

public enum SZProcessType {
    DEFAULT("Default"),
    UNCOVER("Aufdecken"),
    COVER("Zudecken"),
    HARVEST("Roden");

    private String value;

    SZProcessType(String value){ this.value = value; }

    public String getValue() {
        return value;
    }

    /**
     * Null, "Default" and any unmatched or differently cased string all give DEFAULT, so
     * fromString(x.getValue()) == x holds for every constant.
     */
    public static SZProcessType fromString(String value) {
        if (value == null) return DEFAULT;
        if (value.equals("Aufdecken")) return UNCOVER;
        if (value.equals("Zudecken")) return COVER;
        if (value.equals("Roden")) return HARVEST;
        return DEFAULT;
    }
}
