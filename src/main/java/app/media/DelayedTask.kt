/*
 * A task posted with a delay, chosen by kind. Kind 1: loads EmojiCompat once it is configured
 * (LifecycleObserverAdapter kind 1 posts it 500 ms after the first resume).
 */
package app.media

import androidx.emoji2.text.EmojiCompat

class DelayedTask(private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> if (EmojiCompat.isConfigured()) EmojiCompat.get().load()
        }
    }
}
