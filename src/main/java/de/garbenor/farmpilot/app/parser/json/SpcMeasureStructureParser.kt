/*
 * Replaces the whole stored SPC measure table with the measures from a JSON array and reports
 * success or failure. Every element is converted first, and only then is the table emptied and
 * refilled. A malformed element therefore leaves the stored measures as they were.
 */
package de.garbenor.farmpilot.app.parser.json

import android.util.Log
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.SpcMeasure
import de.garbenor.farmpilot.app.tasks.UpdateInformation
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SpcMeasureStructureParser {

    /**
     * These values are compared against SpcMeasure.type, which is read from the measureStatus key.
     */
    enum class MEASURE_TYPE(var value: Int) {
        DEFAULT(1),
        PLANING(2)
    }

    companion object {
        private val LOGTAG = SpcMeasureStructureParser::class.java.name

        private const val MEASURE_ID = "measureId"
        private const val MEASURE_NAME = "measureName"
        /**
         * Maps the JSON keys to the measure's fields: lineNo becomes orderNr, measureStatus
         * becomes type, and type becomes role.
         */
        private const val ORDER_NR = "lineNo"
        private const val MEASURE_TYPE = "measureStatus"
        private const val MEASURE_ROLE = "type"


        @JvmStatic
        fun parseToDb(sourceJson: String): UpdateInformation {
            val result = UpdateInformation()
            try {
                val dao = DaoFactoryIsoXml.getInstanceProductive().extendedSpcMeasureDao
                val json = JSONArray(sourceJson)
                val length = json.length()
                val measures = ArrayList<SpcMeasure>(length)
                for (i in 0 until length) {
                    val measureJson = json.getJSONObject(i)
                    measures.add(buildMeasure(measureJson))
                }
                // The delete happens only after the loop above has converted every element without
                // a JSONException.
                dao.deleteAll()
                for (measure in measures) {
                    dao.insert(measure)
                }
                result.status = UpdateInformation.UpdateStatus.SUCCESS
            }
            catch (ex : JSONException) {
                Log.e(LOGTAG, "failed to parse spc structure: $sourceJson", ex)
                result.status = UpdateInformation.UpdateStatus.FAIL
            }
            return result
        }

        private fun buildMeasure(measureJson: JSONObject): SpcMeasure {
            val value = SpcMeasure()
            // The id, name and lineNo keys are required. If any is missing, a JSONException aborts
            // the whole import, which then ends as FAIL.
            value.id = measureJson.getString(MEASURE_ID)
            value.name = measureJson.getString(MEASURE_NAME)
            value.orderNr = measureJson.getInt(ORDER_NR)
            // The type and role keys are optional; when absent, those fields keep whatever a new
            // SpcMeasure holds.
            if(measureJson.has(MEASURE_TYPE)) {
                value.type = measureJson.getInt(MEASURE_TYPE)
            }
            if(measureJson.has(MEASURE_ROLE)) {
                value.role = measureJson.getString(MEASURE_ROLE)
            }
            return value
        }
    }
}
