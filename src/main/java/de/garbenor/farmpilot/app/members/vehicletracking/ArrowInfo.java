/*
 * Mutable holder for one direction arrow, filled in by DirectionArrowUtil: the border it sits on,
 * the vehicle's quadrant, its rotation in degrees, an angle in radians and its screen pixel
 * position. The getters and setters do no checks, and fields stay null or zero until they are set.
 */
package de.garbenor.farmpilot.app.members.vehicletracking;

public class ArrowInfo {	
	private BorderType borderType;
	/**
	 * Measured clockwise from north in degrees, in the range 0 to 360, so 90 means due east.
	 */
	private double degreeRotation;
	private float positionX;
	private float positionY;
	private QuadrantType quadrantType;
	/**
	 * Angle from the north-south line for top or bottom placement, or from the east-west line once
	 * DirectionArrowUtil moves the arrow to a side border.
	 */
	private double radian;

	public BorderType getBorderType() {
		return borderType;
	}

	public void setBorderType(BorderType borderType) {
		this.borderType = borderType;
	}

	public float getPositionY() {
		return positionY;
	}

	public void setPositionY(float positionY) {
		this.positionY = positionY;
	}

	public float getPositionX() {
		return positionX;
	}

	public void setPositionX(float positionX) {
		this.positionX = positionX;
	}

	public double getDegreeRotation() {
		return degreeRotation;
	}

	public void setDegreeRotation(double degreeRotation) {
		this.degreeRotation = degreeRotation;
	}

	public QuadrantType getQuadrantType() {
		return quadrantType;
	}

	public void setQuadrantType(QuadrantType quadrantType) {
		this.quadrantType = quadrantType;
	}

	public double getRadian() {
		return radian;
	}

	public void setRadian(double angle) {
		this.radian = angle;
	}

	/**
	 * As DirectionArrowUtil assigns them, QUADRANT1 to QUADRANT4 are north-east, north-west,
	 * south-west and south-east of the center, and NONE marks a due-north or due-south vehicle, or
	 * one at the center.
	 */
	public enum QuadrantType {
		NONE(0),
		QUADRANT1(1),
		QUADRANT2(2),
		QUADRANT3(3),
		QUADRANT4(4);
		
		private int value;
		
		private QuadrantType(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}
	
	/**
	 * Enum of the map borders an arrow can be placed on
	 * 
	 */
	public enum BorderType {
		NONE(0),
		TOP_BORDER(1),
		BOTTOM_BORDER(2),
		LEFT_BORDER(3),
		RIGHT_BORDER(4);
		
		private int value;
		
		private BorderType(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}
}
