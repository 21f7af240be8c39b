/*
 * Connection status with an integer code. The integer decoder throws on unknown codes, while the
 * name decoder falls back to UNKNOWN.
 */
package de.garbenor.farmpilot.app.enums;

public enum VehicleConnectionStatus {
    INACTIVE(0),
    CONNECTED(1),
    DISCONNECTED(2),
    UNKNOWN(3);
    private int value;

    VehicleConnectionStatus(int value){ this.value = value; }

    public int getValue() {
        return value;
    }

    /**
     * Only the codes 0 to 3 decode; fromInt(4) throws a RuntimeException.
     */
    public static VehicleConnectionStatus fromInt(int i) {
        if (i == INACTIVE.getValue()) {
            return INACTIVE;
        }
        if (i == CONNECTED.getValue()) {
            return CONNECTED;
        }
        if (i == DISCONNECTED.getValue()) {
            return DISCONNECTED;
        }
        if (i == UNKNOWN.getValue()) {
            return UNKNOWN;
        }
        throw new RuntimeException("No enum type for given value: " + i);
    }
    /**
     * Compares against the exact upper-case constant names, with the literal first so that null is
     * accepted. Null, "connected" and "UNKNOWN" all end at the final return of UNKNOWN.
     */
    public static VehicleConnectionStatus fromString(String name) {
        if ("INACTIVE".equals(name)) return INACTIVE;
        else if ("CONNECTED".equals(name)) return CONNECTED;
        else if ("DISCONNECTED".equals(name)) return DISCONNECTED;
        return UNKNOWN;
    }

    /**
     * Returns the same number as getValue().
     */
    public int toInt() {
        return value;
    }
}
