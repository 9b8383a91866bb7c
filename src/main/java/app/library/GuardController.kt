/*
 * Holds the app's ban and warning state as three ban slots (independent, variant and release) plus
 * one current warning. These are filled from server guard responses or error bodies and restored
 * from preferences. Incoming JSON goes through handleGuardResponse or handleErrorBody into
 * applyBanResponse, which builds a BanState, stores it in one slot and calls applyBanState. That
 * method picks the first non-null slot in independent, variant, release order, copies it into the
 * public fields, persists every slot and notifies listeners when the visible fields changed.
 * Warnings go through setWarning, which persists them and informs the message listeners.
 */
package app.library

import android.os.SystemClock
import app.prefs.RegexUtils
import org.json.JSONObject

object GuardController {
    /**
     * Slot for bans that are neither variant nor release bans; it has the highest priority when
     * applyBanState picks the current ban.
     */
    private var independentBan: BanState? = null

    /**
     * Slot for reported_build bans, the only kind that gets a deadline from expires_at; it is
     * second in priority.
     */
    private var variantBan: BanState? = null

    /**
     * Slot for attested_version_disabled bans, with the lowest priority; unlike the other slots it
     * can be read and written from outside this object.
     */
    var releaseBan: BanState? = null

    /**
     * Presentation of the current ban, copied from the winning slot by applyBanState.
     */
    private var presentation: GuardPresentation = GuardPresentation()

    /**
     * Deadline of the current ban; it is an empty GuardDeadline when there is no ban or the ban
     * carries none.
     */
    var expiry: GuardDeadline = GuardDeadline()

    /**
     * Presentation of the current warning, kept next to warningMessage and warningId and persisted
     * only when the id is not blank.
     */
    private var warningPresentation: GuardPresentation = GuardPresentation()

    /**
     * Audit id of the current warning; it is blank for warnings set without one.
     */
    private var warningId: String = ""

    /**
     * Change listeners called by applyBanState; every access synchronizes on the list itself.
     */
    private val listeners: MutableList<Function0<Unit>> = ArrayList<Function0<Unit>>()

    /**
     * Callbacks that receive each new warning text from setWarning; notifyMessageListeners copies
     * the list while holding the list's lock.
     */
    val messageListeners: MutableList<Function1<String, Unit>> = ArrayList<Function1<String, Unit>>()

    @JvmField
    var active: Boolean = false

    @JvmField
    var registryBanned: Boolean = false

    @JvmField
    var bannedReason: String = ""

    @JvmField
    var bannedMessage: String = ""

    @JvmField
    var warningMessage: String = ""

    @JvmField
    var variantBanned: Boolean = false

    @JvmField
    var releaseBanned: Boolean = false

    val isBanned: Boolean
        get() = GuardController.registryBanned || GuardController.variantBan != null || GuardController.releaseBan != null

    // The names the ban screens read the flags under.
    val isActive: Boolean
        get() = GuardController.active

    val isReleaseBanned: Boolean
        get() = GuardController.releaseBanned

    val seenRegistryWarning: String?
        get() {
            val value: String? =
                SessionStore.getString(SessionStore.accountKey("sd_registry_warn_v1_seen"), null)
            return if (value == null) {
                null
            } else if (value.isBlank()) {
                null
            } else {
                value
            }
        }

    fun addListener(listener: Function0<Unit>) {
        // Listeners are compared by equality, so adding the same function object twice registers
        // it only once.
        synchronized(GuardController.listeners) {
            if (!GuardController.listeners.contains(listener)) {
                GuardController.listeners.add(listener)
            }
        }
    }

    /**
     * Invokes action in only two cases. With keyMatch set, a warning must exist and its key must
     * equal originalMessage. Without keyMatch, no warning message may be set. Example: warningId
     * is blank, warningMessage is "X", keyMatch is true and originalMessage is "X", so the key
     * becomes "X" and the action runs.
     */
    @Synchronized
    fun triggerIfMessageMatches(originalMessage: String?, keyMatch: Boolean, action: () -> Unit) {
        val currentMessage: String = GuardController.warningMessage
        // The key falls back to the message so that warnings without an audit id can still be
        // matched.
        var key: String = GuardController.warningId
        if (key.isBlank()) {
            key = GuardController.warningMessage
        }

        if (if (keyMatch) currentMessage.isBlank() || key != originalMessage
            else !currentMessage.isBlank()
        )
            return
        action.invoke()
    }

    /**
     * Rebuilds a BanState from the shape that banStateToJson writes; null input gives null. The
     * variant flag survives only when registry is also set, and presentation is kept only for
     * registry bans. An expiry is read only for variant bans and becomes 0 outside the accepted
     * range. Reason is cut to 160 chars, message to 1000, and a negative observed version code
     * becomes 0.
     */
    private fun parseBanState(json: JSONObject?): BanState? {
        if (json == null) {
            return null
        }
        val variant: Boolean = json.optBoolean("variant") && json.optBoolean("registry")
        val reason: String = json.optString("reason", "banned").take(160)
        val msg: String = json.optString("message").take(1000)
        val registry: Boolean = json.optBoolean("registry")
        val card: GuardPresentation =
            if (json.optBoolean("registry")) Attestation.parseCard(json.optJSONObject("presentation")) else GuardPresentation()
        var expiresSeconds: Long = 0L
        if (variant) {
            val seconds: Long = json.optLong("expires_seconds")
            // only timestamps between 2020-01-01 and 2100-01-01 are accepted
            expiresSeconds = if (1577836800L <= seconds && seconds < 4102444801L) seconds else 0L
        }
        val deadline: GuardDeadline = GuardDeadline(expiresSeconds)
        val versionCode: Int = json.optInt("observed_version_code")
        val observedVersionCode: Int = if (versionCode < 0) 0 else versionCode
        return BanState(reason, msg, registry, variant, card, deadline, observedVersionCode)
    }

    /**
     * Supplies the fallback text that applyBanResponse uses when the server sends a blank message;
     * every unknown reason shares the last string.
     */
    private fun messageForReason(reason: String): String {
        return when (reason) {
            "attested_version_disabled" -> LocalizedStrings.getString(2131887777)
            "old_version" -> LocalizedStrings.getString(2131887646)
            "signature" -> LocalizedStrings.getString(2131887647)
            else -> LocalizedStrings.getString(2131887772)
        }
    }

    /**
     * Produces the record that parseBanState reads back, so the key names here must stay in step
     * with it.
     */
    private fun banStateToJson(state: BanState): JSONObject {
        return JSONObject().put("reason", state.reason)
            .put("message", state.message)
            .put("registry", state.registry)
            .put("variant", state.variant)
            .put("presentation", state.presentation.toJson())
            .put("expires_seconds", state.deadline.expiresSeconds)
            .put("observed_version_code", state.observedVersionCode)
    }

    /**
     * True only for a control that targets integrity_release with reason
     * attested_version_disabled; such controls are stored in the release slot.
     */
    private fun isAttestedVersionDisabled(control: JSONObject): Boolean {
        return control.optString("target_type") == "integrity_release"
            && control.optString("reason") == "attested_version_disabled"
    }

    private fun notifyMessageListeners(message: String) {
        // The list is copied under its lock so that iteration does not run on a list another
        // thread may change.
        val snapshot: List<Function1<String, Unit>> =
            synchronized(GuardController.messageListeners) {
                GuardController.messageListeners.toList()
            }

        for (listener in snapshot) {
            try {
                listener.invoke(message)
            } catch (e: Throwable) {
                // a failing listener must not stop the others
            }
        }
    }

    /**
     * Recomputes the public ban fields from the slots and persists them; loadPersistedState passes
     * notify=false. When every slot is empty both stored keys are removed. Otherwise a legacy v1
     * summary and a version 3 record of all three slots are written.
     */
    private fun applyBanState(notify: Boolean) {
        // Priority order is independent, then variant, then release. Example: independent null
        // with variant and release both set gives the variant ban, and releaseBanned becomes
        // false.
        val current: BanState? =
            GuardController.independentBan ?: GuardController.variantBan ?: GuardController.releaseBan
        // Snapshot of the fields that listeners can see, compared with the same list after the
        // update to decide whether to notify.
        val before: List<Any> =
            listOf(
                GuardController.active,
                GuardController.bannedReason,
                GuardController.bannedMessage,
                GuardController.presentation,
                GuardController.expiry,
                GuardController.variantBanned,
                GuardController.releaseBanned
            )
        GuardController.active = current != null
        GuardController.registryBanned = current != null && current.registry
        GuardController.bannedReason = if (current == null) "" else current.reason
        GuardController.bannedMessage = if (current == null) "" else current.message
        GuardController.presentation =
            if (current == null) GuardPresentation() else current.presentation
        GuardController.expiry =
            if (current == null) GuardDeadline() else current.deadline
        GuardController.variantBanned = current != null && current.variant
        // An identity check, so releaseBanned is true only when no other slot outranks the release
        // ban.
        GuardController.releaseBanned = current != null && current === GuardController.releaseBan
        if (current == null) {
            SessionStore.sp.edit().remove("sd_guard_ban_v1").apply()
            SessionStore.sp.edit().remove("sd_guard_ban_state_v2").apply()
        } else {
            // The legacy summary keeps only the winning ban's reason, message and registry flag,
            // which is all the fallback branch of loadPersistedState reads.
            val legacyState: String = JSONObject().put("banned", true)
                .put("reason", GuardController.bannedReason)
                .put("message", GuardController.bannedMessage)
                .put("registry", GuardController.registryBanned)
                .toString()
            SessionStore.sp.edit().putString("sd_guard_ban_v1", legacyState).apply()
            val independent: BanState? = GuardController.independentBan
            val variant: BanState? = GuardController.variantBan
            val release: BanState? = GuardController.releaseBan
            // Stored under the v2 key with version 3; loadPersistedState accepts versions 2 and 3
            // from this key.
            val state: String = JSONObject().put("version", 3)
                .put("independent", if (independent != null) banStateToJson(independent) else JSONObject.NULL)
                .put("variant", if (variant != null) banStateToJson(variant) else JSONObject.NULL)
                .put("release", if (release != null) banStateToJson(release) else JSONObject.NULL)
                .toString()
            RegexUtils.putString(SessionStore.sp, "sd_guard_ban_state_v2", state)
        }

        if (notify) {
            val after: List<Any> =
                listOf(
                    GuardController.active,
                    GuardController.bannedReason,
                    GuardController.bannedMessage,
                    GuardController.presentation,
                    GuardController.expiry,
                    GuardController.variantBanned,
                    GuardController.releaseBanned
                )
            // The lists are compared element by element with equals, so a rebuilt
            // GuardPresentation with the same values counts as unchanged.
            if (before != after) {
                val snapshot: List<Function0<Unit>> =
                    synchronized(GuardController.listeners) {
                        GuardController.listeners.toList()
                    }

                for (listener in snapshot) {
                    try {
                        listener.invoke()
                    } catch (e: Throwable) {
                        // a failing listener must not stop the others
                    }
                }
            }
        }
    }

    /**
     * Returns the release_control only when content_blocked is true and the control is a blocked
     * reported_build with reason build_variant_restricted. The comparisons with true need real
     * JSON booleans, so a string "true" does not count.
     */
    fun extractBlockedReleaseControl(json: JSONObject): JSONObject? {
        if (json.opt("content_blocked") != true) {
            return null
        } else {
            val control: JSONObject? = json.optJSONObject("release_control")
            return if (control != null
                && control.opt("blocked") == true
                && control.optString("target_type") == "reported_build"
                && control.optString("reason") == "build_variant_restricted"
            ) control else null
        }
    }

    /**
     * A non-blank message is trimmed and stored as a warning with the default presentation and a
     * blank id, which also removes any persisted warning presentation.
     */
    fun handleBannedStatus(status: Int, message: String?, reason: String?) {
        if (message != null && !message.isBlank()) {
            GuardController.setWarning(message.trim(), GuardPresentation(), "")
        }

        if (status == 403 && reason != null) {
            reason.equals("banned", true)
        }
    }

    /**
     * Handles 403 and 423 bodies only. A substring check for the expected key skips parsing for
     * unrelated bodies, and bodies that fail to parse are ignored. A 423 needs a blocked
     * reported_build control and becomes a variant ban. A 403 needs banned set to true and becomes
     * a registry ban only when a control object is present. A missing server_time reads as 0.
     */
    fun handleErrorBody(status: Int, body: String) {
        if (status == 403 || status == 423) {
            val keyword: String = if (status == 403) "\"banned\"" else "\"release_control\""
            if (body.contains(keyword)) {
                val json: JSONObject
                try {
                    json = JSONObject(body)
                } catch (e: Throwable) {
                    return
                }

                if (status == 423) {
                    val control: JSONObject = this.extractBlockedReleaseControl(json) ?: return

                    this.applyBanResponse(
                        control.optString("reason"),
                        control.optString("message"),
                        true,
                        control,
                        json.optLong("server_time")
                    )
                    return
                }

                if (!json.optBoolean("banned")) {
                    return
                }

                val message: String = json.optString("message", "").trim()
                val trimmedReason: String = json.optString("reason", "banned").trim()
                // A missing or blank reason falls back to "banned".
                val reason: String = if (trimmedReason.isBlank()) "banned" else trimmedReason
                val control: JSONObject? = json.optJSONObject("control")
                this.applyBanResponse(
                    reason,
                    message,
                    control != null,
                    control,
                    json.optLong("server_time")
                )
            }
        }
    }

    /**
     * Does nothing when registered is explicitly false. A blocked control first clears the slots
     * it replaces and is then applied through applyBanResponse. An unblocked control clears
     * variant, release and registry independent bans only when success is true. A warning that has
     * both an audit id and a message is applied once for each new id.
     */
    @Synchronized
    fun handleGuardResponse(response: JSONObject) {
        if (response.opt("registered") != false) {
            val control: JSONObject? =
                this.extractBlockedReleaseControl(response) ?: response.optJSONObject("control")
            if (control != null) {
                if (control.opt("blocked") == true) {
                    // An attested-version ban clears the variant slot and any registry independent
                    // ban; every other blocked control clears the release slot.
                    if (this.isAttestedVersionDisabled(control)) {
                        val independent: BanState? = GuardController.independentBan
                        if (independent != null && independent.registry) {
                            GuardController.independentBan = null
                        }

                        GuardController.variantBan = null
                    } else {
                        GuardController.releaseBan = null
                    }

                    // A reported_build control also drops a registry independent ban, which would
                    // otherwise outrank the new variant ban.
                    if (control.optString("target_type") == "reported_build") {
                        val independent: BanState? = GuardController.independentBan
                        if (independent != null && independent.registry) {
                            GuardController.independentBan = null
                        }
                    }

                    val reason: String = control.optString("reason", "banned")
                    val message: String = control.optString("message")
                    // applyBanResponse ends in applyBanState, which also persists the slots
                    // cleared above.
                    this.applyBanResponse(
                        reason,
                        message,
                        true,
                        control,
                        response.optLong("server_time")
                    )
                } else if (control.opt("blocked") == false) {
                    // A non-registry independent ban survives an unblock; only
                    // clearIndependentIfUnblocked removes it.
                    if (response.opt("success") == true) {
                        GuardController.variantBan = null
                        GuardController.releaseBan = null
                        val independent: BanState? = GuardController.independentBan
                        if (independent != null && independent.registry) {
                            GuardController.independentBan = null
                        }

                        this.applyBanState(true)
                    }
                }
            }

            val warning: JSONObject? = response.optJSONObject("warning")
            if (warning != null) {
                // The audit id is stored per account, and a presentation is parsed only for
                // reported_build warnings.
                val id: String = warning.optString("audit_id").take(128)
                val message: String = warning.optString("message").trim().take(1000)
                if (!id.isBlank() && !message.isBlank()) {
                    // A warning whose id equals the seen id is skipped and not shown again.
                    if (id != this.seenRegistryWarning) {
                        SessionStore.putString(SessionStore.accountKey("sd_registry_warn_v1"), id)
                        val card: GuardPresentation =
                            if (warning.optString("target_type") == "reported_build")
                                Attestation.parseCard(warning.optJSONObject("presentation"))
                            else GuardPresentation()
                        this.setWarning(message, card, id)
                    }
                }
            }
        }
    }

    /**
     * Clears a non-registry independent ban, but only while no variant ban exists, and then
     * notifies listeners.
     */
    @Synchronized
    fun clearIndependentIfUnblocked() {
        val independent: BanState? = GuardController.independentBan
        if (independent != null && !independent.registry) {
            if (GuardController.variantBan == null) {
                GuardController.independentBan = null
                GuardController.applyBanState(true)
            }
        }
    }

    /**
     * Rebuilds every slot from preferences, normalizes them, refreshes the public fields without
     * notifying and then restores the warning. Until it runs, the public fields keep their empty
     * defaults.
     */
    @Synchronized
    fun loadPersistedState() {
        GuardController.independentBan = null
        GuardController.variantBan = null
        GuardController.releaseBan = null
        val stored: String? = SessionStore.sp.getString("sd_guard_ban_state_v2", null)
        // Stored JSON that fails to parse is treated as absent, so loading falls through to the
        // legacy key.
        val json: JSONObject? =
            if (stored != null) runCatching { JSONObject(stored) }.getOrNull() else null

        val version: Int = json?.optInt("version") ?: 0
        if (json != null && 2 <= version && version < 4) {
            GuardController.independentBan = this.parseBanState(json.optJSONObject("independent"))
            GuardController.variantBan = this.parseBanState(json.optJSONObject("variant"))
            val release: BanState? = this.parseBanState(json.optJSONObject("release"))
            // Only a registry, non-variant attested_version_disabled state is kept in the release
            // slot; anything else stored there is dropped.
            GuardController.releaseBan =
                if (release != null && release.registry && !release.variant
                    && release.reason == "attested_version_disabled"
                ) release else null
        } else {
            // The legacy v1 record restores only the independent slot, with the default
            // presentation, no deadline and version code 0.
            val legacy: String? = SessionStore.sp.getString("sd_guard_ban_v1", null)
            if (legacy != null) {
                val legacyJson: JSONObject? = runCatching { JSONObject(legacy) }.getOrNull()
                if (legacyJson != null && legacyJson.optBoolean("banned")) {
                    GuardController.independentBan = BanState(
                        legacyJson.optString("reason", "banned"),
                        legacyJson.optString("message"),
                        legacyJson.optBoolean("registry"),
                        false,
                        GuardPresentation(),
                        GuardDeadline(),
                        0
                    )
                }
            }
        }

        // an attested-version ban stored in the independent slot belongs to the release slot
        val independent: BanState? = GuardController.independentBan
        if (independent != null && independent.registry && !independent.variant
            && independent.reason == "attested_version_disabled"
        ) {
            GuardController.releaseBan = independent
            GuardController.independentBan = null
        }

        val release: BanState? = GuardController.releaseBan
        if (release != null) {
            // A code of 0, from a missing or negative stored value, falls outside the range, so
            // the ban is kept; release bans made by applyBanResponse record 161 and are kept as
            // well.
            val versionCode: Int = release.observedVersionCode
            // release bans observed below version code 161 are discarded
            if (1 <= versionCode && versionCode < 161) {
                GuardController.releaseBan = null
            }
        }

        // Restoring state fires no change listeners.
        GuardController.applyBanState(false)
        val storedWarning: String? = SessionStore.getString("sd_guard_warn_v1", null)
        GuardController.warningMessage = (storedWarning ?: "").trim()
        val storedPresentation: String? =
            SessionStore.getString(SessionStore.accountKey("sd_guard_warn_presentation_v2"), null)
        val warningJson: JSONObject? =
            if (storedPresentation != null) runCatching { JSONObject(storedPresentation) }.getOrNull() else null

        // The stored presentation and id are used only when their message equals the restored
        // warning text, so a stale presentation is never paired with a newer warning.
        val matches: Boolean =
            warningJson != null && warningJson.optString("message") == GuardController.warningMessage

        GuardController.warningPresentation =
            if (matches && warningJson != null) Attestation.parseCard(warningJson.optJSONObject("presentation"))
            else GuardPresentation()

        GuardController.warningId =
            if (matches && warningJson != null) warningJson.optString("id").take(128)
            else ""
    }

    /**
     * Empty messages are ignored, and nothing happens when message, presentation and id all equal
     * the current warning. The message is stored under a key that is not scoped to the account. A
     * blank id removes the per-account presentation and registry warning keys. Any other id stores
     * message, id and presentation together for loadPersistedState to match.
     */
    @Synchronized
    fun setWarning(newMessage: String, newPresentation: GuardPresentation, newId: String) {
        if (newMessage.length != 0) {
            if (newMessage != GuardController.warningMessage || newPresentation != GuardController.warningPresentation || newId != GuardController.warningId) {
                GuardController.warningMessage = newMessage
                GuardController.warningPresentation = newPresentation
                GuardController.warningId = newId
                SessionStore.putString("sd_guard_warn_v1", newMessage)
                if (newId.isBlank()) {
                    SessionStore.remove(SessionStore.accountKey("sd_guard_warn_presentation_v2"))
                    SessionStore.remove(SessionStore.accountKey("sd_registry_warn_v1"))
                } else {
                    val stored: JSONObject =
                        JSONObject().put("message", newMessage).put("id", newId).put(
                            "presentation", newPresentation.toJson()
                        )
                    SessionStore.putString(
                        SessionStore.accountKey("sd_guard_warn_presentation_v2"),
                        stored.toString()
                    )
                }

                // Message listeners are called only when one of the three warning values actually
                // changed.
                this.notifyMessageListeners(newMessage)
            }
        }
    }

    /**
     * Builds one BanState and stores it in exactly one slot: release for attested-version
     * controls, variant for reported_build controls, independent for everything else. Both special
     * kinds need autoClearUnblocked, which also becomes the registry flag. Example: a 423 with a
     * reported_build control gives registry true, variant true and a deadline taken from
     * expires_at.
     */
    @Synchronized
    private fun applyBanResponse(
        reason: String,
        message: String,
        autoClearUnblocked: Boolean,
        control: JSONObject?,
        serverTime: Long
    ) {
        val isVariant: Boolean =
            autoClearUnblocked && (if (control != null) control.optString("target_type") else null) == "reported_build"

        val isRelease: Boolean =
            autoClearUnblocked && control != null && this.isAttestedVersionDisabled(control)

        // Release bans always carry attested_version_disabled as their reason, which is what
        // loadPersistedState checks to keep them.
        val effectiveReason: String = if (isRelease) "attested_version_disabled" else reason

        val truncatedReason: String = effectiveReason.take(160)
        // A blank server message is replaced by localized fallback text chosen from the reason.
        val truncatedMessage: String =
            (if (message.isBlank()) this.messageForReason(effectiveReason) else message).take(1000)
        val card: GuardPresentation
        if (autoClearUnblocked) {
            card = Attestation.parseCard(if (control != null) control.optJSONObject("presentation") else null)
        } else {
            card = GuardPresentation()
        }

        val deadline: GuardDeadline
        if (isVariant) {
            val expiresAt: String? = if (control != null) control.optString("expires_at") else null
            // The control's own server_time is used when present, otherwise the response's, and it
            // is passed together with the current elapsed realtime.
            deadline =
                Attestation.parseTimestamps(
                    if (control != null) control.optLong(
                        "server_time",
                        serverTime
                    ) else serverTime,
                    SystemClock.elapsedRealtime(),
                    expiresAt ?: ""
                )
        } else {
            deadline = GuardDeadline()
        }

        val state: BanState =
            BanState(
                truncatedReason,
                truncatedMessage,
                autoClearUnblocked,
                isVariant,
                card,
                deadline,
                if (isRelease) 161 else 0
            )
        if (isRelease) {
            GuardController.releaseBan = state
        } else if (isVariant) {
            GuardController.variantBan = state
        } else {
            GuardController.independentBan = state
        }

        GuardController.applyBanState(true)

        // drop cached discovery entries
        runCatching {
            // Keys come from the sp.all snapshot and are removed through one editor; runCatching
            // swallows any error.
            val editor = SessionStore.sp.edit()

            for (key in SessionStore.sp.all.keys) {
                if (key.startsWith("discovery_v1_", false)) {
                    editor.remove(key)
                }
            }

            editor.apply()
        }
    }
}
