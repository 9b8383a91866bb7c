/*
 * Immutable chip value pairing a selection key with its display label.
 */
package app.ui2

data class Chip2(
    val chipKey: String,
    val chipLabel: String
)
