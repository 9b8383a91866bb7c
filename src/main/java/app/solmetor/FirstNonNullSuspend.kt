package app.solmetor

// the first state that is not Ad, or Ad when every state is Ad
internal fun firstNonDefaultState(states: Array<AdConfig>): AdConfig =
    states.firstOrNull { it != Ad } ?: Ad
