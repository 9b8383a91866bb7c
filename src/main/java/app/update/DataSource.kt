/*
 * A check handed to the APK verification, called between chunks. Kind 1 stops the work once the
 * run's coroutine is cancelled.
 */
package app.update

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

internal class DataSource(private val kind: Int, private val context: CoroutineContext) : () -> Unit {
    override fun invoke() {
        if (kind == 1) context.ensureActive()
    }
}
