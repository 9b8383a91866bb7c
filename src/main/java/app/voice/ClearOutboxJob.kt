/*
 * Appends a cancel event for the delivery to the outbox and persists it. The pending delivery is
 * cleared only when that write succeeds, while lastSendTime is reset to 0 either way.
 */
package app.voice

import app.companion.OutboxStore
import org.json.JSONObject

internal suspend fun clearOutbox(manager: PromoManager, revisionId: String, payload: JSONObject) {
    val store = manager.store
    val delivery = payload.getString("delivery")
    // Holding OutboxStore.lock keeps the append and the synchronous commit together against other
    // writers.
    val committed = synchronized(OutboxStore.lock) {
        val outbox = store.addEvent(revisionId, delivery, "cancel", null)
        if (outbox == null) false
        else store.prefs.edit().putString("outbox", outbox.toString()).commit()
    }
    if (committed) manager.store.clearPending(payload.getString("delivery"))
    manager.lastSendTime = 0L
}
