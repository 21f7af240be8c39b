/*
 * Field rank stored as a lower-case string, with a decoder that falls back to DEFAULT.
 */
package de.garbenor.farmpilot.app.enums;

public enum SZFieldRank {
    DEFAULT("non"),
    MASTER("master"),
    SLAVE("slave");

    private String value;

    SZFieldRank(String value){ this.value = value; }

    public String getValue() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive: "Master" gives DEFAULT. "non" needs no case of its
     * own, because the fallback already returns DEFAULT.
     */
    public static SZFieldRank fromString(String value) {
        if (value == null) return DEFAULT;
        if (value.equals("master")) return MASTER;
        if (value.equals("slave")) return SLAVE;
        return DEFAULT;
    }
}
