/*
 * Captures one network state: key, connectivity, transport ids and legacy Wi-Fi flag.
 */
package app.download

data class NetworkSnapshot(
    val key: String?,
    val connected: Boolean,
    val transports: Set<Int>,
    val legacyDefaultWifi: Boolean?,
)
