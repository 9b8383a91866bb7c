/*
 * Immutable snapshot of the history settings, revision and entries, with success and initialized
 * flags.
 */
package app.library

import com.garvenix.orgs.data.Library

internal data class State(
    val success: Boolean,
    val initialized: Boolean,
    val enabled: Boolean,
    val retentionDays: Int,
    val revision: Long,
    val entries: List<Library.Item>
)
