/*
 * Wraps a JSON playback target and derives a provider id from it according to its kind, and the
 * comparison methods then use that id. resolveProvider reads a different field for each kind: the
 * query of a channel's playback URL, a catalog's parameters, or a match's reference. isSameTarget
 * and matchesReference both require equal kind and provider before they compare identity fields.
 */
package app.panel

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.garvenix.orgs.data.model.LiveProviderPriority
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class DevicePlaybackTarget(val json: JsonObject) {
    /**
     * Fails if kind is missing or null, so every method below assumes it is present.
     */
    val kind: String get() = json.get("kind").asString

    fun resolveProvider(): String {
        return when (kind) {
            "channel" -> {
                val playbackUrl = json.get("playback_url").asString
                val url = playbackUrl.toHttpUrlOrNull()
                // Only two do values produce a provider: emperor_play maps to a fixed id, and
                // extra_live_play takes the provider parameter. An unparsable URL gives null here
                // and so an empty string.
                when (url?.queryParameter("do")) {
                    "emperor_play" -> "dramalive.fg.v1"
                    "extra_live_play" -> url?.queryParameter("provider") ?: ""
                    else -> ""
                }
            }
            "catalog" -> {
                val parameters = json.getAsJsonObject("parameters")
                // An explicit provider wins; otherwise matchProvider is given the id, or an empty
                // string when id is absent.
                parameters.get("provider")?.asString
                    ?: LiveProviderPriority.matchProvider(parameters.get("id")?.asString ?: "")
            }
            "match" -> (json.getAsJsonObject("reference").get("provider") as? JsonPrimitive)?.asString ?: ""
            else -> ""
        }
    }

    fun matchesReference(other: DevicePlaybackTarget): Boolean {
        // Both sides must be match targets with the same provider; two empty providers still count
        // as equal.
        if (kind != "match" || other.kind != "match" || resolveProvider() != other.resolveProvider()) {
            return false
        }
        val left = json.getAsJsonObject("reference")
        val right = other.json.getAsJsonObject("reference")
        // Only the left side is checked for the fields; a missing right field is null and so fails
        // the equality.
        return left.has("event_id") && left.has("server_key") &&
            left.get("event_id") == right.get("event_id") &&
            left.get("server_key") == right.get("server_key")
    }

    fun isSameTarget(other: DevicePlaybackTarget): Boolean {
        if (kind != other.kind || resolveProvider() != other.resolveProvider()) return false
        if (kind == "match") return matchesReference(other)
        if (kind != "channel") return false
        val playbackUrl = json.get("playback_url").asString
        val otherPlaybackUrl = other.json.get("playback_url").asString
        // Identical URLs match even for providers outside EXTRA_PROVIDERS.
        if (playbackUrl == otherPlaybackUrl) return true
        if (resolveProvider() !in LiveProviderPriority.EXTRA_PROVIDERS) return false
        // Extra providers may use different URLs for the same stream; compare their "ref" parameter.
        val ref = playbackUrl.toHttpUrlOrNull()?.queryParameter("ref") ?: return false
        return ref == otherPlaybackUrl.toHttpUrlOrNull()?.queryParameter("ref")
    }

    override fun toString(): String = "DevicePlaybackTarget($kind)"
}
