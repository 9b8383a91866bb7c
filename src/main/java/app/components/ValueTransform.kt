package app.components

import app.async.PendingResult

/** Turns a successful value into the next task. */
interface ValueTransform {
    fun convertResult(obj: Any?): PendingResult?
}
