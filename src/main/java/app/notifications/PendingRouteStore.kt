/*
 * Clears the saved pending notification route only when the incoming delivery id matches the
 * stored one and the route's owner equals the SHA-256 hex of the current user id.
 */
package app.notifications

import app.library.SessionStore
import org.json.JSONObject
import java.security.MessageDigest

internal object PendingRouteStore {

    fun ownerHash(): String {
        val userId = SessionStore.sp.getString("user_id", "").orEmpty()
        return MessageDigest.getInstance("SHA-256").digest(userId.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    @Synchronized
    fun clearPendingRoute(data: Map<String, String>) {
        val deliveryId = data["sd_pending_notification_delivery_v1"].orEmpty()
        // A missing or malformed stored value throws here and ends the call without touching
        // storage.
        val root = try {
            JSONObject(SessionStore.sp.getString("sd_pending_notification_route_v1", null).orEmpty())
        } catch (_: Throwable) {
            return
        }
        // The blank check matters because optString yields an empty string for a missing field,
        // which would otherwise match an empty delivery id.
        if (deliveryId.isBlank() ||
            root.optString("owner") != ownerHash() ||
            root.optJSONObject("data")?.optString("sd_pending_notification_delivery_v1") != deliveryId
        ) {
            return
        }
        SessionStore.sp.edit().remove("sd_pending_notification_route_v1").apply()
    }
}
