/*
 * Applies a server response that maps partfield idRefs to district names onto the stored
 * partfields, then broadcasts the outcome under the caller's intent name. Only the first element
 * of the returned JSON array is read. evaluate is synchronized on the object, so concurrent
 * responses are applied one after another. Parse, database and request failures all end in the
 * same failure broadcast.
 */
package de.garbenor.farmpilot.app.service.evaluation

import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryIsoXml
import de.garbenor.farmpilot.app.service.ServerResponseInformation
import de.garbenor.farmpilot.app.tasks.UpdateInformation
import de.garbenor.farmpilot.app.utils.broadcaster.ServiceToAppBroadcaster
import de.garbenor.farmpilot.app.utils.safeLet

import org.json.JSONArray

object DistrictsEvaluator {
    val LOGTAG = DistrictsEvaluator::class.java.name

    @JvmStatic
    @Synchronized
    fun evaluate(responseInformation: ServerResponseInformation, intentName: String) {
        try {
            if (responseInformation.isSuccess) {
                Log.d(LOGTAG, "Trying to parse new districts. (" + responseInformation.resultList.length + " characters)")
                // Malformed text throws here, and the catch below turns that into a failure
                // broadcast.
                val jsonArray = JSONArray(responseInformation.resultList)

                val updateInformation = UpdateInformation()

                if (jsonArray.length() > 0) {
                    val gson = Gson()
                    // The first element is read as a flat string-to-string map. For example,
                    // [{"PFD1":"North"}] sets district "North" on the partfield with idRef PFD1.
                    val list: Map<String, String> = gson.fromJson<Map<String, String>>(jsonArray.get(0).toString(),
                            object : TypeToken<Map<String, String>>() {

                            }.type)

                    val extendedPartfieldDao = DaoFactoryIsoXml.getInstanceProductive().getExtendedPartfieldDao()
                    for (partFieldIdRef in list.keys) {
                        // Each key is looked up as a stored partfield. Updated ids are collected
                        // so that receivers know which fields changed.
                        safeLet(list[partFieldIdRef], extendedPartfieldDao.getPartfieldByIdRef(partFieldIdRef)) { district, partfield ->
                            partfield.district = district
                            extendedPartfieldDao.update(partfield)
                            updateInformation.addChangedField(partFieldIdRef)
                        }
                    }
                }
                // An empty array still reports success, with no changed fields.
                updateInformation.status = UpdateInformation.UpdateStatus.SUCCESS
                ServiceToAppBroadcaster.broadcastEvaluationFinished(intentName, true, updateInformation)
                Log.d(LOGTAG, "Parsing of districts completed.")
            } else {
                Log.e(LOGTAG, "GetDistricts call failed")
                broadcastGetDistrictsFailed(intentName)
            }
        } catch (e: Exception) {
            Log.e(DistrictsEvaluator.LOGTAG, "failed to parse districts:", e)
            broadcastGetDistrictsFailed(intentName)
        }
    }


    /**
     * Receivers get a false flag and an UpdateInformation with no changed fields.
     */
    private fun broadcastGetDistrictsFailed(intentName: String) {
        val updateInformation = UpdateInformation()
        val status = UpdateInformation.UpdateStatus.FAIL
        ServiceToAppBroadcaster.broadcastEvaluationFinished(intentName, false, updateInformation)
    }

}
