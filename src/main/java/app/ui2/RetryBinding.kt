/*
 * One retry registered on a root view: the action to run and the snackbar that offers it (an
 * empty reference when the retry was registered without a bar).
 */
package app.ui2

import com.google.android.material.snackbar.Snackbar
import java.lang.ref.WeakReference

class RetryBinding(
    @JvmField val action: () -> Unit,
    @JvmField val snackbarRef: WeakReference<Snackbar>
)
