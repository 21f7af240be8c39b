/*
 * Vehicle role with an integer code. Declaration order does not match the codes: SLAVE_TO_REF1 is
 * fourth in order but has code 1, so persist toInt() rather than ordinal().
 */
package de.garbenor.farmpilot.app.enums;

public enum VehicleType {
    MASTER(0),
    DEFAULT(-1),
    TRACKED(3),
    SLAVE_TO_REF1(1),
    SLAVE_TO_REF2(2);



    private int value;

    VehicleType(int value){ this.value = value; }

    public int getValue() {
        return value;
    }

    /**
     * Any code other than 0 to 3 gives DEFAULT, and so does -1, DEFAULT's own code, which lets
     * DEFAULT round-trip.
     */
    public static VehicleType fromInt(int i) {
        if (i == MASTER.getValue()) return MASTER;
        if (i == SLAVE_TO_REF1.getValue()) return SLAVE_TO_REF1;
        if (i == SLAVE_TO_REF2.getValue()) return SLAVE_TO_REF2;
        if (i == TRACKED.getValue()) return TRACKED;
        return VehicleType.DEFAULT;
    }

    public int toInt() {
        return value;
    }
}
