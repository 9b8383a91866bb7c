/*
 * Groups an artifact with an operation string and an origin string.
 */
package app.update

internal data class SavedUpdate(
    val operation: String,
    val origin: String,
    val artifact: UpdateArtifact,
)
