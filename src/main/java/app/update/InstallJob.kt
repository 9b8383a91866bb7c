/*
 * Builds the body that turns a saved session into an install-ready state. It fails with
 * file_verification_failed when there is no session or installer, and with update_changed when the
 * origin or the live descriptor differs. It then re-verifies the APK, checking for cancellation
 * during verification, and publishes READY with a fresh ticket.
 */
package app.update

import com.garvenix.orgs.data.remote.ServerConfigManager
import kotlinx.coroutines.ensureActive
import util.FormatUtils
import kotlin.coroutines.coroutineContext

/**
 * Checks that the saved session still matches the live descriptor, re-verifies its file
 * and publishes it as ready for job `id`.
 */
internal fun installJob(viewModel: UpdateViewModel): suspend (Long) -> Unit = { id ->
    val saved = viewModel.pendingSession ?: throw UpdateFailure("file_verification_failed")
    val queriedOrigin = viewModel.resolveUpdateUrl()
    if (queriedOrigin != saved.origin) throw UpdateFailure("update_changed")
    val live = viewModel.scope.fetchDescriptor(saved.origin, ServerConfigManager.apiConfig.origin())
    if (live != saved.artifact) throw UpdateFailure("update_changed")
    val holder = viewModel.installer ?: throw UpdateFailure("file_verification_failed")
    val file = holder.getApkFile(saved.operation)
    val context = coroutineContext
    // Re-verify the stored file against the saved descriptor.
    FormatUtils.verifyFile(viewModel.appContext(), saved.artifact, file) { context.ensureActive() }
    val verifiedLength = file.length()
    val verifiedBytes = saved.artifact.bytes
    val verifiedVersion = saved.artifact.versionName
    val counter = viewModel.generationCounter
    val ticket = synchronized(counter) {
        // This runs under the counter lock. A stale id gets ticket 0, so its READY state carries
        // no ticket. The current id marks its generation committed and takes the next ticket; for
        // example, a ticketCounter of 4 yields ticket 5.
        val generation = counter.generation
        if (id != generation) {
            0L
        } else {
            // committedGeneration and installTicket are set in the same locked step, so the issued
            // ticket always pairs with this job's generation.
            counter.committedGeneration = generation
            val next = counter.ticketCounter + 1L
            counter.ticketCounter = next
            counter.installTicket = next
            next
        }
    }
    viewModel.publishIfCurrent(
        id,
        DownloadState(
            phase = UpdatePhase.READY,
            bytes = verifiedLength,
            total = verifiedBytes,
            version = verifiedVersion,
            readyToken = ticket,
        ),
    )
}
