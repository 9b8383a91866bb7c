/*
 * A window of tolerated failures: when the first one in the current run happened
 * (elapsedRealtime, null when none) and how many there have been since.
 */
package app.auth.error

class RetryCounter {
    var firstAttemptAt: Long? = null
    var attempts: Int = 0
}
