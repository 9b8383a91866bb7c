/*
 * Describes how a ban or warning is shown: an image, a title, action buttons and whether support
 * is offered. Value equality lets GuardController detect unchanged presentations and skip updates
 * and notifications.
 */
package app.library

import org.json.JSONArray
import org.json.JSONObject

class GuardPresentation(
    @JvmField val imageUrl: String,
    @JvmField val title: String,
    @JvmField val buttons: List<ActionButton2>,
    @JvmField val showSupport: Boolean
) {
    /**
     * The empty presentation used whenever a ban or warning has none; support is shown by default.
     */
    constructor() : this("", "", listOf(), true)

    fun toJson(): JSONObject {
        val obj = JSONObject()
            .put("image_url", imageUrl)
            .put("title", title)
            .put("show_support", showSupport)

        val array = JSONArray()
        for (b in buttons) {
            array.put(JSONObject().put("label", b.label).put("url", b.url))
        }
        obj.put("buttons", array)

        // Besides the full buttons array, the first button is copied into flat button_text and
        // button_url fields, which are empty when there are no buttons.
        val first = buttons.firstOrNull()
        obj.put("button_text", first?.label ?: "")
        obj.put("button_url", first?.url ?: "")

        return obj
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GuardPresentation) return false

        val that = other
        if (imageUrl != that.imageUrl) return false
        if (title != that.title) return false
        if (buttons != that.buttons) return false
        return showSupport == that.showSupport
    }

    override fun hashCode(): Int {
        var result = imageUrl.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + buttons.hashCode()
        // 1231 and 1237 are the values that Boolean.hashCode returns for true and false.
        result = 31 * result + if (showSupport) 1231 else 1237
        return result
    }

    override fun toString(): String {
        return "GuardPresentation(imageUrl=" + imageUrl + ", title=" + title + ", buttons=" + buttons + ", showSupport=" + showSupport + ")"
    }

    companion object {
        /**
         * Matches percent-encoded ASCII control characters, %00 through %1f and %7f, in either
         * letter case.
         */
        val PERCENT_ESCAPE_PATTERN: Regex = Regex("%(?:0[0-9a-f]|1[0-9a-f]|7f)", RegexOption.IGNORE_CASE)

        val DOMAIN_PATTERN: Regex = Regex("[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?\\.[a-z]{2,63}")

        /**
         * Matches host names that are, or end with a label that is, localhost, local, internal,
         * test or invalid.
         */
        val LOCAL_HOST_PATTERN: Regex = Regex("(?:^|\\.)(?:localhost|local|internal|test|invalid)$")
    }
}
