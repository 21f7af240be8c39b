/*
 * Writes a parsed SPC measure status response into the database. It then reports the outcome under
 * the intent name and also tells app-local listeners that tasks changed.
 */
package de.garbenor.farmpilot.app.service.evaluation

import android.util.Log

import de.garbenor.farmpilot.app.parser.json.SpcMeasureStatusParser
import de.garbenor.farmpilot.app.service.ServerResponseInformation
import de.garbenor.farmpilot.app.tasks.UpdateInformation
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster
import de.garbenor.farmpilot.app.utils.broadcaster.ServiceToAppBroadcaster

class SpcStatusEvaluator {
    companion object {
        private val LOGTAG = SpcStatusEvaluator::class.java.name

        @JvmStatic
        @Synchronized
        fun evaluate(responseInformation: ServerResponseInformation, intentName: String) {
            if (responseInformation.isSuccess) {
                val result = SpcMeasureStatusParser.parseToDb(responseInformation.resultList)
                ServiceToAppBroadcaster.broadcastEvaluationFinished(intentName, result.status == UpdateInformation.UpdateStatus.SUCCESS, result)
                // The tasks-changed broadcast is sent with the parser's result even when that
                // result is not SUCCESS.
                AppLocalBroadcaster.broadcastTasksChanged(result)
            } else {
                Log.e(LOGTAG, "unable to read spc status. Request returned without success")
                // A failed request sends null update information and no tasks-changed broadcast.
                ServiceToAppBroadcaster.broadcastEvaluationFinished(intentName, false, null)
            }
        }
    }
}
