/*
 * Describes one operation record; each instance gets a fresh random UUID request_id unless one is
 * passed, and every field except op may be null.
 */
package app.library

import java.util.UUID

internal data class Operation(
    val request_id: String = UUID.randomUUID().toString(),
    val op: String,
    val post_id: String? = null,
    val at: Long? = null,
    val enabled: Boolean? = null,
    val retentionDays: Int? = null,
    val post_ids: List<String>? = null
)
