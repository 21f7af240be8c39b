/*
 * Reads a KML document and stores its file metadata and its point and line placemarks in the
 * device-memory database, with colors and icon URLs taken from KML styles. The string parseKml
 * first writes the KmlFile row. Unless the XML mentions polygons, it then hands the text to the
 * synchronized stream parseKml, which walks the document with one shared pull parser. That walk
 * uses nested handler methods, and on the normal path each handler consumes one element and leaves
 * the parser on that element's end tag. Placemarks are inserted as they are read and their
 * styleUrl is remembered; styles and StyleMaps are resolved only after the whole document is read,
 * all in one transaction. The parser, fileId, currentPlacemark and the three style maps are
 * instance state shared by every handler, so an instance carries one parse at a time.
 */
package de.garbenor.farmpilot.app.map.kml;

import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.util.Pair;

import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedKmlFileDao;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedKmlPlacemarkDao;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.KmlFile;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.KmlPlacemark;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class KmlParser
{
    /**
     * A style being collected. The id carries a leading "#" so that it matches styleUrl text such
     * as "#red". The color is the ARGB int from Color.parseColor and stays 0 unless a color tag is
     * read. iconUrl is the Icon href.
     */
    private class KmlStyle
    {
        String id;
        int color;
        String iconUrl;

        /**
         * Resets the fields in place so that the same object can be reused.
         */
        void clear()
        {
            this.id = null;
            this.color = 0;
            this.iconUrl = null;
        }
    }

    private static final String LOGTAG = KmlParser.class.getName();
    // We don't use namespaces
    private static final String NAMESPACE = null;

    public static final String XML_ROOT_TAG = "kml";

    public static final String DOCUMENT_TAG = "Document";
    public static final String FOLDER_TAG = "Folder";
    public static final String PLACEMARK_TAG = "Placemark";

    public static final String STYLE_TAG = "Style";
    public static final String STYLE_MAP_TAG = "StyleMap";
    public static final String STYLE_URL_TAG = "styleUrl";
    public static final String PAIR_TAG = "Pair";
    public static final String KEY_TAG = "key";
    public static final String STYLE_TYPE_NORMAL = "normal";

    public static final String NAME_TAG = "name";
    public static final String COORDINATES_TAG = "coordinates";
    public static final String MULTIGEOMETRY = "MultiGeometry";

    // style
    public static final String LINE_STYLE_TAG = "LineStyle";
    public static final String ICON_STYLE_TAG = "IconStyle";
    public static final String COLOR_TAG = "color";
    public static final String ICON_TAG = "Icon";
    public static final String HREF_TAG = "href";

    public static final String LINE_STRING_TAG = "LineString";
    public static final String POINT_TAG = "Point";

    /**
     * Fetched again at the start of every stream parse, before the transaction begins.
     */
    private ExtendedKmlPlacemarkDao placemarkDao;
    private ExtendedKmlFileDao kmlFileDao;
    private XmlPullParser parser;
    /**
     * Row id of the KmlFile being parsed. It is used to delete the file's old placemarks and to
     * stamp each new one. Only the string parseKml sets it, so it must be set before the stream
     * overload runs.
     */
    private Long fileId;
    /**
     * The placemark being built. parseLine, parsePoint and buildBoundingBox write into it, so they
     * only make sense while parsePlaceMark is running.
     */
    private KmlPlacemark currentPlacemark;
    private KmlStyle tempStyle = new KmlStyle();
    /**
     * Inserted placemarks whose styleUrl is not yet resolved. Resolution waits until the document
     * is fully read because a Style may be declared after the placemark that references it.
     */
    private Map<KmlPlacemark, String> placemarkToStyleId = new HashMap<>();
    /**
     * Styles keyed by their "#id". Entries are filled from Style elements and also from the
     * IconStyle, LineStyle and Icon handlers.
     */
    private Map<String, KmlStyle> styleIdToStyle = new HashMap<>();
    /**
     * Maps a StyleMap's "#id" to the styleUrl of its "normal" pair.
     */
    private Map<String, String> styleMappings = new HashMap<>();

    /**
     * Runs parseKml on an AsyncTask worker thread. The boolean result is delivered in
     * onPostExecute on the main thread, and a null listener simply drops it.
     */
    public void parseKmlAsync(final String kml, final KmlFile infoKmlFile, final OnParsingFinishedListener listener) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void[] params) {
                return parseKml(kml, infoKmlFile);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                if (listener != null) {
                    if (success) {
                        listener.onParsingFinished();
                    } else {
                        listener.onError();
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Lazily obtains the file DAO from the productive device-memory factory on first use and
     * caches it.
     */
    private ExtendedKmlFileDao getKmlFileDao() {
        if (kmlFileDao == null) {
            kmlFileDao = DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedKmlFileDao();
        }

        return kmlFileDao;
    }

    /**
     * Upserts the file row by urlHash. An existing row is reused so that its id survives
     * insertOrReplace; otherwise a new entity is created. Every call marks the file as displayed
     * and recomputes renderOnCanvas from the raw XML. The returned entity carries the row id that
     * parseKml needs.
     */
    public KmlFile updateKmlInDb(final String rawXml, final String urlHash, final String name, final String description) {
        KmlFile fileEntity = getKmlFileDao().get(urlHash);

        if (fileEntity == null) {
            fileEntity = new KmlFile();

        }

        fileEntity.setName(name);
        fileEntity.setDescription(description);
        fileEntity.setUrlHash(urlHash);
        fileEntity.setRawXml(rawXml);
        fileEntity.setIsDisplayed(true);
        fileEntity.setRenderOnCanvas(isRenderOnCanvas(rawXml));
        getKmlFileDao().insertOrReplace(fileEntity);

        return fileEntity;
    }

    private boolean isRenderOnCanvas(final String rawXml)
    {
        // This is a case-insensitive substring test on the whole text, so "polygon" anywhere (in a
        // tag, a name or a description) turns canvas rendering off. A null text counts as
        // canvas-rendered.
        return rawXml == null || !rawXml.toLowerCase().contains("polygon");
    }

    public boolean parseKml(final String rawXml, final KmlFile metadata) {
        return parseKml(rawXml, metadata.getUrlHash(), metadata.getName(), metadata.getDescription());
    }

    /**
     * The file row is always written first. Placemarks are re-parsed only for canvas files; any
     * other file returns true and leaves its stored placemarks untouched.
     */
    public boolean parseKml(final String rawXml, final String urlHash, final String name, final String description) {
        InputStream inStream = new ByteArrayInputStream(rawXml.getBytes(StandardCharsets.UTF_8));
        KmlFile fileEntity = updateKmlInDb(rawXml, urlHash, name, description);

        // placemarks are only parsed for files rendered on canvas
        if (fileEntity.getRenderOnCanvas()) {
            this.fileId = fileEntity.get_id();
            return parseKml(inStream, urlHash, name, description);
        }

        return true;
    }

    /**
     * The steps run in this order: clear the maps left by the previous run, build a fresh parser,
     * begin the transaction, delete this file's placemarks, read the document while inserting
     * placemarks, attach styles, then mark the transaction successful. Any exception is printed
     * and the method returns false.
     */
    public synchronized boolean parseKml(InputStream in, final String urlHash, final String name, final String description) {
        boolean functionReturnStatus = false;

        try {
            // Reset class attributes
            this.styleIdToStyle.clear();
            this.styleMappings.clear();
            this.placemarkToStyleId.clear();

            placemarkDao = DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedKmlPlacemarkDao();
            XmlPullParserFactory parserFactory;
            parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(false);
            parser = parserFactory.newPullParser();
            parser.setInput(in, "UTF-8");
            // A single transaction makes replacing the old placemarks with the new ones
            // all-or-nothing.
            placemarkDao.dao.getDatabase().beginTransaction();

            placemarkDao.deleteAllForFile(this.fileId);
            readFeedToDb();
            attatchStylesToPlacemarks();

            placemarkDao.dao.getDatabase().setTransactionSuccessful();
            functionReturnStatus = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // If setTransactionSuccessful was not reached, ending the transaction rolls back both
            // the delete and the inserts.
            placemarkDao.dao.getDatabase().endTransaction();
        }

        return functionReturnStatus;
    }

    /**
     * Resolves each remembered styleUrl and writes the result back with an update. For example,
     * "#pin" that a StyleMap maps to "#pinNormal" is looked up as "#pinNormal". A style that is
     * found overwrites any inline color and icon URL. A placemark whose style is unknown keeps its
     * values but is still updated.
     */
    private void attatchStylesToPlacemarks() {
        for (Map.Entry<KmlPlacemark, String> entry : this.placemarkToStyleId.entrySet()) {
            String styleId = entry.getValue();
            KmlPlacemark placemark = entry.getKey();

            // Only one level of mapping is followed, so a StyleMap that points to another StyleMap
            // is not chased further.
            String mappedId = this.styleMappings.get(styleId);
            if (mappedId != null) {
                styleId = mappedId;
            }

            KmlStyle style = this.styleIdToStyle.get(styleId);
            if (style != null) {
                placemark.setColor(style.color);
                placemark.setIconUrl(style.iconUrl);
            }

            placemarkDao.dao.update(placemark);
        }
    }

    /**
     * Goes through the provided XML document and looks for Placemarks
     * that should be shown in map.
     *
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void readFeedToDb() throws XmlPullParserException, IOException {
        // Skips everything before the first Document start tag, including the kml root. A document
        // without a Document element returns here with no placemarks, and the caller still reports
        // success.
        int event = parser.next();
        String tagName = parser.getName();

        // get into the top-level Document tag
        while (!(event == XmlPullParser.START_TAG && DOCUMENT_TAG.equals(tagName))) {
            if (event == XmlPullParser.END_DOCUMENT) {
                Log.e(LOGTAG, "KML document did not contain any usable data.");
                return;
            }
            event = parser.next();
            tagName = parser.getName();
        }

        // The loop ends at the first END_TAG at this level, which is Document's end. Every handler
        // must therefore leave the parser on its own element's end tag, or this loop stops early.
        // Text events fail isValidStartTag and are passed over.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (!isValidStartTag()) {
                continue;
            }

            switch (parser.getName()) {
                case PLACEMARK_TAG:
                    parsePlaceMark();
                    break;
                case FOLDER_TAG:
                    parseFolder();
                    break;
                case STYLE_TAG:
                    KmlStyle style = parseStyle();
                    // A Style without an id is stored under the null key, replacing any earlier
                    // one stored there.
                    this.styleIdToStyle.put(style.id, style);
                    break;
                case STYLE_MAP_TAG:
                    parseStyleMap();
                    break;
                default:
                    skipTag();
            }
        }
    }

    private void parseStyleMap() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, STYLE_MAP_TAG);
        // A missing id attribute produces the key "#null".
        String styleId = "#" + parser.getAttributeValue(null, "id");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (!isValidStartTag()) {
                continue;
            }

            switch (parser.getName()) {
                case PAIR_TAG:
                    Pair<String, String> pair = getStyleUrlFromStyleMapPair();
                    // Only the pair keyed "normal" is recorded; other pairs are ignored. If
                    // several pairs are keyed "normal", the last one wins.
                    if (STYLE_TYPE_NORMAL.equals(pair.first)) {
                        this.styleMappings.put(styleId, pair.second);
                    }
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }

    /**
     * Returns (key, styleUrl) for one Pair, with either value null when its tag is absent. Both
     * are taken untrimmed from nextText, so a key with surrounding whitespace will not equal
     * "normal".
     */
    private Pair<String, String> getStyleUrlFromStyleMapPair() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, PAIR_TAG);
        String key = null;
        String referencedStyleId = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (!isValidStartTag()) {
                continue;
            }

            switch (parser.getName()) {
                case STYLE_URL_TAG:
                    referencedStyleId = parser.nextText();
                    break;
                case KEY_TAG:
                    key = parser.nextText();
                    break;
                default:
                    skipTag();
                    break;
            }
        }

        return new Pair<>(key, referencedStyleId);
    }

    /**
     * Placemarks can be contained in Folder tags. Folders can be nested inside of other Folders.
     * This method will attempt to parse Placemarks within folders.
     *
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void parseFolder() throws XmlPullParserException, IOException {
        // Recurses for nested folders. A StyleMap inside a folder falls to the default branch and
        // is skipped, unlike at Document level.
        parser.require(XmlPullParser.START_TAG, NAMESPACE, FOLDER_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (!isValidStartTag()) {
                continue;
            }

            switch (parser.getName()) {
                case PLACEMARK_TAG:
                    parsePlaceMark();
                    break;
                case STYLE_TAG:
                    KmlStyle style = parseStyle();
                    this.styleIdToStyle.put(style.id, style);
                    break;
                case FOLDER_TAG:
                    parseFolder();
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }

    /**
     * Builds one placemark: the name is trimmed, the styleUrl is remembered, and each geometry
     * child sets the coordinates, with the last one read winning. Any exception, for example a bad
     * number in buildBoundingBox, is logged and drops only this placemark; the whole parse does
     * not fail.
     */
    private void parsePlaceMark() throws IOException, XmlPullParserException {
        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, PLACEMARK_TAG);
            currentPlacemark = new KmlPlacemark();
            currentPlacemark.setKmlFileId(this.fileId);
            // The placemark defaults to a point; parseLine switches it to a line.
            currentPlacemark.setIsLine(false);
            tempStyle.clear();
            String styleUrl = null;

            while (parser.next() != XmlPullParser.END_TAG) {
                if (!isValidStartTag()) {
                    continue;
                }

                switch (parser.getName()) {
                    case STYLE_TAG:
                        // An inline style's color and icon are set directly. If a styleUrl is also
                        // present and its style is found, attatchStylesToPlacemarks later
                        // overwrites them.
                        KmlStyle style = parseStyle();
                        if (style != null) {
                            currentPlacemark.setColor(style.color);
                            currentPlacemark.setIconUrl(style.iconUrl);
                        }
                        break;
                    case STYLE_URL_TAG:
                        styleUrl = parser.nextText();
                        break;
                    case NAME_TAG:
                        String plainName = parser.nextText();
                        // The parser already decodes the input as UTF-8, so the text is used as read.
                        String encodedName = plainName;
                        currentPlacemark.setName(encodedName);
                        if (currentPlacemark.getName() != null) {
                            currentPlacemark.setName(currentPlacemark.getName().trim());
                        }
                        break;
                    case LINE_STRING_TAG:
                        parseLine();
                        break;
                    case POINT_TAG:
                        parsePoint();
                        break;
                    case MULTIGEOMETRY:
                        parseMultiGeometry();
                        break;
                    default:
                        skipTag();
                        break;
                }
            }

            // A placemark with no Point or LineString coordinates is not stored.
            if (currentPlacemark.getCoordinates() != null) {
                // Reformats the coordinates and fills in the bounds before the insert, so the
                // stored row already holds them.
                buildBoundingBox();
                placemarkDao.insertOrReplace(currentPlacemark);
                if (styleUrl != null) {
                    this.placemarkToStyleId.put(currentPlacemark, styleUrl);
                }
            } else {
                Log.e(LOGTAG, "placemark without coordinates.");
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to parse placemark ", e);
        }

        // After a normal loop the current event is already END_TAG, so this does not move. After
        // an exception it advances to the next end tag or Placemark tag.
        skipToEndTag(PLACEMARK_TAG);
    }

    /**
     * Only LineString members are read. Each one calls parseLine, which overwrites the
     * coordinates, so with several lines only the last line's coordinates remain.
     */
    private void parseMultiGeometry() throws IOException, XmlPullParserException {
        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, MULTIGEOMETRY);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (!isValidStartTag()) {
                    continue;
                }

                if (LINE_STRING_TAG.equals(parser.getName())) {
                    parseLine();
                } else {
                    // unsupported geometry; ignore it
                    skipTag();
                }
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to parse multi geometry ", e);
        }

        skipToEndTag(MULTIGEOMETRY);
    }

    /**
     * Turns KML "lon,lat[,alt]" tuples into "lat;lon" pairs joined by "/" and records the
     * extremes. For example, "8.5,49.1,0 8.6,49.2,0" becomes "49.1;8.5/49.2;8.6" with latitude
     * 49.1 to 49.2 and longitude 8.5 to 8.6.
     */
    private void buildBoundingBox() {
        // Splits on runs of whitespace. The text was trimmed in parsePoint or parseLine, so no
        // empty leading token appears.
        String[] allCoordinates = currentPlacemark.getCoordinates().split("[\\n\\r\\s]+");
        ArrayList<Double[]> latLongArray = new ArrayList<>();

        // Each bound starts at the opposite extreme of the valid range so that the first point
        // replaces it. If no point parses, the bounds stay inverted, with a minimum latitude of 90
        // above a maximum of -90.
        double minlat = 90;
        double minlong = 180;
        double maxlat = -90;
        double maxlong = -180;

        for (String coords : allCoordinates) {
            // the last number is altitude, so we only use the first two and ignore
            // the last one from KML
            String[] point = coords.split(",");

            if (point.length >= 2) {
                // Swaps the order to [lat, lon]. Double.parseDouble throws NumberFormatException
                // on bad text, and that exception reaches parsePlaceMark's catch.
                latLongArray.add(new Double[]{Double.parseDouble(point[1]), Double.parseDouble(point[0])});
            } else {
                // A tuple with fewer than two parts is logged and left out of both the output and
                // the bounds.
                Log.e(LOGTAG, "failed to parse coordinates: " + currentPlacemark.getCoordinates());
            }
        }

        StringBuilder coordinateOutput = new StringBuilder();

        // This builds a simple representation of the bounding box of this object.
        for (Double[] coord : latLongArray) {
            // Collect minimum and maximum values.
            if (coord[0] < minlat)
                minlat = coord[0];
            if (coord[1] < minlong)
                minlong = coord[1];
            if (coord[0] > maxlat)
                maxlat = coord[0];
            if (coord[1] > maxlong)
                maxlong = coord[1];

            coordinateOutput.append(coord[0]);
            coordinateOutput.append(';');
            coordinateOutput.append(coord[1]);
            coordinateOutput.append('/');
        }

        if (coordinateOutput.length() > 0) {
            // Removes the trailing "/" left after the last pair.
            coordinateOutput.deleteCharAt(coordinateOutput.length() - 1);
        }

        // update the coordinates
        currentPlacemark.setCoordinates(coordinateOutput.toString());

        // Assign bounding box attributes.
        currentPlacemark.setMinLatitude(minlat);
        currentPlacemark.setMinLongitude(minlong);
        currentPlacemark.setMaxLatitude(maxlat);
        currentPlacemark.setMaxLongitude(maxlong);
    }

    /**
     * Stores the Point's trimmed coordinates text; isLine stays false.
     */
    private void parsePoint() throws IOException, XmlPullParserException {
        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, POINT_TAG);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (!isValidStartTag()) {
                    continue;
                }

                switch (parser.getName()) {
                    case COORDINATES_TAG:
                        String coordinateString = parser.nextText();
                        if (coordinateString != null) {
                            coordinateString = coordinateString.trim();
                        }
                        currentPlacemark.setCoordinates(coordinateString);
                        break;
                    default:
                        skipTag();
                }
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to parse point ", e);
        }

        skipToEndTag(POINT_TAG);
    }

    /**
     * Sets currentPlacemark's isLine to true and sets its coordinates.
     *
     * @throws IOException
     * @throws XmlPullParserException
     */
    private void parseLine() throws IOException, XmlPullParserException {
        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, LINE_STRING_TAG);
            // The flag is set before the coordinates are read, so a LineString without coordinates
            // still marks the placemark as a line.
            currentPlacemark.setIsLine(true);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (!isValidStartTag()) {
                    continue;
                }

                switch (parser.getName()) {
                    case COORDINATES_TAG:
                        String coordinateString = parser.nextText();
                        if (coordinateString != null) {
                            coordinateString = coordinateString.trim();
                        }
                        currentPlacemark.setCoordinates(coordinateString);
                        break;
                    default:
                        skipTag();
                }
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to parse line ", e);
        }

        skipToEndTag(LINE_STRING_TAG);
    }

    /**
     * Never returns null. After an exception it returns whatever was filled in so far. LineStyle
     * and IconStyle share one color field, so whichever color tag comes later wins.
     */
    private KmlStyle parseStyle() throws IOException, XmlPullParserException {
        KmlStyle style = new KmlStyle();

        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, STYLE_TAG);

            style.id = parser.getAttributeValue(null, "id");
            if (style.id != null) {
                // The "#" prefix makes the id equal to styleUrl references, which point to styles
                // as "#id".
                style.id = "#" + style.id;
            }

            while (parser.next() != XmlPullParser.END_TAG) {
                if (!isValidStartTag()) {
                    continue;
                }

                switch (parser.getName()) {
                    case ICON_STYLE_TAG:
                        parseIconStyle(style);
                        break;
                    case LINE_STYLE_TAG:
                        parseLineStyle(style);
                        break;
                    default:
                        skipTag();
                }
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to parse style ", e);
        }

        skipToEndTag(STYLE_TAG);

        return style;
    }

    /**
     * Parses the line color into the given style and registers the style by its id.
     */
    private void parseLineStyle(KmlStyle style) throws IOException, XmlPullParserException {
        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, LINE_STYLE_TAG);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (!isValidStartTag()) {
                    continue;
                }

                switch (parser.getName()) {
                    case COLOR_TAG: // AABBGGRR
                        style.color = Color.parseColor("#" + aabbggrrToAarrggbb(parser.nextText()));
                        break;
                    default:
                        skipTag();
                }
            }

            // Registering here as well means a Style with an id that sits inside a Placemark can
            // also be referenced by styleUrl.
            if (style.id != null) {
                styleIdToStyle.put(style.id, style);
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to parse lineStyle ", e);
        }

        skipToEndTag(LINE_STYLE_TAG);
    }

    /**
     * Reorders KML's aabbggrr into the aarrggbb form that Color.parseColor expects. For example,
     * "ff0000ff" gives "ffff0000", which is opaque red. Any other length, including text padded
     * with whitespace, gives opaque black. Non-hex digits pass through here and make parseColor
     * throw, and the calling style handler's catch logs that.
     */
    private String aabbggrrToAarrggbb(String aabbggrr) {
        if (aabbggrr.length() != 8) {
            return "ff000000";
        }

        String aa = aabbggrr.substring(0, 2);
        String bb = aabbggrr.substring(2, 4);
        String gg = aabbggrr.substring(4, 6);
        String rr = aabbggrr.substring(6, 8);
        return aa + rr + gg + bb;
    }

    private void parseIconStyle(KmlStyle style) throws IOException, XmlPullParserException {
        try {
            parser.require(XmlPullParser.START_TAG, NAMESPACE, ICON_STYLE_TAG);

            while (parser.next() != XmlPullParser.END_TAG) {
                if (!isValidStartTag()) {
                    continue;
                }

                switch (parser.getName()) {
                    case ICON_TAG:
                        parseIcon(style);
                        break;
                    case COLOR_TAG: // AABBGGRR
                        style.color = Color.parseColor("#" + aabbggrrToAarrggbb(parser.nextText()));
                        break;
                    default:
                        skipTag();
                }
            }

            if (style.id != null) {
                styleIdToStyle.put(style.id, style);
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to parse icon style ", e);
        }

        skipToEndTag(ICON_STYLE_TAG);
    }

    /**
     * Has no catch of its own, so its exceptions are caught by parseIconStyle.
     */
    private void parseIcon(KmlStyle style) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, ICON_TAG);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (!isValidStartTag()) {
                continue;
            }

            switch (parser.getName()) {
                case HREF_TAG:
                    style.iconUrl = parser.nextText();
                    break;
                default:
                    skipTag();
            }
        }

        if (style.id != null) {
            styleIdToStyle.put(style.id, style);
        }
    }

    /**
     * Skips tags the parser isn't interested in. Uses depth to handle
     * nested tags. i.e.,
     * <tag1>
     * <tag2>
     * </tag2>
     * </tag1>
     * If the current event is an END_TAG, nothing is skipped.
     * Else, will continue nexting until the matching END_TAG of the current tag.
     */
    private void skipTag() throws XmlPullParserException, IOException {
        // Depth starts at 1 for the current start tag. For <a><b/></a>, b's start raises it to 2,
        // b's end lowers it to 1 and a's end to 0. The parser then rests on a's END_TAG, which the
        // caller's next() moves past.
        if (parser.getEventType() != XmlPullParser.END_TAG) {
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }
    }

    private boolean isValidStartTag() throws XmlPullParserException {
        // Text events and any start tag without a name return false, so the handler loops pass
        // over them.
        return parser.getEventType() == XmlPullParser.START_TAG &&
                parser.getName() != null;
    }

    /**
     * Advances the parser until it reaches an END_TAG or a tag with the given name.
     */
    private void skipToEndTag(String tag) throws XmlPullParserException, IOException {
        // Stops at any END_TAG, not only the end of the named tag.
        while (parser.getEventType() != XmlPullParser.END_TAG && !tag.equals(parser.getName())) {
            parser.next();
        }
    }

    /**
     * parseKmlAsync calls these on the main thread: onParsingFinished when parseKml returns true
     * and onError when it returns false.
     */
    interface OnParsingFinishedListener {
        void onParsingFinished();

        void onError();
    }
}
