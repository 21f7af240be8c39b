/*
 * Holds the five values parsed from one keyword JSON object.
 */
package de.garbenor.farmpilot.app.parser.json.keywords

data class Keyword(val clientId: String, val pk: Int, val refType: String, val text: String, val status: String)
