/*
 * Tracks which cues are pending, dismissed or showing during playback. All of its state is mutable
 * and public. Cues are dismissed by id into dismissedIds and are never removed from that set here.
 * The pending* fields form one group that reset() clears together, and playback jumps, cutoff
 * changes and dismissals all call reset().
 */
package app.ads

class CueTracker {
    var cues: List<Cue> = emptyList()
    val dismissedIds = hashSetOf<String>()
    var isShowing = false
    var shownAtMs: Long? = null
    var resumePending = false
    var lastTickMs = 0L
    var playbackMs = 0L
    var showingCueId: String? = null
    var lastPositionMs = 0L
    /** 0 = no cue-time cutoff. */
    var cueCutoffMs = 0L
    /**
     * The pending ids. nextCueId reads them in the order of the cues list, not in insertion order.
     */
    val pendingIds = linkedSetOf<String>()
    var pendingNotified = false
    var pendingCountdownSeconds = 0L
    var pendingAutoGrantSeconds = 0L
    var pendingNoticeSeconds = 0L
    var pendingAutoGrantSettled = false
    var pendingDueAtMs: Long? = null
    var pendingDueAtDeadline = false

    /**
     * Sets the cue-time cutoff; pending cues that are no longer eligible are dropped,
     * and the pending state resets once none remain.
     */
    fun setCueCutoff(ms: Long) {
        cueCutoffMs = ms.coerceAtLeast(0L)
        // Drops pending ids whose cues are no longer eligible. Ids that are not in the cues list
        // are also dropped.
        pendingIds.retainAll(cues.filter { isEligible(it) }.map { it.id })
        if (pendingIds.isEmpty()) reset()
    }

    fun onPlaybackTime(ms: Long) {
        // Pending state is cleared first. Then every non-active-playback cue at or before the new
        // time is dismissed: with ms = 45000, a cue at 30000 is dismissed.
        reset()
        playbackMs = ms
        cues.forEach { cue ->
            if (!cue.activePlayback && cue.triggerMs <= playbackMs) dismissedIds.add(cue.id)
        }
    }

    fun dismiss(id: String) {
        // Dismissing any pending id dismisses the whole pending group.
        if (id in pendingIds) {
            dismissedIds.addAll(pendingIds)
            reset()
        }
        val cue = cues.find { it.id == id }
        // Dismissing a non-active-playback cue also dismisses every eligible non-active-playback
        // cue already passed at playbackMs.
        if (cue != null && !cue.activePlayback) {
            cues
                .filter { !it.activePlayback && isEligible(it) && it.triggerMs <= playbackMs }
                .forEach { dismissedIds.add(it.id) }
        }
        dismissedIds.add(id)
        if (showingCueId == id) {
            showingCueId = null
        }
    }

    fun reset() {
        pendingIds.clear()
        pendingNotified = false
        pendingCountdownSeconds = 0L
        pendingAutoGrantSeconds = 0L
        pendingNoticeSeconds = 0L
        pendingAutoGrantSettled = false
        pendingDueAtMs = null
        pendingDueAtDeadline = false
    }

    /**
     * Returns the first cue, in list order, that is pending and not dismissed, or null.
     */
    fun nextCueId(): String? =
        cues.firstOrNull { it.id in pendingIds && it.id !in dismissedIds }?.id

    /** Active-playback cues are always eligible; others only before a set cutoff. */
    fun isEligible(cue: Cue): Boolean {
        if (cue.activePlayback) return true
        if (cueCutoffMs <= 0L) return true
        return cue.triggerMs < cueCutoffMs
    }

}
