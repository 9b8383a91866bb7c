/*
 * Immutable holder carrying one epoch string fixed at construction.
 */
package app.diagnostics

class EpochHolder(
    val epoch: String,
)
