/*
 * Bundles many unrelated small callbacks into one class. Each instance holds two untyped values,
 * first and second, plus a selector, what, and every interface method casts those values to the
 * types it needs. Callers must build an instance whose values match the callback that will run,
 * because a mismatch only shows up as a ClassCastException at call time. Methods with several
 * behaviours branch on what, usually one or two explicit codes plus an else fallback; the other
 * methods ignore what. The callbacks cover config fetch and realtime connection continuations,
 * event store batch loading, component creation, reward notices and building video and text track
 * candidates.
 * The realtime-connection continuation, fetch-result recorder and request release (Firebase Remote Config and Messaging), the event-store batch loader (datatransport) and the component/version factory (Firebase components), that nothing builds, are not kept.
 * The subtitle extractor factory, the video and text track-info factories (kind 8 and its default) and the analytics iteration and rendered-output events (kinds 3 and 4), copies of Media3's internals; the event-store cleanup (kind 19 and its default), of Firebase's transport; the config-cache continuation, the messaging intent handler and the job completer, of Firebase Remote Config, Firebase Messaging and androidx concurrent-futures, that nothing builds, are not kept.
 */
package app.download

import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime as EventTimestamp
import androidx.media3.exoplayer.analytics.AnalyticsListener as PlaybackAnalyticsListener
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Trace
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.PopupMenu
import android.widget.TextView
import cast.CastLauncher
import com.garvenix.orgs.data.model.Source
import com.garvenix.orgs.data.remote.ServerConfigManager as LinkResolver
import com.garvenix.orgs.ui.player.PlayerActivity
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.firebase.FirebaseCommonRegistrar
import app.ads.AdEventTracker as AdEventSink
import androidx.media3.extractor.text.SubtitleParser.Factory as SubtitleParserFactory
import com.google.firebase.components.ComponentContainer as ComponentLookup
import androidx.media3.exoplayer.analytics.AnalyticsListener.Events as PlaybackEvents
import androidx.media3.datasource.DataSource as ByteSource
import androidx.media3.datasource.DataSource.Factory as ByteSourceFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory as ExtractorFactory
import androidx.concurrent.futures.CallbackToFutureAdapter
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URLConnection
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job as BackgroundJob
import kotlin.jvm.internal.Ref
import app.ui2.NameBadgeAttacher as LinkHandler
import androidx.media3.common.DataReader
import androidx.media3.common.FlagSet as EventFlags
import androidx.media3.common.Player as Playback
import androidx.media3.common.Format as TrackFormat
import androidx.media3.exoplayer.source.MediaLoadData as LoadData
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.Util as MediaUtil
import app.playback.PrefixStrippingDataSource as ObservedByteSource
import app.playback.RuleHttpClient as PlayerSession
import player.TransferObserver
import com.google.android.datatransport.Priority as EventPriority
import app.notifications.PushManager as PushTokenRegistrar
import com.google.firebase.components.ComponentFactory
import com.google.android.gms.ads.OnUserEarnedRewardListener as RewardListener
import app.rewards.RewardAttemptTracker as RewardState
import androidx.media3.extractor.text.SubtitleExtractor
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard.CriticalSection
import com.google.android.gms.tasks.Tasks as TaskResults
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.OnFailureListener as TaskFailureListener
import com.google.android.datatransport.runtime.TransportContext
import androidx.media3.datasource.DefaultDataSource.Factory as UpstreamSourceFactory
import app.versions.VersionEntry
import androidx.core.view.accessibility.AccessibilityViewCommand as ViewCommand

private typealias TaskResult = Task<Any?>
private typealias TaskCompleteListener = OnCompleteListener<Any?>
private typealias TaskContinuation = Continuation<Any?, Any?>
private typealias ResultContinuation = SuccessContinuation<Any?, Any?>
private typealias CompleterResolver = CallbackToFutureAdapter.Resolver<Any?>
private typealias Completer = CallbackToFutureAdapter.Completer<Any?>
private typealias ListenerEvent = ListenerSet.Event<Any>
private typealias IterationFinishedEvent = ListenerSet.IterationFinishedEvent<Any>

// Shared implementation of many small callbacks; `what` selects the behaviour.
@Suppress("UNCHECKED_CAST")
class SwitchTask(
    val first: Any?,
    val what: Int,
    val second: Any?,
) : DataReader, TaskCompleteListener,
    ViewCommand,
    ByteSourceFactory, RewardListener,
    TaskFailureListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Wraps the upstream factory's new source so its transfers are reported to the session held in
     * second.
     */
    override fun createDataSource(): ByteSource =
        ObservedByteSource(
            (first as UpstreamSourceFactory).createDataSource(),
            TransferObserver(second as PlayerSession, 1),
        )

    override fun onFailure(exception: Exception) {
        val activity = first as Activity
        // Only report while the screen is still alive.
        if (!activity.isFinishing && !activity.isDestroyed) {
            (second as (Exception) -> Any?)(exception)
        }
    }

    /**
     * Runs the no-argument callback in first before every read, then delegates to the stream in
     * second. The stream's return value, including -1 at end of stream, passes through unchanged.
     */
    @Throws(IOException::class)
    override fun read(target: ByteArray, offset: Int, length: Int): Int {
        (first as () -> Any?)()
        return (second as InputStream).read(target, offset, length)
    }

    /**
     * Sends earned to the event sink and sets a reward flag; the reward argument is never read.
     * With 22 the flag is the RewardState in second. With 23 it is the BooleanRef in first.
     * Otherwise it is the AtomicBoolean in first, and the sink in second may be null, in which
     * case nothing is sent.
     */
    override fun onUserEarnedReward(reward: RewardItem) {
        when (what) {
            22 -> {
                (first as AdEventSink).sendEvent("earned")
                (second as RewardState).earned = true
            }
            23 -> {
                (first as Ref.BooleanRef).element = true
                (second as AdEventSink).sendEvent("earned")
            }
            else -> {
                (first as AtomicBoolean).set(true)
                val sink = second as AdEventSink?
                if (sink != null) {
                    sink.sendEvent("earned")
                }
            }
        }
    }

    /**
     * Passes the click to the link handler only while the text view in first is attached to a
     * window and returns whether it did. The view argument is not used.
     */
    override fun perform(view: View, arguments: ViewCommand.CommandArguments?): Boolean {
        val textView = first as TextView
        val handled: Boolean
        if (textView.isAttachedToWindow) {
            (second as LinkHandler).onClick?.invoke(textView)
            handled = true
        } else {
            handled = false
        }
        return handled
    }

    /**
     * Kind 14, the player's track menu: item 18416 casts the current source once post details are
     * loaded, consuming the item even when no cast session is connected. Other ids index the
     * track snapshot in second and click the paired view.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val activity = first as PlayerActivity
        if (item.itemId == 18416) {
            val details = activity.postDetails
            if (details != null) {
                if (activity.isCastConnected()) {
                    val source = activity.sources.getOrNull(activity.sourceIndex) as Source?
                    val url = if (source != null) LinkResolver.resolveUrl(activity.sourceIndex, source) else null
                    CastLauncher.play(activity, details.title, details.episodeTitle, details.poster, url ?: "", details.backdrop)
                }
                return true
            }
        }
        val entry = (second as List<*>).getOrNull(item.itemId) as Pair<*, *>? ?: return false
        (entry.first as View).performClick()
        return true
    }

    /**
     * With what 1, registers a successfully fetched token with the Context in second unless the
     * token is null or blank; failed tasks are ignored. Any other what does nothing.
     */
    override fun onComplete(task: TaskResult) {
        when (what) {
            1 -> {
                if (task.isSuccessful()) {
                    val token = task.getResult() as String?
                    if (!token.isNullOrBlank()) {
                        PushTokenRegistrar.registerToken(second as Context, token)
                    }
                }
            }
        }
    }
}
