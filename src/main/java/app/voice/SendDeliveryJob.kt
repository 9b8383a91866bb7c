/*
 * Records a click for the delivery at the chosen index.
 */
package app.voice

import app.companion.CompanionCampaign
import org.json.JSONObject

internal suspend fun sendDelivery(
    manager: PromoManager,
    campaign: CompanionCampaign,
    revisionId: String,
    payload: JSONObject,
    index: Int
) = runCatching {
    manager.store.recordClick(campaign, revisionId, payload.getString("delivery"), index)
}
