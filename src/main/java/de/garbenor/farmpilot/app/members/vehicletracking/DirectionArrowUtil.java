/*
 * Places an arrow on the edge of the visible map that points toward a vehicle outside it, and
 * gives the arrow's rotation. calculateArrowPointInfo measures the vehicle's angle from the
 * north-south line through the center. updateArrowInfo compares that angle with the angle to the
 * south-west corner to choose the quadrant, border and rotation. The chosen border point is then
 * projected to screen pixels. Latitude and longitude are treated as flat x/y coordinates, and the
 * shared ArrowInfo carries the radian that updateArrowInfo reads and may overwrite.
 */
package de.garbenor.farmpilot.app.members.vehicletracking;

import android.graphics.Point;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.Projection;
import com.google.android.m4b.maps.model.LatLng;

import de.garbenor.farmpilot.app.members.vehicletracking.ArrowInfo.BorderType;
import de.garbenor.farmpilot.app.members.vehicletracking.ArrowInfo.QuadrantType;

public class DirectionArrowUtil {
	/**
	 * Calculates information about the position for an arrow pointing in the
	 * direction of vehicle position outside the map.
	 * 
	 * @param googleMap
	 *            - Map
	 * @param currentPosition
	 *            - Position of current map center
	 * @param southwestCorner
	 *            - Position of south west corner
	 * @param northeastCorner
	 *            - Position of north east corner
	 * @param vehiclePosition
	 *            - Position of selected vehicle
	 * @return the arrowInfo object
	 */
	public static ArrowInfo calculateArrowPointInfo(GoogleMap googleMap, LatLng currentPosition,
			LatLng southwestCorner, LatLng northeastCorner, LatLng vehiclePosition) {

		LatLng topCorner;
		LatLng rightCorner;
		LatLng leftCorner;
		LatLng bottomCorner;

		// Convert the projection to find arrow Point position.
		Projection projection = googleMap.getProjection();
		ArrowInfo arrowInfo = new ArrowInfo();

		Point screenPoint = new Point();

		// These are the edge midpoints on the lines through currentPosition, and they lie midway
		// along each edge only when currentPosition is the center between the two corners.
		topCorner = new LatLng(northeastCorner.latitude, currentPosition.longitude);
		bottomCorner = new LatLng(southwestCorner.latitude, currentPosition.longitude);

		rightCorner = new LatLng(currentPosition.latitude, northeastCorner.longitude);
		leftCorner = new LatLng(currentPosition.latitude, southwestCorner.longitude);

		// The angle must be stored before updateArrowInfo runs, because that method reads it from
		// arrowInfo instead of taking it as a parameter.
		double currentVehicleRadian = findAngle(currentPosition, vehiclePosition);
		arrowInfo.setRadian(currentVehicleRadian);

		// Angle of the diagonal to the south-west corner. A vehicle angle at or below it means the
		// line leaves through the top or bottom edge. For example, a half-height of 0.01 and a
		// half-width of 0.02 give atan(2), about 1.107 rad.
		double arrowPointAngle = findAngle(currentPosition, southwestCorner);

		// Sets the border, quadrant and rotation on arrowInfo in place, and may turn the stored
		// radian into an angle from the east-west line.
		updateArrowInfo(currentPosition, vehiclePosition, arrowPointAngle, arrowInfo);

		// A zero angle means the vehicle lies due north, south, east or west, so the arrow sits at
		// the border point straight above, below or beside the center.
		if (arrowInfo.getRadian() == 0) {
			if (arrowInfo.getBorderType() == BorderType.TOP_BORDER) {
				screenPoint = projection.toScreenLocation(new LatLng(topCorner.latitude, topCorner.longitude));
			} else if (arrowInfo.getBorderType() == BorderType.RIGHT_BORDER) {
				screenPoint = projection.toScreenLocation(new LatLng(rightCorner.latitude, rightCorner.longitude));
			} else if (arrowInfo.getBorderType() == BorderType.BOTTOM_BORDER) {
				screenPoint = projection.toScreenLocation(new LatLng(bottomCorner.latitude, bottomCorner.longitude));
			} else if (arrowInfo.getBorderType() == BorderType.LEFT_BORDER) {
				screenPoint = projection.toScreenLocation(new LatLng(leftCorner.latitude, leftCorner.longitude));
			}
		} else {
			if (arrowInfo.getBorderType() == BorderType.TOP_BORDER) {
				// deltaX is the latitude distance from the center to the top edge, and tan(radian)
				// times it gives how far east or west of the midpoint the line crosses that edge.
				// For example, 0.01 and 0.3 rad give 0.309 × 0.01, so the point lies about 0.00309
				// degrees east in QUADRANT1.
				double deltaX = Math.abs(currentPosition.latitude - topCorner.latitude);
				double lat = topCorner.latitude;
				double longitude = 0.0;

				if (arrowInfo.getQuadrantType() == QuadrantType.QUADRANT1) {
					longitude = topCorner.longitude + (Math.tan(arrowInfo.getRadian()) * deltaX);
				} else if (arrowInfo.getQuadrantType() == QuadrantType.QUADRANT2) {
					longitude = topCorner.longitude - (Math.tan(arrowInfo.getRadian()) * deltaX);
				}
				screenPoint = projection.toScreenLocation(new LatLng(lat, longitude));

			} else if (arrowInfo.getBorderType() == BorderType.RIGHT_BORDER) {
				// On a side border the radian counts from the east-west line, so tan(radian) times
				// the longitude half-width gives the latitude offset north or south of the edge
				// midpoint.
				double deltaY = Math.abs(currentPosition.longitude - rightCorner.longitude);
				double longitude = rightCorner.longitude;
				double lat = 0.0;

				if (arrowInfo.getQuadrantType() == QuadrantType.QUADRANT1) {
					lat = rightCorner.latitude + (Math.tan(arrowInfo.getRadian()) * deltaY);
				} else if (arrowInfo.getQuadrantType() == QuadrantType.QUADRANT4) {
					lat = rightCorner.latitude - (Math.tan(arrowInfo.getRadian()) * deltaY);
				}
				screenPoint = projection.toScreenLocation(new LatLng(lat, longitude));

			} else if (arrowInfo.getBorderType() == BorderType.BOTTOM_BORDER) {
				double deltaX = Math.abs(currentPosition.latitude - bottomCorner.latitude);
				double lat = bottomCorner.latitude;
				double longitude = 0.0;

				if (arrowInfo.getQuadrantType() == QuadrantType.QUADRANT4) {
					longitude = bottomCorner.longitude + (Math.tan(arrowInfo.getRadian()) * deltaX);
				} else if (arrowInfo.getQuadrantType() == QuadrantType.QUADRANT3) {
					longitude = bottomCorner.longitude - (Math.tan(arrowInfo.getRadian()) * deltaX);
				}
				screenPoint = projection.toScreenLocation(new LatLng(lat, longitude));

			} else if (arrowInfo.getBorderType() == BorderType.LEFT_BORDER) {
				double deltaY = Math.abs(currentPosition.longitude - leftCorner.longitude);
				double longitude = leftCorner.longitude;
				double lat = 0.0;

				if (arrowInfo.getQuadrantType() == QuadrantType.QUADRANT2) {
					lat = leftCorner.latitude + (Math.tan(arrowInfo.getRadian()) * deltaY);
				} else if (arrowInfo.getQuadrantType() == QuadrantType.QUADRANT3) {
					lat = leftCorner.latitude - (Math.tan(arrowInfo.getRadian()) * deltaY);
				}
				screenPoint = projection.toScreenLocation(new LatLng(lat, longitude));
			}
		}

		// Point coordinates are int pixels. If no border was set, as for a vehicle exactly at the
		// center, they stay at the default (0,0).
		arrowInfo.setPositionX(screenPoint.x);
		arrowInfo.setPositionY(screenPoint.y);

		return arrowInfo;
	}

	/**
	 * Update arrow info.
	 * 
	 * @param currentPosition
	 *            the first lat long
	 * @param vehiclePosition
	 *            the second lat long
	 * @param arrowPointAngle
	 *            the arrow point angle
	 * @param arrowInfo
	 *            the arrow info
	 */
	private static void updateArrowInfo(LatLng currentPosition, LatLng vehiclePosition,
			double arrowPointAngle, ArrowInfo arrowInfo) {

		// Reset first, so a vehicle exactly at the center, which matches no branch below, leaves
		// both types NONE.
		arrowInfo.setBorderType(BorderType.NONE);
		arrowInfo.setQuadrantType(QuadrantType.NONE);

		if ((vehiclePosition.longitude > currentPosition.longitude)
				&& (vehiclePosition.latitude > currentPosition.latitude)) {
			// Each quadrant branch derives the rotation before it rewrites the radian, so the
			// rotation uses the angle from north. For a north-east vehicle, 0.5 rad gives about
			// 28.6 degrees.
			arrowInfo.setDegreeRotation(Math.toDegrees(arrowInfo.getRadian()));
			arrowInfo.setQuadrantType(QuadrantType.QUADRANT1);
			// At or below the diagonal angle the line from the center reaches the top edge first,
			// and above it the line reaches the right edge.
			if (arrowInfo.getRadian() <= arrowPointAngle) {
				arrowInfo.setBorderType(BorderType.TOP_BORDER);
			} else {
				// Converts the angle to one measured from the east-west line for the side-border
				// placement, so 1.2 rad becomes about 0.371.
				arrowInfo.setRadian((Math.PI / 2) - arrowInfo.getRadian());
				arrowInfo.setBorderType(BorderType.RIGHT_BORDER);
			}
		} else if ((vehiclePosition.longitude < currentPosition.longitude)
				&& (vehiclePosition.latitude > currentPosition.latitude)) {

			// North-west mirrors north-east across north, so the clockwise rotation is 360 minus
			// the angle: 0.5 rad gives about 331.4 degrees.
			arrowInfo.setDegreeRotation(360 - Math.toDegrees(arrowInfo.getRadian()));
			arrowInfo.setQuadrantType(QuadrantType.QUADRANT2);

			if (arrowInfo.getRadian() <= arrowPointAngle) {
				arrowInfo.setBorderType(BorderType.TOP_BORDER);
			} else {
				arrowInfo.setBorderType(BorderType.LEFT_BORDER);
				arrowInfo.setRadian((Math.PI / 2) - arrowInfo.getRadian());
			}
		} else if ((vehiclePosition.longitude < currentPosition.longitude)
				&& (vehiclePosition.latitude < currentPosition.latitude)) {

			// South-west lies 180 degrees plus the angle, clockwise from north, while south-east
			// in the next branch is 180 minus it.
			arrowInfo.setDegreeRotation(180 + Math.toDegrees(arrowInfo.getRadian()));
			arrowInfo.setQuadrantType(QuadrantType.QUADRANT3);
			if (arrowInfo.getRadian() <= arrowPointAngle) {
				arrowInfo.setBorderType(BorderType.BOTTOM_BORDER);
			} else {
				arrowInfo.setRadian((Math.PI / 2) - arrowInfo.getRadian());
				arrowInfo.setBorderType(BorderType.LEFT_BORDER);
			}
		} else if ((vehiclePosition.longitude > currentPosition.longitude)
				&& (vehiclePosition.latitude < currentPosition.latitude)) {

			arrowInfo.setDegreeRotation(180 - Math.toDegrees(arrowInfo.getRadian()));
			arrowInfo.setQuadrantType(QuadrantType.QUADRANT4);
			if (arrowInfo.getRadian() <= arrowPointAngle) {
				arrowInfo.setBorderType(BorderType.BOTTOM_BORDER);
			} else {
				arrowInfo.setRadian((Math.PI / 2) - arrowInfo.getRadian());
				arrowInfo.setBorderType(BorderType.RIGHT_BORDER);
			}
		} else if ((vehiclePosition.longitude == currentPosition.longitude)
				&& (vehiclePosition.latitude > currentPosition.latitude)) {

			// For a vehicle due north or south, findAngle has already returned 0 and the quadrant
			// stays NONE, so the caller's zero-angle branch uses the edge midpoint.
			arrowInfo.setBorderType(BorderType.TOP_BORDER);
			arrowInfo.setDegreeRotation(0);
		} else if ((vehiclePosition.longitude == currentPosition.longitude)
				&& (vehiclePosition.latitude < currentPosition.latitude)) {

			arrowInfo.setBorderType(BorderType.BOTTOM_BORDER);
			arrowInfo.setDegreeRotation(180);
		} else if ((vehiclePosition.longitude > currentPosition.longitude)
				&& (vehiclePosition.latitude == currentPosition.latitude)) {

			// Measured from the east-west line the angle is 0, as the side-border placement needs.
			arrowInfo.setRadian(0);
			arrowInfo.setBorderType(BorderType.RIGHT_BORDER);
			arrowInfo.setDegreeRotation(90);
		} else if ((vehiclePosition.longitude < currentPosition.longitude)
				&& (vehiclePosition.latitude == currentPosition.latitude)) {

			arrowInfo.setRadian(0);
			arrowInfo.setBorderType(BorderType.LEFT_BORDER);
			arrowInfo.setDegreeRotation(270);
		}
	}

	/**
	 * Find the angle between the north-south line through the first lat long
	 * and the line to the second lat long.
	 * 
	 * @param latlng
	 *            the first lat long
	 * @param northEastlatLng
	 *            the second lat long
	 * @return the double
	 */
	private static double findAngle(LatLng latlng, LatLng northEastlatLng) {
		// deltaY is the longitude difference and deltaX the latitude difference.
		double deltaY = northEastlatLng.longitude - latlng.longitude;
		double deltaX = northEastlatLng.latitude - latlng.latitude;
		// The absolute ratio keeps the result between 0 and π/2 whatever the direction, and the
		// quadrant comes separately from the signs. Equal latitudes make the ratio infinite, which
		// gives π/2, and identical points give NaN.
		double angle = Math.atan(Math.abs(deltaY / deltaX));
		return angle;
	}

}
