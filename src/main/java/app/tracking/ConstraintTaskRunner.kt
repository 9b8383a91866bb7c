/*
 * Packs many small deferred actions into one Runnable. The constructor stores a target, a mode and
 * a payload, and run() casts both objects to the types that mode expects and performs that action.
 * The actions include fanning out constraint changes (queued by ConstraintTracker.setState),
 * completing futures, applying player updates and messages, adjusting views and activities, and
 * fetching tokens for a TaskCallback. Runs share no state beyond what the targets hold. Each mode
 * must therefore be paired with matching target and payload types, and a mismatch only surfaces as
 * a cast failure when run() executes, not when the runner is built.
 * Kinds 1, 3, 6, 7, 9-12, 14-16, 18, 24 and 27, copies of WorkManager, Firebase and Media3 internals that nothing builds, are not kept.
 * Not kept either (nothing builds them, their classes exist nowhere): kinds 4 (dialogs.BadgeDialog), 5 (helpers.StringHelper's fallback re-offer), 20 (another DetailActivity's contentRoot/recyclerView/header) and 25 (home.ExpandableHolder).
 */
package app.tracking

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import app.jobs.BaseActivity
import app.databinding.ConstraintBinding as PlayerControlView
import app.handler.ComponentFactory
import app.extractor.ClientFactory
import com.google.firebase.messaging.FirebaseMessaging
import com.google.android.gms.tasks.Tasks
import com.garvenix.orgs.R
import com.garvenix.orgs.data.Library.Progress
import com.garvenix.orgs.ui.guard.BanActivity
import app.comments2.CommentViewHolder
import androidx.work.impl.constraints.ConstraintListener
import control.Controller
import app.download2.DownloadFolderActivity
import app.download2.PermissionFragment
import androidx.core.content.res.ResourcesCompat.FontCallback as FontLoader
import app.library.ui.LibraryItemHolder
import mediautil.StateSource
import netlisten.ProgressListener
import app.comments.PlayerDialog
import tasks.TaskSource as TaskCallback
import kotlinx.coroutines.CancellableContinuation

/**
 * Runnable that performs one of several queued actions, chosen by [mode], on [target] with [payload].
 */
class ConstraintTaskRunner(@JvmField val target: Any?, @JvmField val mode: Int, @JvmField val payload: Any?) : Runnable {

    /**
     * Modes 0 to 28 are handled explicitly. Any other value falls into the else branch, which
     * expects a ClientFactory target.
     */
    override fun run() {
      when (mode) {
        0 -> {
           val listenersList = target as List<*>
           val tracker = payload as ConstraintTracker<*>
          // The tracker's state is read when this task runs, not when it was queued, so every
          // listener in the snapshot sees the tracker's latest value.
          @Suppress("UNCHECKED_CAST")
          for (listener in listenersList as Iterable<ConstraintListener<Any?>>) listener.onConstraintChanged(tracker.state)
        }
        2 -> {
           val state = (target as StateSource).currentState()
          (payload as ProgressListener).onProgress(state)
        }
        8 -> (target as FontLoader).onFontRetrieved(payload as Typeface)
        13 -> {
           target as PlayerDialog
          // Dismisses the dialog only if it is not released and its current control view is the
          // same instance as the payload.
          if (!target.released && (target.viewBinding === payload as PlayerControlView)) target.release()
        }
        17 -> {
           target as CommentViewHolder
          target.binding.editText.requestFocus()
           // If the service is unavailable, the safe cast yields null and the keyboard is simply
           // not shown, though focus has already moved.
           val imm = (payload as Context).getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
          imm?.showSoftInput(target.binding.editText, InputMethodManager.SHOW_IMPLICIT)
        }
        19 -> {
           target as Controller
          payload as Uri
          // Clears the pending flag before loading the URI.
          target.pending = false
          target.load((payload))
        }
        21 -> (target as DownloadFolderActivity).pendingResults.remove(payload as CancellableContinuation<String?>)
        22 -> (target as PermissionFragment).pendingContinuations.remove(payload as CancellableContinuation<*>)
        23 -> {
           target as LinearLayout
           payload as BanActivity
          val MAX_CONTENT_WIDTH_DP = 520f
           // Converts the width cap to pixels. At density 2.0, 520 dp becomes 1040 px, so a 1200
           // px layout is narrowed to 1040 px, while a narrower one is left alone.
           val maxWidthPx = (MAX_CONTENT_WIDTH_DP * (payload.resources.displayMetrics.density)).toInt()
          if (target.width > (maxWidthPx)) {
             val lp = target.layoutParams
            lp.width = maxWidthPx
            target.layoutParams = lp
          }
        }
        26 -> {
           target as LibraryItemHolder
           payload as Progress
           val p = target.binding.progressBar as View
           val parentWidth = (p.parent as? View)?.width ?: 0
           val p2 = ((payload.fraction.toFloat()) * (parentWidth)).toInt()
           // This repeats the width calculation of mode 25 for the library item's progress bar.
           val newWidth = p2.coerceIn(if (parentWidth <= 0) 0 else 3, parentWidth)
           val p1 = target.binding.progressBar as View
           val layoutParams = p1.layoutParams as FrameLayout.LayoutParams
          layoutParams.width = newWidth
          p1.layoutParams = layoutParams
        }
        28 -> {
           val callback = payload as TaskCallback
           val messaging = target as FirebaseMessaging
           try {
              // Whatever a() returns goes to onResult. Any Exception goes to onError instead, so
              // exactly one callback method is called unless an Error escapes.
              val token = Tasks.await(messaging.token)
             callback.setResult(token)
          } catch (t: Exception) {
             callback.setException(t)
          }
        }
        else -> {
           val callback = payload as TaskCallback
           val factory = target as ClientFactory
        try {
              // This follows the same result-or-error pattern as mode 28, with the factory's
              // create() supplying the result.
              val token = factory.create()
             callback.setResult((token))
          } catch (t: Exception) {
             callback.setException(t)
          }
       }
      }
    }
}
