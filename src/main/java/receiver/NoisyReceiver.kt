/*
 * Pauses the radio when the audio output goes away (headphones pulled, Bluetooth gone), as
 * Android asks of media apps with ACTION_AUDIO_BECOMING_NOISY. RadioService registers it while it
 * runs; kind is the owner's tag for it.
 */
package receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import radio.RadioSession

class NoisyReceiver(val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != AudioManager.ACTION_AUDIO_BECOMING_NOISY) return
        val player = RadioSession.player ?: return
        if (!player.playWhenReady) return
        player.playWhenReady = false
        RadioSession.updateMediaSession()
        RadioSession.notifyListeners()
    }
}
