/*
 * True when any outbox entry for revisionId has event "cancel"; entries must be JSONObject, or the
 * cast throws.
 */
package app.voice

import org.json.JSONObject

internal suspend fun hasCancelEvent(manager: PromoManager, revisionId: String) = manager.store.getOutboxFor(revisionId)
    .any { (it as JSONObject).optString("event") == "cancel" }
