/*
 * Turns network and task callbacks into the result of one CancellableContinuation. An OkHttp
 * failure resumes with the IOException, and a response resumes with the Response. onResult resumes
 * with Unit rather than the Void value.
 */
package app.update

import java.io.IOException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ContinuationCallback(
    private val continuation: CancellableContinuation<Any?>
) : Callback, Z.f_2<Void?, a0.a_2>, S4.c_2<Boolean> {
    override fun onFailure(call: Call, e: IOException) {
        if (this.continuation.isActive) {
            this.continuation.resumeWith(Result.failure(e))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // If the continuation has already been cancelled, ResponseCloser closes the response so
        // its connection is released.
        this.continuation.resume(response, ResponseCloser)
    }

    /**
     * The Void result is not passed on; the waiter only learns that the call succeeded.
     */
    override fun onResult(result: Void?) {
        if (this.continuation.isActive) {
            this.continuation.resumeWith(Result.success(Unit))
        }
    }

    override fun q(it: S4.o_2<Boolean>) {
        this.continuation.resumeWith(Result.success(it.l()))
    }

    override fun m(e: a0.a_2) {
        if (this.continuation.isActive) {
            this.continuation.resumeWith(Result.failure(e))
        }
    }
}
