/*
 * Handle for one request token registered in a ContentLifecycleGuard. It holds the guard and the
 * image view weakly so neither is kept alive by the request. dispose runs once, removes the token,
 * and releases the guard when registration is closed and no tokens remain.
 */
package app.ui2

import android.widget.ImageView
import java.lang.ref.WeakReference

class ImageRequestHandle
    (owner: ContentLifecycleGuard, view: ImageView, private val token: Int) {
    val ownerRef: WeakReference<ContentLifecycleGuard> = WeakReference(owner)
    val viewRef: WeakReference<ImageView> = WeakReference(view)
    var onDispose: (() -> Unit)? = null
    var disposed: Boolean = false

    fun dispose() {
        // Repeated calls do nothing, and onDispose is dropped on the first one.
        if (disposed) return
        disposed = true
        onDispose = null
        val owner: ContentLifecycleGuard = ownerRef.get() ?: return
        // A released guard has already cleared its items.
        if (!owner.released) {
            val requests: SelectionState = owner.requests
            requests.items.remove(token)
            if (requests.registrationClosed) {
                val items = requests.items
                // Once every registered request is gone, the guard is released.
                if (items.isEmpty() && !requests.locked) {
                    // Locking and clearing here means release skips its own clear of the same set.
                    requests.locked = true
                    items.clear()
                    owner.release()
                }
            }
        }
    }
}
