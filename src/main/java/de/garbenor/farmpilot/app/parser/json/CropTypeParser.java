/*
 * Applies crop assignments from a server JSON response to stored partfields. parseToDb reads the
 * first array element as an object that maps each partfield idRef to an array of crop JSON
 * strings. It finds the matching Partfield either by one lookup per key or from a preloaded list
 * of all partfields, and parseCropOfField joins the crops into three comma-separated columns. The
 * changed beans are collected in a list and written only after all parsing succeeded, inside one
 * database transaction, and the outcome is reported through an UpdateInformation status.
 */
package de.garbenor.farmpilot.app.parser.json;

import android.text.Html;
import android.util.Log;

import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedPartfieldDao;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield;
import de.garbenor.farmpilot.app.tasks.UpdateInformation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CropTypeParser {

    private static final String LOGTAG = CropTypeParser.class.getName();

    /**
     * Keys read from each crop object; a missing key makes getString throw JSONException.
     */
    private static final String TYPE_OF_USE = "typeOfUse";
    private static final String TYPE_OF_USE_CODE = "typeOfUseCode";
    private static final String GROUP_OF_USE = "groupOfUse";

    private CropTypeParser() {
    }

    /**
     * Parses one crop object. typeOfUse goes through Html.fromHtml, so HTML markup and entities in
     * the name become plain text, while code and group are kept verbatim.
     */
    public static CropType buildCropType(String cropTypeAsJson) throws JSONException {
        JSONObject cropTypeAsjsonObject = new JSONObject(cropTypeAsJson);

        String typeOfUse = Html.fromHtml(cropTypeAsjsonObject.getString(TYPE_OF_USE))
                .toString();

        String typeOfUseCode = cropTypeAsjsonObject.getString(TYPE_OF_USE_CODE);
        String groupOfUse = cropTypeAsjsonObject.getString(GROUP_OF_USE);

        CropType cropType = new CropType(typeOfUse, typeOfUseCode, groupOfUse);

        return cropType;
    }

    /**
     * Returns SUCCESS without setting filterChanged when the first object is empty, since nothing
     * is written. An empty array, a first element that is not an object, or malformed crop JSON
     * throws JSONException and gives FAIL before writeToDb runs, so no partial updates are stored.
     */
    public static UpdateInformation parseToDb(String jsonresult) {
        UpdateInformation updateInformation = new UpdateInformation();
        try {
            JSONArray array = new JSONArray(jsonresult);
            JSONObject jsonObject = array.getJSONObject(0);

            if (jsonObject == null || jsonObject.length() == 0) {
                updateInformation.setStatus(UpdateInformation.UpdateStatus.SUCCESS);
                return updateInformation;
            }
            Log.d(LOGTAG, "updating crop of " + jsonObject.length() + " fields");

            ExtendedPartfieldDao partfieldDao = DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldDao();
            List<Partfield> partfieldsToUpdate = new ArrayList<>();

            // TODO simplify this
            if (jsonObject.length() > 100) {
                // Taken for more than 100 idRefs, e.g. 250: all partfields are loaded once and
                // matched by idRef in memory instead of costing one database lookup per idRef.
                updateUsingPreloadedFields(jsonObject, partfieldDao, partfieldsToUpdate);
            } else {
                // Taken for 1 to 100 idRefs. An idRef for which getPartfieldByIdRef returns null
                // is logged as an error and skipped, whereas the preloaded path skips such idRefs
                // without a log entry.
                updateByLodingEveryField(jsonObject, partfieldsToUpdate);
            }

            try {
                // writeToDb wraps every failure in a RuntimeException; FAIL is returned here and
                // filterChanged stays unset.
                writeToDb(partfieldDao, partfieldsToUpdate);
            } catch (RuntimeException ex) {
                updateInformation.setStatus(UpdateInformation.UpdateStatus.FAIL);
                return updateInformation;
            }
            updateInformation.setStatus(UpdateInformation.UpdateStatus.SUCCESS);
            // Set only after a successful write, so the caller knows stored crop data changed.
            updateInformation.setFilterChanged(true);

        } catch (JSONException ex) {
            ex.printStackTrace();
            updateInformation.setStatus(UpdateInformation.UpdateStatus.FAIL);
        }
        return updateInformation;
    }

    /**
     * All updates run in one transaction. On a failure it is logged and rethrown, and because
     * setTransactionSuccessful is skipped, endTransaction commits none of the updates.
     */
    private static void writeToDb(ExtendedPartfieldDao partfieldDao, List<Partfield> partfieldsToUpdate) {
        partfieldDao.dao.getDatabase().beginTransaction();
        try {
            for (Partfield partfield : partfieldsToUpdate) {
                partfieldDao.update(partfield);
            }
            partfieldDao.dao.getDatabase().setTransactionSuccessful();
        } catch (Throwable t) {
            Log.e(LOGTAG, "failed to update crop type:", t);
            // Wrapping any Throwable, including checked ones, lets parseToDb catch it as a
            // RuntimeException and report FAIL; the finally block still ends the transaction.
            throw new RuntimeException(t);

        } finally {
            partfieldDao.dao.getDatabase().endTransaction();
        }
        Log.d(LOGTAG, "update finished");
    }

    /**
     * Precondition: jsonObject is non-empty, which parseToDb checks, because names() gives null
     * for an empty object. Every key is resolved through its own database lookup.
     */
    private static void updateByLodingEveryField(JSONObject jsonObject, List<Partfield> partfieldsToUpdate)
            throws JSONException {
        JSONArray jsonKeys = jsonObject.names();
        for (int i = 0; i < jsonKeys.length(); i++) {
            String key = jsonKeys.getString(i);
            JSONArray jsonArray = jsonObject.getJSONArray(key);

            Partfield updatedField = parseCropOfField(key, jsonArray);
            if (updatedField != null) {
                partfieldsToUpdate.add(updatedField);
            }

            // Logs progress at i = 0, 100, 200 and so on; with 80 keys it logs only once, as "80
            // fields to go".
            if (i % 100 == 0) {
                Log.d(LOGTAG, (jsonKeys.length() - i) + " fields to go");
            }
        }
    }

    private static void updateUsingPreloadedFields(JSONObject jsonObject, ExtendedPartfieldDao partfieldDao, List<Partfield> partfieldsToUpdate)
            throws JSONException {
        int count = 0;
        // Iterates stored partfields rather than response keys, so a response idRef with no stored
        // partfield is never visited.
        for (Partfield partfield : partfieldDao.getAllPartfields()) {
            // fields without crop data in the response are skipped
            JSONArray jsonArray = jsonObject.optJSONArray(partfield.getIdRef());
            if (jsonArray != null) {
                Partfield updatedfield = parseCropOfField(partfield, jsonArray);
                if (updatedfield != null) {
                    partfieldsToUpdate.add(updatedfield);
                }
            }
            // count counts visited stored partfields, matched or not, and the logged remainder
            // subtracts it from the number of response keys.
            count++;
            if (count % 100 == 0) {
                Log.d(LOGTAG, (jsonObject.length() - count) + " fields to go (using preloaded fields)");
            }
        }

    }

    /**
     * Looks up the partfield by idRef. A null result is passed on and ends in updateCropType as a
     * logged error and a null return.
     */
    private static Partfield parseCropOfField(String partfieldIdRef, JSONArray jsonCrops) throws JSONException {
        Partfield partfield = DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldDao().getPartfieldByIdRef(partfieldIdRef);
        return parseCropOfField(partfield, jsonCrops);
    }

    /**
     * Builds three parallel comma-joined strings from the crop array. For crops with code A1, name
     * Wheat, group Cereals and code B2, name Barley, group Cereals, the name column becomes "A1
     * Wheat, B2 Barley", the group column becomes "Cereals, Cereals" with duplicates kept, and the
     * type column holds the two raw crop JSON strings joined by ", ". An empty array yields three
     * empty strings, which still overwrite the old values.
     */
    private static Partfield parseCropOfField(Partfield partfield,
                                              JSONArray jsonCrops) throws JSONException {
        if (jsonCrops == null) {
            return null;
        }

        String internationalTypeCode = "";
        String internationalGroupOfUse = "";
        String nationalTypeCode = "";
        for (int i = 0; i < jsonCrops.length(); i++) {
            String currentCrop = jsonCrops.getString(i);
            CropType cropType = CropTypeParser.buildCropType(currentCrop);

            String typeOfUseCode = cropType.getTypeOfUseCode();
            String typeName = cropType.getTypeOfUse();
            String groupName = cropType.getGroupOfUse();

            // describe national crop code in crop type name
            // field of the partfield bean
            String nationalTypeCodeEntry = typeOfUseCode + " " + typeName
                    + ", ";
            nationalTypeCode += nationalTypeCodeEntry;

            String internationalGroupOfUseEntry = groupName + ", ";
            internationalGroupOfUse += internationalGroupOfUseEntry;

            // The raw JSON text of the crop, not a code, is what ends up in the crop type column.
            String internationalTypeCodeEntry = currentCrop + ", ";
            internationalTypeCode += internationalTypeCodeEntry;
        }
        // Each loop step appends a trailing ", ", so two characters are cut from every non-empty
        // result.
        internationalGroupOfUse = dropLastChars(internationalGroupOfUse, 2);
        nationalTypeCode = dropLastChars(nationalTypeCode, 2);
        internationalTypeCode = dropLastChars(internationalTypeCode, 2);

        return CropTypeParser.updateCropType(
                nationalTypeCode, internationalGroupOfUse,
                internationalTypeCode, partfield);
    }

    /**
     * drops the last n characters from a string.
     */
    private static String dropLastChars(String string, int n) {
        // Strings shorter than two characters, such as "" from an empty crop array, are returned
        // unchanged; "X, " becomes "X".
        String o = string;
        if (string.length() >= 2) {
            o = string.substring(0, string.length() - n);
        }
        return o;
    }

    /**
     * Maps the joined strings onto the bean: the raw crop JSON list goes to cropType, the
     * code-and-name list to cropTypeName and the groups to cropGroup. Returns null for an unknown
     * field, which callers leave out of the update list.
     */
    private static Partfield updateCropType(String nationalNameinsteadOfcropname,
                                            String cropGroup, String internationalNumberinsteadOfcroptype,
                                            Partfield partfield) {
        if (partfield != null) {
            partfield.setCropType(internationalNumberinsteadOfcroptype);
            partfield.setCropTypeName(nationalNameinsteadOfcropname);
            partfield.setCropGroup(cropGroup);
        } else {
            Log.e(LOGTAG, "unable to update crop type. Ungnown field");
        }
        return partfield;
    }
}
