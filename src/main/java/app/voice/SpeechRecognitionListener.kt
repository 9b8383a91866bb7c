/*
 * Turns Android speech recognizer callbacks into status strings and JSON events sent through the
 * VoiceRecognizer session. The listener is bound to one sessionId, and each callback first checks
 * session.isCurrentSession(sessionId), so callbacks from a recognizer of an older session are
 * dropped. Final results and errors destroy the recognizer before reporting, while level and
 * partial updates leave it running. session.lastAudioLoadedAt is shared state that throttles level events.
 */
package app.voice

import com.garvenix.orgs.R
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import app.library.LocalizedStrings
import org.json.JSONObject

internal class SpeechRecognitionListener(
    private val session: VoiceRecognizer,
    private val sessionId: Int,
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {
        if (session.isCurrentSession(sessionId)) {
            VoiceRecognizer.sendStatus(session, "listening")
        }
    }

    override fun onBeginningOfSpeech() {
        if (session.isCurrentSession(sessionId)) {
            VoiceRecognizer.sendStatus(session, "hearing")
        }
    }

    override fun onRmsChanged(rmsdB: Float) {
        val now = SystemClock.elapsedRealtime()
        // Level updates are throttled to one every 75 ms.
        if (!session.isCurrentSession(sessionId) || now - session.lastAudioLoadedAt < 75L) return
        // Records the time of the last level event sent, so the throttle measures from the last
        // emitted update rather than the last callback.
        session.lastAudioLoadedAt = now
        // Maps the RMS range of roughly -2..10 dB onto 0..1.
        val level  = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f);
        val payload = JSONObject().put("level", level);
        session.sendEvent("level", payload)
    }

    override fun onBufferReceived(buffer: ByteArray) = Unit

    override fun onEndOfSpeech() {
        if (session.isCurrentSession(sessionId)) {
            VoiceRecognizer.sendStatus(session, "recognizing")
        }
    }

    override fun onError(error: Int) {
        if (!session.isCurrentSession(sessionId)) return
        // Once the session is no longer listening, a late error produces no event and does not
        // destroy the recognizer.
        if(!session.isListening){
            return;
        }

        // The recognizer is destroyed before either branch below, so both the no-speech and the
        // error paths end recognition.
        session.destroyRecognizer();

        // No match and speech timeout mean nothing usable was heard, so they become a "no_speech"
        // status rather than an error event.
        if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            VoiceRecognizer.sendStatus(session, "no_speech");
            return;
        }

        // Any error code not listed falls through to the voice_playback_error string.
        val message = when (error) {
            SpeechRecognizer.ERROR_AUDIO -> LocalizedStrings.getString(R.string.microphone_error);
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> LocalizedStrings.getString(R.string.microphone_permission_required);
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> LocalizedStrings.getString(R.string.voice_recognition_error);
            else -> LocalizedStrings.getString(R.string.voice_playback_error);
        };

        val payload = JSONObject().put("message", message);
        session.sendEvent("error", payload);
    }

    override fun onResults(results: Bundle?) {
        if (!session.isCurrentSession(sessionId) || !session.isListening) return;
        // Takes the first entry of the recognition list; a null bundle or list gives an empty
        // string, and the text is trimmed and capped at 2000 characters.
        val text = results?.getStringArrayList(
            SpeechRecognizer.RESULTS_RECOGNITION
        )?.firstOrNull().orEmpty().trim().take(2000);
        session.destroyRecognizer();
        // Whitespace-only text is reported as "no_speech" instead of an empty "recognized" event.
        if (text.isBlank()) VoiceRecognizer.sendStatus(session, "no_speech")
        else {
            val recognized  = JSONObject().put("text", text);
            session.sendEvent("recognized", recognized);
        }
    }

    override fun onPartialResults(partialResults: Bundle?) {
        // Partial text is capped at 2000 characters but not trimmed; blank partials are dropped by
        // the check below.
        val text = partialResults?.getStringArrayList(
            SpeechRecognizer.RESULTS_RECOGNITION
        )?.firstOrNull().orEmpty().take(2000)

        if (session.isCurrentSession(sessionId) && !text.isBlank()) {
            val partial = JSONObject().put("text", text);
            session.sendEvent("partial", partial);
        }
    }

    override fun onEvent(eventType: Int, params: Bundle?) = Unit
}
