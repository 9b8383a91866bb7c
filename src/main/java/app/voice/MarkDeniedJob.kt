/*
 * Stores a deny expiry keyed by the outbox key and the campaign revision, then clears the pending
 * delivery.
 */
package app.voice

import app.companion.CompanionCampaign
import app.companion.OutboxStore
import org.json.JSONObject

internal suspend fun markDenied(
    manager: PromoManager,
    campaign: CompanionCampaign,
    revisionId: String,
    now: Long,
    payload: JSONObject
) {
    // Expiry is one minute ahead: now 1,000 stores 61,000; apply writes in the background.
    manager.store.prefs.edit().putLong("denied:${OutboxStore.buildKey(campaign, revisionId, now)}:${campaign.revision}", now + 60_000L)
        .apply()
    manager.store.clearPending(payload.getString("delivery"))
}
