/*
 * Runs a suspending block directly in the caller's coroutine and returns its result.
 */
package app.ads

@Suppress("RedundantSuspendModifier")
internal suspend fun runSuspendBlock(block: suspend () -> Any?): Any? =
    block()
