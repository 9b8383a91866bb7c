/*
 * The app's shared cast state: the cast context once it has loaded (held weakly, so it goes with
 * the application), the pending load while it runs, and the last load error with its
 * elapsed-realtime time. The player reads the context to end a session when playback stops.
 */
package app.cast

import com.google.android.gms.cast.framework.CastContext
import java.lang.ref.WeakReference

object CastSessionHelper {
    @JvmField
    var cachedContext: WeakReference<CastContext?> = WeakReference(null)

    /** The load in progress, cleared when it finishes; compared by identity with the finishing one. */
    @JvmField
    var castContext: Any? = null

    @JvmField
    var initError: Exception? = null

    @JvmField
    var initErrorTime = 0L
}
