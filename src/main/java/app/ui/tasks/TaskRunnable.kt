/*
 * Runs one of several deferred UI jobs, chosen by kind, with target cast to the type that job
 * needs and value passed as its integer argument. Kind 1 reacts to an audio focus change, kind 2
 * finishes text-to-speech language setup, kind 3 stops a voice recognizer, and kind 4 scrolls to a
 * child view. Kind 5 and every other kind hand value to the target's own methods. A kind paired
 * with a target of the wrong type throws ClassCastException when run, so the posting code must
 * keep the two consistent.
 */
package app.ui.tasks

import android.support.v4.media.session.r_2
import android.view.View
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import ads.client.CardOwner
import app.library.LocalizedStrings
import app.voice.VoiceRecognizer
import com.google.android.material.sidesheet.SideSheetBehavior
import com.garvenix.orgs.data.remote.ApiClient
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import com.garvenix.orgs.ui.companion.SahrawyActivity
import org.json.JSONObject
import java.util.Locale
import com.garvenix.orgs.R

/** Runnable whose work is chosen by [kind]; [value] is the argument passed to that work. */
class TaskRunnable(
    val value: Int,
    val kind: Int,
    val target: Any
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> (target as Action).perform(value)
            1 -> {
                // Audio focus change handling
                (target as android.media.AudioManager.OnAudioFocusChangeListener).onAudioFocusChange(value)
            }
            2 -> {
                val shouldSpeakNow = value
                val activity = target as SahrawyActivity
                if (activity.isFinishing || activity.isDestroyed) return
                if (shouldSpeakNow == 0) {
                    // Readiness is true only when tts exists and setLanguage for the Arabic locale
                    // returns neither -1 nor -2. A null tts leaves it false.
                    activity.ttsReady = activity.tts?.setLanguage(Locale.forLanguageTag("ar"))?.let { result -> result != -1 && result != -2 } == true
                    if (activity.ttsReady && activity.pendingSpeech.isNotBlank()) {
                        activity.initTts()
                    }
                }
                // This check runs for every value, so a language that is not ready also produces
                // the notice when value was not 0.
                if (!activity.ttsReady) {
                    val noticeText = LocalizedStrings.getString(R.string.notice_text)
                    // The notice is pushed into the page only when the page has loaded, the
                    // activity is still alive and the current account equals the hashed device id.
                    // JSONObject.quote turns the text into a valid JavaScript string literal.
                    if (activity.pageReady && !activity.isFinishing && !activity.isDestroyed && activity.currentAccount == ApiClient.hashDeviceId()) {
                        activity.web.evaluateJavascript(
                            "window.SahrawyNotice&&window.SahrawyNotice(" +
                                JSONObject.quote(noticeText) +
                                ");",
                            null
                        )
                    }
                }
            }
            3 -> {
                val sessionId = value
                val recognizer = target as VoiceRecognizer
                // A delayed stop is ignored unless its session id is still the current one and
                // listening is on, so it cannot end a newer session. Any exception from
                // stopListening is swallowed.
                if (recognizer.isCurrentSession(sessionId) && recognizer.isListening) {
                    runCatching {
                        recognizer.recognizer?.stopListening()
                    }
                }
            }
            4 -> {
                // getChildAt returns null for an index out of range, so a bad value scrolls
                // nothing; otherwise the child's top edge is brought to the top.
                val binding = target as CardOwner
                (binding.content as LinearLayout).getChildAt(value)?.let { child ->
                    (binding.scrollView as NestedScrollView).scrollTo(0, child.top)
                }
            }
            5 -> {
                ((target as r_2).J as FocusSafeRecyclerView).scrollToPosition(value)
            }
            else -> {
                (target as SideSheetBehavior<*>).state = value
            }
        }
    }
}
