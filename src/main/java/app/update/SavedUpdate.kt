/*
 * Groups an artifact with an operation string and an origin string.
 */
package app.update

internal data class SavedUpdate(
    val operation: String,
    val origin: String,
    val artifact: UpdateArtifact,
) {
    /** The names the download job reads them under. */
    val operationId: String get() = operation
    val metadataOrigin: String get() = origin
}

/** The saved session as the state loader and the remover name it. */
internal typealias PendingSession = SavedUpdate
