/*
 * Guards one content ViewGroup while its requests load. A weak static map keeps at most one active
 * guard per view, and a new guard releases the old one. An active guard shows a LoadingOverlay,
 * posts timeoutTask after 8 s, and can add a one-time pre-draw listener. release tears all of this
 * down once, whether it is triggered by a newer guard, by ImageRequestHandle when the last request
 * is disposed, or by the view being gone.
 */
package app.ui2

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.view.ViewTreeObserver
import app.panel.ActionRunnable
import app.view.PreDrawCallback
import java.util.WeakHashMap

class ContentLifecycleGuard(
    content: ViewGroup,
    var released: Boolean,
    val keepAlive: Boolean
) {
    val contentRef: java.lang.ref.WeakReference<ViewGroup> = java.lang.ref.WeakReference(content)
    val requests: SelectionState = SelectionState()
    private val handler: Handler = Handler(Looper.getMainLooper())
    private var preDrawListener: PreDrawCallback? = null
    val pendingActions: MutableList<ImageRequestHandle> = mutableListOf()
    private var invalidated: Boolean = false
    private val timeoutTask: ActionRunnable

    var overlay: LoadingOverlay? = null
    /** Set by the timeout task when it has run. */
    var ran: Boolean = false

    companion object {
        val attachedGuards: WeakHashMap<ViewGroup, ContentLifecycleGuard> = WeakHashMap()
    }

    init {
        this.timeoutTask = ActionRunnable(18, this)
        // A guard built with released=true stays inert, with no overlay, no timeout and no map
        // entry.
        if (!released) {
            val previousGuard: ContentLifecycleGuard? = attachedGuards[content]
            previousGuard?.release()
            this.overlay = LoadingOverlay(null, content)
            attachedGuards[content] = this
            handler.postDelayed(timeoutTask, 8000L)
        }
    }

    fun requestPreDraw() {
        if (released) return
        // The listener is added only once, and invalidate forces a frame so the pre-draw callback
        // runs.
        if (preDrawListener == null) {
            // If the content view has been collected, the guard releases itself instead.
            val target: ViewGroup = contentRef.get() ?: run {
                release()
                return
            }
            val listener: PreDrawCallback = PreDrawCallback(1, this)
            preDrawListener = listener
            target.viewTreeObserver.addOnPreDrawListener(listener)
            target.invalidate()
        }
    }

    /** release under the name FilterFragment calls. */
    fun dismiss() = release()

    fun release() {
        if (released) return
        released = true
        // Items are cleared here unless an ImageRequestHandle already locked and cleared them.
        if (!requests.locked) {
            requests.locked = true
            requests.items.clear()
        }
        handler.removeCallbacks(timeoutTask)
        val target: ViewGroup? = contentRef.get()
        val listener: PreDrawCallback? = preDrawListener
        if (listener != null && target != null) {
            val viewTreeObserver: ViewTreeObserver? = target.viewTreeObserver
            // A dead ViewTreeObserver throws on listener removal, so it is checked first.
            if (viewTreeObserver != null && viewTreeObserver.isAlive) {
                target.viewTreeObserver.removeOnPreDrawListener(listener)
            }
        }
        preDrawListener = null
        // The identity check keeps a newer guard's entry when an older guard is released later.
        if (target != null && attachedGuards[target] === this) {
            attachedGuards.remove(target)
        }
        overlay?.dispose()
        overlay = null
        pendingActions.clear()
    }
}
