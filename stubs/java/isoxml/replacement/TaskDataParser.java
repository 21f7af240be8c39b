/*
 * Stand-in for the native ISO-XML task data parser (library XmlParser_jni, loaded by
 * de.garbenor.farmpilot.app.parser.isoxml.DatabaseParserJni). The replacement library
 * (stubs/native/xmlparser_jni.c, built by build/android.sh into target/native) hands its three
 * native methods on to parseProductive, parseUpdate and minDistanceToPolygon of this class.
 *
 * It reads an ISO 11783-10 task data file (root ISO11783_TaskData) and writes the tables of the
 * greenDAO entities into fresh SQLite files: the IsoXml file gets CUSTOMER, FARM, PARTFIELD,
 * PARTFIELD_POINT, PARTFIELD_WAY, PILE, TASK, TASK_SEQUENCE, SZ_VARIABLE and GENERAL_INFORMATION,
 * the measure file gets MEASURE_FORM_TEMPLATE. DatabaseParser then adds the remaining tables and
 * indexes (DaoMaster.createAllTables(db, true)), stamps the version and copies or merges the files.
 * The update parse writes the same tables as the full parse; the merge decides what replaces what.
 *
 * Mapping (standard element and attribute codes of ISO 11783-10; a server building task sets for
 * the app writes them in this form):
 *
 * CTR customer -> CUSTOMER: A ID_REF, B DESCRIPTION (last name), C FIRSTNAME, D STREET, E POBOX,
 *     F POSTALCODE, G CITY, H STATE, I COUNTRY, J PHONE, K MOBILE, L FAX, M EMAIL.
 * FRM farm -> FARM: A ID_REF, B DESCRIPTION, C STREET, D POBOX, E POSTALCODE, F CITY, G STATE,
 *     H COUNTRY, I CUSTOMER_ID_REF.
 * PFD partfield -> PARTFIELD: A ID_REF, B CODE, C DESCRIPTION, D area in m2 -> AREA in hectares
 *     (without D: the area of the boundary rings less the holes), E CUSTOMER_ID_REF, F FARM_ID_REF,
 *     G crop type id -> CROP_TYPE, with CTP B -> CROP_TYPE_NAME and the designator (B) of the CTP's
 *     product group (PGP, CTP C) -> CROP_GROUP. MIN/MAX_POINT_LATITUDE/LONGITUDE are the bounding
 *     box of the boundary points (of all points if there is no boundary); CENTER_LATITUDE/LONGITUDE
 *     is the centroid of the first boundary ring.
 *   Geometry of a PFD -> PARTFIELD_POINT rows (CODE = the app's PointType value, LATITUDE = PNT C,
 *     LONGITUDE = PNT D, NAME = PNT B, SEQUENCE_NUMBER = position in its line from 0, COLLECTION =
 *     number of the line among the field's lines of the same CODE, from 0):
 *     PLN A=1 (boundary): its LSG A=1 (exterior) -> FIELD (1), LSG A=2 (interior) -> HOLE (7);
 *     PLN A=6 (obstacle): exterior LSG -> OBSTACLE (6); other PLN types are not read;
 *     LSG directly in the PFD: A=9 (obstacle) -> OBSTACLE;
 *     PNT directly in the PFD: A=3 (field access) -> a one-point way ACCESS_AND_EXIT (42), A=4
 *     (storage) -> a one-point pile PILE_POSITION_PLANNED (4), A=5 (obstacle) -> OBSTACLE, A=10
 *     (partfield reference point) -> REF_POINT_1 (8) for the first, REF_POINT_2 (9) for the next.
 *     The proprietary attribute P0_type (a PointType value) on a PLN, LSG or PNT sets the type of
 *     its points whatever the standard type; that is how ways ACCESS (2), EXIT (3),
 *     ACCESS_AND_EXIT (42), piles PILE_POSITION_PLANNED (4) / PILE_POSITION_REAL (5) and
 *     INTERMEDIATE_DESTINATION (10) are sent (as an LSG of PNTs or a single PNT).
 *     Each way (ACCESS, EXIT, ACCESS_AND_EXIT) is one PARTFIELD_WAY row (TYPE, SEQUENCE_NUMBER =
 *     its number among the field's ways from 1) that its points name in PARTFIELD_WAY_ID; each
 *     pile is one PILE row (TYPE, NAME = designator B of the LSG or PNT) that its points name in
 *     PILE_ID. TAG is the PointTag value in the proprietary attribute P0_tag of the PNT; without
 *     it, the two ends of a way are tagged as the app's TaskFieldProcessor does: a one-point way
 *     SINGLE_POINT_LINE (3), otherwise the end nearer to the first pile with points (else to the
 *     field boundary) MOST_NEAR_TO_FIELD (1), the other MOST_DISTANT_TO_FIELD (2); all other
 *     points NONE (0).
 * TSK task -> TASK: A ID_REF, B DESCRIPTION, C CUSTOMER_ID_REF, D FARM_ID_REF, E PARTFIELD_ID_REF
 *     (C and D default to those of the partfield, a missing reference is stored as ""), G STATUS
 *     (the app's TaskStatus code; ISO 1 planned, 2 running, 3 paused, 4 completed, 6 canceled are
 *     the same numbers; missing -> 1), F (responsible worker, else the WorkerIdRef A of the first
 *     WAN) -> DRIVER_EMPLOYEE_NAME = WKR C (first name) + " " + WKR B (last name), TIM: A (start)
 *     of the first TIM with D=1 (planned), else of the first TIM -> STARTDATE, B (stop) of a TIM
 *     with D=4 (effective) -> FINISHED_TIME_STAMP (epoch milliseconds), CAN C (free comment) ->
 *     COMMENT_ALLOCATION (several joined by line breaks). The bounding box and centre columns are
 *     the partfield's. SEQUENCE_NUMBER is the task's number in P0_TSQ, else its position among
 *     the TSKs from 1. UPDATED, HAS_USER_CHANGED_STATUS, IS_WORKED_BY_MASTER,
 *     IS_WORKED_BY_PARTNER, IS_PARTIAL_TASK and NZ_IS_LOADING_FINISHED start as 0. In an SZ set
 *     (customerIdentification SZ, SZ_2, SZ_2_BGD) the SZ filter labels and values start as "".
 *   P0_SZV children (A label, B value) -> SZ_VARIABLE rows of the task, POSITION from 0.
 *   MAT children (the app's measure-form template element, as in the measure template XML:
 *     B guid, C title, D description) -> MEASURE_FORM_TEMPLATE (measure file) with GUID, NAME,
 *     DESCRIPTION, MEASURE_XML = the MAT element as XML, TASK_REF_ID = the task, IS_SELECTABLE 1.
 * Further columns of CUSTOMER, FARM, PARTFIELD and TASK (for example the SZ, NZ, claim, day tour
 *     and bale columns of TASK, or PHONE2, MOBILE2, KEYWORDS, DISTRICT) are proprietary attributes
 *     "P0_" + the entity's property name, e.g. P0_szFilterLabel0, P0_IdOfClaimingVehicle,
 *     P0_dayTourOrderNumber, P0_keywords, P0_phone2 (column = the name in greenDAO's upper-case
 *     form). INTEGER columns take integers, true/false, or an xs:dateTime (stored as epoch
 *     milliseconds); REAL columns take decimals.
 * Children of the root element:
 *     P0_TSQ (A task id, B sequence number) -> TASK_SEQUENCE row (and the task's SEQUENCE_NUMBER);
 *     P0_INF (A key, B value) -> GENERAL_INFORMATION row, keys as ExtendedGeneralInformationDao
 *     reads them: tasksetname, tasksetdesc, tasksetOrderDate (epoch ms), customerIdentification
 *     (DEFAULT, SZ, SZ_2, SZ_2_BGD, NZ, CLARIANT), spcMeasureId;
 *     MAT -> generic MEASURE_FORM_TEMPLATE (TASK_REF_ID null).
 * The update parse is given the app's CustomerIdentification value; it is stored as the
 * customerIdentification row when the file has none.
 * _ID of CUSTOMER, FARM, PARTFIELD and TASK is the element's position from 1; ways, piles and
 * points are numbered by SQLite.
 */
package isoxml.replacement;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import de.garbenor.farmpilot.app.enums.PointTag;
import de.garbenor.farmpilot.app.enums.PointType;
import de.garbenor.farmpilot.app.enums.TaskStatus;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public final class TaskDataParser {

    private static final String LOGTAG = TaskDataParser.class.getName();
    /** Prefix of proprietary elements and attributes (ISO 11783-10: "P", a code, "_"). */
    private static final String P = "P0_";
    private static final double EARTH_RADIUS = 6371008.8;
    /** CustomerIdentification values 0 to 5 by their stored names. */
    private static final String[] CUSTOMER_IDENTIFICATIONS = {"DEFAULT", "SZ", "SZ_2", "SZ_2_BGD", "NZ", "CLARIANT"};

    /** The tables as the greenDAO entities define them: name, then "COLUMN TYPE [constraints]". */
    private static final String[][] ISO_XML_TABLES = {
            {"CUSTOMER", "_ID INTEGER UNIQUE", "ID_REF TEXT PRIMARY KEY NOT NULL UNIQUE", "DESCRIPTION TEXT",
                    "FIRSTNAME TEXT", "STREET TEXT", "POBOX TEXT", "POSTALCODE TEXT", "CITY TEXT", "STATE TEXT",
                    "COUNTRY TEXT", "PHONE TEXT", "PHONE2 TEXT", "MOBILE TEXT", "MOBILE2 TEXT", "FAX TEXT", "EMAIL TEXT"},
            {"FARM", "_ID INTEGER UNIQUE", "ID_REF TEXT PRIMARY KEY NOT NULL UNIQUE", "DESCRIPTION TEXT",
                    "STREET TEXT", "POBOX TEXT", "POSTALCODE TEXT", "CITY TEXT", "STATE TEXT", "COUNTRY TEXT",
                    "CUSTOMER_ID_REF TEXT"},
            {"PARTFIELD", "_ID INTEGER UNIQUE", "ID_REF TEXT PRIMARY KEY NOT NULL UNIQUE", "CODE TEXT",
                    "DESCRIPTION TEXT", "AREA REAL", "CENTER_LATITUDE REAL", "CENTER_LONGITUDE REAL",
                    "MIN_POINT_LATITUDE REAL", "MIN_POINT_LONGITUDE REAL", "MAX_POINT_LATITUDE REAL",
                    "MAX_POINT_LONGITUDE REAL", "SZ_RANK TEXT", "SZ_CUSTOMER_ID TEXT", "SZ_EXTERNAL_FIELD_NO TEXT",
                    "SZ_EXTERNAL_FIELD_NO_REF TEXT", "CROP_TYPE TEXT", "CROP_TYPE_NAME TEXT", "CROP_GROUP TEXT",
                    "LOCATION_NAME TEXT", "LAST_SPC_MEASURE_ID TEXT", "LAST_SPC_MEASURE_DATE INTEGER", "KEYWORDS TEXT",
                    "LAST_SPC_MEASURE_PLANED_DATE INTEGER", "NUMBER_OF_BALES_LOADED_ON_TRUCK INTEGER",
                    "NUMBER_OF_BALES_IN_STACK INTEGER", "NUMBER_OF_BALES_PRODUCED INTEGER", "DISTRICT TEXT",
                    "CUSTOMER_ID_REF TEXT NOT NULL", "FARM_ID_REF TEXT NOT NULL"},
            {"PARTFIELD_POINT", "_ID INTEGER PRIMARY KEY AUTOINCREMENT", "CODE INTEGER", "LATITUDE REAL",
                    "LONGITUDE REAL", "SEQUENCE_NUMBER INTEGER", "TAG INTEGER", "COLLECTION INTEGER", "NAME TEXT",
                    "PARTFIELD_ID_REF TEXT", "PARTFIELD_WAY_ID INTEGER", "PILE_ID INTEGER"},
            {"PARTFIELD_WAY", "_ID INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE", "PARTFIELD_ID_REF TEXT", "TYPE INTEGER",
                    "SEQUENCE_NUMBER INTEGER"},
            {"PILE", "_ID INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE", "PART_FIELD_ID_REF TEXT", "TYPE INTEGER", "NAME TEXT"},
            {"TASK", "_ID INTEGER UNIQUE", "ID_REF TEXT PRIMARY KEY NOT NULL UNIQUE", "STATUS INTEGER",
                    "DESCRIPTION TEXT", "COMMENT_ALLOCATION TEXT", "STARTDATE INTEGER", "SZ_COMBINATION_NUMBER TEXT",
                    "SEQUENCE_NUMBER INTEGER", "UPDATED INTEGER", "HAS_USER_CHANGED_STATUS INTEGER",
                    "IS_WORKED_BY_MASTER INTEGER", "IS_WORKED_BY_PARTNER INTEGER", "ID_OF_CLAIMING_VEHICLE TEXT",
                    "TASK_SURFACE_AREA TEXT", "RECEPTION_PLANT_NO TEXT", "PLANNED_HANDLES TEXT",
                    "IS_PARTIAL_TASK INTEGER", "NZ_LOADER_STATUS TEXT", "NZ_PILE_COVERING_STATUS TEXT",
                    "SZ_WORKFLOW_STATUS INTEGER", "PLANNED_LOADING_DATE INTEGER", "NZ_IS_LOADING_FINISHED INTEGER",
                    "SZ_EXTERNAL_PART_FIELD_ID TEXT", "DAY_TOUR_ORDER_NUMBER INTEGER", "DRIVER_EMPLOYEE_NAME TEXT",
                    "MIN_POINT_LATITUDE REAL", "MIN_POINT_LONGITUDE REAL", "MAX_POINT_LATITUDE REAL",
                    "MAX_POINT_LONGITUDE REAL", "CENTER_LATITUDE REAL", "CENTER_LONGITUDE REAL",
                    "SZ_FILTER_LABEL0 TEXT", "SZ_FILTER_VALUE0 TEXT", "SZ_FILTER_LABEL1 TEXT", "SZ_FILTER_VALUE1 TEXT",
                    "SZ_FILTER_LABEL2 TEXT", "SZ_FILTER_VALUE2 TEXT", "SZ_FILTER_LABEL3 TEXT", "SZ_FILTER_VALUE3 TEXT",
                    "SZ_FILTER_LABEL4 TEXT", "SZ_FILTER_VALUE4 TEXT", "SZ_FILTER_LABEL5 TEXT", "SZ_FILTER_VALUE5 TEXT",
                    "SZ_FILTER_LABEL6 TEXT", "SZ_FILTER_VALUE6 TEXT", "SZ_FILTER_LABEL7 TEXT", "SZ_FILTER_VALUE7 TEXT",
                    "FINISHED_TIME_STAMP INTEGER", "CUSTOMER_ID_REF TEXT NOT NULL", "FARM_ID_REF TEXT NOT NULL",
                    "PARTFIELD_ID_REF TEXT NOT NULL"},
            {"TASK_SEQUENCE", "_ID INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE", "TASK_ID_REF TEXT", "SEQUENCE_NUMBER INTEGER"},
            {"SZ_VARIABLE", "_ID INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE", "LABEL TEXT", "VALUE TEXT",
                    "POSITION INTEGER", "TASK_ID_REF TEXT"},
            {"GENERAL_INFORMATION", "_ID INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE", "KEY TEXT", "VALUE TEXT"}};

    private static final String[][] MEASURE_TABLES = {
            {"MEASURE_FORM_TEMPLATE", "_ID INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE", "GUID TEXT", "NAME TEXT",
                    "DESCRIPTION TEXT", "MEASURE_XML TEXT", "TASK_REF_ID TEXT", "IS_SELECTABLE INTEGER"}};

    /** Column name to declared type, per table. */
    private static final Map<String, Map<String, String>> COLUMNS = new HashMap<>();

    static {
        for (String[][] tables : new String[][][] {ISO_XML_TABLES, MEASURE_TABLES}) {
            for (String[] table : tables) {
                Map<String, String> columns = new HashMap<>();
                for (int i = 1; i < table.length; i++) {
                    String[] spec = table[i].split(" ");
                    columns.put(spec[0], spec[1]);
                }
                COLUMNS.put(table[0], columns);
            }
        }
    }

    private final SQLiteDatabase db;
    private final SQLiteDatabase measureDb;
    private final Map<String, Element> cropTypes;
    private final Map<String, Element> productGroups;
    private final Map<String, Element> workers;
    /** Partfield id to its CUSTOMER_ID_REF, FARM_ID_REF and the six bounding box/centre values. */
    private final Map<String, Object[]> partfields = new HashMap<>();
    /** Whether the set is an SZ one (customerIdentification SZ, SZ_2 or SZ_2_BGD). */
    private boolean szTaskSet;

    private TaskDataParser(SQLiteDatabase db, SQLiteDatabase measureDb, Element root) {
        this.db = db;
        this.measureDb = measureDb;
        cropTypes = byId(root, "CTP");
        productGroups = byId(root, "PGP");
        workers = byId(root, "WKR");
    }

    /** Full task set: returns false if the file cannot be read or parsed, or a table cannot be written. */
    public static boolean parseProductive(String xmlPath, String targetDbPath, String measureDbPath) {
        return parse(xmlPath, targetDbPath, measureDbPath, null);
    }

    /** Incremental update (or a tracked vehicle's task set); customerIdentification is the app's value. */
    public static boolean parseUpdate(String xmlPath, String targetDbPath, String measureDbPath, int customerIdentification) {
        String name = customerIdentification >= 0 && customerIdentification < CUSTOMER_IDENTIFICATIONS.length
                ? CUSTOMER_IDENTIFICATIONS[customerIdentification] : null;
        return parse(xmlPath, targetDbPath, measureDbPath, name);
    }

    /**
     * Smallest distance in metres from the point to the edges of the closed polygon (the last corner
     * joins the first). One corner gives the distance to it; no corner gives Double.MAX_VALUE.
     */
    public static double minDistanceToPolygon(double latitude, double longitude, double[] latitudes, double[] longitudes) {
        int n = Math.min(latitudes.length, longitudes.length);
        double metresPerDegreeLat = EARTH_RADIUS * Math.PI / 180;
        double metresPerDegreeLon = metresPerDegreeLat * Math.cos(Math.toRadians(latitude));
        double min = Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // corners relative to the point, in metres
            double ax = (longitudes[i] - longitude) * metresPerDegreeLon;
            double ay = (latitudes[i] - latitude) * metresPerDegreeLat;
            double dx = (longitudes[j] - longitude) * metresPerDegreeLon - ax;
            double dy = (latitudes[j] - latitude) * metresPerDegreeLat - ay;
            double length2 = dx * dx + dy * dy;
            double t = length2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / length2));
            min = Math.min(min, Math.hypot(ax + t * dx, ay + t * dy));
        }
        return min;
    }

    private static boolean parse(String xmlPath, String targetDbPath, String measureDbPath, String customerIdentification) {
        Element root;
        try {
            root = readXml(new File(xmlPath));
        } catch (Exception e) {
            Log.e(LOGTAG, "cannot read task data " + xmlPath, e);
            return false;
        }
        SQLiteDatabase db = null;
        SQLiteDatabase measureDb = null;
        try {
            db = openFresh(targetDbPath, ISO_XML_TABLES);
            measureDb = openFresh(measureDbPath, MEASURE_TABLES);
            db.beginTransaction();
            measureDb.beginTransaction();
            try {
                new TaskDataParser(db, measureDb, root).write(root, customerIdentification);
                db.setTransactionSuccessful();
                measureDb.setTransactionSuccessful();
            } finally {
                measureDb.endTransaction();
                db.endTransaction();
            }
            return true;
        } catch (Exception e) {
            Log.e(LOGTAG, "cannot parse task data " + xmlPath, e);
            return false;
        } finally {
            if (measureDb != null) {
                measureDb.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    private static Element readXml(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // never resolve external entities
        builder.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        Element root = builder.parse(file).getDocumentElement();
        if (!"ISO11783_TaskData".equals(root.getTagName())) {
            throw new IOException("not ISO 11783-10 task data: " + root.getTagName());
        }
        return root;
    }

    private static SQLiteDatabase openFresh(String path, String[][] tables) {
        File file = new File(path);
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String[] table : tables) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table[0]).append("\" (");
            for (int i = 1; i < table.length; i++) {
                int space = table[i].indexOf(' ');
                sql.append(i > 1 ? "," : "").append('"').append(table[i], 0, space).append('"').append(table[i].substring(space));
            }
            db.execSQL(sql.append(")").toString());
        }
        return db;
    }

    private void write(Element root, String customerIdentification) {
        Map<String, Integer> sequenceNumbers = new HashMap<>();
        for (Element sequence : children(root, P + "TSQ")) {
            String taskIdRef = required(sequence, "A");
            Integer number = Integer.valueOf(required(sequence, "B"));
            sequenceNumbers.put(taskIdRef, number);
            insert(db, "TASK_SEQUENCE", row("TASK_ID_REF", taskIdRef, "SEQUENCE_NUMBER", number));
        }

        String identification = customerIdentification;
        for (Element info : children(root, P + "INF")) {
            if ("customerIdentification".equals(attr(info, "A"))) {
                identification = attr(info, "B");
            }
        }
        szTaskSet = identification != null && identification.startsWith("SZ");

        long id = 0;
        for (Element customer : children(root, "CTR")) {
            insert(db, "CUSTOMER", customer, row("_ID", ++id, "ID_REF", required(customer, "A"),
                    "DESCRIPTION", attr(customer, "B"), "FIRSTNAME", attr(customer, "C"), "STREET", attr(customer, "D"),
                    "POBOX", attr(customer, "E"), "POSTALCODE", attr(customer, "F"), "CITY", attr(customer, "G"),
                    "STATE", attr(customer, "H"), "COUNTRY", attr(customer, "I"), "PHONE", attr(customer, "J"),
                    "MOBILE", attr(customer, "K"), "FAX", attr(customer, "L"), "EMAIL", attr(customer, "M")));
        }
        id = 0;
        for (Element farm : children(root, "FRM")) {
            insert(db, "FARM", farm, row("_ID", ++id, "ID_REF", required(farm, "A"),
                    "DESCRIPTION", attr(farm, "B"), "STREET", attr(farm, "C"), "POBOX", attr(farm, "D"),
                    "POSTALCODE", attr(farm, "E"), "CITY", attr(farm, "F"), "STATE", attr(farm, "G"),
                    "COUNTRY", attr(farm, "H"), "CUSTOMER_ID_REF", attr(farm, "I")));
        }
        id = 0;
        for (Element partfield : children(root, "PFD")) {
            writePartfield(partfield, ++id);
        }
        id = 0;
        for (Element task : children(root, "TSK")) {
            writeTask(task, ++id, sequenceNumbers);
        }

        boolean hasCustomerIdentification = false;
        for (Element info : children(root, P + "INF")) {
            String key = required(info, "A");
            hasCustomerIdentification |= "customerIdentification".equals(key);
            insert(db, "GENERAL_INFORMATION", row("KEY", key, "VALUE", attr(info, "B")));
        }
        if (!hasCustomerIdentification && customerIdentification != null) {
            insert(db, "GENERAL_INFORMATION", row("KEY", "customerIdentification", "VALUE", customerIdentification));
        }
        for (Element template : children(root, "MAT")) {
            writeTemplate(template, null);
        }
    }

    private void writePartfield(Element partfield, long id) {
        String idRef = required(partfield, "A");
        List<Line> lines = readGeometry(partfield);
        tagWayEnds(lines);

        List<Line> boundary = new ArrayList<>();
        List<Line> holes = new ArrayList<>();
        List<Point> boxPoints = new ArrayList<>();
        for (Line line : lines) {
            if (line.type == PointType.FIELD.getValue()) {
                boundary.add(line);
                boxPoints.addAll(line.points);
            } else if (line.type == PointType.HOLE.getValue()) {
                holes.add(line);
            }
        }
        if (boxPoints.isEmpty()) {
            for (Line line : lines) {
                boxPoints.addAll(line.points);
            }
        }
        Double[] box = new Double[6];
        for (Point p : boxPoints) {
            box[0] = box[0] == null ? p.latitude : Math.min(box[0], p.latitude);
            box[1] = box[1] == null ? p.longitude : Math.min(box[1], p.longitude);
            box[2] = box[2] == null ? p.latitude : Math.max(box[2], p.latitude);
            box[3] = box[3] == null ? p.longitude : Math.max(box[3], p.longitude);
        }
        if (!boundary.isEmpty()) {
            double[] centroid = centroid(boundary.get(0).points);
            box[4] = centroid[0];
            box[5] = centroid[1];
        } else if (box[0] != null) {
            box[4] = (box[0] + box[2]) / 2;
            box[5] = (box[1] + box[3]) / 2;
        }
        Double area = null;
        if (attr(partfield, "D") != null) {
            area = Double.parseDouble(attr(partfield, "D")) / 10000;
        } else if (!boundary.isEmpty()) {
            double squareMetres = 0;
            for (Line line : boundary) {
                squareMetres += areaInSquareMetres(line.points);
            }
            for (Line line : holes) {
                squareMetres -= areaInSquareMetres(line.points);
            }
            area = squareMetres / 10000;
        }

        String cropTypeName = null;
        String cropGroup = null;
        Element cropType = cropTypes.get(attr(partfield, "G"));
        if (cropType != null) {
            cropTypeName = attr(cropType, "B");
            Element group = productGroups.get(attr(cropType, "C"));
            cropGroup = group == null ? null : attr(group, "B");
        }
        String customerIdRef = orEmpty(attr(partfield, "E"));
        String farmIdRef = orEmpty(attr(partfield, "F"));
        partfields.put(idRef, new Object[] {customerIdRef, farmIdRef, box[0], box[1], box[2], box[3], box[4], box[5]});

        insert(db, "PARTFIELD", partfield, row("_ID", id, "ID_REF", idRef, "CODE", attr(partfield, "B"),
                "DESCRIPTION", attr(partfield, "C"), "AREA", area,
                "MIN_POINT_LATITUDE", box[0], "MIN_POINT_LONGITUDE", box[1],
                "MAX_POINT_LATITUDE", box[2], "MAX_POINT_LONGITUDE", box[3],
                "CENTER_LATITUDE", box[4], "CENTER_LONGITUDE", box[5],
                "CROP_TYPE", attr(partfield, "G"), "CROP_TYPE_NAME", cropTypeName, "CROP_GROUP", cropGroup,
                "CUSTOMER_ID_REF", customerIdRef, "FARM_ID_REF", farmIdRef));

        int waySequence = 0;
        for (Line line : lines) {
            Long wayId = null;
            Long pileId = null;
            if (isWay(line.type)) {
                wayId = insert(db, "PARTFIELD_WAY", row("PARTFIELD_ID_REF", idRef, "TYPE", line.type,
                        "SEQUENCE_NUMBER", ++waySequence));
            } else if (isPile(line.type)) {
                pileId = insert(db, "PILE", row("PART_FIELD_ID_REF", idRef, "TYPE", line.type, "NAME", line.name));
            }
            for (int i = 0; i < line.points.size(); i++) {
                Point p = line.points.get(i);
                insert(db, "PARTFIELD_POINT", row("CODE", line.type, "LATITUDE", p.latitude, "LONGITUDE", p.longitude,
                        "SEQUENCE_NUMBER", i, "TAG", p.tag == null ? PointTag.NONE.getValue() : p.tag,
                        "COLLECTION", line.collection, "NAME", p.name, "PARTFIELD_ID_REF", idRef,
                        "PARTFIELD_WAY_ID", wayId, "PILE_ID", pileId));
            }
        }
    }

    /** The lines of a partfield in document order, each with its PointType value and collection number. */
    private static List<Line> readGeometry(Element partfield) {
        List<Line> lines = new ArrayList<>();
        Map<Integer, Integer> collections = new HashMap<>();
        int referencePoints = 0;
        for (Element child : children(partfield, null)) {
            Integer type = pointType(child);
            switch (child.getTagName()) {
                case "PLN":
                    String polygonType = attr(child, "A");
                    for (Element lineString : children(child, "LSG")) {
                        Integer lineType = pointType(lineString);
                        boolean interior = "2".equals(attr(lineString, "A"));
                        if (lineType == null) {
                            lineType = type;
                        }
                        if (lineType == null && "1".equals(polygonType)) {
                            lineType = interior ? PointType.HOLE.getValue() : PointType.FIELD.getValue();
                        } else if (lineType == null && "6".equals(polygonType) && !interior) {
                            lineType = PointType.OBSTACLE.getValue();
                        }
                        if (lineType != null) {
                            String name = attr(lineString, "B") != null ? attr(lineString, "B") : attr(child, "B");
                            lines.add(new Line(lineType, collections, name, children(lineString, "PNT")));
                        }
                    }
                    break;
                case "LSG":
                    if (type == null && "9".equals(attr(child, "A"))) {
                        type = PointType.OBSTACLE.getValue();
                    }
                    if (type != null) {
                        lines.add(new Line(type, collections, attr(child, "B"), children(child, "PNT")));
                    }
                    break;
                case "PNT":
                    if (type == null) {
                        String pointType = String.valueOf(attr(child, "A"));
                        if (pointType.equals("3")) {
                            type = PointType.ACCESS_AND_EXIT.getValue();
                        } else if (pointType.equals("4")) {
                            type = PointType.PILE_POSITION_PLANNED.getValue();
                        } else if (pointType.equals("5")) {
                            type = PointType.OBSTACLE.getValue();
                        } else if (pointType.equals("10")) {
                            type = (referencePoints++ == 0 ? PointType.REF_POINT_1 : PointType.REF_POINT_2).getValue();
                        }
                    }
                    if (type != null) {
                        List<Element> single = new ArrayList<>();
                        single.add(child);
                        lines.add(new Line(type, collections, attr(child, "B"), single));
                    }
                    break;
                default:
                    break;
            }
        }
        return lines;
    }

    /** P0_type of the element, checked against the app's PointType values; null if absent. */
    private static Integer pointType(Element element) {
        String value = attr(element, P + "type");
        return value == null ? null : PointType.fromInt(Integer.parseInt(value)).getValue();
    }

    /** Tags the ends of each way that has no tags of its own, as TaskFieldProcessor does after an edit. */
    private static void tagWayEnds(List<Line> lines) {
        List<Point> reference = null;
        for (Line line : lines) {
            if (isPile(line.type) && !line.points.isEmpty()) {
                reference = line.points;
                break;
            }
        }
        if (reference == null) {
            reference = new ArrayList<>();
            for (Line line : lines) {
                if (line.type == PointType.FIELD.getValue()) {
                    reference.addAll(line.points);
                }
            }
        }
        double[] latitudes = new double[reference.size()];
        double[] longitudes = new double[reference.size()];
        for (int i = 0; i < reference.size(); i++) {
            latitudes[i] = reference.get(i).latitude;
            longitudes[i] = reference.get(i).longitude;
        }
        for (Line line : lines) {
            if (!isWay(line.type) || line.points.isEmpty()) {
                continue;
            }
            Point first = line.points.get(0);
            Point last = line.points.get(line.points.size() - 1);
            if (first == last) {
                tag(first, PointTag.SINGLE_POINT_LINE);
            } else if (!reference.isEmpty()) {
                boolean firstIsNearer = minDistanceToPolygon(first.latitude, first.longitude, latitudes, longitudes)
                        < minDistanceToPolygon(last.latitude, last.longitude, latitudes, longitudes);
                tag(first, firstIsNearer ? PointTag.MOST_NEAR_TO_FIELD : PointTag.MOST_DISTANT_TO_FIELD);
                tag(last, firstIsNearer ? PointTag.MOST_DISTANT_TO_FIELD : PointTag.MOST_NEAR_TO_FIELD);
            }
        }
    }

    private static void tag(Point point, PointTag tag) {
        if (point.tag == null) {
            point.tag = tag.getValue();
        }
    }

    private void writeTask(Element task, long id, Map<String, Integer> sequenceNumbers) {
        String idRef = required(task, "A");
        String partfieldIdRef = orEmpty(attr(task, "E"));
        Object[] partfield = partfields.get(partfieldIdRef);
        String customerIdRef = attr(task, "C") != null ? attr(task, "C") : partfield != null ? (String) partfield[0] : "";
        String farmIdRef = attr(task, "D") != null ? attr(task, "D") : partfield != null ? (String) partfield[1] : "";
        Object[] box = partfield != null ? partfield : new Object[8];

        Long startdate = null;
        Long finished = null;
        List<Element> times = children(task, "TIM");
        for (Element time : times) {
            if (startdate == null && "1".equals(attr(time, "D"))) {
                startdate = dateTime(attr(time, "A"));
            }
            if (finished == null && "4".equals(attr(time, "D")) && attr(time, "B") != null) {
                finished = dateTime(attr(time, "B"));
            }
        }
        if (startdate == null && !times.isEmpty()) {
            startdate = dateTime(attr(times.get(0), "A"));
        }
        StringBuilder comment = null;
        for (Element allocation : children(task, "CAN")) {
            if (attr(allocation, "C") != null) {
                comment = comment == null ? new StringBuilder() : comment.append('\n');
                comment.append(attr(allocation, "C"));
            }
        }
        String workerIdRef = attr(task, "F");
        if (workerIdRef == null && !children(task, "WAN").isEmpty()) {
            workerIdRef = attr(children(task, "WAN").get(0), "A");
        }
        Element worker = workers.get(workerIdRef);
        String driver = worker == null ? null : (orEmpty(attr(worker, "C")) + " " + orEmpty(attr(worker, "B"))).trim();
        String status = attr(task, "G");
        Integer sequenceNumber = sequenceNumbers.get(idRef);

        Map<String, Object> row = row("_ID", id, "ID_REF", idRef,
                "STATUS", status != null ? Integer.parseInt(status) : TaskStatus.toInt(TaskStatus.INITIAL),
                "DESCRIPTION", attr(task, "B"), "COMMENT_ALLOCATION", comment == null ? null : comment.toString(),
                "STARTDATE", startdate, "FINISHED_TIME_STAMP", finished,
                "SEQUENCE_NUMBER", sequenceNumber != null ? sequenceNumber : (int) id,
                "UPDATED", 0, "HAS_USER_CHANGED_STATUS", 0, "IS_WORKED_BY_MASTER", 0, "IS_WORKED_BY_PARTNER", 0,
                "IS_PARTIAL_TASK", 0, "NZ_IS_LOADING_FINISHED", 0, "DRIVER_EMPLOYEE_NAME", driver,
                "MIN_POINT_LATITUDE", box[2], "MIN_POINT_LONGITUDE", box[3],
                "MAX_POINT_LATITUDE", box[4], "MAX_POINT_LONGITUDE", box[5],
                "CENTER_LATITUDE", box[6], "CENTER_LONGITUDE", box[7],
                "CUSTOMER_ID_REF", customerIdRef, "FARM_ID_REF", farmIdRef, "PARTFIELD_ID_REF", partfieldIdRef);
        for (int i = 0; szTaskSet && i < 8; i++) {
            // the app reads an SZ task's filter labels and values as text, never null
            row.put("SZ_FILTER_LABEL" + i, "");
            row.put("SZ_FILTER_VALUE" + i, "");
        }
        insert(db, "TASK", task, row);

        int position = 0;
        for (Element variable : children(task, P + "SZV")) {
            insert(db, "SZ_VARIABLE", row("LABEL", attr(variable, "A"), "VALUE", attr(variable, "B"),
                    "POSITION", position++, "TASK_ID_REF", idRef));
        }
        for (Element template : children(task, "MAT")) {
            writeTemplate(template, idRef);
        }
    }

    private void writeTemplate(Element template, String taskIdRef) {
        insert(measureDb, "MEASURE_FORM_TEMPLATE", row("GUID", attr(template, "B"), "NAME", attr(template, "C"),
                "DESCRIPTION", attr(template, "D"), "MEASURE_XML", toXml(template), "TASK_REF_ID", taskIdRef,
                "IS_SELECTABLE", 1));
    }

    private static String toXml(Element element) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot write measure template", e);
        }
    }

    /** Inserts the row after adding the element's proprietary attributes that name a column of the table. */
    private static void insert(SQLiteDatabase db, String table, Element element, Map<String, Object> row) {
        Map<String, String> columns = COLUMNS.get(table);
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            if (!attribute.getName().startsWith(P)) {
                continue;
            }
            String column = columnName(attribute.getName().substring(P.length()));
            String type = columns.get(column);
            if (type != null && !column.equals("_ID")) {
                row.put(column, value(type, attribute.getValue()));
            }
        }
        insert(db, table, row);
    }

    private static long insert(SQLiteDatabase db, String table, Map<String, Object> row) {
        StringBuilder columns = new StringBuilder();
        StringBuilder parameters = new StringBuilder();
        for (String column : row.keySet()) {
            columns.append(columns.length() > 0 ? "," : "").append('"').append(column).append('"');
            parameters.append(parameters.length() > 0 ? ",?" : "?");
        }
        SQLiteStatement statement = db.compileStatement(
                "INSERT INTO \"" + table + "\" (" + columns + ") VALUES (" + parameters + ")");
        try {
            int index = 1;
            for (Object value : row.values()) {
                if (value == null) {
                    statement.bindNull(index++);
                } else if (value instanceof Double) {
                    statement.bindDouble(index++, (Double) value);
                } else if (value instanceof Number) {
                    statement.bindLong(index++, ((Number) value).longValue());
                } else {
                    statement.bindString(index++, value.toString());
                }
            }
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    /** greenDAO's column name for a property name: "szFilterLabel0" gives "SZ_FILTER_LABEL0". */
    private static String columnName(String property) {
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < property.length(); i++) {
            char c = property.charAt(i);
            if (i > 0 && Character.isUpperCase(c) && !Character.isUpperCase(property.charAt(i - 1))) {
                name.append('_');
            }
            name.append(Character.toUpperCase(c));
        }
        return name.toString();
    }

    private static Object value(String type, String text) {
        if (type.equals("INTEGER")) {
            if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
                return text.equalsIgnoreCase("true") ? 1 : 0;
            }
            return dateTime(text);
        }
        if (type.equals("REAL")) {
            return Double.parseDouble(text);
        }
        return text;
    }

    /** An integer (kept as it is, e.g. epoch milliseconds) or an xs:dateTime as epoch milliseconds. */
    private static Long dateTime(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            // not a number, so it must be a date and time
        }
        try {
            return OffsetDateTime.parse(text.trim()).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            // no offset: local time
        }
        return LocalDateTime.parse(text.trim()).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static double[] centroid(List<Point> ring) {
        double twiceArea = 0;
        double latitude = 0;
        double longitude = 0;
        for (int i = 0; i < ring.size(); i++) {
            Point a = ring.get(i);
            Point b = ring.get((i + 1) % ring.size());
            double cross = a.longitude * b.latitude - b.longitude * a.latitude;
            twiceArea += cross;
            longitude += (a.longitude + b.longitude) * cross;
            latitude += (a.latitude + b.latitude) * cross;
        }
        if (twiceArea == 0) {
            // no area (one point or a straight line): the mean of the corners
            for (Point p : ring) {
                latitude += p.latitude / ring.size();
                longitude += p.longitude / ring.size();
            }
            return new double[] {latitude, longitude};
        }
        return new double[] {latitude / (3 * twiceArea), longitude / (3 * twiceArea)};
    }

    private static double areaInSquareMetres(List<Point> ring) {
        if (ring.size() < 3) {
            return 0;
        }
        double metresPerDegreeLat = EARTH_RADIUS * Math.PI / 180;
        double metresPerDegreeLon = metresPerDegreeLat * Math.cos(Math.toRadians(ring.get(0).latitude));
        double twiceArea = 0;
        for (int i = 0; i < ring.size(); i++) {
            Point a = ring.get(i);
            Point b = ring.get((i + 1) % ring.size());
            twiceArea += (a.longitude * metresPerDegreeLon) * (b.latitude * metresPerDegreeLat)
                    - (b.longitude * metresPerDegreeLon) * (a.latitude * metresPerDegreeLat);
        }
        return Math.abs(twiceArea) / 2;
    }

    private static boolean isWay(int type) {
        return type == PointType.ACCESS.getValue() || type == PointType.EXIT.getValue()
                || type == PointType.ACCESS_AND_EXIT.getValue();
    }

    private static boolean isPile(int type) {
        return type == PointType.PILE_POSITION_PLANNED.getValue() || type == PointType.PILE_POSITION_REAL.getValue();
    }

    private static Map<String, Object> row(Object... namesAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return row;
    }

    private static Map<String, Element> byId(Element root, String tag) {
        Map<String, Element> elements = new HashMap<>();
        for (Element element : children(root, tag)) {
            elements.put(attr(element, "A"), element);
        }
        return elements;
    }

    /** Child elements with the tag, or all child elements if tag is null. */
    private static List<Element> children(Element parent, String tag) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (tag == null || tag.equals(((Element) node).getTagName()))) {
                children.add((Element) node);
            }
        }
        return children;
    }

    /** The attribute's value, or null if it is absent or empty. */
    private static String attr(Element element, String name) {
        String value = element.getAttribute(name);
        return value.isEmpty() ? null : value;
    }

    private static String required(Element element, String name) {
        String value = attr(element, name);
        if (value == null) {
            throw new IllegalArgumentException(element.getTagName() + " without attribute " + name);
        }
        return value;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static final class Point {
        final double latitude;
        final double longitude;
        final String name;
        Integer tag;

        Point(Element point) {
            latitude = Double.parseDouble(required(point, "C"));
            longitude = Double.parseDouble(required(point, "D"));
            name = attr(point, "B");
            String tagValue = attr(point, P + "tag");
            tag = tagValue == null ? null : Integer.valueOf(tagValue);
        }
    }

    private static final class Line {
        final int type;
        final int collection;
        final String name;
        final List<Point> points = new ArrayList<>();

        /** The collection number counts the lines of one type within the partfield, from 0. */
        Line(int type, Map<Integer, Integer> collections, String name, List<Element> points) {
            this.type = type;
            Integer previous = collections.get(type);
            this.collection = previous == null ? 0 : previous + 1;
            collections.put(type, this.collection);
            this.name = name;
            for (Element point : points) {
                this.points.add(new Point(point));
            }
        }
    }
}
