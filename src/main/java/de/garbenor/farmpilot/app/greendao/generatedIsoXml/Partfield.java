package de.garbenor.farmpilot.app.greendao.generatedIsoXml;

import com.google.android.m4b.maps.model.LatLng;

import de.garbenor.farmpilot.app.enums.PointType;
import de.garbenor.farmpilot.app.enums.SZFieldRank;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.search.Centroid;
import de.garbenor.farmpilot.app.search.LatLngBoundingBox;
import de.garbenor.farmpilot.app.utils.PolyUtil;
import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Entity for a part field. Scalar columns are plain fields, while points, ways, tasks and piles
 * are loaded lazily through the attached DaoSession using idRef as the key.
 */
public class Partfield {

	private Long _id;
	private String idRef;
	private String code;
	private String description;
	private Double area;
	private Double centerLatitude;
	private Double centerLongitude;
	private Double minPointLatitude;
	private Double minPointLongitude;
	private Double maxPointLatitude;
	private Double maxPointLongitude;
	private String szRank;
	private String szCustomerId;
	private String szExternalFieldNo;
	private String szExternalFieldNoRef;
	private String cropType;
	private String cropTypeName;
	private String cropGroup;
	private String locationName;
	private String lastSpcMeasureId;
	private Long lastSpcMeasureDate;
	private String keywords;
	private Long lastSpcMeasurePlanedDate;
	private Long numberOfBalesLoadedOnTruck;
	private Long numberOfBalesInStack;
	private Long numberOfBalesProduced;
	private String district;
	private String customerIdRef;
	private String farmIdRef;

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient PartfieldDao myDao;

	private List<PartfieldPoint> points;
	private List<PartfieldWay> ways;
	private List<Task> tasks;
	private List<Pile> piles;

	private LatLngBoundingBox boundingBox = null;
	private Centroid centroid = null;

	public Partfield() {
	}

	public Partfield(Long _id, String idRef, String code, String description,
			Double area, Double centerLatitude, Double centerLongitude,
			Double minPointLatitude, Double minPointLongitude,
			Double maxPointLatitude, Double maxPointLongitude, String szRank,
			String szCustomerId, String szExternalFieldNo,
			String szExternalFieldNoRef, String cropType, String cropTypeName,
			String cropGroup, String locationName, String lastSpcMeasureId,
			Long lastSpcMeasureDate, String keywords,
			Long lastSpcMeasurePlanedDate, Long numberOfBalesLoadedOnTruck,
			Long numberOfBalesInStack, Long numberOfBalesProduced,
			String district, String customerIdRef, String farmIdRef) {
		this._id = _id;
		this.idRef = idRef;
		this.code = code;
		this.description = description;
		this.area = area;
		this.centerLatitude = centerLatitude;
		this.centerLongitude = centerLongitude;
		this.minPointLatitude = minPointLatitude;
		this.minPointLongitude = minPointLongitude;
		this.maxPointLatitude = maxPointLatitude;
		this.maxPointLongitude = maxPointLongitude;
		this.szRank = szRank;
		this.szCustomerId = szCustomerId;
		this.szExternalFieldNo = szExternalFieldNo;
		this.szExternalFieldNoRef = szExternalFieldNoRef;
		this.cropType = cropType;
		this.cropTypeName = cropTypeName;
		this.cropGroup = cropGroup;
		this.locationName = locationName;
		this.lastSpcMeasureId = lastSpcMeasureId;
		this.lastSpcMeasureDate = lastSpcMeasureDate;
		this.keywords = keywords;
		this.lastSpcMeasurePlanedDate = lastSpcMeasurePlanedDate;
		this.numberOfBalesLoadedOnTruck = numberOfBalesLoadedOnTruck;
		this.numberOfBalesInStack = numberOfBalesInStack;
		this.numberOfBalesProduced = numberOfBalesProduced;
		this.district = district;
		this.customerIdRef = customerIdRef;
		this.farmIdRef = farmIdRef;
	}

	/**
	 * Constructor to set the idRef
	 * 
	 * @param idRef
	 *            the id reference of the field
	 */
	public Partfield(String idRef)
	{
		// Only idRef is set. That is enough for the relation queries once a DaoSession is
		// attached, but the geometry helpers need the min/max fields as well.
		this.idRef = idRef;
	}

	/** called by internal mechanisms, do not call yourself. */
	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		// Passing null detaches the entity. Relation getters then throw on an unloaded relation,
		// and delete/update/refresh always throw.
		myDao = daoSession != null ? daoSession.getPartfieldDao() : null;
	}

	public Long get_id() {
		return _id;
	}

	public void set_id(Long _id) {
		this._id = _id;
	}

	public String getIdRef() {
		return idRef;
	}

	public void setIdRef(String idRef) {
		this.idRef = idRef;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Double getArea() {
		return area;
	}

	public void setArea(Double area) {
		this.area = area;
	}

	public Double getCenterLatitude() {
		return centerLatitude;
	}

	public void setCenterLatitude(Double centerLatitude) {
		this.centerLatitude = centerLatitude;
	}

	public Double getCenterLongitude() {
		return centerLongitude;
	}

	public void setCenterLongitude(Double centerLongitude) {
		this.centerLongitude = centerLongitude;
	}

	public Double getMinPointLatitude() {
		return minPointLatitude;
	}

	public void setMinPointLatitude(Double minPointLatitude) {
		this.minPointLatitude = minPointLatitude;
	}

	public Double getMinPointLongitude() {
		return minPointLongitude;
	}

	public void setMinPointLongitude(Double minPointLongitude) {
		this.minPointLongitude = minPointLongitude;
	}

	public Double getMaxPointLatitude() {
		return maxPointLatitude;
	}

	public void setMaxPointLatitude(Double maxPointLatitude) {
		this.maxPointLatitude = maxPointLatitude;
	}

	public Double getMaxPointLongitude() {
		return maxPointLongitude;
	}

	public void setMaxPointLongitude(Double maxPointLongitude) {
		this.maxPointLongitude = maxPointLongitude;
	}

	public String getSzRank() {
		return szRank;
	}

	public void setSzRank(String szRank) {
		this.szRank = szRank;
	}

	public String getSzCustomerId() {
		return szCustomerId;
	}

	public void setSzCustomerId(String szCustomerId) {
		this.szCustomerId = szCustomerId;
	}

	public String getSzExternalFieldNo() {
		return szExternalFieldNo;
	}

	public void setSzExternalFieldNo(String szExternalFieldNo) {
		this.szExternalFieldNo = szExternalFieldNo;
	}

	public String getSzExternalFieldNoRef() {
		return szExternalFieldNoRef;
	}

	public void setSzExternalFieldNoRef(String szExternalFieldNoRef) {
		this.szExternalFieldNoRef = szExternalFieldNoRef;
	}

	public String getCropType() {
		return cropType;
	}

	public void setCropType(String cropType) {
		this.cropType = cropType;
	}

	public String getCropTypeName() {
		return cropTypeName;
	}

	public void setCropTypeName(String cropTypeName) {
		this.cropTypeName = cropTypeName;
	}

	public String getCropGroup() {
		return cropGroup;
	}

	public void setCropGroup(String cropGroup) {
		this.cropGroup = cropGroup;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public String getLastSpcMeasureId() {
		return lastSpcMeasureId;
	}

	public void setLastSpcMeasureId(String lastSpcMeasureId) {
		this.lastSpcMeasureId = lastSpcMeasureId;
	}

	public Long getLastSpcMeasureDate() {
		return lastSpcMeasureDate;
	}

	public void setLastSpcMeasureDate(Long lastSpcMeasureDate) {
		this.lastSpcMeasureDate = lastSpcMeasureDate;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public Long getLastSpcMeasurePlanedDate() {
		return lastSpcMeasurePlanedDate;
	}

	public void setLastSpcMeasurePlanedDate(Long lastSpcMeasurePlanedDate) {
		this.lastSpcMeasurePlanedDate = lastSpcMeasurePlanedDate;
	}

	public Long getNumberOfBalesLoadedOnTruck() {
		return numberOfBalesLoadedOnTruck;
	}

	public void setNumberOfBalesLoadedOnTruck(Long numberOfBalesLoadedOnTruck) {
		this.numberOfBalesLoadedOnTruck = numberOfBalesLoadedOnTruck;
	}

	public Long getNumberOfBalesInStack() {
		return numberOfBalesInStack;
	}

	public void setNumberOfBalesInStack(Long numberOfBalesInStack) {
		this.numberOfBalesInStack = numberOfBalesInStack;
	}

	public Long getNumberOfBalesProduced() {
		return numberOfBalesProduced;
	}

	public void setNumberOfBalesProduced(Long numberOfBalesProduced) {
		this.numberOfBalesProduced = numberOfBalesProduced;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getCustomerIdRef() {
		return customerIdRef;
	}

	public void setCustomerIdRef(String customerIdRef) {
		this.customerIdRef = customerIdRef;
	}

	public String getFarmIdRef() {
		return farmIdRef;
	}

	public void setFarmIdRef(String farmIdRef) {
		this.farmIdRef = farmIdRef;
	}

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<PartfieldPoint> getPoints() {
        if (points == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PartfieldPointDao targetDao = daoSession.getPartfieldPointDao();
            // The relation is keyed by idRef, not by _id, so idRef must be set before first
            // access.
            List<PartfieldPoint> pointsNew = targetDao._queryPartfield_Points(idRef);
            // The query runs outside the lock, so two threads may both query. Only the first
            // result is kept, and every caller then sees the same list.
            synchronized (this) {
                if(points == null) {
                    points = pointsNew;
                }
            }
        }
        return points;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPoints() {
        // The next getPoints() call queries again. Lists already handed out keep their old
        // contents.
        points = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<PartfieldWay> getWays() {
        // Same lazy, first-result-wins loading as getPoints(), keyed by idRef.
        if (ways == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PartfieldWayDao targetDao = daoSession.getPartfieldWayDao();
            List<PartfieldWay> waysNew = targetDao._queryPartfield_Ways(idRef);
            synchronized (this) {
                if(ways == null) {
                    ways = waysNew;
                }
            }
        }
        return ways;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetWays() {
        ways = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Task> getTasks() {
        // Same lazy, first-result-wins loading as getPoints(), keyed by idRef.
        if (tasks == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TaskDao targetDao = daoSession.getTaskDao();
            List<Task> tasksNew = targetDao._queryPartfield_Tasks(idRef);
            synchronized (this) {
                if(tasks == null) {
                    tasks = tasksNew;
                }
            }
        }
        return tasks;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTasks() {
        tasks = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Pile> getPiles() {
        // Same lazy, first-result-wins loading as getPoints(), keyed by idRef.
        if (piles == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PileDao targetDao = daoSession.getPileDao();
            List<Pile> pilesNew = targetDao._queryPartfield_Piles(idRef);
            synchronized (this) {
                if(piles == null) {
                    piles = pilesNew;
                }
            }
        }
        return piles;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPiles() {
        piles = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // An entity created with new has no DAO until __setDaoSession is called, so this throws
        // for it.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    public LatLngBoundingBox getBoundingBox() {
    	// The box is built once from the min/max fields and cached. Call resetBoundingBox() after
    	// changing any of them, or the stale box is returned.
    	if (this.boundingBox == null) {
    		this.boundingBox = new LatLngBoundingBox(this.minPointLatitude, this.minPointLongitude, this.maxPointLatitude, this.maxPointLongitude);
    	}
    	
		return boundingBox;
	}
    
    public void resetBoundingBox() {
    	this.boundingBox = null;
    }

    public Centroid getCentroid() {
    	if (this.centroid == null) {
    		// The centroid is the midpoint of the stored bounding box, not the area-weighted
    		// centre of the outline. For example, min 52.0/8.0 and max 52.2/8.4 give 52.1/8.2.
    		// Unboxing throws a NullPointerException if any of the four min/max values is null.
    		// Once computed, the value is cached and has no reset, so later changes to min/max are
    		// not reflected.
    		Double latitude = this.minPointLatitude + ((this.maxPointLatitude - this.minPointLatitude) / 2);
    		Double longitude = this.minPointLongitude + ((this.maxPointLongitude - this.minPointLongitude) / 2);
    		this.centroid = new Centroid(latitude, longitude);
    	}
    	
		return this.centroid;
	}

	public SZFieldRank getSzRankEnum() {
		// The raw szRank string is converted by SZFieldRank.fromString on every call, and nothing
		// is cached.
		return SZFieldRank.fromString(getSzRank());
	}

	/**
	 * Gets the last SPC measure.
	 *
	 * @return the last SPC measure
	 */
	public SpcMeasure getLastSpcMeasure() {
		// This uses the productive DAO factory rather than this entity's daoSession, so it also
		// works on a detached entity.
		return DaoFactoryIsoXml.getInstanceProductive()
				.getExtendedSpcMeasureDao().getMeasure(this.lastSpcMeasureId);
	}

	/**
	 * Gets all points for the specified point type
	 *
	 * @param type
	 *            the specified point type
	 * @return all points of the specified type
	 */
	public List<PartfieldPoint> getPoints(PointType type) {
		ArrayList<PartfieldPoint> pointsOfType = new ArrayList<PartfieldPoint>();
		// Points are matched by comparing their code with the type's integer value. Each call
		// filters the cached points list again and returns a new list in the same order.
		int nPointCode = type.toInt();

		for (PartfieldPoint point : getPoints()) {
			if (point.getCode() == nPointCode)
				pointsOfType.add(point);
		}

		return pointsOfType;
	}

	/**
	 * Gets field point locations sorted
	 *
	 * @return the field point locations sorted
	 */
	public List<LatLng> getFieldPointLocationsSorted() {
		List<LatLng> fieldLinePoints = new ArrayList<LatLng>();
		// The order is whatever the points relation returns. No sorting is done in this method.
		List<PartfieldPoint> fieldPoints = getPoints(PointType.FIELD);

		for (PartfieldPoint point : fieldPoints) {
			fieldLinePoints.add(new LatLng(point.getLatitude(), point.getLongitude()));
		}
		return fieldLinePoints;
	}

	/**
	 * Gets the field hole lines
	 *
	 * @return the field hole lines
	 */
	public HashMap<Integer, List<PartfieldPoint>> getFieldHoleLines() {
		List<PartfieldPoint> innerPoints = getPoints(PointType.HOLE);
		return getPartfieldPointsInCollections(innerPoints);
	}

	/**
	 * Gets partfield points in collections
	 *
	 * @param partfieldPoints
	 *            the partfield points to get collections from
	 * @return the partfield points in collections
	 */
	private static HashMap<Integer, List<PartfieldPoint>> getPartfieldPointsInCollections(
			List<PartfieldPoint> partfieldPoints) {
		// Points are grouped by their collection number, and each group keeps the input order.
		// HashMap gives no defined order of groups. An empty input gives an empty map.
		HashMap<Integer, List<PartfieldPoint>> partfieldPointsInCollections = new HashMap<Integer, List<PartfieldPoint>>();

		for (PartfieldPoint point : partfieldPoints) {
			if (!partfieldPointsInCollections.containsKey(point.getCollection())) {
				partfieldPointsInCollections.put(point.getCollection(),
						new ArrayList<PartfieldPoint>());
			}
			partfieldPointsInCollections.get(point.getCollection()).add(point);
		}

		return partfieldPointsInCollections;
	}

	/**
	 * Gets the access ways
	 *
	 * @return the access ways
	 */
	public List<PartfieldWay> getAccessWays() {
		List<PartfieldWay> accessWays = new ArrayList<PartfieldWay>();

		for (PartfieldWay way : getWays()) {
			// Ways are matched by the type's getValue(), whereas points are matched by toInt().
			if (way.getType() == PointType.ACCESS.getValue()) {
				accessWays.add(way);
			}
		}

		return accessWays;
	}

	/**
	 * Checks if this field has an intermediate destination
	 *
	 * @return true if this field has an intermediate destination
	 */
	public boolean hasIntermediateDestination() {
		return getPoints(PointType.INTERMEDIATE_DESTINATION).size() > 0;
	}

	/**
	 * Gets the intermediate destination
	 *
	 * @return the intermediate destination
	 */
	public PartfieldPoint getIntermediateDestination() {
		// The filtered list is built twice, once for the check and once for the result. The first
		// matching point is returned, or null when there is none.
		if (hasIntermediateDestination()) {
			return getPoints(PointType.INTERMEDIATE_DESTINATION).get(0);
		}
		return null;
	}

	/**
	 * Gets the exit ways
	 *
	 * @return the exit ways
	 */
	public List<PartfieldWay> getExitWays() {
		List<PartfieldWay> exitWays = new ArrayList<PartfieldWay>();

		for (PartfieldWay way : getWays()) {
			if (way.getType() == PointType.EXIT.getValue()) {
				exitWays.add(way);
			}
		}

		return exitWays;
	}

	/**
	 * Gets the center location of the field
	 *
	 * @return the center location of the field
	 */
	public LatLng getCenterLocation() {
		// Unboxing throws a NullPointerException if either stored centre coordinate is null. This
		// centre is the stored value, not getCentroid().
		return new LatLng(getCenterLatitude(), getCenterLongitude());
	}

	/**
	 * Gets first ref point 1
	 *
	 * @return first ref point 1
	 */
	public PartfieldPoint getFirstRefPoint1() {
		List<PartfieldPoint> refPoint1List = getPoints(PointType.REF_POINT_1);
		// Only the first reference point of this type is returned, or null when there is none.
		if (refPoint1List != null && refPoint1List.size() > 0)
			return refPoint1List.get(0);

		return null;
	}

	/**
	 * Gets first ref point 2
	 *
	 * @return first ref point 2
	 */
	public PartfieldPoint getFirstRefPoint2() {
		List<PartfieldPoint> refPoint2List = getPoints(PointType.REF_POINT_2);
		if (refPoint2List != null && refPoint2List.size() > 0)
			return refPoint2List.get(0);

		return null;
	}

	/**
	 * Checks if this field contains the specified location
	 * 
	 * @param location
	 *            the location which should be checked
	 * @return true if this field contains the specified location
	 */
	public boolean contains(LatLng location) {
		// The inside test is delegated entirely to PolyUtil, which receives the whole entity.
		return PolyUtil.isPointInField(location, this);
	}

	/**
	 * Gets the number of bales in field.
	 *
	 * @return the number of bales in field
	 */
	public long getNumberOfBalesInField() {
		// Counts that are null are treated as 0. Bales in the field are produced minus loaded
		// minus stacked, e.g. 100 - 30 - 20 = 50. The result is not clamped, so it drops below
		// zero when loaded plus stacked exceeds produced.
		return (getNumberOfBalesProduced() == null ? 0 : getNumberOfBalesProduced())
				- (getNumberOfBalesLoadedOnTruck() == null ? 0 : getNumberOfBalesLoadedOnTruck())
				- (getNumberOfBalesInStack() == null ? 0 : getNumberOfBalesInStack());
	}

}
