/*
 * Starts constraint tracking for a spec on its own coroutine scope and returns the job that owns
 * that scope.
 */
package app.solmetor

import androidx.work.impl.constraints.OnConstraintsStateChangedListener
import androidx.work.impl.model.WorkSpec
import app.tracking2.TrackerController
import androidx.work.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal const val ZERO = 0

private val tag = Logger.tagWithPrefix("SolmeTorTracker")


fun TrackerController.startTracking(
    spec: WorkSpec,
    dispatcher: CoroutineDispatcher,
    listener: OnConstraintsStateChangedListener,
): Job {
    // The Job has no parent, so only cancelling the returned job, or the flow ending, stops the
    // collection.
    val job = Job()
    CoroutineScope(dispatcher + job).launch {
        ConstraintsTrackingSuspend(this@startTracking, spec, listener)
    }
    return job
}
