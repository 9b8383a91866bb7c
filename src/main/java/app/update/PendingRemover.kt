/*
 * Builds a body that deletes a session's files through the installer, if one is set, and clears
 * pendingSession only if it still matches.
 */
package app.update

import kotlinx.coroutines.CoroutineScope

/** Deletes the stored files of [session] and forgets it if it is still the pending one. */
internal fun pendingRemover(
    viewModel: UpdateViewModel,
    session: PendingSession?,
): suspend CoroutineScope.() -> Unit = {
    viewModel.installer?.remove(session)
    if (viewModel.pendingSession == session) {
        viewModel.pendingSession = null
    }
}
