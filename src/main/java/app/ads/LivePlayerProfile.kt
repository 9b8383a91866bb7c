/*
 * Holds settings for live-player cues, with defaults that leave cues disabled.
 */
package app.ads

data class LivePlayerProfile(
    val enabled: Boolean = false,
    val cueSeconds: List<Int> = emptyList(),
    val noticeSeconds: Int = 5,
    val preloadSeconds: Int = 10,
)
