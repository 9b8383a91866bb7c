/*
 * Ends voice capture when audio focus is lost. It resets the recognizer and sends a "suspended"
 * event with reason "audio_focus", but only for the recognizer's current focus request.
 */
package app.voice

import android.media.AudioManager
import org.json.JSONObject

class AudioFocusListener(
    val owner: VoiceRecognizer,
    val requestId: Int,
) : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
        // Focus gains are positive values and losses are negative, so only losses get past this
        // line.
        if (focusChange >= 0) return
        // Ignore focus losses that belong to an older focus request.
        if (!owner.hasAudioFocus || requestId != owner.audioFocusRequestId) return
        owner.release(false)
        owner.sendEvent("suspended", JSONObject().put("reason", "audio_focus"))
    }
}
