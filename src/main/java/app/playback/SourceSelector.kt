/*
 * Chooses the index of the next playback target to try, skipping null entries, targets already
 * tried and providers blocked after a 429 failure. recordFailure feeds failures in, and pickSource
 * returns an index or -1. shouldFallback allows one fallback per reset, and reset clears
 * per-attempt state while keeping preferredProvider and autoFallback.
 */
package app.playback

import app.panel.DevicePlaybackTarget

class SourceSelector {
    val triedSources = ArrayList<DevicePlaybackTarget>()
    val blockedProviders = HashSet<String>()
    var ignorePreferred = false
    var fallbackUsed = false
    var enabled = true
    var autoFallback = false
    var lastFailedCode = 0
    var preferredProvider: String? = null
    /** Set while more sources are still expected, so running out of candidates is not yet final. */
    var awaitingSources = false
    var started = false
    var prepared = false
    /** Set when the current source failed; the screen then moves on to the next untried one. */
    var failed = false
    /** Set when a provider fetch has ended, so the source list is refreshed from what arrived. */
    var pendingRefresh = false
    /** Set once the player screen's SourceLoader has fetched the handed-off session's sources. */
    var loaded = false
    val lastHttpCode: Int get() = lastFailedCode
    val providerName: String? get() = preferredProvider

    fun isAllowed(provider: String): Boolean = provider !in blockedProviders

    fun pickSource(sources: ArrayList<DevicePlaybackTarget?>): Int {
        if (!enabled) return -1
        val allowed = sources.indices.filter { i ->
            val target = sources[i]
            target != null && isAllowed(target.resolveProvider()) && triedSources.none { target.isSameTarget(it) }
        }
        if (!ignorePreferred && preferredProvider != null) {
            val match = allowed.firstOrNull { sources[it]?.resolveProvider() == preferredProvider }
            // With a preferred provider set and autoFallback off, a missing match returns -1
            // instead of trying other providers.
            if (match != null || !autoFallback) return match ?: -1
        }
        // Prefers a provider with no failed target yet: after a failure on provider A, an untried
        // B target beats another A target.
        val fresh = allowed.firstOrNull { i ->
            sources[i]?.resolveProvider() !in triedSources.map { it.resolveProvider() }
        }
        return fresh ?: if (autoFallback) allowed.firstOrNull() ?: -1 else -1
    }

    fun shouldFallback(sources: ArrayList<DevicePlaybackTarget?>): Boolean {
        // Returns true at most once until reset, and only when pickSource finds nothing.
        if (!enabled || !autoFallback || fallbackUsed) return false
        if (pickSource(sources) >= 0) return false
        fallbackUsed = true
        return true
    }

    fun reset() {
        triedSources.clear()
        blockedProviders.clear()
        ignorePreferred = false
        fallbackUsed = false
        enabled = true
        lastFailedCode = 0
        // Nothing plays after a reset, so the screen's resolveNextSource may start the next source.
        failed = true
    }

    fun recordFailure(target: DevicePlaybackTarget?, code: Int) {
        if (target != null) {
            if (triedSources.none { target.isSameTarget(it) }) triedSources.add(target)
            if (code == 429) blockedProviders.add(target.resolveProvider())
        }
        lastFailedCode = code
        enabled = true
    }

    fun markFailed(target: DevicePlaybackTarget?, code: Int) {
        recordFailure(target, code)
        failed = true
    }

    fun nextIndex(sources: List<DevicePlaybackTarget?>): Int = pickSource(ArrayList(sources))

    /** Nothing is left to try and no more sources are expected. */
    fun isExhausted(sources: List<DevicePlaybackTarget?>): Boolean = !awaitingSources && nextIndex(sources) < 0
}
