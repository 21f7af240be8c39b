/*
 * Kinds of login switch, each with a string value for lookup and a flag telling whether stored
 * login data is reset; only CHANGE_USER and VEHICLE_RADAR reset it.
 */
package de.garbenor.farmpilot.app.login;

public enum LoginSwitchType {

    CHANGE_VEHICLE("CHANGE_VEHICLE", false),
    CHANGE_USER("CHANGE_USER", true),
    VEHICLE_RADAR("VEHICLE_RADAR", true),
    CHOOSE_MASTER("CHOOSE_MASTER", false);


    String value;
    boolean resetLoginData;

    public boolean isResetLoginData() {
        return resetLoginData;
    }

    LoginSwitchType(String value, boolean resetLoginData) {
        this.value = value;
        this.resetLoginData = resetLoginData;
    }

    /**
     * Case-sensitive linear match on value; unknown or null input returns null, so callers must
     * check the result.
     */
    public static LoginSwitchType getByValue(String value) {
        for (LoginSwitchType type : LoginSwitchType.values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}
