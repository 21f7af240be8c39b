package de.garbenor.farmpilot.app.tasks.taskfieldedit;

import de.garbenor.farmpilot.app.enums.PointTag;
import de.garbenor.farmpilot.app.enums.PointType;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedPartfieldPointDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldPoint;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.PartfieldWay;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Pile;
import de.garbenor.farmpilot.app.parser.isoxml.DatabaseParserJni;

import java.util.List;

/**
 * Task field processor which contains methods for calculating missing fields (i.e. access and exit)
 *
 */
public class TaskFieldProcessor {

    private DatabaseParserJni jniConnection = new DatabaseParserJni();

    /**
     * May be null. Points are then tagged in memory only and are not persisted.
     */
    ExtendedPartfieldPointDao extendedPartfieldPointDao;


    public TaskFieldProcessor(ExtendedPartfieldPointDao extendedPartfieldPointDao) {
        this.extendedPartfieldPointDao = extendedPartfieldPointDao;
    }


    /**
     * For every way of the field, tags the way's two end points as nearest to or farthest from the
     * field.
     */
    public void determineFieldAccessAndExitStartAndEndPoints(Partfield field) {

        List<PartfieldPoint> fieldPoints = extendedPartfieldPointDao != null
                ? extendedPartfieldPointDao.getPartfieldPoints(field.getIdRef(), PointType.FIELD) : field.getPoints(PointType.FIELD);
        for (PartfieldWay partfieldWay : field.getWays())
        {
            // The points are read after resetPoints(), so tagging works on the list as it stands
            // after the reset.
            partfieldWay.resetPoints();
            List<PartfieldPoint> partfieldWayPoints = partfieldWay.getPoints();

            // looks for the first pile with points; the result is not used here
            if (field.getPiles() != null) {
                for (Pile pile : field.getPiles()) {
                    if (pile.getPoints().size() > 0) {
                        break;
                    }
                }
            }

            determineFieldAccessAndExitStartAndEndPointsForLine(fieldPoints, partfieldWayPoints, field);
        }

    }


    /**
     * Set the field access point tag to the point of the driveway that is nearest to the field
     * and the field exit point tag to the other point
     */
    public void determineFieldAccessAndExitStartAndEndPointsForLine(List<PartfieldPoint> fieldPoints, List<PartfieldPoint> partfieldWayPoints,
                                                                    Partfield partfield) {
        // A missing or empty way leaves nothing tagged.
        if (partfieldWayPoints == null || partfieldWayPoints.size() == 0) {
            return;
        }

        // if the line consists only of one point, create the point tag new
        if (partfieldWayPoints.size() == 1) {
            // One point cannot be both ends, so it gets a tag of its own.
            PartfieldPoint smallPoint = partfieldWayPoints.get(0);
            markPointWithTag(smallPoint, PointTag.SINGLE_POINT_LINE);
            return;
        }

        // The reference is the first pile that has at least one point. Piles without points are
        // skipped. If there is no such pile, the field boundary is used.
        Pile piles = null;
        if (partfield != null && partfield.getPiles() != null) {
            for (Pile p : partfield.getPiles()) {
                if (p.getPoints() != null && p.getPoints().size() > 0) {
                    piles = p;
                    break;
                }
            }
        }


        // get all points of the line and determine the minimum and maximum distance to the field
        if (piles != null) {
            setMostNearAndMostDistantTag(piles.getPoints(), partfieldWayPoints);
        } else {
            setMostNearAndMostDistantTag(fieldPoints, partfieldWayPoints);
        }


    }


    /**
     * Only the first and last points of the way are compared and tagged. Intermediate points keep
     * their tags.
     */
    private void setMostNearAndMostDistantTag(List<PartfieldPoint> bestPoints, List<PartfieldPoint> partfieldWayPoints) {
        PartfieldPoint firstPoint = partfieldWayPoints.get(0);
        PartfieldPoint lastPoint = partfieldWayPoints.get(partfieldWayPoints.size() - 1);

        double latsF[] = new double[bestPoints.size()];
        double longF[] = new double[bestPoints.size()];

        for (int i = 0; i < bestPoints.size(); i++) {
            PartfieldPoint fieldPoint = bestPoints.get(i);
            latsF[i] = fieldPoint.getLatitude();
            longF[i] = fieldPoint.getLongitude();
        }

        // Distances come from native code, using the reference points as a polygon.
        double firstDistance = jniConnection.calculateMinDistanceFromPointToPolygon(firstPoint.getLatitude(), firstPoint.getLongitude(), latsF, longF);

        double lastDistance = jniConnection.calculateMinDistanceFromPointToPolygon(lastPoint.getLatitude(), lastPoint.getLongitude(), latsF, longF);


        // Equal distances fall to the else branch. For example, 5.0 versus 5.0 makes the last
        // point the nearest.
        if (firstDistance < lastDistance) {
            markPointWithTag(firstPoint, PointTag.MOST_NEAR_TO_FIELD);
            markPointWithTag(lastPoint, PointTag.MOST_DISTANT_TO_FIELD);
        } else {
            markPointWithTag(firstPoint, PointTag.MOST_DISTANT_TO_FIELD);
            markPointWithTag(lastPoint, PointTag.MOST_NEAR_TO_FIELD);
        }
    }


    /**
     * Calculate minimum distance of point to a polygon
     */
    private double calculateMinDistanceFromPointToPolygon(PartfieldPoint p, List<PartfieldPoint> points) {
        double minDistance = Double.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            PartfieldPoint q = points.get(i);
            PartfieldPoint r;

            // In order to consider the distance from the last point to the first point:
            if (i == points.size() - 1) {
                r = points.get(0);
            } else {
                r = points.get(i + 1);
            }
            double distance = calculateMinDistanceFromPointToLine(p, q, r);
            if (distance < minDistance) {
                minDistance = distance;
            }
        }

        return minDistance;

    }

    /**
     * Calculate minimum distance of a point to a line through two other points
     */
    private double calculateMinDistanceFromPointToLine(PartfieldPoint p, PartfieldPoint q, PartfieldPoint r) {
        double X = p.getLatitude();
        double Y = p.getLongitude();
        double A = q.getLatitude();
        double B = q.getLongitude();
        double C = r.getLatitude();
        double D = r.getLongitude();

        return Math.abs((D - B) * X - (C - A) * Y + C * B - D * A) / Math.sqrt(Math.pow((D - B), 2) + Math.pow((C - A), 2));
    }


    /**
     * The tag is always set on the object. It is persisted via insertOrReplace only when a DAO was
     * supplied.
     */
    private void markPointWithTag(PartfieldPoint point, PointTag tag) {
        point.setTagEnum(tag);
        if (extendedPartfieldPointDao != null) {
            extendedPartfieldPointDao.insertOrReplace(point);
        }
    }


}
