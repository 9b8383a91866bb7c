/*
 * Holds one of three support-screen actions, chosen by index and run when the object is invoked.
 * Index 0 returns a CaptureTarget built from the stored support anchor, or null. Index 1 focuses
 * the message field and returns Unit. Any other index prefills the email field from stored
 * preferences, stops the refresh spinner and returns Unit.
 */
package app.account

import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.capture.CaptureTarget
import app.library.SessionStore
import app.support.PreconditionUtils
import com.garvenix.orgs.R
import com.garvenix.orgs.ui.account.SupportActivity

class SupportScreenTask(
   private val activity: SupportActivity,
   private val index: Int
) : () -> Any? {
   override fun invoke(): Any? =
      when (index) {
         0 -> {
            val key = activity.intent.getStringExtra(
               "support_origin"
            ).orEmpty()
            // Only reuse the stored anchor if it was registered for this origin.
            var target: CaptureTarget? = null
            val anchor = PreconditionUtils.supportAnchor
            if (anchor != null && anchor.key == key) {
               // The stored host and view may no longer be available; if either get returns null,
               // no target is built and null is returned.
               val host = anchor.activityRef.get()
               if (host != null) {
                  val view = anchor.viewRef.get()
                  if (view != null) {
                     target = CaptureTarget(host, view)
                  }
               }
            }
            target
         }

         1 -> {
            activity.b.messageInput.requestFocus()
            Unit
         }

         else -> {
            val text = activity.b.emailInput.text
            // Text the user has typed is never overwritten; the stored email is copied only into a
            // blank field, and only when that email is not blank.
            if (text.isNullOrBlank()) {
               val loginEmail = SessionStore.sp.getString(
                  "user_email", ""
               ).orEmpty()
               if (loginEmail.isBlank().not()) {
                  activity.b.emailInput.setText(
                     SessionStore.sp.getString(
                        "user_email", ""
                     ).orEmpty()
                  )
               }
            }
            // This branch also ends any pull-to-refresh that is still running.
            activity.findViewById<ViewGroup?>(android.R.id.content)
               ?.findViewById<SwipeRefreshLayout?>(R.id.refresher)
               ?.isRefreshing = false
            Unit
         }
      }
}
