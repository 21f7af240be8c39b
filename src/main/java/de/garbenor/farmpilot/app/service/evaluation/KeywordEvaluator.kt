/*
 * Passes a keyword response to KeyWordParser, which writes the keywords straight into the
 * database, and broadcasts the outcome under the given intent name. The success flag is taken from
 * the status that the parser returns. A failed request is reported as FAIL without any parsing.
 */
package de.garbenor.farmpilot.app.service.evaluation

import android.util.Log

import de.garbenor.farmpilot.app.parser.json.keywords.KeyWordParser
import de.garbenor.farmpilot.app.service.ServerResponseInformation
import de.garbenor.farmpilot.app.tasks.UpdateInformation
import de.garbenor.farmpilot.app.utils.broadcaster.ServiceToAppBroadcaster

object KeywordEvaluator {
    val LOGTAG = KeywordEvaluator::class.java.name ?: "KeywordEvaluator"

    @JvmStatic
    @Synchronized
    fun evaluate(responseInformation: ServerResponseInformation, intentName: String) {
        if (responseInformation.isSuccess) {
            Log.d(KeywordEvaluator::class.java.name, "Trying to parse new keywords. (" + responseInformation.resultList.length + " characters)")

            // keywords are directly stored into the db
            val result = KeyWordParser.parseToDb(responseInformation.resultList)
            // The parser's result is forwarded even when its status is not SUCCESS, so receivers
            // can inspect it.
            ServiceToAppBroadcaster.broadcastEvaluationFinished(intentName, result.status == UpdateInformation.UpdateStatus.SUCCESS, result)
        } else {
            Log.e(LOGTAG, "unable to update keywords. Request returned without success")
            val updateInformation = UpdateInformation()
            updateInformation.status = UpdateInformation.UpdateStatus.FAIL
            ServiceToAppBroadcaster.broadcastEvaluationFinished(intentName, false, updateInformation)
        }
    }
}
