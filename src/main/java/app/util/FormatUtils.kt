package app.util

import app.tasks.ClearCredentialCallback
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status

/** Hands Play services call results to the tasks that wait for them. */
object FormatUtils {
    /** A successful status settles the task with the result, any other fails it with the status. */
    fun deliverStatus(status: Status, result: Boolean, callback: ClearCredentialCallback) {
        if (status.isSuccess) callback.source.setResult(result) else callback.source.setException(ApiException(status))
    }
}
