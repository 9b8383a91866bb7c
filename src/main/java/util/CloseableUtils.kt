/*
 * Reads the channel fields that may carry more than they show: a source url that is itself a live
 * provider's playback url (the channel kind of DevicePlaybackTarget), and an image field that may
 * list several image urls.
 */
package util

import app.panel.DevicePlaybackTarget
import com.google.gson.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl

object CloseableUtils {

    /**
     * The channel target a playback url stands for: only urls whose "do" parameter names one of
     * the two live-play actions DevicePlaybackTarget resolves a provider from. Throws on a url
     * that does not parse.
     */
    @JvmStatic
    fun decode(url: String): DevicePlaybackTarget? {
        val action = url.toHttpUrl().queryParameter("do")
        if (action != "emperor_play" && action != "extra_live_play") return null
        return DevicePlaybackTarget(JsonObject().apply {
            addProperty("kind", "channel")
            addProperty("playback_url", url)
        })
    }

    /** The image urls an image field lists, split at whitespace, commas and bars, in order. */
    @JvmStatic
    fun imageUrls(image: String): List<String> =
        image.split(Regex("[\\s,|]+")).map(String::trim).filter(String::isNotEmpty)

    /**
     * The resolver mode a connection probe's trace body (key=value lines) reports: warp=on or
     * warp=plus is WARP, warp=off is DEFAULT, and a body without a warp line is UNKNOWN.
     */
    @JvmStatic
    fun parseTrace(body: ByteArray): app.net.request.ResolverMode {
        val warp = String(body, Charsets.UTF_8).lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("warp=") }
            ?.substringAfter('=')
        return when (warp) {
            "on", "plus" -> app.net.request.ResolverMode.WARP
            "off" -> app.net.request.ResolverMode.DEFAULT
            else -> app.net.request.ResolverMode.UNKNOWN
        }
    }
}
