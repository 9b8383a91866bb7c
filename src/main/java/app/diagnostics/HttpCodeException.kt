/*
 * A response whose HTTP status was not a success; DownloadService throws it from the link fetch
 * and the retry loop reads the status from code.
 */
package app.diagnostics

import java.io.IOException

class HttpCodeException(val code: Int) : IOException("HTTP $code")
