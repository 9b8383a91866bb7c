/*
 * A pre-draw listener whose work is chosen by kind. Kind 1 (ContentLifecycleGuard.requestPreDraw):
 * once the guarded content draws, no more image requests register with the guard, and a guard with
 * none left pending is released; the rest release it through ImageRequestHandle.dispose.
 */
package app.view

import android.view.ViewTreeObserver
import app.ui2.ContentLifecycleGuard

class PreDrawCallback(private val kind: Int, private val target: Any) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (kind == 1) {
            val guard = target as ContentLifecycleGuard
            val requests = guard.requests
            requests.registrationClosed = true
            if (requests.items.isEmpty()) guard.release()
        }
        return true
    }
}
