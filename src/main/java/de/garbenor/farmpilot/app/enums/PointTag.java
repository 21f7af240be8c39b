/*
 * Point tag with an integer code and a lenient decoder that never fails.
 */
package de.garbenor.farmpilot.app.enums;

public enum PointTag {
    NONE(0),
    MOST_NEAR_TO_FIELD(1),
    MOST_DISTANT_TO_FIELD(2),
    SINGLE_POINT_LINE(3);


    private int value;

    PointTag(int value){ this.value = value; }

    public int getValue() {
        return value;
    }

    /**
     * Null and any unknown code both give NONE. For example, fromInt(7) returns NONE, and so does
     * fromInt(0).
     */
    public static PointTag fromInt(Integer value) {
        if (value == null) return NONE;
        switch (value) {
            case 0:
                return NONE;
            case 1:
                return MOST_NEAR_TO_FIELD;
            case 2:
                return MOST_DISTANT_TO_FIELD;
            case 3:
                return SINGLE_POINT_LINE;
            default:
                return NONE;
        }
    }

    /**
     * Boxes the code; the result is the counterpart of fromInt, so fromInt(x.toInt()) == x for
     * every constant.
     */
    public Integer toInt() {
        return Integer.valueOf(value);
    }
}
