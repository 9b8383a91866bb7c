/*
 * An object with four untyped values that serves two roles, fixed by which interface method is
 * called. As an OnFailureListener it casts them to a credential provider, a cancellation signal,
 * an executor and a callback, then forwards them with the exception to a static helper of
 * CredentialProviderPlayServicesImpl. As an insets listener it treats them as a shared reference,
 * two views and a Padding.
 */
package app.ui2

import android.os.CancellationSignal
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import com.google.android.gms.tasks.OnFailureListener
import kotlin.jvm.internal.Ref
import java.util.concurrent.Executor

class CredentialResultCallback(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?
) : OnFailureListener, OnApplyWindowInsetsListener {
    override fun onFailure(e: Exception) {
        CredentialProviderPlayServicesImpl.`$r8$lambda$EEPRZu6PiJcReImfv141_6oqzqk`(
            first as CredentialProviderPlayServicesImpl,
            second as CancellationSignal,
            third as Executor,
            fourth as CredentialManagerCallback<*, *>,
            e
        )
    }

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val ref = first as Ref.ObjectRef<WindowInsetsCompat?>
        // The insets are stored in the shared reference before updatePadding runs, so that call
        // sees the latest value; returning CONSUMED keeps the insets from being passed on as
        // unconsumed.
        ref.element = insets
        ViewPadding.updatePadding(ref, second as View, third as View, fourth as Padding)
        return WindowInsetsCompat.CONSUMED


    }

}
