/*
 * Forwards the raw event result to MeasureParser's template update. A failure is only logged with
 * its message, so the caller learns nothing of the outcome.
 */
package de.garbenor.farmpilot.app.service.evaluation;

import android.util.Log;

import de.garbenor.farmpilot.app.parser.measure.MeasureParser;
import de.garbenor.farmpilot.app.service.ServerResponseInformation;

public class MeasureDataEvaluator {
    private static final String LOGTAG = MeasureDataEvaluator.class.getName();

    public static void evaluate(ServerResponseInformation responseInformation) {
        try {
            MeasureParser.evaluateMeasureTemplateUpdate(responseInformation.eventResult, true);
        } catch (Exception e) {
            Log.e(LOGTAG, "evaluateUpdateMeasureData() failed:" + e.getMessage());
        }
    }
}
