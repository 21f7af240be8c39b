/*
 * Parses job template XML from a server response with a new JobTemplatePullParser per call and
 * broadcasts the parser's result as the outcome of the job update.
 */
package de.garbenor.farmpilot.app.service.evaluation;

import de.garbenor.farmpilot.app.parser.jobType.JobTemplatePullParser;
import de.garbenor.farmpilot.app.service.ServerResponseInformation;
import de.garbenor.farmpilot.app.utils.broadcaster.ServiceToAppBroadcaster;

public class JobDataEvaluator {

	public static void evaluate(ServerResponseInformation serverResponseInformation) {
		JobTemplatePullParser parser = new JobTemplatePullParser();
		ServiceToAppBroadcaster.broadcastJobUpdateFinished(parser.parseJobXml(serverResponseInformation));
	}
}
