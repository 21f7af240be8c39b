/*
 * String keys and DDI codes for area, bunker, diesel, AdBlue and engine-speed values, with the
 * codes kept as strings.
 */
package de.garbenor.farmpilot.app.ropa;

public class RopaConstants {

    public static final String PROPERTY_DDI = "Ddi";
    public static final String PROPERTY_VALUE = "value";

    public static final String DDI_AREA = "116";
    public static final String DDI_BUNKER = "58001";
    public static final String DDI_DIESEL = "394";
    public static final String DDI_ADBLUE = "58002";
    public static final String DDI_ENGINE_SPEED = "390";

}
