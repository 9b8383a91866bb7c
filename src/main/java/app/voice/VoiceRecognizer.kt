/*
 * Runs speech-recognition sessions and plays voice clips, reporting progress as named JSON events
 * through eventSender. sendEvent drops every event once destroyed is set or isEnabled returns
 * false. Every start of listening or playback first calls release, which bumps supplementEntry.
 * Callbacks capture that number as their session and act only while isCurrentSession still
 * matches, so listeners, timeouts and level polls from an earlier session fall silent. Audio focus
 * is requested for playback and kept across back-to-back clips, then abandoned by cancel or a new
 * listening session. A missing microphone permission parks the request until handleRetry decides
 * it.
 */
package app.voice

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleCoroutineScope
import app.core.holder.TaggedHolder
import app.diagnostics.BridgeFunction
import app.library.LocalizedStrings
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.companion.SahrawyActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * isEnabled is consulted on every event and session check, so returning false mutes all output
 * without tearing anything down.
 */
class VoiceRecognizer(
    val activity: SahrawyActivity,
    val lifecycleScope: LifecycleCoroutineScope,
    val isEnabled: () -> Boolean,
    val onPermissionMissing: () -> Unit,
    val callback: fetchReply,
    val eventSender: (String, JSONObject) -> Unit
) {
    var lastAudioLoadedAt = 0L
    /**
     * Temporary clip file; releasePlayer deletes it and clears the reference together with the
     * player.
     */
    var audioFile: File? = null
    /**
     * sendAudioLevel compares against this by identity, so replacing or clearing it ends level
     * polling for the old player.
     */
    var player: MediaPlayer? = null
    /**
     * Non-null only while a recognizer is held; the timeout uses null here to know the session
     * already ended.
     */
    var recognizer: SpeechRecognizer? = null
    var audioJob: Job? = null
    /**
     * All delayed work (listening timeout, level polls) runs on the main looper, so release can
     * drop it in one call.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Session counter, bumped by every release; for example, a timeout captured with 3 does
     * nothing after cancel raises this to 4.
     */
    var supplementEntry = 0
    /**
     * Sanitized by startListening and reused unchanged by handleRetry.
     */
    var currentLocaleHint = "auto"
    var destroyed = false
    /**
     * Set only when permission is missing; cleared by release and consumed once by handleRetry.
     */
    var pendingPermissionSession = false
    var isListening = false
    val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    var hasAudioFocus = false
    var audioFocusListener: AudioFocusListener? = null
    /**
     * Each new focus listener gets a fresh id, and abandoning also bumps it, so an older
     * listener's id no longer equals this value.
     */
    var audioFocusRequestId = 0

    init {
        runCatching {
            // 清理缓存目录中一小时前残留的临时语音文件
            val cacheDir = activity.cacheDir.canonicalFile
            cacheDir.listFiles()?.filter {
                    file -> file.name.startsWith("sahrawy-voice-")
                    && file.name.endsWith(".wav")
                    && file.isFile
                    && file.canonicalFile.parentFile == cacheDir
                    && file.lastModified() < System.currentTimeMillis() - 60 * 60 * 1000L
            }?.forEach { it.delete() }
        }
    }

    /**
     * Full teardown that also gives up audio focus.
     */
    fun cancel() = release(keepAudioFocus = false)

    fun release(keepAudioFocus: Boolean) {
        // Bumping the session first makes any callback that fires during teardown already see
        // itself as stale.
        supplementEntry++
        pendingPermissionSession = false
        // A null token removes every pending runnable, including the timeout and level polls.
        mainHandler.removeCallbacksAndMessages(null)
        destroyRecognizer()
        audioJob?.let { it.cancel() }
        audioJob = null
        releasePlayer()
        // Playback passes true so consecutive clips reuse the focus already held instead of
        // requesting it again.
        if (!keepAudioFocus) {
            val listener = audioFocusListener
            audioFocusListener = null
            // hasAudioFocus is read before clearing so focus is abandoned only if it was actually
            // granted.
            val shouldAbandon = hasAudioFocus
            hasAudioFocus = false
            audioFocusRequestId++
            if (shouldAbandon && listener != null) {
                audioManager.abandonAudioFocus(listener)
            }
        }
    }

    fun isCurrentSession(session: Int) = !destroyed
            && isEnabled()
            && session == supplementEntry

    fun sendEvent(event: String, payload: JSONObject) {
        if (!destroyed && isEnabled()) eventSender(event, payload)
    }

    fun startListening(localeHint: String) {
        // 只接受 "auto" 或 ar、ar-XX、ar-001 形式的提示，其余一律按 "auto" 处理
        currentLocaleHint = if (localeHint == "auto" || Regex("ar(?:-[A-Z]{2}|-001)?")
                .matches(localeHint))
            // For example, "ar-EG" and "ar-001" are kept, while "ar-eg" or "en-US" become "auto",
            // since the region must be two uppercase letters.
            localeHint else "auto"
        // Runs after the hint is stored so a retry can reuse it; it also drops focus left over
        // from playback.
        release(keepAudioFocus = false)
        if (destroyed || !isEnabled()) return
        // Without permission, a "permission" status is sent and the session waits for handleRetry.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            pendingPermissionSession = true
            sendStatus(this, "permission")
            onPermissionMissing()
            return
        }
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            sendEvent("error", JSONObject().put(
                    "message", LocalizedStrings.getString(R.string.cameratext_warning1)
            ))
            return
        }
        // Captured after release, so it equals the value release just produced.
        val session = supplementEntry
        // If creation fails, the error is reported and no recognizer is stored.
        val createdRecognizer = runCatching {
            SpeechRecognizer.createSpeechRecognizer(activity)
        }.getOrElse {
            sendEvent("error", JSONObject().put(
                    "message", LocalizedStrings.getString(R.string.ac_buyback_warning5)
            ))
            return
        }
        recognizer = createdRecognizer
        isListening = true
        createdRecognizer.setRecognitionListener(SpeechRecognitionListener(
            this,
            session
        ))
        // 提示不是有效的阿拉伯语标签时，先从系统配置、再从应用配置中查找阿拉伯语 locale，都没有则使用 "ar"
        val recognitionLocale = currentLocaleHint.takeIf {
            Regex("ar(?:-[A-Z]{2}|-001)?").matches(it)
        } ?: (findArabicLocale(Resources.getSystem().configuration)
                ?: findArabicLocale(activity.resources.configuration))
                ?.toLanguageTag() ?: "ar"
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, recognitionLocale)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            // Only the top hypothesis is requested, while partial results allow interim text.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
        // "starting" goes out before the start call, so a start failure arrives as a later
        // "error".
        sendStatus(this, "starting")
        try {
            createdRecognizer.startListening(intent)
        } catch (e: Exception) {
            // Clearing the recognizer here turns the timeout below into a no-op.
            destroyRecognizer()
            sendEvent("error", JSONObject().put(
                    "message", LocalizedStrings.getString(R.string.activation_warning2)
            ))
        }
        // 30 秒后仍未结束的识别按超时处理
        mainHandler.postDelayed({
            // Acts only if no release happened since and a recognizer is still held; any
            // destroyRecognizer call clears it first.
            if (isCurrentSession(session) && recognizer != null) {
                destroyRecognizer()
                sendEvent("error", JSONObject().put(
                        "message", LocalizedStrings.getString(
                    R.string.site_settings_tip10
                )
                ))
            }
        }, 30_000L)
    }

    fun stopListening() {
        // Asks the recognizer to finish rather than cancel; failures are swallowed.
        if (isListening) runCatching { recognizer?.stopListening() }
    }

    fun handleRetry(retry: Boolean) {
        // The flag is consumed before any check, so a second call does nothing.
        val session = pendingPermissionSession
        pendingPermissionSession = false
        if (!session || destroyed || !isEnabled()) return
        if (retry) startListening(currentLocaleHint)
        else sendEvent("error", JSONObject().put(
                "message", LocalizedStrings.getString(R.string.manage_buy_plaintiff_warning)
        ))
    }

    fun play(clipId: String?, isLocal: Boolean) {
        release(keepAudioFocus = true)
        if (destroyed || !isEnabled()) return
        // Remote clips need a 32-character lowercase hex id; local clips skip this check and may
        // pass null.
        if (!isLocal && (clipId == null || !Regex("[a-f0-9]{32}").matches(clipId))) {
            sendEvent("error", JSONObject().put(
                    "message", LocalizedStrings.getString(R.string.voice_error_no_match)
            ))
            return
        }
        // Transient focus on the music stream is requested only when none is held; a refusal is
        // reported and playback stops below.
        if (!hasAudioFocus) {
            val listener = AudioFocusListener(this, ++audioFocusRequestId)
            audioFocusListener = listener
            hasAudioFocus = audioManager.requestAudioFocus(
                listener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            if (!hasAudioFocus) {
                sendEvent("error", JSONObject().put(
                        "message", LocalizedStrings.getString(R.string.voice_error_network)
                ))
            }
        }
        if (!hasAudioFocus) return
        val session = supplementEntry
        // Stored in audioJob so the next release cancels it.
        audioJob = lifecycleScope.launch {
            speakJob(session, isLocal, clipId.orEmpty())
        }
    }

    fun destroyRecognizer() {
        // Fields are cleared before cancel and destroy, each wrapped separately so a failing
        // cancel still lets destroy run.
        isListening = false
        val current = recognizer
        recognizer = null
        if (current != null) runCatching { current.cancel() }
        if (current != null) runCatching { current.destroy() }
    }

    fun releasePlayer() {
        val currentPlayer = player
        // Clearing player first makes sendAudioLevel's identity check fail for the old player.
        player = null
        currentPlayer?.let { player ->
            runCatching { player.release() }
        }
        audioFile?.delete()
        audioFile = null
    }

    fun sendAudioLevel(session: Int, holder: TaggedHolder, userPlayer: MediaPlayer) {
        if (!isCurrentSession(session) || player !== userPlayer) return
        // A failing position read counts as 0.
        val position = runCatching { userPlayer.currentPosition }.getOrDefault(0).coerceAtLeast(0)
        val audioAmplitudes = holder.payload as FloatArray
        // 每 80 毫秒对应一个振幅采样
        val fp = (position / 80).coerceAtMost(audioAmplitudes.size - 1)
        val audioLevel = if (audioAmplitudes.indices.contains(fp)) audioAmplitudes[fp] else 0f
        sendEvent("level", JSONObject().put("level", audioLevel.toDouble()))
        // Reschedules itself every 80 ms until the session goes stale, the player is replaced, or
        // release removes the callback.
        mainHandler.postDelayed({
            sendAudioLevel(session, holder, userPlayer)
        }, 80L)
    }

    companion object {
        @JvmStatic
        fun sendStatus(recognizer: VoiceRecognizer, status: String) {
            // The status string becomes the event name, with an empty payload.
            recognizer.sendEvent(status, JSONObject())
        }

        @JvmStatic
        fun findArabicLocale(configuration: Configuration): Locale? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val locales = configuration.locales
            (0 until locales.size()).map { locales.get(it) }.firstOrNull { it.language == "ar" }
        } else { configuration.locale.takeIf {
            it.language == "ar"
        } }
    }
}
