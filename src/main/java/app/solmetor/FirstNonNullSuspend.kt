package app.solmetor

import androidx.work.impl.constraints.ConstraintsState
import androidx.work.impl.constraints.ConstraintsState.ConstraintsMet

// the first state that is not ConstraintsMet, or ConstraintsMet when every state is met
internal fun firstNonDefaultState(states: Array<ConstraintsState>): ConstraintsState =
    states.firstOrNull { it != ConstraintsMet } ?: ConstraintsMet
