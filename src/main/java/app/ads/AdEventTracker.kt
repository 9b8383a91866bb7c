/*
 * Records one ad opportunity's lifecycle as JSON events queued on SessionTracker for the given
 * session. Every report method goes through sendEvent. Under the instance lock, sendEvent drops
 * the event once a "failed" or "dismissed" event has been sent, or once SessionStore's generation
 * no longer matches sessionId. Otherwise it truncates each field and enqueues the event.
 */
package app.ads

import app.library.SessionStore
import java.util.UUID
import org.json.JSONObject

class AdEventTracker(
    var placement: String,
    val format: String,
    val unit: String,
    val provider: String,
    val sessionId: Long,
    val ad: Ad? = null,
) {
    /**
     * Every event from this instance carries this id, which ties them to one opportunity; each
     * event also gets its own fresh event_id.
     */
    val opportunityId = UUID.randomUUID().toString()
    var finished = false

    fun reportLoad() = sendEvent("load")
    fun reportShown() = sendEvent("shown")
    fun reportFailure(domain: String, code: Int, isLoadFailure: Boolean) {
        // Provider error codes: 3 = no fill, 2 = network error
        val reason = when {
            // For example, code 3 on a load gives "no_fill", while code 3 on a show falls through
            // to "provider".
            isLoadFailure && code == 3 -> "no_fill"
            isLoadFailure && code == 2 -> "network"
            else -> "provider"
        }
        // The reason is passed as exclusionReason, so it is sent only if
        // SessionTracker.validReasons contains it; otherwise it is sent as "unknown".
        sendEvent("failed", code.toString(), domain, reason)
    }

    fun dismiss() = sendEvent("dismissed")
    fun reportReward() = sendEvent("rewarded")

    fun sendEvent(
        eventName: String,
        errorCode: String = "",
        errorDomain: String = "",
        exclusionReason: String = "eligible",
    ) {
        synchronized(this) {
            if (finished || sessionId != SessionStore.sessionGeneration) return
            // Terminal events set finished inside the lock, so every later call returns early at
            // the check above.
            if (eventName in setOf("failed", "dismissed")) finished = true
            // Eligibility events carry no ad details; for other formats, an ad given to the
            // constructor takes precedence over AdManager.pickAd.
            val impression = if (format == "eligibility") null else ad ?: AdManager.pickAd(placement, unit)
            SessionTracker.enqueue(
                sessionId,
                JSONObject()
                    .put("event_id", UUID.randomUUID().toString())
                    .put("opportunity_id", opportunityId)
                    .put("event", eventName)
                    .put("placement", placement.take(80))
                    .put("format", format.take(40))
                    .put("unit", unit.take(512))
                    .put("provider", provider.take(40))
                    .put("error_code", errorCode.take(80))
                    .put("error_domain", errorDomain.take(180))
                    .put(
                        "exclusion_reason",
                        exclusionReason.takeIf { it in SessionTracker.validReasons }
                            ?: "unknown",
                    )
                    .apply {
                        // Missing or blank ids are left out instead of being sent as empty
                        // strings.
                        impression?.campaignId?.takeIf { !it.isBlank() }
                            ?.let { put("campaign_id", it.take(64)) }
                        impression?.postId?.takeIf { !it.isBlank() }
                            ?.let { put("post_id", it.take(128)) }
                        impression?.publisherId?.takeIf { !it.isBlank() }
                            ?.let { put("publisher_id", it.take(128)) }
                    },
            )
        }
    }
}
