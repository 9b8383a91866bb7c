/*
 * Runs one of two actions for the points screen, chosen by kind. Kind 1 starts or resumes a
 * rewarded-ad flow through the activity's view model, and any other kind calls the activity's
 * primary action.
 */
package app.reward

import androidx.lifecycle.viewModelScope
import com.garvenix.orgs.ui.points.PointsActivity
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

class PointsInvoker(
    val activity: PointsActivity,
    val kind: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            1 -> {
                val activityRef = WeakReference(activity)
                val flow = activity.rewardFlow
                val model = activity.model
                flow.prepare()
                val shower = RewardedAdShower(activityRef, flow)
                model.reset()
                // Start a new reward only when nothing is running and no spend is pending.
                if (!model.currentState().isBusy() && model.spendId.isBlank()) {
                    if (model.pendingToken != null) {
                        model.verify(true)
                    } else {
                        // A running balance refresh is cancelled so it cannot emit over the new
                        // reward state.
                        model.loadJob?.cancel(null)
                        // Bumping the generation before launch lets this coroutine, and any older
                        // one holding the previous value, check whether its results are still
                        // current.
                        val generation = ++model.generation
                        model.emitState(
                            phase = RewardState.PREPARING,
                            creditedPoints = 0,
                            confirmedSpendKind = "",
                        )
                        model.earnJob = model.viewModelScope.launch {
                            RewardClaimFlow(model, generation, shower)(this)
                        }
                    }
                }
            }
            else -> {
                activity.onPrimaryAction()
            }
        }
    }
}
