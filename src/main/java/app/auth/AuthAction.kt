/*
 * Packs five unrelated deferred actions into one function object. The kind chosen at construction
 * decides how the four untyped slots are cast and used when invoke runs. Two secondary
 * constructors fix the slot order for kinds 1 and 3. Other kinds come through the primary
 * constructor, and their callers must place values in the order the matching branch casts them.
 * Kind 3 rewrites the shared ServerConfigManager state and its persisted copy together under one
 * lock.
 */
package app.auth

import kotlinx.coroutines.CoroutineScope
import app.artwork.ViewUtils
import app.common.DismissCallback
import app.databinding.DetailScreenBinding
import app.detail2.bindRatingStars
import app.library.SessionState
import app.library.SessionStore
import app.util2.ViewHelper
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.ConnectionEndpoints
import com.garvenix.orgs.data.remote.RecoveryRoute
import com.garvenix.orgs.data.remote.RouteState
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.data.remote.ServerResolver
import com.garvenix.orgs.ui.detail.DetailActivity
import com.garvenix.orgs.data.model.Source
import android.widget.TextView
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.cancel

/**
 * Multi-purpose callback selected by [kind]:
 * 0 reports a session error unless done and cancels the scope, 1 runs the dismiss callback and
 * the success action, 2 launches the player, 3 switches to a recovery route, else shows the review form.
 */
class AuthAction(
    private val value1: Any?,
    private val value2: Any?,
    private val value3: Any?,
    private val value4: Any?,
    private val kind: Int
) : () -> Unit {

    /**
     * Kind 1 slots: value1 succeeded, value2 scope, value3 callback, value4 onSuccess.
     */
    constructor(callback: DismissCallback, scope: CoroutineScope, succeeded: BooleanRef, onSuccess: () -> Unit) :
        this(succeeded, scope, callback, onSuccess, 1)

    /**
     * Kind 3 slots: value1 updated, value2 endpoints, value3 activeHost, value4 route.
     */
    constructor(endpoints: ConnectionEndpoints, activeHost: String, route: RecoveryRoute, updated: BooleanRef) :
        this(updated, endpoints, activeHost, route, 3)

    override fun invoke() {
        when (kind) {
            0 -> {
                // The error is reported only while the flag in value1 is still false, and the
                // scope is cancelled in either case.
                if (!(value1 as BooleanRef).element) {
                    AuthDialogs.reportSessionError(value3 as String, value4 as SessionState)
                }
                (value2 as CoroutineScope).cancel()
            }
            // The dismiss callback runs and the scope is cancelled before the success check, so
            // onSuccess runs after cancellation. runCatching swallows any exception that onSuccess
            // throws.
            1 -> {
                val onSuccess = value4 as Function0<*>
                (value3 as DismissCallback).invoke()
                (value2 as CoroutineScope).cancel()
                if ((value1 as BooleanRef).element) {
                    runCatching { onSuccess.invoke() }
                }
            }
            2 -> {
                @Suppress("UNCHECKED_CAST") val list = value1 as ArrayList<Source>
                val index = ServerResolver.selectIndex(-1, -1, list)
                DetailActivity.launchPlayer(value2 as DetailActivity, value3 as String, value4 as String, list, index)
            }
            3 -> {
                val targets = value2 as ConnectionEndpoints
                val persistedToken = value3 as String
                val route = value4 as RecoveryRoute
                val updated = value1 as BooleanRef
                // The lock makes the check below and the writes to apiConfig and remoteValues one
                // step, relative to other code holding the same lock.
                synchronized(ServerConfigManager) {
                    val current = ServerConfigManager.apiConfig
                    // The branch gives up if the live config no longer has the endpoints and host
                    // captured at creation. It also gives up if the route's primary equals that
                    // host, since nothing would change.
                    if (current.endpoints != targets ||
                        current.activeHost != persistedToken ||
                        route.primary == persistedToken
                    ) return
                    // Route fields win. A missing field falls back to the remote value, and then
                    // to the stored backup URL or to false.
                    val baseUrl = route.backup
                        ?: ServerConfigManager.getRemoteStringOrDefault("sd_backup_api_url", ServerConfigManager.backupBaseUrl)
                    val failover = route.failoverEnabled
                        ?: ServerConfigManager.getRemoteBoolean("sd_api_failover_enabled", false)
                    val endpoints = ViewHelper.createRemoteEndpoint(route.primary, baseUrl, failover)
                    val token = route.token ?: current.token
                    // With Map plus, the three new entries replace any keys with the same names
                    // already in remoteValues.
                    val overrides = ServerConfigManager.remoteValues + mapOf(
                        "api_url502" to endpoints.primary,
                        "sd_backup_api_url" to baseUrl,
                        "sd_api_failover_enabled" to failover.toString()
                    )
                    // The token key is removed both from what is saved and from what is kept in
                    // memory.
                    val clearedOverrides = overrides - "sd_token"
                    // Remote values are flattened into key=value lines. For example, a=1 and b=2
                    // are saved as a=1, a newline, then b=2.
                    val saved = SessionStore.commitStrings(
                        mapOf(
                            "saved_api_base_v2" to endpoints.primary,
                            "saved_api_token_v2" to token,
                            "saved_remote_values_v2" to clearedOverrides.entries
                                .joinToString("\n") { entry -> "${entry.key}=${entry.value}" }
                        )
                    )
                    // Memory changes only after the commit reports success, so a failed write
                    // leaves the live config and the updated flag as they were.
                    if (saved) {
                        ServerConfigManager.remoteValues = clearedOverrides
                        ServerConfigManager.apiConfig = RouteState(endpoints, token, null)
                        updated.element = true
                    }
                }
            }
            else -> {
                val binding = value1 as DetailScreenBinding
                ViewUtils.setVisible(binding.infoDivider, false)
                ViewUtils.setVisible(binding.synopsis, true)
                binding.genre.setText(R.string.review_characters_min)
                val field = binding.bottomDivider as TextView
                val existing = field.text
                // A saved draft is restored only into an empty or blank field, and only when the
                // draft has text, so text already in the field is never overwritten.
                if (existing == null || existing.isBlank()) {
                    val draft = value2 as ObjectRef<*>
                    if (!(draft.element as CharSequence).isBlank()) {
                        field.setText(draft.element as CharSequence)
                    }
                }
                // The stars are drawn from the current rating held in value4.
                bindRatingStars(value3 as DetailActivity, binding, (value4 as IntRef).element)
            }
        }
    }
}
