/*
 * Runs as a WorkManager coroutine job that turns the JSON object stored under the "data" input key
 * into a string map and hands it to NotificationImageRender on the IO dispatcher. Whatever the
 * outcome, it then calls PushManager.clearNotificationImage with an intent built from the same
 * input.
 */
package com.garvenix.orgs.notifications

import android.content.Context
import android.content.Intent
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.notifications.run as renderNotificationImage
import app.notifications.PushManager
import java.util.concurrent.CancellationException

class NotificationImageWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        return try {
            val json = inputData.getString("data")
            if (json != null) {
                val obj = JSONObject(json)
                // Only top-level keys are flattened, and optString turns nested objects or numbers
                // into their string form, so {"a":1} gives a to "1".
                val data = obj.keys().asSequence().associateWith { obj.optString(it) }
                withContext(Dispatchers.IO) {
                    renderNotificationImage(this@NotificationImageWorker, LinkedHashMap(data))
                }
            }
            Result.success()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.success()
        } finally {
            // Runs after success, failure or cancellation; the id extra carries the input's "id"
            // (-1 when missing), and a missing nonce becomes an empty string.
            val intent =
                Intent().putExtra("sd_notification_render_id_v2", inputData.getInt("id", -1))
                    .putExtra("sd_notification_render_v2", inputData.getString("nonce") ?: "")
            PushManager.clearNotificationImage(intent)
        }
    }
}
