/*
 * Polls to render the companion while the scope is active, after a first 1.5 second wait. An open
 * dialog is only watched: it is dismissed when its owner no longer matches the store's user key,
 * then checked again a second later. Otherwise rendering runs under the shared render lock when
 * the activity allows it and a package hash exists.
 */
package app.voice

import app.ads.SessionRegistry
import app.diagnostics.AnalyticsArea
import app.diagnostics.AnalyticsEvent
import app.diagnostics.DiagnosticContext
import app.diagnostics.Diagnostics
import app.diagnostics.Severity
import app.companion.OutboxStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock

class RenderRetryLoop(val session2: PromoManager) {
    suspend operator fun invoke(scope: CoroutineScope) {
        kotlinx.coroutines.delay(1500L)
        while (scope.isActive) {
            try {
                when {
                    session2.dialog != null -> {
                        val store = session2.store
                        if (session2.currentOwner != OutboxStore.getUserKey()) session2.dialog?.dismiss()
                        kotlinx.coroutines.delay(1000L)
                        continue
                    }

                    session2.activity.canShowCompanion() && SessionRegistry.currentPackageHash() != null ->
                        PromoManager.renderLock.withLock {
                            // canShowCompanion is checked again inside the lock because it may
                            // have changed while waiting for the lock.
                            if (session2.activity.canShowCompanion()) session2.checkAndShow()
                        }
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the loop stops instead of counting it as a failure.
                throw cancelled
            } catch (error: Exception) {
                // Only the first failure is reported, while counter is still 0; the increment on
                // every failure also selects the longer pause below.
                if (session2.counter++ == 0) Diagnostics.report(
                    AnalyticsArea.UI,
                    AnalyticsEvent.UI_FAILURE,
                    Severity.WARNING,
                    IllegalStateException("companion_optional_failure"),
                    context = DiagnosticContext(
                        contentKind = "section",
                        contentId = "companion",
                        stage = "render"
                    )
                )
            }
            // Wait longer once a failure has been seen
            kotlinx.coroutines.delay(if (session2.counter > 0) 15000L else 1500L)
        }
    }
}
