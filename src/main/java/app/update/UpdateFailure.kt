/*
 * The failure of one update step, carrying the reason code that DownloadJob publishes in the ERROR
 * state. The update files throw it under three names (UpdateException, DownloadException,
 * UpdateFailure); they are one type.
 */
package app.update

import java.io.IOException

internal open class UpdateFailure(val code: String) : IOException(code)

internal typealias UpdateException = UpdateFailure

internal typealias DownloadException = UpdateFailure
