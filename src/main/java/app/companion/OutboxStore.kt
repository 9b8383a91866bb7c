/*
 * Keeps a capped JSON outbox of companion events, tagged by owner, and one pending delivery in
 * private SharedPreferences, committing every write synchronously. Reads and writes hold the
 * shared companion lock, so all instances in the process serialize. addEvent only builds the new
 * queue, and recordClick saves it together with any stop flag in one commit. The companion helpers
 * derive frequency-window keys and a hashed owner id.
 */
package app.companion

import android.content.Context
import app.library.SessionStore
import com.garvenix.orgs.ui.MainActivity
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/** Stores companion events and the pending delivery in shared preferences. */
class OutboxStore(context: MainActivity) {
    val prefs = context.applicationContext.getSharedPreferences("garvenix_companion_v1", Context.MODE_PRIVATE)

    /**
     * A malformed stored value yields null instead of throwing.
     */
    fun loadPending(): JSONObject? = synchronized(lock) { runCatching { prefs.getString("pending", null)?.let(::JSONObject) }.getOrNull() }

    fun clearPending(delivery: String) = synchronized(lock) {
        // Removes the pending entry only when its delivery id matches, so a caller holding an
        // older id leaves a newer delivery in place.
        if (loadPending()?.optString("delivery") == delivery) prefs.edit().remove("pending").commit()
    }

    /**
     * Returns false when the outbox is full, otherwise the commit result. The stop flag includes
     * the epoch, so a new epoch of the same campaign is not stopped.
     */
    fun recordClick(campaign: CompanionCampaign, owner: String, delivery: String, button: Int): Boolean = synchronized(lock) {
        val queue = addEvent(owner, delivery, "click", button) ?: return@synchronized false
        prefs.edit().putString("outbox", queue.toString()).also {
            if (campaign.stopAfterAction) it.putBoolean("stopped:$owner:${campaign.id}:${campaign.epoch}", true)
        }.commit()
    }

    fun getOutboxFor(owner: String) = synchronized(lock) {
        val list = loadOutbox()
        (0 until list.length()).map(list::getJSONObject).filterTo(ArrayList<JSONObject>()) { it.optString("owner") == owner }
    }

    /**
     * The owner:delivery:event key deduplicates, so a repeated event returns the queue unchanged.
     * A click drops that owner's visible event for the delivery. If 32 or more entries remain, it
     * returns null and the event is lost.
     */
    fun addEvent(owner: String, delivery: String, event: String, button: Int?): JSONArray? {
        val events = loadOutbox()
        val key = "$owner:$delivery:$event"
        if ((0 until events.length()).any { events.getJSONObject(it).optString("key") == key }) return events

        val next = JSONArray()
        (0 until events.length()).map(events::getJSONObject).forEach { item ->
            // A click replaces the owner's "visible" event for the same delivery.
            if (event != "click" || item.optString("owner") != owner || item.optString("delivery") != delivery || item.optString("event") != "visible") {
                next.put(item)
            }
        }
        if (next.length() >= 32) return null
        next.put(JSONObject().put("key", key).put("owner", owner).put("delivery", delivery).put("event", event).apply {
            if (button != null) put("button", button)
        })
        return next
    }

    /**
     * Corrupt stored JSON is treated as an empty outbox.
     */
    fun loadOutbox(): JSONArray = runCatching { JSONArray(prefs.getString("outbox", "[]")) }.getOrDefault(JSONArray())

    companion object {
        val lock = Any()

        // With window day, timezone UTC and now 0, the scope is "1970-01-01", so the limit resets
        // at local midnight. A session window resets with each new session id, and any other
        // window stays fixed per epoch.
        fun buildKey(campaign: CompanionCampaign, owner: String, now: Long): String {
            val scope = when (campaign.window) {
                "day" -> SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone(campaign.timezone) }.format(Date(now))
                "session" -> SessionTracker.sessionId
                else -> "campaign"
            }
            return "$owner:${campaign.id}:${campaign.epoch}:$scope"
        }

        // Falls back to the device id when no user is signed in, then hashes the account string to
        // 64 lowercase hex characters.
        fun getUserKey(): String {
            val account = SessionStore.getUserId().takeIf(String::isNotBlank)?.let { "user:$it" }
                ?: "guest:${SessionStore.getDeviceId()}"
            val digest = MessageDigest.getInstance("SHA-256").digest(account.toByteArray())
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
