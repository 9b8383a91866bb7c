/*
 * One timed entry that AdBackoff picks from: due delaySeconds into active time, shown from leadMs
 * before that, and counted down over the last countdownMs.
 */
package app.ads

data class DelayTask(
    val delaySeconds: Int,
    val leadMs: Long,
    val countdownMs: Long,
)
