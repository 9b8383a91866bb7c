/*
 * Holds parsed per-placement and global JSON settings, a network flag, global switches and a
 * timestamp.
 */
package app.ads

import org.json.JSONObject

internal data class Snap(
    val results: Map<String, JSONObject>,
    val global: Map<String, JSONObject>,
    val networkEnabled: Boolean,
    val force: Force,
    val at: Long,
)
