/*
 * The task a download check runs as on DownloadExecutor's pool: kind 4, the only one built, has
 * the MediaDownloader in owner pick the source for the DownloadSelection in arg and resumes the
 * continuation with the chosen TrackSegment or with the failure, unless it was cancelled meanwhile.
 */
package callables

import app.download.DownloadSelection
import app.download.MediaDownloader
import kotlinx.coroutines.CancellableContinuation

class DispatchingCallable(
    private val owner: Any?,
    private val arg: Any?,
    private val continuation: CancellableContinuation<Any?>,
    private val kind: Int,
) : java.util.concurrent.Callable<Unit> {

    override fun call() {
        val result = runCatching { (owner as MediaDownloader).selectSource(arg as DownloadSelection) }
        if (continuation.isActive) continuation.resumeWith(result)
    }
}
