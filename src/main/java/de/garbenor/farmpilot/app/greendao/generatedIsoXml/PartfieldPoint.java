/*
 * Plain data holder for one point belonging to a partfield. It holds nullable coordinates, a
 * sequence number, an integer code and tag, and links to a partfield by its idRef text and to a
 * way and a pile by numeric ids. Enum helpers translate the stored integers to and from PointType
 * and PointTag, and getLocation packs the coordinates into a maps LatLng.
 */
package de.garbenor.farmpilot.app.greendao.generatedIsoXml;

import com.google.android.m4b.maps.model.LatLng;

import de.garbenor.farmpilot.app.enums.PointTag;
import de.garbenor.farmpilot.app.enums.PointType;

public class PartfieldPoint {

	private Long _id;
	/**
	 * Stored as a plain Integer; setCodeEnum and getCodeEnum convert it to and from PointType.
	 */
	private Integer code;
	private Double latitude;
	private Double longitude;
	private Integer sequenceNumber;
	/**
	 * Stored as a plain Integer; setTagEnum and getTagEnum convert it to and from PointTag.
	 */
	private Integer tag;
	private Integer collection;
	private String name;
	private String partfieldIdRef;
	private Long partfieldWayId;
	private Long pileId;

	public PartfieldPoint() {
	}

	public PartfieldPoint(Long _id) {
		this._id = _id;
	}

	public PartfieldPoint(Long _id, Integer code, Double latitude,
			Double longitude, Integer sequenceNumber, Integer tag,
			Integer collection, String name, String partfieldIdRef,
			Long partfieldWayId, Long pileId) {
		this._id = _id;
		this.code = code;
		this.latitude = latitude;
		this.longitude = longitude;
		this.sequenceNumber = sequenceNumber;
		this.tag = tag;
		this.collection = collection;
		this.name = name;
		this.partfieldIdRef = partfieldIdRef;
		this.partfieldWayId = partfieldWayId;
		this.pileId = pileId;
	}

	public Long get_id() {
		return _id;
	}

	public void set_id(Long _id) {
		this._id = _id;
	}

	public Integer getCode() {
		return code;
	}

	public void setCode(Integer code) {
		this.code = code;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Integer getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(Integer sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public Integer getTag() {
		return tag;
	}

	public void setTag(Integer tag) {
		this.tag = tag;
	}

	public Integer getCollection() {
		return collection;
	}

	public void setCollection(Integer collection) {
		this.collection = collection;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPartfieldIdRef() {
		return partfieldIdRef;
	}

	public void setPartfieldIdRef(String partfieldIdRef) {
		this.partfieldIdRef = partfieldIdRef;
	}

	public Long getPartfieldWayId() {
		return partfieldWayId;
	}

	public void setPartfieldWayId(Long partfieldWayId) {
		this.partfieldWayId = partfieldWayId;
	}

	public Long getPileId() {
		return pileId;
	}

	public void setPileId(Long pileId) {
		this.pileId = pileId;
	}

	/**
	 * The Double fields are unboxed for the LatLng constructor, so a point with either coordinate
	 * unset throws a NullPointerException here.
	 */
	public LatLng getLocation() {
		return new LatLng(getLatitude(), getLongitude());
	}

	/**
	 * Stores the enum's integer form; passing a null tag throws a NullPointerException.
	 */
	public void setTagEnum(PointTag pointTag) {
		setTag(pointTag.toInt());
	}

	public PointTag getTagEnum() {
		// Hands the stored Integer, which may be null, to PointTag.fromInt; how an unset tag is
		// handled is up to that method.
		return PointTag.fromInt(getTag());
	}

	/**
	 * Stores the enum's integer form; passing a null type throws a NullPointerException.
	 */
	public void setCodeEnum(PointType pointType) {
		setCode(pointType.toInt());
	}

	public PointType getCodeEnum() {
		return PointType.fromInt(getCode());
	}

	/**
	 * Sets only the coordinates; every other field, including _id, stays null.
	 */
	public PartfieldPoint(double lat, double lng) {
		this.latitude = lat;
		this.longitude = lng;
	}
}
