/*
 * Holds the parameters of a requested account or terminal switch; only the switch type and
 * terminal id are required.
 */
package de.garbenor.farmpilot.app.service

import de.garbenor.farmpilot.app.login.LoginSwitchType

class PendingAccountChange(val loginSwitchType: LoginSwitchType,
                           val terminalId: String,
                           val userCredentials: UserCredentials? = null,
                           val targetVehicleId: String? = null,
                           val terminalGuid: String? = null)
