/*
 * Runs one of about two dozen deferred jobs, picked by a kind number, with up to four untyped
 * arguments kept in fields. Each constructor fixes both the kind and the field slots, and run()
 * casts those slots back to the types that kind expects, so a constructor and its branch must
 * agree or a ClassCastException is thrown when the job runs. The jobs cover saving worker
 * progress, loading ads, measurement service calls and storage, releasing an audio track, reading
 * from a cache service, preparing a cast route transfer, and tidying up UI listeners and menus.
 * Some jobs schedule others: kind 5 queues a kind 9 job, and kinds 7 and 8 queue a
 * ServiceRequestTask through runWhenConnected. The measurement branches assert that they are on
 * the worker thread and the cast branch asserts the main thread, so each job must be posted to the
 * matching executor.
 */
package app.task

import ads.client.AdRequestParcel
import app.ads.FallbackInterstitialCallback
import app.ads.callback.LoadCallback
import app.ads.loader.AppOpenLoader
import app.ads.manager.ManagerAdLoadRequest
import app.ads.mediation.AdapterInitializer
import app.ads.mediation.ListPropagator
import app.ads.mediation.MediationAdapter
import app.ads.request.AdLoadRequest
import app.ads.session.SessionSlot
import app.audio.AudioSinkConfig
import app.auth.error.Logger1
import app.binder.BinderProxy
import app.cache.CacheChannel
import app.cast.internal.CastFailure
import app.cast.media.LoadRequest
import app.cast.media.TransferState
import app.cast.session.CastMediaClient
import android.view.View.OnLayoutChangeListener as LayoutChangeListener
import app.dynamic.ObjectHandle
import app.engine.EngineHolder
import app.futures.ResultCompleter
import app.gms.PlayServicesCheck
import app.gms.common.Checks
import android.view.View as LayoutOwner
import threading.MainThread
import app.media.AppMetadata
import app.media.EventParcel
import app.media.EventParser
import app.media.EventRecord
import app.media.MeasurementBinder
import app.media.MeasurementEngine
import app.media.MeasurementFacade
import app.media.MeasurementFlags
import app.media.MeasurementHost
import app.media.MeasurementLog
import app.media.QueuedBatch
import app.media.ServiceClient
import app.media.TriggerUrisCallback
import app.media.UploadBatch
import app.media.UploadBatchList
import app.media.UploadBatchQuery
import app.media.UploadBatchesCallback
import app.media.UploadBatchesReceiver
import app.menu.CascadingEntry
import app.menu.CascadingPopup
import androidx.mediarouter.media.MediaRouter.RouteInfo as Route
import app.settings.ModeConfig
import app.tasks.PendingTask
import app.tasks.TaskRunners
import tasks.TaskSource
import app.tasks.util.TaskFactory
import app.widget.PopupHost
import androidx.work.Logger

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.database.sqlite.SQLiteException
import android.media.AudioTrack
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.util.Log

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuItemImpl
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkProgress
import androidx.work.impl.utils.futures.SettableFuture
import app.core.holder.TaggedHolder

import com.google.android.gms.cast.CastDevice
import com.google.android.gms.internal.ads.I5_2
import com.google.android.gms.internal.ads.J5_2
import com.google.android.gms.internal.ads.K5_2
import com.google.android.gms.internal.ads.Kp
import com.google.android.gms.internal.ads.L5_2
import com.google.android.gms.internal.ads.Lq
import com.google.android.gms.internal.ads.M5_2
import com.google.android.gms.internal.ads.Mc
import com.google.android.gms.internal.ads.O5_2
import com.google.android.gms.internal.ads.P5_2
import com.google.android.gms.internal.ads.Rp
import com.google.android.gms.internal.ads.Z4_2
import com.google.android.gms.internal.ads.ad
import com.google.android.gms.internal.ads.cq
import com.google.android.gms.internal.ads.fl
import com.google.android.gms.internal.ads.hc
import com.google.android.gms.internal.ads.`in`
import com.google.android.gms.internal.ads.jy
import com.google.android.gms.internal.ads.kE
import com.google.android.gms.internal.ads.lm
import com.google.android.gms.internal.ads.nc
import com.google.android.gms.internal.ads.rb
import com.google.android.gms.internal.ads.sm
import com.google.android.gms.internal.ads.v9
import com.google.android.gms.internal.ads.wk
import com.google.android.gms.internal.ads.x5_2
import com.google.android.gms.internal.cast.A0_2
import com.google.android.gms.internal.cast.R2_2
import com.google.android.gms.internal.cast.V_2
import com.google.android.gms.internal.cast.X_2
import com.google.android.gms.internal.cast.a0_2
import com.google.android.gms.internal.cast.a_2
import com.google.android.gms.internal.cast.c_2
import com.google.android.gms.internal.cast.k0_2
import com.google.android.gms.internal.cast.n_2
import com.google.android.gms.internal.cast.p0_2
import com.google.android.gms.internal.cast.p_2
import com.google.android.gms.internal.cast.r_2
import com.google.android.gms.internal.measurement.L_2
import com.google.android.gms.internal.measurement.f2_2
import com.google.android.gms.internal.measurement.g1_2
import com.google.android.gms.internal.measurement.h1_2
import com.google.android.gms.internal.measurement.i1_2
import com.google.android.gms.internal.measurement.j1
import com.google.android.gms.internal.measurement.p2_2
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService

import java.io.IOException
import java.util.ArrayDeque
import java.util.Objects
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref

/**
 * Runnable that performs one of several deferred tasks; [kind] selects the task and
 * [first]..[fourth] carry its arguments.
 */
class AnimatorUpdater : Runnable {
    /**
     * Picks the branch in run(). Values 0 to 22 each have their own branch, and any other value
     * falls through to the app-open load at the end of the when.
     */
    val kind: Int
    /**
     * first through fourth are untyped on purpose, because each kind gives them a different
     * meaning; read the branch for a kind before you change what a constructor stores.
     */
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?

    // Note the argument order: the first argument is stored in [fourth].
    constructor(owner: Any?, first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.fourth = owner
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Stores the four arguments in the order they are declared, unlike the constructor above,
     * which moves its first argument into fourth.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, kind: Int, marker: Boolean) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * Builds a kind 7 job. The facade goes into fourth, and reference, name and value keep the
     * slots that branch 7 reads.
     */
    constructor(facade: MeasurementFacade, reference: AtomicReference<*>, name: String, value: String) {
        kind = 7
        first = reference
        second = name
        third = value
        fourth = facade
    }

    /**
     * Builds a kind 5 job. The service goes into fourth and is later used to reach the service
     * client; the callback, event and app id fill first to third.
     */
    constructor(service: AppMeasurementDynamiteService, callback: L_2, event: EventParcel, appId: String) {
        kind = 5
        first = callback
        second = event
        third = appId
        fourth = service
    }

    /**
     * Builds a kind 8 job, with the same slot layout as kind 5 but a name and a value in place of
     * the event and app id.
     */
    constructor(service: AppMeasurementDynamiteService, callback: L_2, name: String, value: String) {
        kind = 8
        first = callback
        second = name
        third = value
        fourth = service
    }

    /**
     * Builds a kind 12 job. The holder supplies the engine, and extra is passed separately to
     * logEvent rather than into the event.
     */
    constructor(holder: EngineHolder, extra: String, name: String, params: Bundle) {
        kind = 12
        first = extra
        second = name
        third = params
        fourth = holder
    }

    /**
     * Used for kind 10. It asks the connected service for trigger URIs and passes the shared
     * reference to the callback, so the results can reach whoever waits on that reference.
     */
    private fun requestTriggerUris() {
        val client = first as ServiceClient
        val reference = second as AtomicReference<*>
        val metadata = third as AppMetadata?
        val bundle = fourth as Bundle?
        synchronized(reference) {
            // The whole request runs while holding the reference's monitor, because notifyAll
            // below may only be called by the thread that holds it.
            try {
                val service = client.service
                if (service == null) {
                    val log = (client.owner as MeasurementHost).logger
                    MeasurementHost.checkComponent(log)
                    log.error.write("Failed to request trigger URIs; not connected to service")
                } else {
                    // The request is sent only when the client has a service; otherwise the job
                    // just logs and returns.
                    service.requestTriggerUris(metadata, bundle, TriggerUrisCallback(client, reference))
                    // Called only after the request was handed to the service without an
                    // exception.
                    client.markServiceUsed()
                }
            } catch (e: RemoteException) {
                // On a remote failure, waiters on the reference are woken through notifyAll, so
                // they can stop waiting and carry on without a result.
                val log = (client.owner as MeasurementHost).logger
                MeasurementHost.checkComponent(log)
                log.error.writeWith(e, "Failed to request trigger URIs; remote exception")
                (reference as java.lang.Object).notifyAll()
            }
        }
    }

    /**
     * Used for kind 11. It has the same shape as requestTriggerUris, with the batch query in
     * fourth and an UploadBatchesCallback given the shared reference.
     */
    private fun requestUploadBatches() {
        val client = first as ServiceClient
        val reference = second as AtomicReference<*>
        val metadata = third as AppMetadata?
        val query = fourth as UploadBatchQuery?
        synchronized(reference) {
            try {
                val service = client.service
                if (service == null) {
                    val log = (client.owner as MeasurementHost).logger
                    MeasurementHost.checkComponent(log)
                    log.error.write("[sgtm] Failed to get upload batches; not connected to service")
                } else {
                    service.requestUploadBatches(metadata, query, UploadBatchesCallback(client, reference))
                    client.markServiceUsed()
                }
            } catch (e: RemoteException) {
                val log = (client.owner as MeasurementHost).logger
                MeasurementHost.checkComponent(log)
                log.error.writeWith(e, "[sgtm] Failed to get upload batches; remote exception")
                (reference as java.lang.Object).notifyAll()
            }
        }
    }

    /**
     * Used for kind 17. It flushes and releases the track, then does its follow-up work in
     * finally, so the steps there run even when flush or release throws.
     */
    private fun releaseAudioTrack() {
        val track = first as AudioTrack
        val listener = second as Lq?
        val handler = third as Handler?
        val config = fourth as AudioSinkConfig?
        try {
            // flush comes before release so that anything still queued in the track is dropped,
            // not played, before its resources go.
            track.flush()
            track.release()
        } finally {
            // A non-null listener requires a non-null handler here. The notification is posted
            // only while the handler's looper thread is still alive, because posting to a dead
            // looper would not deliver it.
            if (listener != null && handler!!.looper.thread.isAlive) {
                handler.post(lm(listener, 15, config))
            }
            // A static count is lowered under a static lock. When the last release brings it to
            // zero, the shared object it guards is shut down and set to null.
            synchronized(kE.Z) {
                if (--kE.b0 == 0) {
                    kE.a0.shutdown()
                    kE.a0 = null
                }
            }
        }
    }

    /**
     * Used for kind 21. It loads an interstitial for the given ad unit, and an
     * IllegalStateException from the load is passed to a reporter with a label, not thrown.
     */
    private fun loadAdManagerInterstitial() {
        val wrapper = first as ContextWrapper
        val adUnitId = second as String?
        val request: AdLoadRequest = third as ManagerAdLoadRequest
        val callback = fourth as LoadCallback?
        try {
            v9(wrapper, adUnitId).f(request.params, callback)
        } catch (e: IllegalStateException) {
            rb.a(wrapper).c("AdManagerInterstitialAd.load", e)
        }
    }

    /**
     * Used for kind 22. It builds an AppOpenLoader with the constant 3 and starts it; the final
     * else branch does the same with 1 and a different callback type.
     */
    private fun loadAppOpenAd() {
        val application = first as Application
        val adUnitId = second as String?
        val request = third as AdLoadRequest
        val callback = fourth as FallbackInterstitialCallback?
        try {
            AppOpenLoader(application, adUnitId, request.params, 3, callback).load()
        } catch (e: IllegalStateException) {
            rb.a(application).c("AppOpenAd.load", e)
        }
    }

    /**
     * Every branch reads only the slots its constructor filled. A branch that returns early leaves
     * the rest of that branch undone, and no other branch runs.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // Kind 0 saves progress for a running work item. first holds the work spec UUID,
                // second the progress data, third the future to settle, and fourth the registry
                // that owns the database.
                val updateFuture = third as SettableFuture<Void?>
                val workSpecId = first as UUID
                val id = workSpecId.toString()
                Logger.get()
                val tag = Logger.tagWithPrefix("WorkProgressUpdater")
                Objects.toString(workSpecId)
                val progress = second as Data
                Objects.toString(progress)
                // The registry is the kind 5 TaggedHolder built on the database.
                val registry = fourth as TaggedHolder
                val workDatabase = registry.payload as WorkDatabase
                // The outer transaction covers both the lookup and the insert, so the progress row
                // is written only against a spec read in the same transaction.
                workDatabase.beginTransaction()
                try {
                    // A missing spec means the worker already finished. The exception thrown here
                    // is caught below and fails the future with this message.
                    val workSpec = workDatabase.workSpecDao().getWorkSpec(id)
                    if (workSpec == null) {
                        throw IllegalStateException("Calls to setProgressAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.")
                    }
                    // Progress is stored only while the spec is RUNNING; in any other state
                    // nothing is written, but the future still completes successfully.
                    if (workSpec.state == WorkInfo.State.RUNNING) {
                        val workProgress = WorkProgress(id, progress)
                        workDatabase.workProgressDao().insert(workProgress)
                    } else {
                        Logger.get()
                    }
                    // The future is completed before the outer transaction is marked successful,
                    // so a caller may see success before endTransaction commits.
                    updateFuture.set(null)
                    workDatabase.setTransactionSuccessful()
                } catch (error: Throwable) {
                    // Any Throwable, including the missing-spec exception, is logged and sent to
                    // the future; endTransaction then runs without a success mark, so the work is
                    // rolled back.
                    Logger.get().error(tag, "Error updating Worker progress", error)
                    updateFuture.setException(error)
                } finally {
                    workDatabase.endTransaction()
                }
            }
            // Kind 1 loads an interstitial ad; like the other ad branches, it reports an
            // IllegalStateException under a label instead of letting it escape run().
            1 -> {
                val context = first as Context
                val adUnitId = second as String?
                val request = third as AdLoadRequest
                val loadCallback = fourth as LoadCallback?
                try {
                    v9(context, adUnitId).f(request.params, loadCallback)
                } catch (error: IllegalStateException) {
                    rb.a(context).c("InterstitialAd.load", error)
                }
            }
            // Kind 2 initializes a mediation adapter only if its name is not yet recorded in the
            // registry and the initializer has not been stopped.
            2 -> {
                val initializer = first as AdapterInitializer
                val adapterName = second as String?
                val adapter = third as MediationAdapter
                val listener = fourth as Mc?
                val registry = initializer.registry
                registry.load()
                // The membership test holds the registry's lock, so it sees a consistent set of
                // names; the initialize call itself runs outside that lock.
                val contains = synchronized(registry.lock) {
                    registry.names.contains(adapterName)
                }
                if (!contains && !initializer.isStopped()) {
                    val context = initializer.context
                    adapter.initialize(ObjectHandle(context), listener, null)
                }
            }
            3 -> {
                // Kind 3 passes the same source to the propagator twice, once with the deque from
                // third labelled "to" and once with the deque from fourth labelled "of".
                val listPropagator = first as ListPropagator
                val source = second as wk?
                listPropagator.propagate(source, third as ArrayDeque<*>?, "to")
                listPropagator.propagate(source, fourth as ArrayDeque<*>?, "of")
            }
            // Kind 4 gathers queued upload batches for an app and hands them to a receiver in one
            // call. It must run on the measurement worker thread after the engine has started and
            // is ready.
            4 -> {
                val receiver = fourth as UploadBatchesReceiver
                val engine = (first as MeasurementBinder).engine
                engine.checkStarted()
                engine.getScheduler().assertWorkerThread()
                engine.checkReady()
                val store = engine.store
                MeasurementEngine.checkComponent(store)
                // Caps how many rows the store returns. The cap is a flag value read at run time,
                // so changing the flag changes the batch size without touching this code.
                val limit = MeasurementFlags.UPLOAD_BATCH_LIMIT.get(null) as Int
                val query = third as UploadBatchQuery?
                val appId = second as String?
                val batches = store.queryUploadBatches(appId, query, limit)
                // Only batches that pass every check below are added here; the others are skipped
                // one at a time, and the loop carries on with the next batch.
                val uploads = ArrayList<UploadBatch>()
                for (item in batches) {
                    val batch = item as QueuedBatch
                    // A destination in backoff skips the batch but keeps it in the store, so it
                    // can be offered again on a later run.
                    val ready = engine.isDestinationReady(appId, batch.url)
                    val rowId = batch.rowId
                    if (!ready) {
                        engine.getLog().verbose.writeWithThree("[sgtm] batch skipped due to destination in backoff. appId, rowId, url", appId, rowId, batch.url)
                        continue
                    }
                    val retries = batch.retryCount
                    // A batch with no retries is always sent; only batches that were tried before
                    // go through the retry timing check.
                    if (retries > 0) {
                        val maxRetries = MeasurementFlags.UPLOAD_MAX_RETRIES.get(null) as Int
                        val lastUpload = batch.lastUploadMillis
                        var due = false
                        // Once retries goes past the maximum, due stays false and the batch is
                        // skipped on every run. Example: with a base of 1000 ms, the third retry
                        // waits 1000 × 2² = 4000 ms after lastUploadMillis, unless the cap is
                        // lower.
                        if (retries <= maxRetries) {
                            // Exponential backoff, capped at the maximum retry delay.
                            val delay = Math.min(
                                (MeasurementFlags.UPLOAD_RETRY_BASE_MILLIS.get(null) as Long) * (1L shl (retries - 1)),
                                MeasurementFlags.UPLOAD_RETRY_MAX_MILLIS.get(null) as Long
                            )
                            engine.getClock()
                            // getClock() is called, but the current time comes from
                            // System.currentTimeMillis directly.
                            due = System.currentTimeMillis() >= delay + lastUpload
                        }
                        if (!due) {
                            engine.getLog().verbose.writeWithThree("[sgtm] batch skipped waiting for next retry. appId, rowId, lastUploadMillis", appId, rowId, lastUpload)
                            continue
                        }
                    }
                    // Header entries are copied into a Bundle as strings, since that is the form
                    // UploadBatch takes them in.
                    val bundle = Bundle()
                    for (entry in batch.headers.entries) {
                        bundle.putString(entry.key as String?, entry.value as String?)
                    }
                    val payload = batch.payload.a()
                    val uploadType = batch.uploadType
                    val url = batch.url
                    val creationTimestamp = batch.creationTimestamp
                    // The empty last argument is the debug text; it is filled in below only when
                    // verbose logging is on.
                    val upload = UploadBatch(batch.rowId, payload, url, bundle, uploadType.value, creationTimestamp, "")
                    var skipStorage = false
                    lateinit var builder: f2_2
                    try {
                        // The stored payload is parsed back into a builder, so each entry can be
                        // rewritten before the batch is sent.
                        builder = EventParser.mergeFrom(h1_2.w(), upload.data) as g1_2
                        var index = 0
                        // Each entry at an index is rebuilt with the current time passed in and
                        // written back at the same index, so the order of the entries is kept.
                        while (index < (builder.I as h1_2).q()) {
                            val entryBuilder: f2_2 = (builder.I as h1_2).r(index).i() as i1_2
                            engine.getClock()
                            val now = System.currentTimeMillis()
                            entryBuilder.b()
                            (entryBuilder.I as j1).f0(now)
                            builder.b()
                            (builder.I as h1_2).y(index, entryBuilder.e() as j1)
                            index++
                        }
                    } catch (e: p2_2) {
                        // A parse failure marks this batch alone as unusable; the loop then logs a
                        // warning for it and moves on without adding it.
                        skipStorage = true
                    }
                    if (!skipStorage) {
                        try {
                            // The upload's data is replaced with the re-serialized payload, so the
                            // receiver gets the rewritten entries and not the stored bytes.
                            upload.data = (builder.e() as h1_2).a()
                            // Level 2 is Log.VERBOSE. A readable description is built only when
                            // that level is enabled for the engine's tag, because describing the
                            // payload costs work.
                            if (Log.isLoggable(engine.getLog().getLogTag(), 2)) {
                                val parser = engine.parser
                                MeasurementEngine.checkComponent(parser)
                                upload.debugText = parser.describe(builder.e() as h1_2)
                            }
                        } catch (e: p2_2) {
                            skipStorage = true
                        }
                    }
                    if (!skipStorage) {
                        uploads.add(upload)
                        continue
                    }
                    engine.getLog().warn.writeWith(appId, "Failed to parse queued batch. appId")
                }
                // The list may be empty when every batch was skipped; the receiver is still
                // called, so the client always gets an answer.
                val uploadList = UploadBatchList(uploads)
                try {
                    // A RemoteException from the receiver is logged; the batches are not put back
                    // or retried here.
                    receiver.onUploadBatches(uploadList)
                    engine.getLog().verbose.writeWithTwo(appId, uploads.size, "[sgtm] Sending queued upload batches to client. appId, count")
                } catch (remoteException: RemoteException) {
                    engine.getLog().error.writeWithTwo(appId, remoteException, "[sgtm] Failed to return upload batches for app")
                }
            }
            // Kind 5 bundles an event through the remote service, but only after a Play Services
            // availability check on the client's context.
            5 -> {
                val client = (fourth as AppMeasurementDynamiteService).H.getServiceClient()
                client.assertWorkerThread()
                client.assertInitialized()
                val host = client.owner as MeasurementHost
                val utils = host.utils
                MeasurementHost.checkNotNull(utils)
                // The number is the version handed to the availability check; any status other
                // than 0 is treated as unavailable.
                val status = PlayServicesCheck.shared.availabilityStatus((utils.owner as MeasurementHost).context, 12451000)
                val callback = first as L_2?
                if (status != 0) {
                    val log = host.logger
                    MeasurementHost.checkComponent(log)
                    // When the service is unavailable, the callback gets an empty byte array at
                    // once, so the caller is not left without a reply.
                    log.warn.write("Not bundling data. Service unavailable or out of date")
                    val fallbackUtils = host.utils
                    MeasurementHost.checkNotNull(fallbackUtils)
                    fallbackUtils.sendBytes(callback, ByteArray(0))
                } else {
                    // The kind 9 job built below gets the client as owner, which the first
                    // constructor stores in fourth. The event, app id and callback land in first,
                    // second and third, which is the layout kind 9 reads.
                    val event = second as EventParcel?
                    val appId = third as String?
                    client.runWhenConnected(AnimatorUpdater(client, event, appId, callback, 9))
                }
            }
            // Kind 6 saves, or clears, an app's default event parameters, and may then apply them
            // to events already logged since the app's start timestamp.
            6 -> {
                val engine = (first as MeasurementBinder).engine
                // The delete path is taken only when the bundle is empty and this flag is on; an
                // empty bundle with the flag off is saved as an empty parameter row.
                val enabled = engine.getConfig().isEnabled(null, MeasurementFlags.CLEAR_EMPTY_DEFAULT_PARAMS)
                val bundle = second as Bundle
                val empty = bundle.isEmpty
                val appId = third as String?
                if (empty && enabled) {
                    // Both paths assert the worker thread and initialization on the store before
                    // using its database.
                    val store = engine.store
                    MeasurementEngine.checkComponent(store)
                    store.assertWorkerThread()
                    store.assertInitialized()
                    try {
                        // A failed delete is logged and the branch ends; there is no backfill
                        // after clearing.
                        store.getDatabase().execSQL("delete from default_event_params where app_id=?", arrayOf(appId))
                    } catch (e: SQLiteException) {
                        val log = (store.owner as MeasurementHost).logger
                        MeasurementHost.checkComponent(log)
                        log.error.writeWith(e, "Error clearing default event params")
                    }
                } else {
                    val store = engine.store
                    MeasurementEngine.checkComponent(store)
                    store.assertWorkerThread()
                    store.assertInitialized()
                    val host = store.owner as MeasurementHost
                    // The bundle is wrapped in an event record named "dep" with zero timestamps,
                    // only so the parser can turn it into bytes for the parameters column.
                    val record = EventRecord(host, "", appId, "dep", 0L, 0L, bundle)
                    val parser = store.engine.parser
                    MeasurementEngine.checkComponent(parser)
                    val data = parser.toProto(record).a()
                    val log = (store.owner as MeasurementHost).logger
                    MeasurementHost.checkComponent(log)
                    val size = data.size
                    log.verbose.writeWithTwo(appId, size, "Saving default event parameters, appId, data size")
                    val rowValues = ContentValues()
                    rowValues.put("app_id", appId)
                    rowValues.put("parameters", data)
                    try {
                        // Conflict algorithm 5 is SQLiteDatabase.CONFLICT_REPLACE, so an existing
                        // row for the app is replaced; a return of -1 means the insert failed.
                        if (store.getDatabase().insertWithOnConflict("default_event_params", null, rowValues, 5) == -1L) {
                            MeasurementHost.checkComponent(log)
                            log.error.writeWith(MeasurementLog.safeAppId(appId), "Failed to insert default event parameters (got -1). appId")
                        }
                    } catch (e: SQLiteException) {
                        MeasurementHost.checkComponent(log)
                        val loggedAppId = MeasurementLog.safeAppId(appId)
                        log.error.writeWithTwo(loggedAppId, e, "Error storing default event parameters. appId")
                    }
                    // The backfill check below runs even if storing the parameters failed, because
                    // that failure is only logged.
                    val backfillStore = engine.store
                    MeasurementEngine.checkComponent(backfillStore)
                    val args = arrayOfNulls<String>(2)
                    args[0] = appId
                    // The app's start timestamp bounds the backfill: only raw events at or after
                    // it are counted.
                    val since = (fourth as AppMetadata).startTimestamp
                    try {
                        args[1] = since.toString()
                        // The escape '!' makes '!_' a literal underscore, so the two queries count
                        // names that do not, and that do, start with '_'. The branch returns if
                        // any name without '_' exists, or if no '_' name exists. Example: only
                        // "_x" rows present means 0 and 1, so the defaults are applied.
                        if (backfillStore.queryLong("select count(*) from raw_events where app_id=? and timestamp >= ? and name not like '!_%' escape '!' limit 1;", args, 0L) > 0L
                            || backfillStore.queryLong("select count(*) from raw_events where app_id=? and timestamp >= ? and name like '!_%' escape '!' limit 1;", arrayOf(appId, since.toString()), 0L) <= 0L
                        ) {
                            // return exits run() entirely; that is safe only because the backfill
                            // is the last step of this branch.
                            return
                        }
                    } catch (e: SQLiteException) {
                        val backfillLog = (backfillStore.owner as MeasurementHost).logger
                        MeasurementHost.checkComponent(backfillLog)
                        backfillLog.error.writeWith(e, "Error checking backfill conditions")
                        return
                    }
                    val targetStore = engine.store
                    MeasurementEngine.checkComponent(targetStore)
                    // Reached only when the backfill conditions hold; the stored parameters are
                    // applied from since onward.
                    targetStore.applyDefaultParams(appId, since, null, bundle)
                }
            }
            // Kind 7 builds app metadata on the worker thread and queues a ServiceRequestTask that
            // runs once the client is connected.
            7 -> {
                val client = ((fourth as MeasurementFacade).owner as MeasurementHost).getServiceClient()
                client.assertWorkerThread()
                client.assertInitialized()
                // The metadata is built here, before queuing, so the queued task uses the metadata
                // as it stood when this job ran.
                val metadata = client.buildAppMetadata(false)
                val reference = first as AtomicReference<*>?
                val name = second as String?
                val value = third as String?
                client.runWhenConnected(ServiceRequestTask(client, reference, name, value, metadata, 2))
            }
            // Kind 8 follows the same steps as kind 7, but passes a callback instead of a shared
            // reference and uses ServiceRequestTask kind 3.
            8 -> {
                val client = (fourth as AppMeasurementDynamiteService).H.getServiceClient()
                client.assertWorkerThread()
                client.assertInitialized()
                val metadata = client.buildAppMetadata(false)
                val value = third as String?
                val callback = first as L_2?
                val name = second as String?
                client.runWhenConnected(ServiceRequestTask(client, name, value, metadata, callback, 3))
            }
            // Kind 9 is queued by kind 5 through runWhenConnected; it asks the connected service
            // to bundle the event for the given app id.
            9 -> {
                val callback = third as L_2?
                val client = fourth as ServiceClient
                // bytes stays null unless bundleEvent returns, so on either failure path the value
                // sent in finally is null.
                var bytes: ByteArray? = null
                try {
                    val service = client.service
                    if (service != null) {
                        // markServiceUsed runs only after a successful call, the same rule as the
                        // two request helpers above.
                        bytes = service.bundleEvent(first as EventParcel?, second as String?)
                        client.markServiceUsed()
                    } else {
                        val log = (client.owner as MeasurementHost).logger
                        MeasurementHost.checkComponent(log)
                        log.error.write("Discarding data. Failed to send event to service to bundle")
                    }
                } catch (remoteException: RemoteException) {
                    val log = (client.owner as MeasurementHost).logger
                    MeasurementHost.checkComponent(log)
                    log.error.writeWith(remoteException, "Failed to send event to the service to bundle")
                } finally {
                    // The caller always receives a reply, empty when bundling did not succeed.
                    val utils = (client.owner as MeasurementHost).utils
                    MeasurementHost.checkNotNull(utils)
                    utils.sendBytes(callback, bytes)
                }
            }
            10 -> requestTriggerUris()
            11 -> requestUploadBatches()
            // Kind 12 logs an automatic event. The name comes from second and the parameters from
            // third, timed with the current wall-clock time.
            12 -> {
                val engine = (fourth as EngineHolder).engine as MeasurementEngine
                val utils = engine.getUtils()
                engine.getClock()
                val eventTime = System.currentTimeMillis()
                val event = utils.createEvent(second as String?, third as Bundle?, "auto", eventTime, false)
                Checks.checkNotNull(event)
                // first travels separately to logEvent; the event itself is built only from the
                // name, parameters, the "auto" origin and the time.
                engine.logEvent(event, first as String?)
            }
            // Kind 13 loads a rewarded ad and kind 14 a rewarded interstitial, each with the same
            // error handling as the other ad branches.
            13 -> {
                val context = first as Context
                val adUnitId = second as String?
                val request = third as AdLoadRequest
                val loadCallback = fourth as LoadCallback?
                try {
                    hc(context, adUnitId).c(request.params, loadCallback)
                } catch (e: IllegalStateException) {
                    rb.a(context).c("RewardedAd.load", e)
                }
            }
            14 -> {
                val context = first as Context
                val adUnitId = second as String?
                val request = third as AdLoadRequest
                val loadCallback = fourth as LoadCallback?
                try {
                    nc(context, adUnitId).c(request.params, loadCallback)
                } catch (e: IllegalStateException) {
                    rb.a(context).c("RewardedInterstitialAd.load", e)
                }
            }
            // Kind 15 fetches a cache entry through a bound service, then either completes result
            // with a readable stream or fails it and releases the fetcher's channel.
            15 -> {
                val fetcher = first as cq
                val connection = second as J5_2
                val result: ad = fourth as M5_2
                // The try is used as an expression: both success paths return from run(), so error
                // is assigned only by the two catch clauses.
                val error: Exception = try {
                    val service: BinderProxy = connection.u() as L5_2
                    val secure = connection.E()
                    val request = third as K5_2?
                    val response: I5_2
                    // The secure flag chooses transaction code 2 or 1; apart from that, both paths
                    // build, send and decode the request the same way.
                    if (secure) {
                        val parcel = service.obtainRequest()
                        Z4_2.c(parcel, request)
                        val reply = service.transact(parcel, 2)
                        response = Z4_2.a(reply, I5_2.CREATOR) as I5_2
                        reply.recycle()
                    } else {
                        val parcel = service.obtainRequest()
                        Z4_2.c(parcel, request)
                        val reply = service.transact(parcel, 1)
                        response = Z4_2.a(reply, I5_2.CREATOR) as I5_2
                        reply.recycle()
                    }
                    // A response without contents fails the result without throwing, and the
                    // channel is released here because the failure code below is skipped.
                    if (!response.n()) {
                        result.b(RuntimeException("No entry contents."))
                        CacheChannel.release(fetcher.K as CacheChannel?)
                        return
                    }
                    val stream = response.l()
                    // One byte is read ahead to prove the stream is not empty; -1 throws an
                    // IOException, which the catch below turns into a normal failure.
                    val input = O5_2(fetcher, stream)
                    val firstByte = input.read()
                    if (firstByte == -1) {
                        throw IOException("Unable to read from cache.")
                    }
                    // The byte read ahead is pushed back, so the consumer of the result still
                    // reads the stream from its first byte.
                    input.unread(firstByte)
                    val m = response.m()
                    val p = response.p()
                    val k = response.k()
                    val o = response.o()
                    result.a(P5_2(input, m, p, k, o))
                    return
                } catch (e: IOException) {
                    e
                } catch (remoteException: RemoteException) {
                    remoteException
                }
                // Reached only from an IOException or RemoteException. The result is failed with
                // that exception and the fetcher's channel is released, as in the no-contents
                // case.
                Logger1.warn("Unable to obtain a cache service instance.", error)
                result.b(error)
                CacheChannel.release(fetcher.K as CacheChannel?)
            }
            // Kind 16 reads the slot's value, ignores it, and passes the other three arguments to
            // a single static call.
            16 -> {
                (first as SessionSlot).value
                `in`.c(second as Rp?, third as Kp?, fourth as sm?)
            }
            // Kind 17 releases an audio track through releaseAudioTrack, which runs the listener
            // and shared-count cleanup in finally.
            17 -> releaseAudioTrack()
            // Kind 18 prepares a cast route transfer. fourth is a completer that is either
            // completed at once, when no preparation is needed, or stored on the manager for
            // later.
            18 -> {
                val manager = (first as n_2).a
                val callbacks = manager.b
                // Callbacks are copied into a new HashSet before checking and before iterating, so
                // changes to the manager's set during notification do not disturb this loop.
                val empty = HashSet(callbacks).isEmpty()
                val log = r_2.i
                val completer = fourth as ResultCompleter
                if (empty) {
                    log.debug("No need to prepare transfer without any callback")
                    completer.complete(null)
                } else if ((second as Route).playbackType != 1) {
                    log.debug("No need to prepare transfer when transferring from local")
                    completer.complete(null)
                } else {
                    // Without a connected session there is nothing to move, so the completer is
                    // completed with null, the same as the other early exits.
                    val session = manager.a()
                    if (session != null && session.isConnected()) {
                        log.debug("Prepare route transfer for changing endpoint")
                        val target = third as Route
                        // Transfer type: 1 when the target's playback type is 0, which also
                        // records a usage event; 3 when the target's extras hold no CastDevice;
                        // otherwise 2.
                        val transferType = if (target.playbackType == 0) {
                            A0_2.a(a0_2.CAST_TRANSFER_TO_LOCAL_USED)
                            1
                        } else if (CastDevice.getFromBundle(target.extras) == null) {
                            3
                        } else {
                            2
                        }
                        // The type and completer are stored on the manager before the callbacks
                        // are notified, so the loop below reads the type back from manager.e.
                        manager.e = transferType
                        manager.g = completer
                        log.debug("notify transferring with type = %d", transferType)
                        for (entry in HashSet(callbacks)) {
                            val callback = entry as V_2
                            val type = manager.e
                            // The value of callback.a picks one of two notification branches, and
                            // each one passes along the same transfer type.
                            when (callback.a) {
                                0 -> {
                                    X_2.j.a("onTransferring with type = %d", type)
                                    val reporter = callback.b as X_2
                                    reporter.i = true
                                    reporter.c()
                                    val key = reporter.g
                                    val eventBuilder = reporter.c.b(key)
                                    val transferEvent = k0_2.m(eventBuilder.d())
                                    transferEvent.c()
                                    k0_2.v(transferEvent.I as k0_2, type)
                                    eventBuilder.e(transferEvent.a() as k0_2)
                                    val proto = eventBuilder.a() as p0_2
                                    reporter.a.a(proto, 230)
                                }
                                else -> {
                                    val config = ModeConfig(10, 9)
                                    val listener = callback.b as jy
                                    config.enabled = (listener.I as c_2).K == 2
                                    jy.f(listener, R2_2(config))
                                    val queue = listener.g()
                                    val payload = x5_2(type, 9)
                                    val pending = a_2(payload)
                                    pending.c = queue.h
                                    queue.c.add(pending)
                                }
                            }
                        }
                        // Cleared before the pending task is created, so any earlier value on the
                        // manager is not reused for this transfer.
                        manager.h = null
                        // This and the session calls below require the main thread; calling this
                        // from any other thread fails this check.
                        Checks.checkMainThread("Must be called from the main thread.")
                        val task: PendingTask
                        // A session without status yields a task that has already failed with
                        // CastFailure, and the listeners and timeout below are still attached.
                        if (!session.hasStatus()) {
                            task = TaskFactory.forFailure(CastFailure())
                        } else {
                            // A new TaskSource is stored on the session, and its task becomes the
                            // transfer's pending task.
                            session.pendingState = TaskSource()
                            CastMediaClient.LOG.debug("create SessionState with cached mediaInfo and mediaStatus")
                            val info = session.getMediaInfo()
                            val status = session.getMediaStatus()
                            var state: TransferState? = null
                            if (info != null && status != null) {
                                val position = session.getApproximatePosition()
                                val queue = status.queue
                                val rate = status.playbackRate
                                // A rate above 2.0 or below 0.5 throws out of run() before any
                                // state is set. For example 2.5 throws, while 1.0 passes.
                                if (java.lang.Double.compare(rate, 2.0) > 0 || java.lang.Double.compare(rate, 0.5) < 0) {
                                    throw IllegalArgumentException("playbackRate must be between PLAYBACK_RATE_MIN and PLAYBACK_RATE_MAX")
                                }
                                val trackIds = status.activeTrackIds
                                val customData = status.customData
                                // The load request is built from the cached media info and status
                                // at the current approximate position, so playback can resume
                                // where it is.
                                val request = LoadRequest(info, queue, true, position, rate, trackIds, customData, null, null, null, null, 0L)
                                state = TransferState(request, null)
                            }
                            // Missing media info or status leaves state null, so the pending task
                            // fails with CastFailure instead of carrying a TransferState.
                            if (state != null) {
                                session.pendingState.setResult(state)
                            } else {
                                session.pendingState.setException(CastFailure())
                            }
                            task = session.pendingState.task
                        }
                        // Two separate listener objects are attached, one run on the main executor
                        // and one added without an executor.
                        val listener = p_2(manager)
                        task.addExecutorListener(TaskRunners.MAIN, listener)
                        task.addListener(p_2(manager))
                        val handler = manager.c
                        Checks.checkNotNull(handler)
                        val timeout = manager.d
                        Checks.checkNotNull(timeout)
                        // The manager's runnable is posted with a 10000 ms delay; both handler and
                        // runnable must already be set, or the checks above throw.
                        handler.postDelayed(timeout, 10000L)
                    } else {
                        log.debug("No need to prepare transfer when there is no media session")
                        completer.complete(null)
                    }
                }
            }
            // Kind 19 is a one-shot cleanup: the shared flag makes only the first run remove the
            // layout listener and the pending poll callback.
            19 -> {
                val done = first as Ref.BooleanRef
                // The flag is set before the cleanup work, so a second run of this job, or of
                // another job sharing the flag, does nothing.
                if (!done.element) {
                    done.element = true
                    // Both references must be assigned before this runs; an unset one raises an
                    // uninitialized-property exception instead of skipping the cleanup.
                    val listener = (third as Ref.ObjectRef<*>).element
                    if (listener == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("listener")
                        throw NullPointerException()
                    }
                    val changeListener = listener as LayoutChangeListener
                    (second as LayoutOwner).removeOnLayoutChangeListener(changeListener)
                    val handler = MainThread.mainHandler()
                    val poll = (fourth as Ref.ObjectRef<*>).element
                    if (poll == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("poll")
                        throw NullPointerException()
                    }
                    handler.removeCallbacks(poll as Runnable)
                }
            }
            // Kind 20 closes the current cascading entry's menu, if there is one, then runs the
            // chosen item's action when it is enabled and has a submenu.
            20 -> {
                val entry = first as CascadingEntry?
                if (entry != null) {
                    // closeImmediately is set to true only around the close call and then set back
                    // to false, so only this close is affected.
                    val host = fourth as PopupHost
                    (host.popup as CascadingPopup).closeImmediately = true
                    entry.menu.close(false)
                    (host.popup as CascadingPopup).closeImmediately = false
                }
                val item = second as MenuItemImpl
                // The action is run with flag 4 only for enabled items that have a submenu; other
                // items are ignored after the menu closes.
                if (item.isEnabled && item.hasSubMenu()) {
                    (third as MenuBuilder).performItemAction(item, null, 4)
                }
            }
            // Kinds 21 and 22 call helper methods that keep these two ad loads apart from the
            // inline branches.
            21 -> loadAdManagerInterstitial()
            22 -> loadAppOpenAd()
            else -> {
                // This is the fallback for any kind not listed above. It starts an app-open load
                // with the constant 1 and a callback typed as fl.
                val context = first as Context
                val adUnitId = second as String?
                val request = third as AdLoadRequest
                val loadCallback = fourth as fl?
                try {
                    val params: AdRequestParcel = request.params
                    // The load runs inside try, so an IllegalStateException is reported under
                    // "AppOpenAd.load" and not thrown out of run().
                    AppOpenLoader(context, adUnitId, params, 1, loadCallback).load()
                } catch (error: IllegalStateException) {
                    rb.a(context).c("AppOpenAd.load", error)
                }
            }
        }
    }
}
