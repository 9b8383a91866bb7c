/*
 * Builds reply parcels by hand and passes them, with a transaction code, to the stub's
 * dispatchTransaction. It then checks how the TaskCompletionSource inside ClearCredentialCallback
 * ends up. Code 1 with a success status completes the task with the boolean, and a failing status
 * fails it with an ApiException that carries the code. Any other transaction code returns false
 * and leaves the task open. A trailing int causes a BadParcelableException.
 */
package app.restore

import android.app.Application
import android.os.BadParcelableException
import android.os.Parcel
import app.tasks.ClearCredentialCallback
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.TaskCompletionSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The clear-restore-credential callback settles its task from the service's reply parcel. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClearCredentialCallbackStubTest {
    /**
     * The layout is a leading int 1, then the Status, then the result as 0 or 1, with an optional
     * extra int 7 after it.
     */
    private fun reply(status: Status, result: Boolean, extra: Boolean = false): Parcel {
        val data = Parcel.obtain()
        data.writeInt(1)
        status.writeToParcel(data, 0)
        data.writeInt(if (result) 1 else 0)
        if (extra) data.writeInt(7)
        // The position is rewound to 0 so that the stub reads from the first int.
        data.setDataPosition(0)
        return data
    }

    @Test
    fun successSettlesTheTaskWithTheResult() {
        val source = TaskCompletionSource<Boolean>()
        val stub = ClearCredentialCallbackStub(ClearCredentialCallback(source))
        assertTrue(stub.dispatchTransaction(reply(Status.RESULT_SUCCESS, true), 1))
        assertTrue(source.task.result)
    }

    @Test
    fun failureStatusFailsTheTaskAndOtherCodesAreIgnored() {
        val source = TaskCompletionSource<Boolean>()
        val stub = ClearCredentialCallbackStub(ClearCredentialCallback(source))
        // Code 2 is not handled: dispatchTransaction returns false and the task stays incomplete.
        assertFalse(stub.dispatchTransaction(reply(Status.RESULT_SUCCESS, true), 2))
        assertFalse(source.task.isComplete)
        // The same stub is reused, since its task was left open.
        stub.dispatchTransaction(reply(Status(CommonStatusCodes.INTERNAL_ERROR), false), 1)
        assertEquals(CommonStatusCodes.INTERNAL_ERROR, (source.task.exception as ApiException).statusCode)
    }

    @Test
    fun leftoverBytesAreRejected() {
        val stub = ClearCredentialCallbackStub(ClearCredentialCallback(TaskCompletionSource()))
        assertThrows(BadParcelableException::class.java) {
            // This reply differs from a valid one only by the extra int after the result.
            stub.dispatchTransaction(reply(Status.RESULT_SUCCESS, true, extra = true), 1)
        }
    }
}
