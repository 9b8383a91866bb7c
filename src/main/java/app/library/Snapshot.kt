/*
 * Pairs a JSON value with the time it was recorded.
 */
package app.library

import org.json.JSONObject

data class Snapshot(val recordedAt: Long, val value: JSONObject)
