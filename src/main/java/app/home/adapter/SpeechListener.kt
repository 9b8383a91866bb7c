/*
 * Feeds speech recognizer events into the search screen: status and hint texts show progress,
 * partial results preview the heard words, and a final non-empty result fills the field and starts
 * a search. Listening state is cleared on end, error and results. isPendingSearch lets a no-match
 * or timeout retry once before giving up.
 */
package app.home.adapter

import android.os.Bundle
import android.speech.RecognitionListener
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.search.SearchActivity

class SpeechListener(
    val activity: SearchActivity
) : RecognitionListener {
    override fun onBeginningOfSpeech() {
    }

    override fun onBufferReceived(buffer: ByteArray?) {
    }

    override fun onEndOfSpeech() {
        activity.setListening(false)
    }

    override fun onError(e: Int) {
        activity.setListening(false)
        // Speech timeout (6) or no match (7) is retried once.
        if (e == 7 || e == 6) {
            // The flag is set on the first failure and cleared on the second, so two failures in a
            // row stop retrying and show the hint; a result also clears it.
            if (activity.isPendingSearch) {
                activity.isPendingSearch = false
                activity.b.statusText.setText(R.string.voice_no_match)
                activity.b.hintText.setText(R.string.voice_hint)
            } else {
                activity.isPendingSearch = true
                activity.b.statusText.setText(R.string.voice_no_match)
                // The retry waits 400 ms and is skipped by DelayedAction if the activity has since
                // closed.
                activity.b.micContainer.postDelayed(DelayedAction(activity, 1), 400L)
            }
        } else {
            activity.isPendingSearch = false
            activity.b.statusText.setText(
                if (e == 9) R.string.voice_permission_denied
                else if (e == 6 || e == 7) R.string.voice_no_match else R.string.voice_error
            )
            activity.b.hintText.setText(R.string.voice_hint)
        }
    }

    override fun onEvent(eventType: Int, params: Bundle?) {
    }

    override fun onPartialResults(partialResults: Bundle?) {
        // Only the first candidate is shown, trimmed; empty text leaves the hint unchanged.
        partialResults?.getStringArrayList("results_recognition")?.firstOrNull()?.trim()
            ?.takeIf {
                it.isNotEmpty()
            }?.let { activity.b.hintText.setText(it) }
    }

    override fun onReadyForSpeech(b: Bundle?) {
        activity.b.statusText.setText(R.string.voice_listening)
    }

    override fun onResults(results: Bundle?) {
        activity.setListening(false)
        activity.isPendingSearch = false
        val query =
            results?.getStringArrayList("results_recognition")?.firstOrNull()?.trim()
        if (query?.isNotEmpty() == true) {
            activity.b.hintText.setText(query)
            activity.stopVoiceInput()
            activity.b.searchInput.setText(query)
            activity.b.searchInput.setSelection(query.length)
            activity.search(query, false)
        } else {
            activity.b.statusText.setText(R.string.voice_no_match)
            activity.b.hintText.setText(R.string.voice_hint)
        }
    }

    override fun onRmsChanged(rmsdB: Float) {
        // The level is stored as it arrives, with no scaling.
        activity.pulseScale = rmsdB
    }
}
