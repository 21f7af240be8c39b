/*
 * Maps the numeric outcome codes of a user change to constants, and any unknown code becomes
 * UNKNOWN.
 */
package de.garbenor.farmpilot.app.utils.broadcaster;

public enum ChangeUserResult {
    LOGIN_SUCCESS(1),
    WRONG_CREDENTIALS(2),
    NO_NETWORK(3),
    SERVER_ERROR(4),
    UNKNOWN(5),
    ACCESS_DENIED(6),
    TERMINAL_GUEST_HAS_NO_SETTLEMENT(7),
    FARMPILOT_ERROR(8);


    int value;

    ChangeUserResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * A linear scan; for example, code 9 or 0 returns UNKNOWN, just like code 5.
     */
    public static ChangeUserResult getByValue(int value) {

        for(ChangeUserResult r: values()) {
            if (r.getValue() == value) return r;
        }

        return UNKNOWN;
    }
}
