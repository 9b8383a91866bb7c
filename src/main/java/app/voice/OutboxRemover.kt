/*
 * Deletes every outbox entry whose key equals the pending record's key by rebuilding the array
 * under the outbox lock and committing it back.
 */
package app.voice

import app.companion.OutboxStore
import org.json.JSONArray
import org.json.JSONObject

class OutboxRemover(val session: PromoManager, val pending: JSONObject) {
    suspend operator fun invoke() {
        val store = session.store
        val key = pending.getString("key")
        synchronized(OutboxStore.lock) {
            // Holding the lock from load to write keeps another writer's change from being lost in
            // between.
            val outbox = store.loadOutbox()
            val next = JSONArray()
            for (index in 0 until outbox.length()) {
                val item = outbox.getJSONObject(index)
                item.takeUnless { it.optString("key") == key }?.let { next.put(it) }
            }
            store.prefs.edit().putString("outbox", next.toString()).commit()
        }
    }
}
