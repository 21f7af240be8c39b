/*
 * Applies a JSON list of per-field measure statuses to the stored partfields. Gson turns the text
 * into MeasureStatusResult objects. Fields whose saved measure is no longer listed are cleared
 * first. Each listed status then either clears, keeps or overwrites the field's saved measure,
 * depending on the measure type and order number from the measure table. Every changed field id is
 * collected once in the returned UpdateInformation, along with a success or failure status.
 */
package de.garbenor.farmpilot.app.parser.json

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml
import de.garbenor.farmpilot.app.tasks.UpdateInformation
import org.json.JSONException

class SpcMeasureStatusParser {
    /**
     * Gson fills these properties by name, so the JSON keys must be fieldId, measureId, handeled
     * and planDate. The destructuring in parseToDb depends on this parameter order.
     */
    data class MeasureStatusResult(val fieldId: String, val measureId: String, val handeled: Long?, val planDate: Long?)

    companion object {
        private val LOGTAG = SpcMeasureStatusParser::class.java.name

        @JvmStatic
        fun parseToDb(sourceJson: String): UpdateInformation {
            // The measures and the DAO are fetched outside the try block, so errors here are not
            // turned into a FAIL status.
            val measures = DaoFactoryIsoXml.getInstanceProductive().extendedSpcMeasureDao.allMeasuresOrderedByOrderNrAsc
            val partfieldDao = DaoFactoryIsoXml.getInstanceProductive().extendedPartfieldDao
            val result = UpdateInformation()
            try {
                val typeResults = object : TypeToken<ArrayList<MeasureStatusResult>>() {}.type
                // Gson yields null for empty input, which is turned into a parse exception so that
                // it ends as FAIL. Syntax errors from Gson are also subclasses of
                // JsonParseException.
                val statusResults = Gson().fromJson<List<MeasureStatusResult>>(sourceJson, typeResults)
                        ?: throw JsonParseException("empty spc status")
                // Clear them if they are not listed any longer
                val affectedFields = partfieldDao.fieldWithLastSpcMeasureId.filterNot { p ->
                    statusResults.any { (fieldId, measureId) ->
                        measureId == p.lastSpcMeasureId && fieldId == p.idRef
                    }
                }
                // A field is cleared when no status entry matches both its idRef and its saved
                // measure id.
                affectedFields.forEach { p ->
                    p.lastSpcMeasureId = null
                    p.lastSpcMeasureDate = null
                    p.lastSpcMeasurePlanedDate = null
                    addChangedField(result, p.idRef)
                    partfieldDao.update(p)
                }

                // A missing handled or plan date is stored as 0.
                statusResults.forEach { (fieldId, measureId, date, planDate) ->
                    val handledDateValue = date ?: 0
                    val planDateValue = planDate ?: 0
                    // Entries for unknown fields are skipped, and so are entries whose measure id
                    // is not in the measure table.
                    val field = partfieldDao.getPartfieldByIdRef(fieldId)
                    if (field != null) {
                        val currentSavedMeasure = measures.firstOrNull { sm -> sm.id == field.lastSpcMeasureId }
                        val measureFromList = measures.firstOrNull { sm -> sm.id == measureId } ?: return@forEach
                        val currentSavedMeasureOrderNr = currentSavedMeasure?.orderNr
                        // A planning measure reported with no plan date clears the field, but only
                        // when it is the very measure the field already has saved.
                        if (measureFromList.type == SpcMeasureStructureParser.MEASURE_TYPE.PLANING.value && planDateValue == 0L && currentSavedMeasure != null &&
                                currentSavedMeasure.id == measureId) {
                            // Its a measured field no longer
                            field.lastSpcMeasureId = null
                            field.lastSpcMeasureDate = null
                            field.lastSpcMeasurePlanedDate = null
                            addChangedField(result, field.idRef)
                            partfieldDao.update(field)
                        }
                        else if (currentSavedMeasureOrderNr != null && measureFromList.orderNr <= currentSavedMeasureOrderNr) {
                            // Do not update the date for lower measures
                        }
                        else {
                            field.lastSpcMeasureId = measureId
                            field.lastSpcMeasureDate = handledDateValue
                            field.lastSpcMeasurePlanedDate = planDateValue
                            addChangedField(result, field.idRef)
                            partfieldDao.update(field)
                        }

                    }
                }
                // Runs only after all updates succeed, so cached entities match the rows just
                // written.
                DaoFactoryIsoXml.getInstanceProductive().clearCache()
                result.status = UpdateInformation.UpdateStatus.SUCCESS
            }
            catch (ex : JSONException) {
                Log.e(LOGTAG, "failed to parse spc status: $sourceJson", ex)
                result.status = UpdateInformation.UpdateStatus.FAIL
            }
            catch (ex : JsonParseException) {
                Log.e(LOGTAG, "failed to parse spc status: $sourceJson", ex)
                result.status = UpdateInformation.UpdateStatus.FAIL
            }
            return result
        }

        /**
         * Adds the id only if it is not already present, so a field changed both in the clearing
         * pass and in the status loop is reported once.
         */
        private fun addChangedField(result: UpdateInformation, partfieldId: String)
        {
            if (!result.changedFields.contains(partfieldId)) {
                result.addChangedField(partfieldId)
            }
        }
    }
}
