/*
 * Holds the session generation and the last away event, and lets callers peek at or consume that
 * event only while it still matches the current task, auth generation, origin and cache token.
 * Every method is synchronized on the instance, the same lock that SessionTracker's
 * synchronized(state) block uses.
 */
package app.session2

import app.ads.AdSessionTracker

class SessionState {
    var generation = 0L
    var active = false
    var pending = false
    var pendingKey: Long? = null
    var lastEvent: AwayEvent? = null
    var consumed = false
    val cache = AdSessionTracker()
    var currentTaskId = -1

    @Synchronized
    fun onTaskChanged(taskId: Int) {
        // Negative task ids are ignored.
        if (taskId < 0) return
        currentTaskId = taskId
        // When setSlot reports a change, the generation bump and cleared event make any earlier
        // AwayEvent stop matching.
        if (cache.setSlot(taskId)) {
            generation++
            lastEvent = null
            pendingKey = null
        }
    }

    @Synchronized
    fun takeEvent(authGeneration: Long, origin: String, taskId: Int): AwayEvent? {
        val event = peekEvent(authGeneration, origin, taskId)
        // consumed is set only on a match. From then on peekEvent returns null for the stored
        // event.
        if (event != null) consumed = true
        return event
    }

    @Synchronized
    fun peekEvent(authGeneration: Long, origin: String, taskId: Int): AwayEvent? {
        val event = lastEvent ?: return null
        if (consumed || !matchesEvent(event, taskId, authGeneration, origin)) return null
        return event
    }

    @Synchronized
    fun matchesEvent(value: AwayEvent, taskId: Int, authGeneration: Long, origin: String): Boolean =
        active &&
            value == lastEvent &&
            value.id == generation &&
            value.taskId == taskId &&
            value.authGeneration == authGeneration &&
            value.origin == origin &&
            cache.matchesToken(taskId, pendingKey)
}
