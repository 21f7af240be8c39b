package de.garbenor.farmpilot.app.enums;

/**
 * The four compass directions with their heading in degrees, clockwise from north.
 */
public enum CardinalDirection {
    NORTH(0),
    EAST(90),
    SOUTH(180),
    WEST(270);

    private final double value;

    CardinalDirection(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
