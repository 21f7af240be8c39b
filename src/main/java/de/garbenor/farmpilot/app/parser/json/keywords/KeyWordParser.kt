/*
 * Turns a keyword download into updates of stored part fields. parseToDb reads the first element
 * of a JSON array as an object that maps field idRefs to arrays of keyword JSON strings. It finds
 * each field, joins its keywords' text into one comma-separated summary and sets that on the
 * field. All changed fields are then written in one transaction, and any JSONException, including
 * a wrapped database error, makes the result FAIL.
 */
package de.garbenor.farmpilot.app.parser.json.keywords

import android.util.Log
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml
import de.garbenor.farmpilot.app.greendao.extended.ExtendedPartfieldDao
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Partfield
import de.garbenor.farmpilot.app.tasks.UpdateInformation
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object KeyWordParser {
    private val LOGTAG = KeyWordParser::class.java.name

    /**
     * JSON keys of one keyword object, read by buildKeyword.
     */
    private const val CLIENT_ID = "clientId"
    private const val KEY_WORD_PK = "keyWordPk"
    private const val KEY_WORD_REF_TYPE = "keyWordRefType"
    private const val KEY_WORD = "keyWord"
    private const val KEY_WORD_STATUS = "keyWordStatus"

    /**
     * Every key must be present or a JSONException is thrown; the values go to Keyword in
     * constructor order.
     */
    @Throws(JSONException::class)
    fun buildKeyword(jsonString: String): Keyword {
        val jObject = JSONObject(jsonString)
        return Keyword(
            jObject.getString(CLIENT_ID),
            jObject.getInt(KEY_WORD_PK),
            jObject.getString(KEY_WORD_REF_TYPE),
            jObject.getString(KEY_WORD),
            jObject.getString(KEY_WORD_STATUS)
        )
    }

    /**
     * An empty map returns SUCCESS early without setting isFilterChanged. One malformed keyword
     * throws before writeToDb runs, so the whole batch fails and nothing is written.
     */
    fun parseToDb(KeywordJson: String): UpdateInformation {
        val ret = UpdateInformation()
        try {
            val jObject = JSONArray(KeywordJson).getJSONObject(0)
            if (jObject == null || jObject.length() == 0) {
                ret.status = UpdateInformation.UpdateStatus.SUCCESS
                return ret
            }
            Log.d(LOGTAG, "updating keywords of " + jObject.length() + " fields")
            val daoFactory = DaoFactoryIsoXml.getInstanceProductive()
            val extPartFieldDao: ExtendedPartfieldDao = daoFactory.extendedPartfieldDao
            val updatedFields: MutableList<Partfield> = ArrayList()
            // For many fields, load all fields at once instead of querying each one
            if (jObject.length() > 100) {
                updateUsingPreloadedFields(jObject, extPartFieldDao, updatedFields)
            } else {
                // Example: a map of 100 entries takes 100 single lookups here, while 101 entries
                // load every stored field once.
                updateByLodingEveryField(jObject, updatedFields)
            }
            writeToDb(extPartFieldDao, updatedFields)
            ret.status = UpdateInformation.UpdateStatus.SUCCESS
            ret.isFilterChanged = true
        } catch (e2: JSONException) {
            e2.printStackTrace()
            ret.status = UpdateInformation.UpdateStatus.FAIL
        }
        return ret
    }

    /**
     * All updates share one transaction, so any failure commits none of them. The error is logged
     * and passed on as a JSONException.
     */
    private fun writeToDb(extPartFieldDao: ExtendedPartfieldDao, updatedFields: List<Partfield>) {
        extPartFieldDao.dao.database.beginTransaction()
        try {
            for (i in updatedFields) {
                extPartFieldDao.update(i)
            }
            extPartFieldDao.dao.database.setTransactionSuccessful()
        } catch (e: Throwable) {
            Log.e(LOGTAG, "failed to update keywords:", e)
            // Rethrowing as JSONException lets parseToDb's catch report the database failure as
            // FAIL.
            throw JSONException("failed to update keywords: $e")
        } finally {
            extPartFieldDao.dao.database.endTransaction()
        }
        Log.d(LOGTAG, "update finished")
    }

    /**
     * Runs one query per map key; keys that match no stored field yield a logged null and are
     * skipped.
     */
    @Throws(JSONException::class)
    private fun updateByLodingEveryField(fieldToCropMap: JSONObject, updatedFields: MutableList<Partfield>) {
        // names() is used without a null check; parseToDb only calls this with a non-empty object.
        val names = fieldToCropMap.names()
        val limit = names.length()

        var i = 0
        while (i < limit) {
            // next is the index before the increment, so progress is logged at indexes 0, 100, 200
            // and so on.
            val next = i++
            val fieldRefId = names.getString(next)
            val keywords = fieldToCropMap.getJSONArray(fieldRefId)
            val updatedKeywords: Partfield? = parseKeywords(fieldRefId, keywords)
            if (updatedKeywords != null) {
                updatedFields.add(updatedKeywords)
            }
            if (next % 100 == 0) {
                Log.d(LOGTAG, "${names.length() - next} fields to go")
            }
        }
    }

    /**
     * Map keys without a matching stored field are ignored silently, and stored fields missing
     * from the map stay unchanged. count counts stored fields visited, not map entries.
     */
    @Throws(JSONException::class)
    private fun updateUsingPreloadedFields(
        fieldToKeywordMap: JSONObject,
        extPartFieldDao: ExtendedPartfieldDao,
        updatedFields: MutableList<Partfield>
    ) {
        var count = 0
        for (field in extPartFieldDao.allPartfields) {
            val keywords = fieldToKeywordMap.optJSONArray(field.idRef)
            if (keywords != null) {
                val updatedKeywords = parseKeywords(field, keywords)
                if (updatedKeywords != null) {
                    updatedFields.add(updatedKeywords)
                }
            }
            ++count
            if (count % 100 == 0) {
                Log.d(
                    LOGTAG, (
                            (fieldToKeywordMap.length() - count).toString() + " fields to go (using preloaded fields)"
                            )
                )
            }
        }
    }

    @Throws(JSONException::class)
    private fun parseKeywords(fieldRefId: String, array: JSONArray): Partfield? {
        val daoFactory = DaoFactoryIsoXml.getInstanceProductive()
        val extPartFieldDao: ExtendedPartfieldDao = daoFactory.extendedPartfieldDao
        val fieldToUpdate: Partfield? = extPartFieldDao.getPartfieldByIdRef(fieldRefId)
        return parseKeywords(fieldToUpdate, array)
    }

    /**
     * Example: two keywords with text A and B give "A, B". An empty array gives an empty summary,
     * which still overwrites the field's keywords.
     */
    @Throws(JSONException::class)
    private fun parseKeywords(fieldToUpdate: Partfield?, array: JSONArray?): Partfield? {
        if (array == null) return null
        var keywordSummary = ""
        val keywordCount = array.length()
        var ctr = -1
        // ctr++ compares the old value and then increments, so the body sees ctr from 0 to
        // keywordCount - 1.
        while (ctr++ < keywordCount - 1) {
            keywordSummary += buildKeyword(array.getString(ctr)).text + ", "
        }
        keywordSummary = dropLastChars(keywordSummary, 2)
        Log.d("Keywords", "Keywords: $keywordSummary")
        return updateKeyword(keywordSummary, fieldToUpdate)
    }

    /**
     * Strings shorter than 2 are returned unchanged. The only caller passes 2, which strips the
     * trailing ", ".
     */
    private fun dropLastChars(string: String, numberOfdroppedChars: Int): String {
        var string = string
        if (string.length >= 2) {
            string = string.substring(0, string.length - numberOfdroppedChars)
        }
        return string
    }

    /**
     * A null field is logged and yields null, so callers leave it out of the write.
     */
    private fun updateKeyword(keywordSummary: String, fieldToUpdate: Partfield?): Partfield? {
        if (fieldToUpdate != null) {
            fieldToUpdate.keywords = keywordSummary
        } else {
            Log.e(LOGTAG, "unable to update crop type. Ungnown field:null")
            return null
        }
        return fieldToUpdate
    }
}
