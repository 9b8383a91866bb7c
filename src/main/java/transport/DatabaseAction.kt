/*
 * Runs one of several storage tasks, with `kind` choosing the branch and `source` cast to whatever
 * that branch needs. `create` builds a database helper that requires a database name. `execute`
 * either clears dropped-event records and stamps the upload time, or reschedules every event
 * context the store returns. `onSuccess` forwards a result to one of two callbacks, and
 * `onFailure` records the error and its time in CastSessionHelper.
 */
package transport

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import app.cast.CastSessionHelper
import app.download.CallbackDispatcher
import app.library.PosterMatchLambda
import app.task3.CompositeAdapter
import app.ui.tasks.SplitterState
import framework.DatabaseOpenHelper
import guard.GuardedAction
import runtime.EventContext
import sqlite.OpenHelper
import sqlite.OpenHelperFactory
import storage.EventStore
import tasks.FailureListener
import tasks.PendingTask
import tasks.SuccessListener
import widget.ChipGroupController

class DatabaseAction(@JvmField val kind: Int, @JvmField val source: Any?) :
    GuardedAction, OpenHelperFactory, FailureListener, SuccessListener {
    override fun create(config: ChipGroupController): OpenHelper {
        val group = config.databaseName
        val context = source as Context
        val callback = config.callback as SplitterState
        // A null or empty name throws before any helper is built.
        val group2 = group as String?
        if (group2.isNullOrEmpty()) throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        return DatabaseOpenHelper(context, group2, callback, true, true)
    }

    override fun onSuccess(result: Any?) {
        when (kind) {
            4 -> (source as CallbackDispatcher).invoke(result)
            else -> (source as PosterMatchLambda).invoke(result)
        }
    }

    override fun execute(): Any? =
        when (kind) {
            0 -> {
                val store = (source as EventUploader).metricsStore as EventStore
                val database: SQLiteDatabase = store.getDatabase()
                // Both statements share one transaction; if either throws, it is never marked
                // successful and `endTransaction` rolls it back, so cleared records and upload
                // time stay in step.
                database.beginTransaction()
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime())
                        .execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                null
            }

            else -> {
                val policy = source as ExpiryPolicy
                // The contexts are read inside a store transaction; each one is then passed to the
                // scheduler with the same arguments, 1 and false.
                val contexts = (policy.eventStore as EventStore).inTransaction(CompositeAdapter(16)) as Iterable<EventContext>
                for (context in contexts) {
                    policy.scheduler.schedule(context, 1, false)
                }
                null
            }
        }

    override fun onFailure(exception: Exception?) {
        // The shared context is cleared only when it is this exact task, checked by identity; the
        // error and its elapsed-realtime time are recorded in every case.
        if (CastSessionHelper.castContext === source as PendingTask) {
            CastSessionHelper.castContext = null
        }
        CastSessionHelper.initError = exception
        CastSessionHelper.initErrorTime = SystemClock.elapsedRealtime()
    }
}
