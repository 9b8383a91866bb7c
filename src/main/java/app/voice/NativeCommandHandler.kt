/*
 * Turns one command from the companion web page, with its JSON payload, into either a local action
 * on the activity or a call to the companion backend, and always answers the same request id
 * through the bridge. handle wraps dispatch so that any failure becomes a 503 reply and the id is
 * removed from the bridge's pending set. Remote responses feed shared activity state: work ids
 * from "works" arrays go into seenIds, which open_work later checks, and an upgrade
 * subscriptionUrl is stored with setVoiceTranscript, which subscribe reads back.
 */
package app.voice

import com.garvenix.orgs.R
import androidx.lifecycle.lifecycleScope
import app.auth.AuthDialogs
import app.companion.PanelSettings
import app.jobs.ActivityLauncher
import app.library.LocalizedStrings
import app.subscription.CheckoutLauncher
import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.ui.companion.SahrawyActivity
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

internal class NativeCommandHandler(
        private val command: String,
        private val payload: String,
        private val responder: CompanionJsBridge,
        private val requestId: String,
        private val activity: SahrawyActivity
) {

    /**
     * Must be called once per request, since the finally block always removes requestId from
     * responder.pendingIds, whether dispatch succeeded, failed or was cancelled.
     */
    suspend fun handle() {
        try {
            dispatch()
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than turned into a 503, so the coroutine stops
            // without sending a reply.
            throw e
        } catch (_: Exception) {
            reply(503, JSONObject().put("error", LocalizedStrings.getString(R.string.key_fa0e3851)))
        } finally {
            responder.pendingIds.remove(requestId)
        }
    }

    private suspend fun dispatch() {
        // A payload that is not valid JSON throws here, and handle turns that into the 503 reply.
        val json = JSONObject(payload)
        when (command) {
            // Commands forwarded to the companion backend.
            "quota", "config", "history", "conversations", "delete_history",
            "chat", "job", "catalogue_search", "voice_consent" -> sendRemote(json)
            "init" -> {
                val current = PanelSettings.get()
                val settings = JSONObject()
                        .put("name", current.name)
                        .put("motionEnabled", current.motion)
                        .put("motionStyle", current.motionStyle)
                reply(
                        200,
                        JSONObject()
                                .put("settings", settings)
                                .put("work", activity.publicWorkData)
                                .put("nativeVoiceVersion", 3)
                )
                // The refresh runs after the reply and is not awaited, so this reply carries the
                // settings as they were before refreshing.
                activity.lifecycleScope.launch { PanelSettings.refreshSettings() }
            }
            "listen", "voice_listen" -> {
                activity.tts?.stop()
                activity.voiceController.startListening(json.optString("locale", "auto"))
                reply(200, JSONObject())
            }
            "voice_listen_stop" -> {
                activity.voiceController.stopListening()
                reply(200, JSONObject())
            }
            "voice_speak" -> {
                activity.tts?.stop()
                val jobId = json.optString("jobId")
                // A blank or missing jobId is passed as null.
                activity.voiceController.play(
                        jobId.takeIf { it.isNotBlank() },
                        json.optBoolean("welcome")
                )
                reply(200, JSONObject())
            }
            "voice_stop" -> {
                activity.voiceController.cancel()
                activity.tts?.stop()
                reply(200, JSONObject())
            }
            "stop_speaking" -> {
                activity.pendingSpeech = ""
                activity.tts?.stop()
                reply(200, JSONObject())
            }
            "speak" -> {
                // Text is capped at 2000 characters before being stored.
                activity.pendingSpeech = json.optString("text").take(2000)
                activity.initTts()
                reply(200, JSONObject())
            }
            "subscribe" -> {
                // This URL is whatever sendRemote last stored from an upgrade subscriptionUrl.
                val url = activity.voiceTranscript.toHttpUrlOrNull()
                val host = url?.host ?: ""
                // Only open plain https links to public host names.
                val safe =
                        url != null &&
                                url.isHttps &&
                                url.encodedUsername.isEmpty() &&
                                url.encodedPassword.isEmpty() &&
                                host.contains('.') &&
                                !Pattern.compile("[0-9.]+").matcher(host).matches() &&
                                !host.endsWith(".local") &&
                                host != "localhost"
                if (safe) {
                    val opened = CheckoutLauncher.openCheckout(activity, configuredUrl = url.toString())
                    reply(if (opened) 200 else 400, JSONObject())
                } else {
                    reply(400, JSONObject().put("error", LocalizedStrings.getString(R.string.key_e87b8845)))
                }
            }
            "login" -> {
                // Replies come first, so the web page has its answer before the dialog opens or
                // the activity finishes.
                reply(200, JSONObject())
                AuthDialogs.showAccountDialog(activity) { responder.onLoginResult(activity) }
            }
            "close" -> {
                reply(200, JSONObject())
                activity.finish()
            }
            "open_work" -> {
                val workId = json.optString("id")
                // Only ids recorded from earlier remote "works" responses can be opened; anything
                // else gets a 400.
                if (activity.seenIds.contains(workId)) {
                    ActivityLauncher.openPosterWithInterstitial(activity, workId, null, null, null, null)
                    reply(200, JSONObject())
                } else {
                    reply(400, JSONObject().put("error", LocalizedStrings.getString(R.string.key_e43adb1a)))
                }
            }
            else -> reply(400, JSONObject().put("error", LocalizedStrings.getString(R.string.key_08926c57)))
        }
    }

    private suspend fun reply(status: Int, body: JSONObject) {
        responder.reply(status, requestId, body)
    }

    private suspend fun sendRemote(json: JSONObject) {
        val response = ApiClient.companion(command, activity.currentAccount, json)
        // If the bridge is no longer ready, no reply is sent at all.
        if (!responder.isReady()) return
        val parsed = runCatching { JSONObject(response.body) }.getOrNull()
                ?: JSONObject().put("error", LocalizedStrings.getString(R.string.key_2c1aeda9))
        // Replace short error codes from failed responses with a localized message.
        if (response.code !in 200..299) {
            val detail = parsed.optString("error")
            // Only token-like codes of 1 to 100 characters, such as rate_limited, are replaced.
            // Messages containing spaces are kept, and an empty or missing error is left as it is
            // because the pattern needs at least one character.
            if (Pattern.compile("[A-Za-z0-9_.-]{1,100}").matcher(detail).matches()) {
                parsed.put(
                        "error",
                        if (response.code == 401) LocalizedStrings.getString(R.string.key_454501c1)
                        else LocalizedStrings.getString(R.string.key_618ea200)
                )
                // The 401 code lets the page tell a login prompt apart from other errors.
                if (response.code == 401) parsed.put("code", "login_required")
            }
        }
        for (key in listOf("works")) {
            val array = parsed.optJSONArray(key) ?: continue
            for (i in 0 until array.length()) {
                val id = array.optJSONObject(i)?.optString("id") ?: continue
                // Ids are added only if they have 1 to 80 letters, digits, underscores or hyphens,
                // so malformed ids can never pass the open_work check.
                if (id.matches(Regex("[A-Za-z0-9_-]{1,80}"))) activity.seenIds.add(id)
            }
        }
        // Looks for quota.upgrade first, and falls back to a top-level upgrade only when there is
        // no quota object.
        val upgrade = (parsed.optJSONObject("quota") ?: parsed).optJSONObject("upgrade")
        val subscriptionUrl = upgrade?.optString("subscriptionUrl")
        // Whenever an upgrade object exists, the stored value is replaced, and optString yields an
        // empty string if subscriptionUrl is absent.
        if (subscriptionUrl != null) activity.voiceTranscript = subscriptionUrl
        // The backend's HTTP status is passed through unchanged as the reply status.
        reply(response.code, parsed)
    }
}
