/*
 * Keeps one process-wide update gate. applyGate turns a gate JSON object into display fields and
 * buttons, persists the raw JSON and notifies listeners. applyFromPayload pulls the gate out of a
 * response body, restore reapplies the persisted JSON at start-up, and clear deactivates it and
 * drops the stored copy. The public fields are written only here, so listeners re-read them when
 * called.
 */
package app.library

import org.json.JSONArray
import org.json.JSONObject
import com.garvenix.orgs.R

internal object UpdateGate {
    private const val GATE_KEY = "sd_release_gate_v1"

    /**
     * Guarded by its own monitor; addListener skips a listener already present by equality, so
     * registering the same instance twice still gives one callback.
     */
    @JvmField val listeners = arrayListOf<() -> Unit>()

    var active = false
        private set

    var title = ""
        private set
    var message = ""
        private set
    var posterLabel = ""
        private set
    var badge = ""
        private set
    var isMandatory = true
        private set
    var buttons: List<ActionButton> = emptyList()
        private set
    var downloadUrl = ""
        private set

    fun addListener(l: () -> Unit) {
        synchronized(listeners) {
            if (l !in listeners) {
                listeners += l
            }
        }
    }

    private fun notifyListeners() {
        // Copies under the lock and invokes outside it, so a callback may register listeners
        // without concurrent modification, and a throwing listener does not stop the rest.
        val snapshot = synchronized(listeners) {
            listeners.toTypedArray()
        }
        snapshot.forEach {
            runCatching {
                it.invoke()
            }
        }
    }

    fun applyGate(gate: JSONObject) {
        gate.optString("reason", "")
        val finalTitle = gate
            .optString("title", "")
            .takeUnless { it.isBlank() }
            ?: LocalizedStrings.getString(R.string.update_message_default)
        val finalMessage = gate
            .optString("message", "")
            .takeUnless { it.isBlank() }
            ?: LocalizedStrings.getString(R.string.update_poster_label)
        val finalPosterLabel = gate
            .optString("poster_label", "")
            .takeUnless { it.isBlank() }
            ?: LocalizedStrings.getString(R.string.update_message_default)
        val finalBadge = gate.optString("badge", "")
        // Prefers "force", then "force_update", then true: {"force_update":false} gives false,
        // while {"force":true,"force_update":false} gives true.
        val finalForce = gate.optBoolean(
            "force",
            gate.optBoolean(
                "force_update",
                true
            )
        )
        val finalSiteUrl = gate.optString("site_url", "")
        val array = gate.optJSONArray("buttons") ?: JSONArray()
        // Non-object entries and empty URLs are dropped, and blank labels fall back to the trimmed
        // URL. Duplicates by URL keep the first, so [{"url":" a "},{"label":"X","url":"a"}] yields
        // one button labelled "a".
        val parsedButtons = List(array.length()) { index ->
            array.optJSONObject(index)
        }
            .mapNotNull { item ->
                val url = item
                    ?.optString("url", "")
                    ?.trim()
                    ?.toString()
                    .orEmpty()
                if (url.isEmpty()) {
                    return@mapNotNull null
                }
                val label = item
                    ?.optString("label", "")
                    ?.takeUnless { it.isBlank() }
                    ?: url
                label to url
            }
            .distinctBy { (_, url) ->
                url
            }
            .map { (label, url) ->
                ActionButton(
                    label,
                    url
                )
            }
            .toMutableList()
        // Puts a site URL that no button already has at the front of the list.
        if (!finalSiteUrl.isBlank() && parsedButtons.none { it.url == finalSiteUrl }) {
            parsedButtons.add(
                0,
                ActionButton(
                    LocalizedStrings.getString(R.string.update_gate_button),
                    finalSiteUrl
                )
            )
        }
        title = finalTitle
        message = finalMessage
        posterLabel = finalPosterLabel
        badge = finalBadge
        isMandatory = finalForce
        downloadUrl = finalSiteUrl
        buttons = parsedButtons
        gate.optJSONObject("latest")?.optString("version_name", "")
        active = true
        // The raw gate is stored rather than the parsed fields, so restore reruns the same parsing
        // and defaults.
        SessionStore.putString(
            GATE_KEY,
            gate.toString()
        )
        // A failure while clearing the cache is ignored, so listeners are still notified.
        runCatching {
            SessionStore.clearDiscoveryCache()
        }
        notifyListeners()
    }

    fun applyFromPayload(s: String) {
        if (s.isEmpty()) {
            return
        }
        // A case-sensitive substring check skips parsing bodies that cannot hold a gate.
        if (!s.contains("app_update_required", ignoreCase = false)) {
            return
        }
        val gate = runCatching {
            val root = JSONObject(s)
            // This return leaves applyFromPayload itself, so a payload carrying a blocked release
            // control never applies its gate.
            if (GuardController.extractBlockedReleaseControl(root) != null) {
                return
            }
            root.optJSONObject("gate")
        }
            .getOrNull() ?: return
        applyGate(gate)
    }

    /**
     * Does nothing when already inactive: no storage write and no notification happen. The display
     * fields keep their last values.
     */
    fun clear() {
        if (!active) {
            return
        }
        active = false
        SessionStore.sp.edit().remove(GATE_KEY).apply()
        notifyListeners()
    }

    val isActive: Boolean
        get() = active

    fun restore() {
        val raw = SessionStore.sp.getString(GATE_KEY, null) ?: return
        runCatching {
            val obj = JSONObject(raw)
            // Gates stored by old builds for stopped or unregistered clients are discarded.
            val stalePlayStatic = (
                obj
                    .optJSONObject("client")
                    ?.optInt("version_code") ?: 0
                )
                .let {
                    // For example, version_code 150 with reason "stopped" is dropped, while a
                    // missing version_code reads as 0 and the gate is applied.
                    it > 0 && it < 161
                } && (
                obj.optString(
                    "reason"
                ) == "stopped" ||
                    obj.optString("reason") == "unregistered"
                )
            if (stalePlayStatic) {
                SessionStore.sp.edit().remove(GATE_KEY).apply()
            } else {
                applyGate(obj)
            }
        }.onFailure {
            SessionStore.sp.edit().remove(GATE_KEY).apply()
        }
    }

    // The update sheet reads the gate's badge text as its notes line and its buttons as mirrors.
    val notes: String get() = badge
    val mirrors: List<ActionButton> get() = buttons
    val updateRequired: Boolean get() = isMandatory
}
