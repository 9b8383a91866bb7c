/*
 * Value record of an away period, compared with SessionState's lastEvent by data-class equality.
 */
package app.session2

data class AwayEvent(
    val id: Long,
    val taskId: Int,
    val awayMs: Long,
    val authGeneration: Long,
    val origin: String,
)
