package app.data

/** A stored preference: its [key] and an optional long [value]. */
data class Preference(
    val key: String,
    val value: Long?,
)
