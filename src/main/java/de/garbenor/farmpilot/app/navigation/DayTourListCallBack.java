/*
 * Two callbacks for the add and send day tour actions.
 */
package de.garbenor.farmpilot.app.navigation;

public interface DayTourListCallBack
{
    void onAddDayTourClicked();
    void onSendDayTourClicked();
}
