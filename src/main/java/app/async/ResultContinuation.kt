package app.async

/** Runs after a task ends and turns its result into the next value. */
interface ResultContinuation {
    fun getErrorCode(obj: PendingResult?): Any?
}
