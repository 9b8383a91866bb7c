/*
 * A failure a screen hands to SupportReport with its error text: a dotted lowercase code such as
 * "auth.login_failed" (any other form is reported as application.error), the HTTP status and the
 * server's detail, which the report redacts before use.
 */
package app.capture

data class FailureInfo(
    val code: String?,
    val status: Int,
    val detail: String,
)
