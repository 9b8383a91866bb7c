/*
 * Image file paired with its MIME type and file extension.
 */
package app.ui2

import java.io.File

data class PreparedImage(
    val file: File,
    val mime: String,
    val extension: String
)
