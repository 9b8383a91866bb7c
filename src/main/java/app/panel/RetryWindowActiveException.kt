/*
 * Thrown by BackoffGate.awaitBackoff when an origin's backoff, started by [code], ends more than a
 * minute away, so the request fails at once instead of waiting.
 */
package app.panel

import java.io.IOException

class RetryWindowActiveException(val code: Int) : IOException("retry window active ($code)")
