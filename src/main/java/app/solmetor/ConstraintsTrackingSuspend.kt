/*
 * Watches each tracker in the payload that constrains the spec. It reduces every combined snapshot
 * to its first non-Ad state and passes only changed states to an ExpiryPolicy.
 */
package app.solmetor

import app.data.WorkSpec
import app.tracking2.TrackerController
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun ConstraintsTrackingSuspend(tracker: TrackerController, spec: WorkSpec, baseline: BannerHolder,) {
    val flows = tracker.payload.filter { it.isConstrained(spec) }.map { it.constraintFlow() }
    combine(flows) { firstNonDefaultState(it) }
        .distinctUntilChanged()
        .collect(ExpiryPolicy(baseline, spec))
}
