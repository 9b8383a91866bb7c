/*
 * Installs a downloaded APK through PackageInstaller from a coroutine. It first runs
 * InstallApkCoroutine on the IO dispatcher, which hands back the session id through a callback. It
 * then commits that session with a PendingIntent that reopens InternalUpdateActivity with the
 * install-result action. If the activity is no longer resumed once the IO work ends, the install
 * is treated as cancelled. Every failure abandons the session and resets activity.legacySessionId,
 * and finish always runs, clearing installJob and re-rendering the current view state.
 */
package app.update2

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.lifecycle.Lifecycle
import com.garvenix.orgs.ui.update.InternalUpdateActivity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InstallSessionCoroutine(
    private val activity: InternalUpdateActivity,
    private val apkFile: File
) {
    suspend operator fun CoroutineScope.invoke() {
        val installer = activity.packageManager.packageInstaller
        // Stays -1 until InstallApkCoroutine reports an id; abandonSession ignores negative ids,
        // so a failure before that point has nothing to abandon.
        var sessionId = -1

        try {
            try {
                withContext(Dispatchers.IO) {
                    InstallApkCoroutine(installer, apkFile) { sessionId = it }.invoke()
                }

                // The commit only starts while the activity is resumed; if the user left during
                // the IO work, this throw takes the cancellation branch below.
                if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                    throw java.util.concurrent.CancellationException("update_backgrounded")

                activity.legacySessionId = sessionId
                val callbackIntent = Intent(activity, InternalUpdateActivity::class.java)
                    .setAction("${activity.packageName}.UPDATE_INSTALL_RESULT")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("legacy_update_session", sessionId)
                // Using sessionId as the request code gives each session its own PendingIntent,
                // and FLAG_UPDATE_CURRENT refreshes the extras if the same id is reused.
                val pi = PendingIntent.getActivity(
                    activity,
                    sessionId,
                    callbackIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
                installer.openSession(sessionId).use { session ->
                    session.commit(pi.intentSender)
                }
            } catch (_: java.util.concurrent.CancellationException) {
                // Coroutine cancellation from withContext also lands here, because kotlinx
                // CancellationException is this same JVM type; the user sees no error, only a
                // cleared one.
                activity.updateViewModel.clearError()
                abandonSession(installer, sessionId)
            } catch (_: Exception) {
                // Any other exception from staging or committing is reported as the installer
                // being unavailable, and the staged session is dropped.
                activity.updateViewModel.reportInstallerUnavailable()
                abandonSession(installer, sessionId)
            }
        } catch (t: Throwable) {
            // Only non-Exception throwables reach here, since the inner catches take the rest; the
            // session is abandoned and the throwable is rethrown.
            abandonSession(installer, sessionId)
            throw t
        } finally {
            // Runs on every path, including the rethrow, so installJob never keeps pointing at a
            // finished job.
            finish()
        }
    }

    /**
     * Errors from the installer are swallowed by runCatching; legacySessionId is reset only when a
     * real session id was given.
     */
    private fun abandonSession(installer: PackageInstaller, sessionId: Int) {
        if (sessionId >= 0) {
            runCatching {
                installer.abandonSession(sessionId)
            }
            activity.legacySessionId = -1
        }
    }

    private fun finish() {
        activity.installJob = null
        activity.renderState(activity.updateViewModel.stateView.value)
    }
}
