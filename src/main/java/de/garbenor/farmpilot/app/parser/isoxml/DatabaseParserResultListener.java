/*
 * Callback that receives UpdateInformation when a parser run finishes.
 */
package de.garbenor.farmpilot.app.parser.isoxml;

import de.garbenor.farmpilot.app.tasks.UpdateInformation;

public interface DatabaseParserResultListener
{
    public void onParserFinished(UpdateInformation updateInformation);
}
