/*
 * Turns a campaign JSON object into a CompanionCampaign, or throws at the first rule broken:
 * IllegalArgumentException from require, or JSONException from getString, getJSONObject and
 * getJSONArray. parse checks the outer id and enabled flag, then the nested document's schema,
 * then up to eight buttons, then every top-level field. Each value goes through one of the helpers
 * choice, boolean, integer and text, which fetch it and enforce its type and bounds. parseUrl
 * returns null instead of throwing, so callers must test it. parseDate maps an empty string to 0.
 */
package app.companion

import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Validates a companion campaign JSON object and builds the campaign with its buttons.
 */
object CompanionParser {
    /**
     * Matches only the whole string, so the id must be exactly 32 lowercase hex digits; uppercase
     * letters or a 33rd character fail.
     */
    val hexIdRegex = Regex("[a-f0-9]{32}")
    /**
     * Allows 1 to 120 letters, digits, underscores or hyphens; "my-show_2" passes, "my show" fails
     * on the space.
     */
    val slugRegex = Regex("[A-Za-z0-9_-]{1,120}")
    /**
     * Shared by button routes and the campaign screen choice, so adding a name here widens both.
     */
    val screenNames = listOf("home", "movies", "series", "anime", "channels", "matches")

    fun parse(obj: JSONObject): CompanionCampaign {
        // optBoolean yields false when enabled is missing, so a campaign without the flag is
        // rejected.
        require(hexIdRegex.matches(obj.getString("id")) && obj.optBoolean("enabled"))
        val doc = obj.getJSONObject("document")
        // A missing schema reads as 0 and fails, while a missing min_version reads as 0 and
        // passes.
        require(doc.optInt("schema") == 1 && doc.optInt("min_version") <= 161)

        // More than eight buttons rejects the whole campaign; an empty array gives an empty list.
        val buttons = doc.getJSONArray("buttons").let { arr ->
            require(arr.length() <= 8)
            (0 until arr.length()).map { index ->
                val item = arr.getJSONObject(index)
                val type = choice(item, "kind", listOf("internal", "external"))
                val label = text(32, "label", item).also { require(it.isNotBlank()) }
                val route = if (type == "internal") {
                    // Only internal buttons get a route; external ones keep an empty route, which
                    // also skips the target below.
                    choice(item, "route", screenNames + listOf("profile", "downloads", "content"))
                } else ""
                val target = if (route == "content") text(120, "target", item).also { require(slugRegex.matches(it)) } else ""
                // Episode is optional on any button kind; the empty string passes.
                val episode = item.optString("episode").also { require(it.isEmpty() || slugRegex.matches(it)) }
                // parseUrl swallows every failure into null, and require turns that null back into
                // an exception.
                val url = if (type == "external") text(1024, "url", item).also { require(parseUrl(it) != null) } else ""
                val style = choice(item, "style", listOf("primary", "secondary"))
                CompanionButton(label, type, style, url, route, target, episode)
            }
        }

        // The id is read again from the outer object. Revision and epoch must be at least 1, speed
        // 15 to 60, delay 0 to 300 and limit 1 to 100. The timezone defaults to Europe/Rome and
        // must be an ID the JVM knows. priority defaults to 0.
        return CompanionCampaign(
            id = obj.getString("id"),
            revision = integer(obj, "revision", 1, Int.MAX_VALUE),
            epoch = integer(obj, "epoch", 1, Int.MAX_VALUE),
            name = text(40, "name", doc),
            title = text(70, "title", doc).also { require(it.isNotBlank()) },
            body = text(600, "body", doc).also { require(it.isNotBlank()) },
            typing = boolean("typing", doc),
            motion = boolean("motion", doc),
            speed = integer(doc, "speed", 15, 60),
            trigger = choice(doc, "trigger", listOf("open", "browse", "screen")),
            screen = choice(doc, "screen", listOf("all") + screenNames),
            delay = integer(doc, "delay", 0, 300),
            limit = integer(doc, "limit", 1, 100),
            window = choice(doc, "window", listOf("campaign", "day", "session")),
            stopAfterAction = boolean("stopAfterAction", doc),
            scheduled = boolean("scheduled", doc),
            start = parseDate(doc.optString("start")),
            end = parseDate(doc.optString("end")),
            timezone = doc.optString("timezone", "Europe/Rome").also { require(it in TimeZone.getAvailableIDs()) },
            buttons = ArrayList(buttons),
            priority = obj.optInt("priority"),
        )
    }

    /**
     * A missing key reads as the empty string, which none of the lists passed in parse allows, so
     * absence is rejected.
     */
    fun choice(obj: JSONObject, key: String, allowed: List<String>): String {
        val value = obj.optString(key).also { require(it in allowed) }
        return value
    }

    /**
     * Only a real JSON boolean passes; the string "true" or the number 1 is rejected, as is a
     * missing key.
     */
    fun boolean(key: String, obj: JSONObject): Boolean {
        val value = obj.opt(key)
        require(value is Boolean)
        return value
    }

    /**
     * Rejects fractions and overflow. 2.5 becomes 2, and 2.0 differs from 2.5, so it fails. 1e10
     * clamps to 2147483647, which also differs, so it fails. 3.0 passes as 3.
     */
    fun integer(obj: JSONObject, key: String, min: Int, max: Int): Int {
        val raw = obj.opt(key)
        require(raw is Number && raw.toDouble() == raw.toInt().toDouble())
        val value = raw.toInt()
        require(value in min..max)
        return value
    }

    /**
     * The limit counts code points, so an emoji stored as a surrogate pair counts once. The UTF-16
     * length cap of twice max is the most max code points can take. A missing key is not a String
     * and is rejected.
     */
    fun text(max: Int, key: String, obj: JSONObject): String {
        val value = obj.opt(key)
        require(value is String && value.length <= max * 2 && value.codePointCount(0, value.length) <= max)
        // Rejects control characters below 32 other than newline, carriage return and tab, and
        // rejects DEL (127).
        require(value.none { it.code < 32 && it != '\n' && it != '\r' && it != '\t' || it.code == 127 })
        return value
    }

    /**
     * The character check forbids spaces and controls, and any user info is refused. http and
     * https need a host; tg links must target the resolve host with a 5 to 64 character domain
     * parameter. Any other scheme, and any failed check, yields null.
     */
    fun parseUrl(value: String): Uri? = runCatching {
        require(value.length in 1..1024 && value.all { it.code >= 33 && it.code != 127 })
        val uri = Uri.parse(value)
        require(uri.userInfo == null)
        when (uri.scheme?.lowercase(Locale.ROOT)) {
            "http", "https" -> require(!uri.host.isNullOrBlank())
            "tg" -> require(uri.host == "resolve" && uri.getQueryParameter("domain").orEmpty().matches(Regex("[A-Za-z0-9_]{5,64}")))
            else -> error("Unsupported companion URL")
        }
        uri
    }.getOrNull()

    /**
     * An empty string means no date and gives 0. Non-lenient parsing rejects a month of 13 or
     * February 30. The text is read as UTC milliseconds, so "1970-01-01T00:00:10Z" gives 10000.
     */
    fun parseDate(value: String): Long {
        if (value.isEmpty()) return 0L
        require(value.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z")))
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }
        return format.parse(value)?.time ?: error("Invalid companion date")
    }
}
