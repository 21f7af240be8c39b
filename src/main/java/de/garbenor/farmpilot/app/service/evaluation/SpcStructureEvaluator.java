/*
 * On a successful response, parses resultList into the database with SpcMeasureStructureParser and
 * broadcasts the parser's own success flag and UpdateInformation under the intent name chosen by
 * the caller. A failed response is logged and broadcast as false with an empty UpdateInformation,
 * so listeners are notified in both cases.
 */
package de.garbenor.farmpilot.app.service.evaluation;

import android.util.Log;

import de.garbenor.farmpilot.app.parser.json.SpcMeasureStructureParser;
import de.garbenor.farmpilot.app.service.ServerResponseInformation;
import de.garbenor.farmpilot.app.tasks.UpdateInformation;
import de.garbenor.farmpilot.app.utils.broadcaster.ServiceToAppBroadcaster;

public class SpcStructureEvaluator
{
    private static final String LOGTAG = SpcStructureEvaluator.class.getName();

    public synchronized static void evaluate(ServerResponseInformation status, String intentName)
    {
        if (status.isSuccess)
        {
            // The broadcast success comes from the parser's result, so a successful response can
            // still be reported as false.
            UpdateInformation updateInformation = SpcMeasureStructureParser.parseToDb(status.resultList);
            ServiceToAppBroadcaster.broadcastEvaluationFinished(intentName, updateInformation.isSuccess(), updateInformation);
        }
        else
        {
            Log.e(LOGTAG, "unable to read spc structure. Request returned without success");
            ServiceToAppBroadcaster.broadcastEvaluationFinished(intentName, false, new UpdateInformation());
        }
    }
}
