/*
 * One origin's backoff in BackoffGate: the status (429 or 503) that started it and the time it
 * lasts until, on the clock the gate's callers pass in.
 */
package app.panel

data class RetryState(val code: Int, val until: Long)
