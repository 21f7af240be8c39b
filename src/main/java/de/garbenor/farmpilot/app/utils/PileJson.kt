/*
 * Holds a name with start and end strings, each nullable and mutable.
 */
package de.garbenor.farmpilot.app.utils

class PileJson(var name: String?, var start: String?, var end: String?)
