/*
 * Carries an update event type and an optional task id.
 */
package de.garbenor.farmpilot.app.parser.isoxml

import java.io.Serializable

class UpdateEvent(
        val type: UpdateEventType,
        val taskId: String? = null)
    : Serializable
