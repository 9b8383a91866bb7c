/*
 * Packs two zero-argument callbacks into one function object: kind 0 tears down a session's job
 * and listeners once, and any other kind opens the report dialog with five string fields. Every
 * field is typed as Any and cast according to kind, so the constructor arguments must match the
 * chosen kind or invoke throws ClassCastException.
 */
package app.ui2

import android.content.Context
import app.auth.AuthSession
import app.reports.showReportDialog
import app.session.SessionListener
import com.garvenix.orgs.data.remote.ServerConfigManager
import kotlinx.coroutines.Job
import java.io.Serializable
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef

internal class DeferredCleanupAction(
    private val context: Any,
    private val extra: Serializable,
    private val entry: Any,
    private val callback: Any,
    private val host: Any,
    private val listener: Any,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                // Runs the cleanup only once
                val flag = context as BooleanRef
                // The shared BooleanRef is set before any removal, so a second invoke from another
                // callback returns at once, even if a later step throws.
                if (flag.element) return
                flag.element = true
                val row = extra as ObjectRef<Job?>
                row.element?.cancel(null)
                AuthSession.listeners.remove(entry as SessionListener)
                ServerConfigManager.removeWhenReady(callback as ConfigReadyListener)
                (host as androidx.appcompat.app.AppCompatActivity).K.f(listener as HostCallback)
            }

            else -> {
                showReportDialog(
                    context as Context,
                    extra as String,
                    entry as String,
                    callback as String,
                    host as String,
                    listener as String
                )
            }
        }
    }
}
