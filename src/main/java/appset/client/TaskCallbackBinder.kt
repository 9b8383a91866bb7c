/*
 * The callback binder written into a service call (TrackerController's binder arm): the service's
 * answer, transaction kind, settles the task source with the binder or value it carries, or an
 * error status fails it.
 */
package appset.client

import android.os.Binder
import android.os.Parcel
import tasks.TaskSource

class TaskCallbackBinder(
    private val kind: Int,
    private val source: TaskSource,
) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != kind) return super.onTransact(code, data, reply, flags)
        val status = data.readInt()
        if (status == 0) source.trySetResult(data.readStrongBinder())
        else source.trySetException(IllegalStateException("status $status"))
        return true
    }
}
