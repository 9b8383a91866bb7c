/*
 * Records a pending delivery as visible at most once per delivery token, under the outbox lock,
 * and returns whether it was recorded.
 */
package app.voice

import app.companion.OutboxStore
import org.json.JSONObject

class DeliveryMarker(
    val session: PromoManager,
    val owner: String,
    val pending: JSONObject
) {
    suspend operator fun invoke(): Boolean {
        val store = session.store
        return synchronized(OutboxStore.lock) {
            val token = pending.getString("delivery")
            // A token already flagged as seen returns false, so a repeat adds no event and does
            // not raise the count.
            if (store.prefs.getBoolean("seen:$token", false)) false else {
                val countKey = "count:" + pending.getString("key")
                val count = store.prefs.getInt(countKey, 0)
                // A null result from addEvent returns false before anything is written.
                val updated = store.addEvent(owner, token, "visible", null) ?: return@synchronized false
                store.prefs.edit().putString("outbox", updated.toString()).putBoolean("seen:$token", true)
                    .putInt(countKey, count + 1).remove("pending").commit()
            }
        }
    }
}
