/*
 * Describes an export outcome, which succeeds only with a non-empty uri and an empty error.
 */
package app.download

data class ExportResult(
    val uri: String,
    val error: String = "",
    val cause: Throwable? = null,
) {
    val isSuccess: Boolean
        get() = uri.isNotEmpty() && error.isEmpty()

}
