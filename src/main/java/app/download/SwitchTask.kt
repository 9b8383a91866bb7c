/*
 * Bundles many unrelated small callbacks into one class. Each instance holds two untyped values,
 * first and second, plus a selector, what, and every interface method casts those values to the
 * types it needs. Callers must build an instance whose values match the callback that will run,
 * because a mismatch only shows up as a ClassCastException at call time. Methods with several
 * behaviours branch on what, usually one or two explicit codes plus an else fallback; the other
 * methods ignore what. The callbacks cover config fetch and realtime connection continuations,
 * event store batch loading, component creation, reward notices and building video and text track
 * candidates.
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
import collection.SmallArrayMap
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.firebase.FirebaseCommonRegistrar
import app.ads.AdEventTracker as AdEventSink
import androidx.media3.extractor.text.SubtitleParser.Factory as SubtitleParserFactory
import com.google.firebase.components.ComponentContainer as ComponentLookup
import androidx.media3.exoplayer.analytics.AnalyticsListener.Events as PlaybackEvents
import configerrors.ServerException
import configerrors.ThrottledFetchException
import androidx.media3.datasource.DataSource as ByteSource
import androidx.media3.datasource.DataSource.Factory as ByteSourceFactory
import eventstore.EventMetadata
import eventstore.EventStore
import eventstore.PersistedEvent
import eventstore.StoreFunction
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
import messaging.RequestTracker
import app.playback.PrefixStrippingDataSource as ObservedByteSource
import app.playback.RuleHttpClient as PlayerSession
import player.TransferObserver
import com.google.android.datatransport.Priority as EventPriority
import app.notifications.PushManager as PushTokenRegistrar
import registrar.VersionSource
import com.google.firebase.components.ComponentFactory
import registry.RegisteredComponent
import remoteconfig.FetchHandler
import remoteconfig.MetadataStore
import remoteconfig.RealtimeConnection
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
    ViewCommand, TaskContinuation, ComponentFactory<Any?>,
    ByteSourceFactory, StoreFunction, RewardListener,
    TaskFailureListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Removes the request keyed by second from the tracker's pending map while holding the
     * tracker's monitor. It then returns the same task so it can continue down a task chain; then
     * uses it when what is 11.
     */
    private fun releaseRequest(task: TaskResult): Any {
        val tracker = first as RequestTracker
        val key = second as String
        synchronized(tracker) {
            (tracker.pendingRequests as SmallArrayMap<String, *>).remove(key)
            return task
        }
    }

    /**
     * Records a config fetch outcome in the metadata store. Success writes status -1 and the fetch
     * time taken from second. A throttling failure and any other failure are recorded through
     * separate calls. A failed task with no exception records nothing. The task is returned
     * unchanged.
     */
    private fun recordFetchResult(task: TaskResult): Any {
        val fetchHandler = first as FetchHandler
        val fetchTime = second as Date
        if (task.isSuccessful()) {
            val metadata = fetchHandler.metadataStore
            // The lock writes the status and time pair as one unit relative to other code
            // synchronizing on the same lock.
            synchronized(metadata.lock) {
                metadata.preferences.edit()
                    .putInt("last_fetch_status", -1)
                    .putLong("last_fetch_time_in_millis", fetchTime.time)
                    .apply()
            }
        } else {
            val exception = task.getException()
            if (exception != null) {
                if (exception is ThrottledFetchException) {
                    fetchHandler.metadataStore.recordThrottledFetch()
                } else {
                    fetchHandler.metadataStore.recordFailedFetch()
                }
            }
        }
        return task
    }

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
     * Loads one batch of persisted events from the given database. It first loads events for the
     * requested context's priority, then tops up with the other priorities until loadBatchSize is
     * reached, and finally attaches each event's stored metadata rows. Example: with batch size
     * 100 and 70 events at the requested priority, the next priority may add at most 30 events.
     */
    override fun apply(input: Any?): Any? {
        val database = input as SQLiteDatabase
        val eventStore = first as EventStore
        val config = eventStore.config
        val limit = config.loadBatchSize
        val transportContext = second as TransportContext
        val events = eventStore.loadEvents(database, transportContext, limit)
        // Fill the remaining batch with events of the other priorities.
        for (priority in EventPriority.values()) {
            // The requested priority is skipped because it is already loaded. The break stops once
            // the batch is full, so later priorities are never queried.
            if (priority != transportContext.priority) {
                val remaining = config.loadBatchSize - events.size
                if (remaining <= 0) {
                    break
                }
                // The copied context matches the original in backend and extras and differs only
                // in priority.
                val contextBuilder = TransportContext.builder()
                contextBuilder.setBackendName(transportContext.backendName)
                if (priority == null) {
                    throw NullPointerException("Null priority")
                }
                contextBuilder.priority = priority
                contextBuilder.extras = transportContext.extras
                events.addAll(eventStore.loadEvents(database, contextBuilder.build(), remaining))
            }
        }
        val metadataByEventId = HashMap<Long, MutableSet<EventMetadata>>()
        // Builds a clause such as event_id IN (3,7,9) from the ids of the loaded events, in batch
        // order.
        val selection = StringBuilder("event_id IN (")
        for (i in 0 until events.size) {
            selection.append(events[i].id)
            if (i < events.size - 1) {
                selection.append(',')
            }
        }
        selection.append(')')
        val cursor = database.query(
            "event_metadata",
            arrayOf("event_id", "name", "value"),
            selection.toString(),
            null,
            null,
            null,
            null,
        )
        try {
            // Groups metadata rows by event id, creating each event's set when its first row
            // appears.
            while (cursor.moveToNext()) {
                val eventId = cursor.getLong(0)
                var metadataSet = metadataByEventId[eventId]
                if (metadataSet == null) {
                    metadataSet = HashSet()
                    metadataByEventId[eventId] = metadataSet
                }
                metadataSet.add(EventMetadata(cursor.getString(1), cursor.getString(2)))
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            cursor.close()
        }
        // Each event that has metadata is replaced through the list iterator with a rebuilt copy
        // that keeps the same id and context. This keeps batch order. Events without metadata stay
        // as loaded.
        val iterator = events.listIterator()
        while (iterator.hasNext()) {
            val event = iterator.next()
            if (!metadataByEventId.containsKey(event.id)) {
                continue
            }
            val eventBuilder = event.event.toBuilder()
            val eventId = event.id
            for (metadata in metadataByEventId[eventId]!!) {
                eventBuilder.addMetadata(metadata.key, metadata.value)
            }
            val updated = eventBuilder.build()
            iterator.set(PersistedEvent(eventId, event.context, updated))
        }
        return events
    }

    /**
     * With what 12, this builds a version entry named by first, whose value depends on the
     * VersionSource kind in second. Otherwise it returns the registered component's factory
     * output, created inside a trace section named by first.
     */
    override fun create(container: ComponentLookup): Any? = when (what) {
        12 -> {
            val context = container.get(Context::class.java) as Context
            // Kind 4 gives the target SDK and kind 5 the minimum SDK, which is read only from
            // Android N upward. Kind 6 gives a device form-factor label. Any other kind uses the
            // installer package name. Missing information yields an empty string.
            val value: String = when ((second as VersionSource).kind) {
                4 -> {
                    val applicationInfo = context.applicationInfo
                    if (applicationInfo != null) applicationInfo.targetSdkVersion.toString() else ""
                }
                5 -> {
                    val applicationInfo = context.applicationInfo
                    if (applicationInfo != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        applicationInfo.minSdkVersion.toString()
                    } else {
                        ""
                    }
                }
                6 -> {
                    val sdk = Build.VERSION.SDK_INT
                    val pm = context.packageManager
                    // Checks run in order, so a device that reports several features gets the
                    // first match. Automotive and embedded are checked only from API M and API O.
                    when {
                        pm.hasSystemFeature("android.hardware.type.television") -> "tv"
                        pm.hasSystemFeature("android.hardware.type.watch") -> "watch"
                        sdk >= Build.VERSION_CODES.M &&
                            pm.hasSystemFeature("android.hardware.type.automotive") -> "auto"
                        sdk >= Build.VERSION_CODES.O &&
                            pm.hasSystemFeature("android.hardware.type.embedded") -> "embedded"
                        else -> ""
                    }
                }
                else -> {
                    val installerPackageName =
                        context.packageManager.getInstallerPackageName(context.packageName)
                    if (installerPackageName != null) FirebaseCommonRegistrar.a(installerPackageName) else ""
                }
            }
            VersionEntry(first as String, value)
        }
        else -> {
            val sectionName = first as String
            val component = second as RegisteredComponent
            // The finally ends the section even if the factory throws, so each beginSection on
            // this thread is paired with an endSection.
            try {
                Trace.beginSection(sectionName)
                component.factory.create(container)
            } finally {
                Trace.endSection()
            }
        }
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

    /**
     * Codes 11 and 16 run their helpers and return the original task. The remaining case handles
     * one realtime connection attempt from the connection task in second and completes with null.
     */
    override fun then(task: TaskResult): Any? = when (what) {
        11 -> {
            releaseRequest(task)
            task
        }
        16 -> {
            recordFetchResult(task)
            task
        }
        else -> {
            val connectionTask = second as TaskResult
            val realtimeConnection = first as RealtimeConnection
            var inputStream: InputStream? = null
            var errorStream: InputStream? = null
            var responseCode: Int? = null
            try {
                // A failed connection task becomes an IOException, so it follows the same catch
                // and finally path as a stream failure.
                if (!connectionTask.isSuccessful()) {
                    throw IOException(connectionTask.getException())
                }
                realtimeConnection.connection = connectionTask.getResult() as HttpURLConnection
                inputStream = realtimeConnection.connection!!.inputStream
                errorStream = realtimeConnection.connection!!.errorStream
                val code = realtimeConnection.connection!!.responseCode
                responseCode = code
                // A 200 response resets the retry budget to 8 and clears the stored backoff before
                // updates are streamed.
                if (code == 200) {
                    synchronized(realtimeConnection) {
                        realtimeConnection.retriesRemaining = 8
                    }
                    realtimeConnection.backoffStore.setRealtimeBackoff(0, MetadataStore.NO_BACKOFF)
                    val autoRefresh = realtimeConnection.startAutoRefresh(realtimeConnection.connection)
                    val autoRefreshConnection: URLConnection? = autoRefresh.connection as HttpURLConnection?
                    if (autoRefreshConnection != null) {
                        // IOExceptions while listening are swallowed, and the update stream is
                        // closed either way, so the outer cleanup still runs normally.
                        var updateStream: InputStream? = null
                        try {
                            updateStream = autoRefreshConnection.getInputStream()
                            autoRefresh.listen(updateStream)
                        } catch (ignored: IOException) {
                        } finally {
                            if (updateStream != null) {
                                try {
                                    updateStream.close()
                                } catch (ignored: IOException) {
                                }
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                if (realtimeConnection.suspended) {
                    realtimeConnection.onStreamError()
                }
            } finally {
                // Both streams are always closed and the connection is marked not running before
                // the outcome is judged.
                realtimeConnection.closeStreams(inputStream, errorStream)
                realtimeConnection.setConnectionRunning(false)
                // Unless the connection is suspended, an attempt counts as failed when no response
                // code was read or when the status is retryable. A failed attempt is recorded with
                // the current time.
                val connectionFailed = !realtimeConnection.suspended &&
                    (responseCode == null || RealtimeConnection.isRetryableStatus(responseCode))
                if (connectionFailed) {
                    realtimeConnection.recordFailedConnection(Date(System.currentTimeMillis()))
                }
                // A non-failed, non-200 status calls propagateError. A 403 reads its message from
                // the error stream, and other codes use the generic text. Every other outcome goes
                // to retryWhenBackoffEnds.
                if (!connectionFailed && responseCode!! != 200) {
                    val message = String.format(
                        "Unable to connect to the server. Try again in a few minutes. HTTP status code: %d",
                        responseCode,
                    )
                    val errorMessage = if (responseCode == 403) {
                        RealtimeConnection.readForbiddenMessage(realtimeConnection.connection!!.errorStream)
                    } else {
                        message
                    }
                    ServerException(responseCode, errorMessage, 0)
                    realtimeConnection.propagateError()
                } else {
                    realtimeConnection.retryWhenBackoffEnds()
                }
            }
            // The connection reference is cleared after cleanup, so the next attempt does not see
            // the old connection.
            realtimeConnection.connection = null
            TaskResults.forResult(null)
        }
    }
}
