/*
 * Chooses the access way start point from a list of PartfieldPoint.
 */
package de.garbenor.farmpilot.app.utils;

import com.google.android.m4b.maps.model.LatLng;

import de.garbenor.farmpilot.app.enums.CustomerIdentification;
import de.garbenor.farmpilot.app.enums.PointTag;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPoint;

import java.util.List;

public class AccessWayUtil {

	/**
	 * With isAnySZTaskset, index 0 is returned. Otherwise index 0 is checked before the last index
	 * for MOST_DISTANT_TO_FIELD, and null is returned if neither end carries that tag. An empty
	 * list throws.
	 */
	public static LatLng getFirstAccessWayPoint(
			List<PartfieldPoint> listOfPoints) {

		if (CustomerIdentification.isAnySZTaskset()) {
			return listOfPoints.get(0).getLocation();
		} else {
			if( listOfPoints.get(0).getTagEnum() == PointTag.MOST_DISTANT_TO_FIELD){
				//zuerst punkt index 0
				return listOfPoints.get(0).getLocation();
			}else if(listOfPoints.get(listOfPoints.size()-1).getTagEnum()==PointTag.MOST_DISTANT_TO_FIELD) {
				return listOfPoints.get(listOfPoints.size()-1).getLocation();
			}
		}
		return null;
	}
}
