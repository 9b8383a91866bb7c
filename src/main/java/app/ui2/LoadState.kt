/*
 * Holds mutable state for one root: its key, text and images, a generation counter that marks
 * callbacks as stale, and the settle flags.
 */
package app.ui2

import android.view.ViewGroup
import java.lang.ref.WeakReference

class LoadState(root: ViewGroup) {
    val rootRef = WeakReference(root)
    
    var key = ""   
    var text = ""

    var generation = 0L
    var job: CancelAll? = null

    var pendingTask: LoadingOverlay? = null

    var images: List<String> = emptyList()

    var keyMatched = false    
    var settled = false    
    var settledVerified = false
}
