/*
 * Runs as a WorkManager job that sends stored push reports through PushReportManager. It asks
 * WorkManager to retry when sending returns false or throws, and rethrows cancellation.
 */
package com.garvenix.orgs.notifications

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.WorkerParameters
import app.notifications.PushReportManager
import java.util.concurrent.CancellationException

class NotificationReportWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork() =
        try {
            if (PushReportManager.sendPendingReports()) {
                Result.success()
            } else {
                Result.retry()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.retry()
        }

    companion object {
        @JvmField
        val CONSTRAINTS =
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
    }
}
