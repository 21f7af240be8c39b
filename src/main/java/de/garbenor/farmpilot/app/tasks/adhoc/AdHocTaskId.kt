package de.garbenor.farmpilot.app.tasks.adhoc

/**
 * One entry of the id list the server returns after an ad-hoc task was created.
 */
class AdHocTaskId(val id: String?)
