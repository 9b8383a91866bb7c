/*
 * Turns network and task callbacks into the result of one CancellableContinuation. An OkHttp
 * failure resumes with the IOException, and a response resumes with the Response. onResult resumes
 * with Unit rather than the Void value.
 */
package app.update

import androidx.credentials.CredentialManagerCallback
import androidx.credentials.exceptions.ClearCredentialException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.io.IOException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ContinuationCallback(
    private val continuation: CancellableContinuation<Any?>
) : Callback, CredentialManagerCallback<Void?, ClearCredentialException>, OnCompleteListener<Boolean> {
    override fun onFailure(call: Call, e: IOException) {
        if (this.continuation.isActive) {
            this.continuation.resumeWith(Result.failure(e))
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // If the continuation has already been cancelled, ResponseCloser closes the response so
        // its connection is released.
        this.continuation.resume(response) { ResponseCloser(it, response, this.continuation.context) }
    }

    /**
     * The Void result is not passed on; the waiter only learns that the call succeeded.
     */
    override fun onResult(result: Void?) {
        if (this.continuation.isActive) {
            this.continuation.resumeWith(Result.success(Unit))
        }
    }

    override fun onComplete(it: Task<Boolean>) {
        this.continuation.resumeWith(Result.success(it.isSuccessful))
    }

    override fun onError(e: ClearCredentialException) {
        if (this.continuation.isActive) {
            this.continuation.resumeWith(Result.failure(e))
        }
    }
}
