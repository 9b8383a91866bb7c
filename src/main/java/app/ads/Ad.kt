/*
 * Holds one ad placement's settings, from unit identifiers and creative links to timing, caps and
 * cue points, and works out how long to wait before showing it.
 */
package app.ads

data class Ad(
    val placement: String,
    val adType: String,
    val creativeType: String,
    val source: String,
    val primary: String,
    val backup: String,
    val backup2: String,
    val rewarded: String,
    val rewardedBackup: String,
    val native: String,
    val nativeBackup: String,
    val imageUrl: String,
    val mediaUrl: String,
    val clickUrl: String,
    val clickText: String,
    val skipAfter: Int,
    val showAfter: Int,
    val triggerType: String,
    val triggerValue: Int,
    val frequencyCap: Int,
    val cooldownSeconds: Int,
    val muted: Boolean,
    val playbackClock: String,
    val runtimeDelaySeconds: Int,
    val noticeSeconds: Int,
    val cuePositionsSeconds: List<Int>,
    val preloadSeconds: Int,
    val interstitialChain: List<Any?>,
    val campaignId: String,
    val postId: String,
    val publisherId: String,
) {
    /**
     * Returns the first positive source in order: runtime delay, showAfter, then a time-type
     * trigger value; e.g. runtime 0, showAfter 0, triggerType "time", triggerValue 45 gives 45.
     */
    fun resolveDelaySeconds(): Int {
        if (runtimeDelaySeconds > 0) return runtimeDelaySeconds
        if (showAfter > 0) return showAfter
        // Trigger values of other trigger types are never read as seconds.
        if (triggerType in listOf("time", "time_seconds", "after_play_seconds") && triggerValue > 0) return triggerValue
        // Default delay depends on which clock the placement follows
        return if (playbackClock == "active_playback") 30 else 1800
    }
}
