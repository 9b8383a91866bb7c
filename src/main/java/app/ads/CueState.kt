/*
 * Snapshot of the current cue, its countdown, whether it is due and the played time. toString
 * labels it "State".
 */
package app.ads

data class CueState(
    val cue: Cue?,
    val countdownSeconds: Int,
    val due: Boolean,
    val playedMs: Long,
) {
    override fun toString(): String =
        "State(cue=$cue, countdownSeconds=$countdownSeconds, due=$due, playedMs=$playedMs)"
}
