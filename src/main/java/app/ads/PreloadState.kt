/*
 * Immutable snapshot of a preload cue, whether preloading applies, countdown seconds and whether
 * it's due.
 */
package app.ads

data class PreloadState(
        val cue: DelayTask?,
        val preload: Boolean,
        val countdownSeconds: Int,
        val due: Boolean
) {
    override fun toString(): String =
            "State(cue=$cue, preload=$preload, countdownSeconds=$countdownSeconds, due=$due)"
}
