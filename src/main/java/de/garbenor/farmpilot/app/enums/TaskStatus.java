/*
 * Task status with a string code and an integer code for each constant. The integer code is always
 * the string code parsed as a number, and UNKNOWN stands for 8. The decoders return UNKNOWN for
 * any code they do not match, so fromInt(toInt(x)) == x and fromString(x.getValue()) == x for
 * every constant. Deprecated constants still decode and encode.
 */
package de.garbenor.farmpilot.app.enums;

import java.util.Arrays;
import java.util.List;

public enum TaskStatus {
    INITIAL("1"),
    RUNNING("2"),
    PAUSED("3"),
    FINISHED("4"),
    @Deprecated MASTERTASK("5"),
    CANCELED("6"),
    @Deprecated ACTIVE_MEMBER("7"),
    UNKNOWN("8"),
    @Deprecated CLAIMED("10");

    private String value;

    TaskStatus(String value){ this.value = value; }

    /**
     * values() returns a new array on each call, and Arrays.asList wraps it as a fixed-size list:
     * set works, but add and remove throw UnsupportedOperationException.
     */
    public static List<TaskStatus> getAll() {
        return Arrays.asList(TaskStatus.values());
    }

    public String getValue() {
        return value;
    }

    /**
     * Needs a non-null argument, because value.equals dereferences it. "8", "9" and anything else
     * unmatched give UNKNOWN.
     */
    public static TaskStatus fromString(String value) {
        if (value.equals("1")) return INITIAL;
        if (value.equals("2")) return RUNNING;
        if (value.equals("3")) return PAUSED;
        if (value.equals("4")) return FINISHED;
        if (value.equals("5")) return MASTERTASK;
        if (value.equals("6")) return CANCELED;
        if (value.equals("7")) return ACTIVE_MEMBER;
        if (value.equals("10")) return CLAIMED;
        return UNKNOWN;
    }

    /**
     * Code 9 is unused. Like 8 and every other unmatched number, it gives UNKNOWN.
     */
    public static TaskStatus fromInt(int value) {
        switch (value) {
            case 1:
                return TaskStatus.INITIAL;
            case 2:
                return TaskStatus.RUNNING;
            case 3:
                return TaskStatus.PAUSED;
            case 4:
                return TaskStatus.FINISHED;
            case 5:
                return TaskStatus.MASTERTASK;
            case 6:
                return TaskStatus.CANCELED;
            case 7:
                return TaskStatus.ACTIVE_MEMBER;
            case 10:
                return TaskStatus.CLAIMED;
            default:
                return UNKNOWN;
        }
    }

    /**
     * A null argument throws NullPointerException, as any switch on an enum does. UNKNOWN reaches
     * the default and encodes as 8.
     */
    public static int toInt(TaskStatus value) {
        switch (value) {
            case INITIAL:
                return 1;
            case RUNNING:
                return 2;
            case PAUSED:
                return 3;
            case FINISHED:
                return 4;
            case MASTERTASK:
                    return 5;
            case CANCELED:
                return 6;
            case ACTIVE_MEMBER:
                return 7;
            case CLAIMED:
                return 10;
            default:
                return 8;
        }
    }
}
