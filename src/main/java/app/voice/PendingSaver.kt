/*
 * Returns the pending delivery record for a campaign, owner and stamp, creating and saving one
 * when needed. Under the outbox lock the saved record is reused only when both its owner and its
 * built key match; otherwise a new record with a fresh delivery token replaces it in the pending
 * preference.
 */
package app.voice

import app.companion.CompanionCampaign
import app.companion.OutboxStore
import app.companion.SessionTracker
import java.util.UUID
import org.json.JSONObject

class PendingSaver(
    val session: PromoManager,
    val item: CompanionCampaign,
    val owner: String,
    val screen: String,
    val stamp: Long
) {
    suspend operator fun invoke(): JSONObject {
        val store = session.store
        return synchronized(OutboxStore.lock) {
            val saved = store.loadPending()
            if (saved != null && saved.optString("owner") == owner && saved.optString("key") == OutboxStore.buildKey(item,
                    owner,
                    stamp)
            ) saved else {
                val json = JSONObject().put("owner", owner).put("key", OutboxStore.buildKey(item, owner, stamp))
                    .put("id", item.id).put("epoch", item.epoch)
                    .put("delivery", UUID.randomUUID().toString().replace("-", ""))
                    .put("visit", SessionTracker.sessionId).put("screen", screen)
                if (!store.prefs.edit().putString("pending", json.toString()).commit()) throw IllegalStateException(
                    "companion_storage_unavailable"
                )
                json
            }
        }
    }
}
