/*
 * Point type with an integer code and a strict decoder that throws on codes it does not know.
 */
package de.garbenor.farmpilot.app.enums;

public enum PointType {
    UNKNOWN(0),
    FIELD(1),
    ACCESS(2),
    EXIT(3),
    PILE_POSITION_PLANNED(4),
    PILE_POSITION_REAL(5),
    OBSTACLE(6),
    HOLE(7),
    /**
     * 0x2A is 42, far outside the 0 to 10 run the other constants use, so it cannot clash with
     * them.
     */
    ACCESS_AND_EXIT(0x2A),
    REF_POINT_1(8),
    REF_POINT_2(9),
    INTERMEDIATE_DESTINATION(10);
    private int value;

    PointType(int value){ this.value = value; }

    public int getValue() {
        return value;
    }

    /**
     * Compares the argument with each constant's code in turn. The order does not matter, since
     * all codes are distinct. For example, fromInt(42) reaches the ACCESS_AND_EXIT check and
     * returns it.
     */
    public static PointType fromInt(int i) {
        if (i == UNKNOWN.getValue()) {
            return UNKNOWN;
        }
        if (i == FIELD.getValue()) {
            return FIELD;
        }
        if (i == ACCESS.getValue()) {
            return ACCESS;
        }
        if (i == EXIT.getValue()) {
            return EXIT;
        }
        if (i == PILE_POSITION_PLANNED.getValue()) {
            return PILE_POSITION_PLANNED;
        }
        if (i == PILE_POSITION_REAL.getValue()) {
            return PILE_POSITION_REAL;
        }
        if (i == OBSTACLE.getValue()) {
            return OBSTACLE;
        }
        if (i == HOLE.getValue()) {
            return HOLE;
        }
        if (i == REF_POINT_1.getValue()) {
            return REF_POINT_1;
        }
        if (i == REF_POINT_2.getValue()) {
            return REF_POINT_2;
        }
        if (i == ACCESS_AND_EXIT.getValue()) {
            return ACCESS_AND_EXIT;
        }
        if (i == INTERMEDIATE_DESTINATION.getValue()) {
            return INTERMEDIATE_DESTINATION;
        }
        // Unlike PointTag.fromInt, an unknown code such as 11 throws here instead of falling back
        // to UNKNOWN.
        throw new RuntimeException("No enum type for given value: " + i);
    }

    public Integer toInt() {
        return Integer.valueOf(value);
    }
}
