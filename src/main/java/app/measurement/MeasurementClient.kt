/*
 * Wraps the platform MeasurementManager's callback-based calls as suspend functions. Each bridging
 * call suspends the caller in suspendCancellableCoroutine and hands the manager a direct executor
 * plus an OutcomeReceiver built around that continuation, so the caller resumes only when the
 * manager reports back. The class is abstract and its methods are open, so subclasses can override
 * individual calls.
 */
package app.measurement

import android.adservices.measurement.MeasurementManager
import android.net.Uri
import android.view.InputEvent
import androidx.core.os.asOutcomeReceiver
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

abstract class MeasurementClient(val mMeasurementManager: MeasurementManager) {
    /**
     * Suspends until the manager delivers the API status through the callback, which resumes the
     * continuation with the Int result.
     */
    open suspend fun getMeasurementApiStatus(): Int {
        return suspendCancellableCoroutine<Int> { cont ->
            mMeasurementManager.getMeasurementApiStatus(Runnable::run, cont.asOutcomeReceiver())
        }
    }

    open suspend fun registerAppSource(appSource: BadgeDetails) {
        suspendCancellableCoroutine<Unit> {
            throw NullPointerException()
        }
    }

    open suspend fun registerSource(uri: Uri, event: InputEvent) {
        suspendCancellableCoroutine<Any> { cont ->
            mMeasurementManager.registerSource(uri, event, Runnable::run, cont.asOutcomeReceiver())
        }
    }

    open suspend fun registerTrigger(uri: Uri) {
        suspendCancellableCoroutine<Any> { cont ->
            mMeasurementManager.registerTrigger(uri, Runnable::run, cont.asOutcomeReceiver())
        }
    }

    open suspend fun registerWebSource(ad: Ad) {
        suspendCancellableCoroutine<Unit> {
            throw NullPointerException()
        }
    }

    open suspend fun registerWebTrigger(webTrigger: AdCache) {
        suspendCancellableCoroutine<Unit> {
            throw NullPointerException()
        }
    }

    /**
     * Runs the block built by measurementScopeBlock inside a fresh coroutineScope, so this call
     * returns only after every coroutine that block launches has completed.
     */
    open suspend fun runInScope(request: BannerHolder) {
        coroutineScope(measurementScopeBlock(this, request))
    }
}
