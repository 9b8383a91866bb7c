/*
 * Packs many small deferred actions into one Runnable. The constructor stores a target, a mode and
 * a payload, and run() casts both objects to the types that mode expects and performs that action.
 * The actions include fanning out constraint changes (queued by ConstraintTracker.setState),
 * completing futures, applying player updates and messages, adjusting views and activities, and
 * fetching tokens for a TaskCallback. Runs share no state beyond what the targets hold. Each mode
 * must therefore be paired with matching target and payload types, and a mismatch only surfaces as
 * a cast failure when run() executes, not when the runner is built.
 */
package app.tracking

import analytics.NotificationCallback
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.os.Process
import android.os.StrictMode
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.lifecycle.Lifecycle
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.work.impl.workers.ConstraintTrackingWorker
import audio.ChannelItem
import audio.ChannelSink
import app.jobs.BaseActivity
import app.databinding.ConstraintBinding as PlayerControlView
import app.handler.ComponentFactory
import app.extractor.ClientFactory
import com.google.firebase.messaging.FirebaseMessaging
import com.garvenix.orgs.R
import com.garvenix.orgs.data.Library.Progress
import com.garvenix.orgs.ui.detail.DetailActivity
import com.garvenix.orgs.ui.guard.BanActivity
import app.comments2.CommentViewHolder
import components.EventSink
import components.ValueSink
import concurrency.ResultSink
import androidx.work.impl.constraints.ConstraintListener
import control.Controller
import diagnostics.DiagnosticsSink
import dialogs.BadgeDialog
import app.download2.DownloadFolderActivity
import app.download2.PermissionFragment
import extract.PlayerSource
import extract.PlayerTimeline
import androidx.core.content.res.ResourcesCompat.FontCallback as FontLoader
import foreground.TaskHolder
import futures.FutureResult
import futures.SessionMarker
import helpers.StringHelper
import holders.FutureHolder
import home.ExpandableHolder
import inject.ValueProvider
import app.library.ui.LibraryItemHolder
import media.Timeline
import mediautil.MediaChecks
import mediautil.StateSource
import netlisten.ProgressListener
import app.comments.PlayerDialog
import playback.PlayerHolder
import playback.TrackHolder
import playback.TrackRegistryOwner
import player.BadgeTarget
import player.ExoPlayerImpl
import player.PlaybackSnapshot
import player.PlaybackUpdate
import player.PlayerErrorException
import player.PlayerMessage
import player.SourceHolder
import player.TimelineImpl
import shared.DownloadHolder
import source.PlayerState
import tasks.TaskSource as TaskCallback
import threads.CallbackFuture
import threads.ThreadConfig
import work.ResultException
import java.util.concurrent.Callable
import kotlinx.coroutines.CancellableContinuation

// Marker for an unknown time value.
private const val TIME_UNSET = -9223372036854775807L

/**
 * Runnable that performs one of several queued actions, chosen by [mode], on [target] with [payload].
 */
class ConstraintTaskRunner(@JvmField val target: Any?, @JvmField val mode: Int, @JvmField val payload: Any?) : Runnable {

    /**
     * Lets a delegate be set only once. The NOT_PROVIDED check happens before the lock, and a
     * second call throws IllegalStateException. Under the sink's lock the handler is cleared at
     * the same moment the delegate is stored.
     */
    private fun provideDelegate() {
        val sink = target as EventSink
        val delegate = payload as ValueProvider
        if (sink.delegate !== EventSink.NOT_PROVIDED) {
            throw IllegalStateException("provide() can be called only once.")
        }
        synchronized(sink) {
            sink.handler = null
            sink.delegate = delegate
        }
    }

    /**
     * While the sink's values list is null, the provider is queued in providers to be resolved
     * later. Once the list exists, provider.get() is called at once and its value is appended, all
     * under the sink's lock.
     */
    private fun addProvider() {
        val sink = target as ValueSink
        val provider = payload as ValueProvider
        synchronized(sink) {
            val values = sink.values
            if (values == null) {
                sink.providers.add(provider)
            } else {
                values.add(provider.get())
            }
        }
    }

    /**
     * The finally block marks the message processed even when handleMessage throws. A
     * PlayerErrorException is logged and then rethrown wrapped in a RuntimeException, so it is not
     * lost on the external thread.
     */
    private fun deliverMessage() {
        val message = payload as PlayerMessage
        try {
            // Takes the message lock before delivering it.
            synchronized(message) {}
            try {
                message.target.handleMessage(message.type, message.payload)
            } finally {
                message.markAsProcessed(true)
            }
        } catch (e: PlayerErrorException) {
            MediaChecks.logError("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e)
            throw RuntimeException(e)
        }
    }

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
        1 -> {
           target as TaskHolder
           payload as FutureResult
          // If the holder's future has become a SessionMarker, the payload is cancelled. Otherwise
          // it is completed from the worker's foreground-info future.
          if (target.future.value !is SessionMarker) payload.completeFrom(target.worker.getForegroundInfoAsync())
          else payload.cancel(true)
        }
        2 -> {
           val state = (target as StateSource).currentState()
          (payload as ProgressListener).onProgress(state)
        }
        3 -> {
           target as ConstraintTrackingWorker
           payload as ResultSink
          // The check and the completion both happen under target.M, so N and O are read and used
          // together.
          synchronized(target.M) {
            if (target.N) {
               val j = target.O
              j.complete(ResultException())
            } else {
              target.O.completeFrom(payload)
            }
          }
        }
        4 -> {
           target as Activity
           payload as Map<String?, String?>
          // Any exception while building or showing the dialog is swallowed, so a failure leaves
          // no visible trace.
          try {
              BadgeDialog(target, payload, ComponentFactory(6)).show()
          } catch (_: Exception) {
          }
        }
        5 -> {
           target as BaseActivity
          // Returns early unless the activity is still alive and its lifecycle is at least
          // STARTED.
          if (target.isFinishing || target.isDestroyed || (target.lifecycle.currentState < Lifecycle.State.STARTED)) return
          if (!StringHelper.isEligible(target)) return
           val root = payload as View
          // The fallback action is shown only when every check passes: the root is not covered,
          // interstitials are allowed, the nav host is present and shown, and fallbackAction is
          // non-null.
          if (StringHelper.isCovered(root).not() && target.isInterstitialAllowed) {
             val host: View? = root.findViewById<View?>(R.id.navHostFragment)
            if ((host != null) && host.isShown) {
              val action = target.fallbackAction
              if (action != null) StringHelper.show(action)
            }
          }
        }
        6 -> provideDelegate()
        7 -> addProvider()
        8 -> (target as FontLoader).onFontRetrieved(payload as Typeface)
        9 -> {
           target as ThreadConfig
          // The priority and StrictMode policy are applied to the current thread before the
          // payload runs, so the payload inherits them. A null policy leaves the thread's existing
          // policy in place.
          Process.setThreadPriority(target.priority)
           val p1 = target.threadPolicy
          if (p1 != null) StrictMode.setThreadPolicy(p1)
          (payload as Runnable).run()
        }
        10 -> {
           target as Callable<*>
           val f = (payload as FutureHolder).future as CallbackFuture
            try {
              // An Exception thrown by call() completes the future exceptionally. Errors are not
              // caught and propagate out of run().
              f.complete(target.call())
           } catch (t: Exception) {
              f.completeExceptionally(t)
          }
        }
        11 -> {
           target as ExoPlayerImpl
           payload as PlaybackUpdate
          // Subtracts the acknowledged operations. For example, 3 pending minus 2 leaves 1, so
          // only the discontinuity flags are recorded and the snapshot is not applied yet.
          target.pendingOperationAcks = (target.pendingOperationAcks) - payload.operationAcks
          val remainingAcks = target.pendingOperationAcks
          if (payload.hasDiscontinuity) {
            target.pendingDiscontinuityReason = payload.discontinuityReason
            target.pendingDiscontinuity = true
          }
          // The snapshot is applied only when no acknowledgements remain outstanding.
          if (remainingAcks == 0) {
             val info = payload.info as PlaybackSnapshot
             val p1 = info.timeline
            // When the timeline goes from non-empty to empty, the masking window index and
            // position are reset.
            if (!target.playbackInfo.timeline.isEmpty() && p1.isEmpty()) {
              target.maskingWindowIndex = -1
              target.maskingWindowPositionMs = 0L
            }
            if (!p1.isEmpty()) {
               val timelines = (p1 as TimelineImpl).timelines.asList()
              // The new timeline must hold exactly one child timeline per source holder. Each
              // holder then receives its child by index.
              MediaChecks.checkState(timelines.size == (target.sourceHolders.size))
              for (i in timelines.indices) (target.sourceHolders[i] as SourceHolder).timeline = timelines[i] as Timeline
            }
            var positionDiscontinuity: Boolean
             var discontinuityPendingPositionUs = TIME_UNSET
            if (target.pendingDiscontinuity) {
              // A position discontinuity is reported only if the period or the requested position
              // differs from the current playback info.
              positionDiscontinuity = !(info.periodId == (target.playbackInfo.periodId) && info.requestedPositionUs == (target.playbackInfo.positionUs))
              if (positionDiscontinuity) {
                // For a non-ad period in a non-empty timeline, the window position is shifted by
                // the period's offset. For example, requested 5000000 us plus positionInWindowUs
                // 2000000 gives 7000000.
                discontinuityPendingPositionUs = if (!p1.isEmpty() && !info.periodId.isAd()) {
                   val periodId = info.periodId
                   val windowPositionUs = info.requestedPositionUs
                   val period = target.period
                  p1.getPeriodByUid(periodId.periodUid, period)
                  windowPositionUs + period.positionInWindowUs
                } else {
                  info.requestedPositionUs
                }
              }
            } else {
              positionDiscontinuity = false
            }
            // The pending flag is cleared before the update, so the next update starts fresh.
            target.pendingDiscontinuity = false
            target.updatePlaybackInfo(info, 1, positionDiscontinuity, target.pendingDiscontinuityReason, discontinuityPendingPositionUs, -1, false)
          }
        }
        12 -> deliverMessage()
        13 -> {
           target as PlayerDialog
          // Dismisses the dialog only if it is not released and its current control view is the
          // same instance as the payload.
          if (!target.released && (target.viewBinding === payload as PlayerControlView)) target.release()
        }
        14 -> {
           target as DownloadHolder
           val p3 = (target.listener as BadgeTarget).player.analytics
           val eventTime = p3.currentEventTime()
          // Sends an analytics event that carries the current event time and the string payload.
          p3.sendEvent(eventTime, 1012, NotificationCallback(eventTime, payload as String, 8))
        }
        15 -> (target as ChannelSink).accept(payload as ChannelItem)
        16 -> PlayerView.a(target as PlayerView, payload as Bitmap?)
        17 -> {
           target as CommentViewHolder
          target.binding.editText.requestFocus()
           // If the service is unavailable, the safe cast yields null and the keyboard is simply
           // not shown, though focus has already moved.
           val imm = (payload as Context).getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
          imm?.showSoftInput(target.binding.editText, InputMethodManager.SHOW_IMPLICIT)
        }
        18 -> {
           target as PlayerHolder
           payload as TrackHolder
           // The controller is looked up by the track's id. A missing entry makes the cast throw.
           val ctrl = (target.session.owner as TrackRegistryOwner).registry.controllers[payload.trackId] as Controller
          ctrl.setActive(true)
        }
        19 -> {
           target as Controller
          payload as Uri
          // Clears the pending flag before loading the URI.
          target.pending = false
          target.load((payload))
        }
        20 -> {
           target as DetailActivity
          if (target.isFinishing || target.isDestroyed) return
           // Exits quietly if the activity is closing, the content root is not a ViewGroup, or the
           // list has no LinearLayoutManager.
           val parent = target.contentRoot as? ViewGroup ?: return
           payload as LinearLayout
           val rect = Rect(0, 0, payload.width, payload.height)
          // Converts the payload's bounds into the content root's coordinates, so rect.top is its
          // offset within that root.
          parent.offsetDescendantRectToMyCoords(payload, rect)
           val layoutManager = target.binding.recyclerView.layoutManager as? LinearLayoutManager ?: return
          // The value passed to g1 is dpToPx(8) plus the header height minus that offset. For
          // example, 16 + 100 - 400 gives -284.
          layoutManager.scrollToPositionWithOffset(0, (target.dpToPx(8)) + (target.binding.header.height) - (rect.top))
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
        24 -> {
           target as PlayerState
           payload as PlayerSource
          // Without headers the payload becomes the source. With headers, a PlayerTimeline of
          // unknown time is used instead.
          target.source = (if (target.headers == null) payload else PlayerTimeline(TIME_UNSET))

          target.durationUs = (payload.duration())
           // The source counts as live only when the length is not already known and the payload's
           // duration is unset.
           val isLive = !target.lengthKnown && payload.duration() == TIME_UNSET
          target.isLive = isLive
          target.dataType = if (isLive) 7 else 1
          // A prepared state reports the refreshed source info to its listener. Otherwise it
          // attempts to finish preparing.
          if (target.prepared) target.listener.onSourceInfoRefreshed(target.durationUs, payload.isSeekable(), target.isLive)
          else target.maybeFinishPrepare()
        }
        25 -> {
           target as ExpandableHolder
           payload as Progress
           val p = target.binding.progressBar as View
           val parentWidth = (p.parent as? View)?.width ?: 0
           // Scales the bar to the progress fraction. For example, 0.4 of a 300 px parent gives
           // 120.
           val p2 = ((payload.fraction.toFloat()) * (parentWidth)).toInt()
           // The scaled width is kept between 0 if the parent has no positive width or 3 otherwise,
           // and the parent width; the result becomes the bar width.
           val newWidth = p2.coerceIn(if (parentWidth <= 0) 0 else 3, parentWidth)
           val p1 = target.binding.progressBar as View
           val layoutParams = p1.layoutParams as FrameLayout.LayoutParams
          layoutParams.width = newWidth
          p1.layoutParams = layoutParams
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
        27 -> (target as DiagnosticsSink).handle(payload as Intent?)
        28 -> {
           val callback = payload as TaskCallback
           val messaging = target as FirebaseMessaging
           try {
              // Whatever a() returns goes to onResult. Any Exception goes to onError instead, so
              // exactly one callback method is called unless an Error escapes.
              val token = messaging.a()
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
