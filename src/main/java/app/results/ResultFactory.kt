package app.results

import app.async.PendingResult
import com.google.android.gms.tasks.Tasks

/** Makes tasks that are already done. */
object ResultFactory {
    fun completed(value: Any?): PendingResult = Tasks.forResult(value)
}
