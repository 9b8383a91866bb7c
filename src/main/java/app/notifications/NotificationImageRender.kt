/*
 * Re-renders an already shown notification with a downloaded big picture and posts the result
 * under the same id. A nonce stored in SessionStore is checked against the worker's input before
 * the image load, which can take up to six seconds. It is checked again under PushManager.lock, so
 * a superseded notification is left alone. The replacement keeps the original's timestamp and its
 * content and delete intents, and it writes the nonce into its extras.
 */
package app.notifications

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.library.LocalizedStrings
import app.library.SessionStore
import com.bumptech.glide.Glide
import com.garvenix.orgs.R
import com.garvenix.orgs.notifications.NotificationImageWorker
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

suspend fun run(worker: NotificationImageWorker, payload: LinkedHashMap<String, String>) {
        val appContext = worker.applicationContext
        val id = worker.inputData.getInt("id", -1)
        val expected = worker.inputData.getString("nonce").orEmpty()
        // Below API 23 activeNotifications is unavailable, so nothing is attempted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        if (!PushManager.shouldShowNotification(appContext, payload)) return
        val nonceKey = "notification_image_$id"
        // Stops when the nonce stored for this id no longer equals the one this work was queued
        // with.
        if (SessionStore.sp.getString(nonceKey, null) != expected) return
        val future = Glide.with(appContext).asBitmap().load(payload["image"]).submit(512, 512)
        try {
            // A timeout or load failure throws here, and the finally block still clears the
            // request.
            val image = future.get(6, TimeUnit.SECONDS)
            synchronized(PushManager.lock) {
                // Check again under the lock before replacing the shown notification.
                if (!PushManager.shouldShowNotification(appContext, payload)) return
                if (SessionStore.sp.getString(nonceKey, null) != expected) return
                val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
                val existing = manager.activeNotifications.firstOrNull {
                    // Only the notification carrying this id and the same nonce is replaced. If it
                    // was dismissed or re-posted with another nonce, the render returns.
                    it.id == id && it.notification.extras.getString("sd_notification_render_v2") == expected
                }?.notification ?: return
                val channelId = PushManager.resolveChannelId(payload["sound_key"].orEmpty())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel = manager.getNotificationChannel(channelId)
                    // A channel switched to IMPORTANCE_NONE is not posted to.
                    if (channel?.importance == NotificationManager.IMPORTANCE_NONE) return
                }
                val builder = NotificationCompat.Builder(appContext, channelId)
                    .setSmallIcon(R.drawable.ic_stat_play)
                    // Falls back to a string resource when the title is blank.
                    .setContentTitle(payload["title"].orEmpty().ifBlank { LocalizedStrings.getString(R.string.notification_default_title) })
                    .setContentText(payload["message"].orEmpty())
                    .setLargeIcon(image)
                    .setStyle(
                        NotificationCompat.BigPictureStyle()
                            .bigPicture(image)
                    )
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setWhen(existing.`when`)
                builder.setContentIntent(existing.contentIntent)
                builder.setDeleteIntent(existing.deleteIntent)
                // This nonce is what the lookup above matches on later renders.
                builder.addExtras(Bundle().also { it.putString("sd_notification_render_v2", expected) })
                val updated = builder.build()
                try {
                    NotificationManagerCompat.from(appContext).notify(id, updated)
                } catch (_: SecurityException) {
                    return
                }
            }
        } finally {
            // Releases the Glide target after a success, a timeout or an early return.
            Glide.with(appContext).clear(future)
        }
    }
