/*
 * Runs sign-in work for one session generation. execute (runForGeneration is the same call) runs
 * its block only while the session generation is still the one the work was started in, and
 * throws WorkTask when the generation has moved, before or while the block ran, so a sign-in
 * answer of an older session is never taken for the current one. scope is where sign-out's
 * credential clearing runs.
 */
package app.auth

import app.library.SessionStore
import app.work.WorkTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class ExpiryPolicy {

    suspend fun <T> execute(generation: Long, block: suspend () -> T): T {
        if (generation != SessionStore.sessionGeneration) throw WorkTask(generation)
        val result = block()
        if (generation != SessionStore.sessionGeneration) throw WorkTask(generation)
        return result
    }

    suspend fun <T> runForGeneration(generation: Long, block: suspend () -> T): T = execute(generation, block)

    companion object {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        /** The gate sign-out's credential clearing runs through. */
        val runner = ExpiryPolicy()

        /** The gate the Google sign-in prompt runs through. */
        val suspendInstance = ExpiryPolicy()
    }
}
