/*
 * Watches each tracker in the payload that constrains the spec. It reduces every combined snapshot
 * to its first state that is not ConstraintsMet and passes only changed states to the listener.
 */
package app.solmetor

import androidx.work.impl.constraints.ConstraintsState
import androidx.work.impl.constraints.OnConstraintsStateChangedListener
import androidx.work.impl.constraints.controllers.ConstraintController
import androidx.work.impl.model.WorkSpec
import app.tracking2.TrackerController
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun ConstraintsTrackingSuspend(tracker: TrackerController, spec: WorkSpec, baseline: OnConstraintsStateChangedListener,) {
    @Suppress("UNCHECKED_CAST")
    val flows = (tracker.payload as List<ConstraintController<*>>).filter { it.hasConstraint(spec) }.map { it.track() }
    combine(flows) { states: Array<ConstraintsState> -> firstNonDefaultState(states) }
        .distinctUntilChanged()
        .collect { baseline.onConstraintsStateChanged(spec, it) }
}
