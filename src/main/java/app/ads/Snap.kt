/*
 * Holds parsed per-placement and global JSON settings, a network flag, global switches and a
 * timestamp.
 */
package app.ads

internal data class Snap(
    val results: Map<String, List<Ad>>,
    val global: Map<String, List<String>>,
    val networkEnabled: Boolean,
    val force: Force,
    val at: Long,
)
