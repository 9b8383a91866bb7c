/*
 * Turns Firebase Cloud Messaging callbacks into catalog refreshes or system notifications.
 * Messages from one catalog topic yield a revision that is saved to the catalog_updates_v1
 * preferences and passed to a CatalogUpdateRunnable posted on the main handler. Any other message
 * becomes a string map that passes through duplicate, permission and channel checks before it is
 * posted as a notification. Display history shared between messages lives in SessionStore.sp: the
 * comma-separated displayed-campaign list read under PushReportManager.lock and a per-user list of
 * delivered community ids.
 */
package com.garvenix.orgs.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import app.util.Revisions
import com.bumptech.glide.Glide
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.garvenix.orgs.ui.MainActivity
import java.util.Locale
import java.util.concurrent.TimeUnit
import app.library.SessionStore
import push.CatalogUpdateRunnable
import app.notifications.RouteUtils
import app.notifications.NotificationSource
import app.notifications.PushManager
import threading.MainThread
import app.notifications.DeepLinkRouter
import push.PushParseResult
import app.notifications.PushReportManager

class PushService : FirebaseMessagingService() {

    /**
     * Everything happens in one pass. The first branch handles non-catalog messages and always
     * returns at its end. Only catalog-topic messages reach the revision handling at the bottom.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val handler = MainThread.mainHandler()
        val from = message.from
        val messageData = message.data
        // Only messages from the sd_catalog_updates_v1 topic count as catalog messages. They carry
        // a revision only when both type and app_package match; other topic messages are still
        // consumed as catalog messages, but without a revision argument.
        val parsed = if (from != "/topics/sd_catalog_updates_v1") {
            PushParseResult(false)
        } else if (messageData["type"] == "sd_catalog_update" && messageData["app_package"] == "com.garvenix.orgss") {
            PushParseResult(true, Revisions.revisionKey(messageData["content_revision"]))
        } else {
            PushParseResult(true)
        }
        if (!parsed.isCatalogTopic) {
            // The data is copied into a mutable map so that blank fields can be filled from the
            // notification payload below.
            val map = HashMap<String, String>()
            for ((k, v) in message.data) {
                map[k] = v
            }
            val notification = message.notification
            if (notification != null) {
                // Data fields take precedence: a notification title, body or image URL is used
                // only when the matching data value is missing or blank.
                if (map["title"].isNullOrBlank()) {
                    map["title"] = notification.getTitle() ?: ""
                }
                if (map["message"].isNullOrBlank()) {
                    map["message"] = notification.getBody() ?: ""
                }
                if (map["image"].isNullOrBlank()) {
                    val imageUri = notification.getImageUrl()
                    if (imageUri != null) {
                        map["image"] = imageUri.toString()
                    }
                }
            }
            // The application context is set before any PushReportManager call in this path.
            PushReportManager.appContext = this.application
            // The received event is recorded before the display filters run, so it is counted even
            // when the notification is suppressed later. It is recorded only when recipient_id is
            // missing or blank.
            if ((map["recipient_id"] ?: "").isBlank()) {
                PushReportManager.recordEvent(map["app_campaign_key"].orEmpty(), "received")
            }
            if (PushManager.shouldShowNotification(this, map)) {
                val campaignKey = map["app_campaign_key"].orEmpty()
                // A campaign key is treated as already shown only when it matches
                // campaignKeyPattern and appears in the comma-separated app_push_displayed_v1
                // list. For example, with a stored value of "a,b" and a matching key "b", the
                // message is dropped.
                if (PushReportManager.campaignKeyPattern.matches(campaignKey) && synchronized(PushReportManager.lock) {
                        (SessionStore.sp.getString("app_push_displayed_v1", null) ?: "")
                            .split(',')
                            .contains(campaignKey)
                    }) {
                    return
                }
                // A missing or blank title falls back to a string resource, while a blank body
                // suppresses the notification entirely.
                val title: String = map["title"]?.takeIf { !it.isBlank() } ?: getString(2131886160)
                val body = map["message"] ?: ""
                if (!body.isBlank()) {
                    // Below API 33 there is no runtime check. From API 33 the POST_NOTIFICATIONS
                    // check must return 0, otherwise nothing is shown.
                    if (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
                            this,
                            "android.permission.POST_NOTIFICATIONS"
                        ) == 0
                    ) {
                        // The key is trimmed and lowercased with Locale.ROOT, so " Movie " matches
                        // "movie" and maps to kc_movies_loud_v11. A missing key becomes "" and
                        // maps to kc_general_loud_v11.
                        val soundKey: String = (map["sound_key"] ?: "").trim().lowercase(Locale.ROOT)
                        var channelId = soundKey
                        when (channelId) {
                            "drama", "short_drama", "short-drama" -> channelId = "kc_drama_loud_v11"
                            "wrestling", "fight" -> channelId = "kc_wrestling_loud_v11"
                            "tv", "radio" -> channelId = "kc_tv_loud_v11"
                            "anime" -> channelId = "kc_anime_loud_v11"
                            "episode", "series", "shows", "show", "episodes" -> channelId = "kc_series_loud_v11"
                            "royal" -> channelId = "kc_royal_loud_v11"
                            "magic" -> channelId = "kc_magic_loud_v11"
                            "flash" -> channelId = "kc_flash_loud_v11"
                            "soccer", "football", "match", "sports" -> channelId = "kc_football_loud_v11"
                            "clubs", "club" -> channelId = "kc_clubs_loud_v11"
                            "news", "breaking" -> channelId = "kc_news_loud_v11"
                            "action" -> channelId = "kc_action_loud_v11"
                            "film", "movies", "movie", "films" -> channelId = "kc_movies_loud_v11"
                            "bell", "", "default", "general" -> channelId = "kc_general_loud_v11"
                            "urgent_voice" -> channelId = "kc_urgent_voice_v13"
                            "urgent_siren", "emergency", "alarm", "siren", "urgent" -> channelId = "kc_urgent_siren_v13"
                            "channel", "channels", "publishers", "publisher" -> channelId = "kc_channels_loud_v11"
                            "favorites", "favourites", "favorite", "favourite" -> channelId = "kc_favorites_loud_v11"
                            "downloads", "download" -> channelId = "kc_downloads_loud_v11"
                            "message", "chat", "messages", "ticket", "support" -> channelId = "kc_support_loud_v11"
                            "video_call", "calls", "call", "voice_call" -> channelId = "kc_chat_calls_ios_chime_v2"
                            "follow", "reply", "social", "like", "comment", "follows" -> channelId = "kc_follows_loud_v11"
                            "silent", "mute" -> channelId = "kc_silent_v11"
                            "soft" -> channelId = "kc_soft_v11"
                            "room", "watch_party", "rooms" -> channelId = "kc_watch_party_loud_v11"
                            else -> if (!PushManager.channelSpecsById.containsKey(channelId)) {
                                // Unknown keys are only used as-is when such a channel exists
                                channelId = "kc_general_loud_v11"
                            }
                        }
                        // From API 26, a channel the user set to importance 0 stops processing
                        // before any intent or image work. A channel that does not exist yet does
                        // not stop it.
                        if (Build.VERSION.SDK_INT >= 26) {
                            val manager = getSystemService("notification") as? NotificationManager
                            if (manager != null) {
                                val notificationChannel =
                                    manager.getNotificationChannel(channelId)
                                if (notificationChannel != null && notificationChannel.getImportance() == 0) {
                                    return
                                }
                            }
                        }
                        val notificationId = map["notification_id"] ?: ""
                        // A community id is kept only for comment routes whose notification_id is
                        // "n" followed by 1 to 20 digits, such as "n12345".
                        val communityId = if (map["route_type"] == "comment" && Regex(
                                "n[0-9]{1,20}"
                            ).matches(notificationId)
                        ) {
                            notificationId
                        } else null
                        // The delivered list is stored per user id, so each account keeps its own
                        // history.
                        val deliveredKey =
                            "community_delivered_" + (SessionStore.sp.getString(
                                "user_id",
                                ""
                            ) ?: "")
                        // Blank entries, such as the single "" produced by splitting an empty
                        // string, are dropped, and only the last 64 ids are kept.
                        val deliveredIds: List<String> =
                            if (communityId == null) emptyList<String>()
                            else {
                                val string = SessionStore.sp.getString(deliveredKey, null)
                                val storedIds: List<String> = (string ?: "").split(',')
                                val arrayList = ArrayList<String>()
                                val iterator = storedIds.iterator()
                                while (iterator.hasNext()) {
                                    val storedId = iterator.next()
                                    if (!storedId.isBlank()) {
                                        arrayList.add(storedId)
                                    }
                                }
                                arrayList.takeLast(64)
                            }
                        // Skip community notifications that were already shown
                        if (communityId != null && deliveredIds.contains(communityId)) {
                            return
                        }
                        // A campaign key is used only when it has the form "sdn_" plus 32
                        // lowercase hex digits.
                        val rawCampaignKey = map["app_campaign_key"] ?: ""
                        val validCampaignKey = if (Regex("sdn_[a-f0-9]{32}").matches(
                                rawCampaignKey
                            )
                        ) rawCampaignKey else null
                        // This value serves as both the PendingIntent request code and the
                        // notification id. Masking with Int.MAX_VALUE keeps it non-negative, so
                        // the same campaign or community item always maps to the same id and
                        // replaces its earlier notification. Other messages get an id from the
                        // current time in milliseconds modulo Int.MAX_VALUE.
                        val requestCode = if (validCampaignKey != null) {
                            validCampaignKey.hashCode() and Int.MAX_VALUE
                        } else {
                            if (communityId == null) {
                                ((System.currentTimeMillis() % Int.MAX_VALUE).toInt())
                            } else {
                                val communityKey =
                                    "community:" + (SessionStore.sp.getString(
                                        "user_id",
                                        ""
                                    ) ?: "") + ":" + communityId
                                communityKey.hashCode() and Int.MAX_VALUE
                            }
                        }
                        // url takes precedence over external_url, and the result is empty when
                        // both are missing or blank.
                        val action = map["url"] ?: ""
                        val action2 = if (action.isBlank()) {
                            map["external_url"] ?: ""
                        } else {
                            action
                        }
                        val pair = Pair(
                            "url",
                            action2
                        )
                        // The first non-blank value among match_channel, broadcast_channel and
                        // channel is used.
                        var matchChannel = map["match_channel"] ?: ""
                        if (matchChannel.isBlank()) {
                            matchChannel =
                                map["broadcast_channel"] ?: ""
                            if (matchChannel.isBlank()) {
                                matchChannel =
                                    map["channel"] ?: ""
                            }
                        }
                        // Copying keeps map unchanged. putAll then overwrites the url and
                        // match_channel entries with the resolved values.
                        val linkedHashMap =
                            LinkedHashMap<String, String>(
                                map
                            )
                        linkedHashMap.putAll(
                            mapOf(
                                pair,
                                Pair(
                                    "match_channel",
                                    matchChannel
                                )
                            )
                        )
                        // parseRoute may return null; in that case isExternal is false and the
                        // internal intent path is used.
                        val resolve = RouteUtils.parseRoute(linkedHashMap)
                        val isExternal =
                            resolve?.kind == NotificationSource.EXTERNAL
                        // External targets keep the payload unchanged. All others go through
                        // PushReportManager.attachTapToken.
                        val preparedPayload: Map<String, String> =
                            if (isExternal) linkedHashMap
                            else PushReportManager.attachTapToken(
                                linkedHashMap
                            )
                        val intent: Intent
                        if (isExternal) {
                            // When buildRouteIntent returns null, no notification is posted.
                            intent = DeepLinkRouter.buildRouteIntent(
                                this,
                                linkedHashMap
                            ) ?: return
                        } else {
                            // Every key in routeExtraKeys is added as an extra, with an empty
                            // string when the payload lacks it.
                            intent = Intent(this, MainActivity::class.java).apply {
                                flags = 872415232
                                for (key in DeepLinkRouter.routeExtraKeys) {
                                    putExtra(
                                        key,
                                        preparedPayload[key] ?: ""
                                    )
                                }
                                // The tap id is put into the intent data URI only when it is
                                // non-empty. A different data value makes the intent compare
                                // unequal under Intent.filterEquals.
                                val tapId =
                                    preparedPayload["sd_notification_tap_v1"]?.takeIf { it.length > 0 }
                                if (tapId != null) {
                                    data =
                                        Uri.parse(
                                            "garvenix-notification://tap/$tapId"
                                        )
                                }
                            }
                        }
                        // The flag value depends on the API level and is combined with a fixed
                        // flag.
                        val activity = PendingIntent.getActivity(
                            this,
                            requestCode,
                            intent,
                            (if (Build.VERSION.SDK_INT >= 23) 67108864 else 0) or 0x8000000
                        )
                        val mBuilder = NotificationCompat.Builder(
                            this,
                            channelId
                        )
                        mBuilder.setSmallIcon(2131231272)
                        // This resource icon is the default large icon and is replaced below if
                        // the remote image loads.
                        mBuilder.setLargeIcon(
                            BitmapFactory.decodeResource(
                                resources,
                                2131231391
                            )
                        )
                        mBuilder.setContentTitle(title)
                        mBuilder.setContentText(body)
                        // Big-text style shows the full body. A loaded image replaces it with
                        // big-picture style.
                        val bigTextStyle = NotificationCompat.BigTextStyle()
                        bigTextStyle.bigText(body)
                        mBuilder.setStyle(bigTextStyle)
                        mBuilder.setAutoCancel(true)
                        mBuilder.setContentIntent(activity)
                        mBuilder.priority = 1
                        // Below API 26 there are no channels, so the sound is set on the builder.
                        // It comes from the channel spec or DEFAULT_SOUND_RES_ID, and a resource
                        // id of 0 means no sound.
                        if (Build.VERSION.SDK_INT < 26) {
                            val channelSpec =
                                PushManager.channelSpecsById[channelId]
                            val rawResId =
                                channelSpec?.soundResId ?: PushManager.DEFAULT_SOUND_RES_ID
                            val sound = if (rawResId == 0) null
                            else Uri.parse(
                                "android.resource://$packageName/raw/${resources.getResourceEntryName(
                                    rawResId
                                )}"
                            )
                            mBuilder.setSound(sound)
                        }
                        val imageUrl = map["image"] ?: ""
                        if (!imageUrl.isBlank()) {
                            try {
                                // The image is loaded synchronously at 512x512 and waits at most 4
                                // seconds. A timeout or load error falls into the catch block.
                                val bitmap = Glide.with(
                                    this
                                ).asBitmap()
                                    .load(imageUrl)
                                    .submit(512, 512)
                                    .get(4L, TimeUnit.SECONDS)
                                if (bitmap != null) {
                                    mBuilder.setLargeIcon(bitmap)
                                    mBuilder.setStyle(
                                        NotificationCompat.BigPictureStyle().bigPicture(bitmap)
                                    )
                                }
                            } catch (th: Throwable) {
                                // The image is optional; the notification is shown without it
                            }
                        }
                        // The display conditions are checked again after the image load, which may
                        // have taken several seconds.
                        if (PushManager.shouldShowNotification(
                                this,
                                map
                            )
                        ) {
                            // Channel importance is checked again, right before notify.
                            if (Build.VERSION.SDK_INT >= 26) {
                                val manager2 =
                                    getSystemService("notification") as? NotificationManager
                                if (manager2 != null) {
                                    val notificationChannel2 =
                                        manager2.getNotificationChannel(channelId)
                                    if (notificationChannel2 != null && notificationChannel2.getImportance() == 0) {
                                        return
                                    }
                                }
                            }
                            // A failing notify call is caught. In that case neither the campaign
                            // nor the community id is recorded as displayed.
                            val failed = runCatching {
                                NotificationManagerCompat.from(this).notify(requestCode, mBuilder.build())
                            }.isFailure
                            if (!failed) {
                                PushReportManager.markDisplayed(map)
                            }
                            if (!failed && communityId != null) {
                                // communityId is not already in the list, because that case
                                // returned earlier. Appending it and keeping the last 64 means
                                // that with 64 stored ids, the oldest one is dropped.
                                val joinToString = deliveredIds.plus(communityId).takeLast(64).joinToString(",")
                                SessionStore.sp.edit().putString(deliveredKey, joinToString).apply()
                            }
                            try {
                                this.getApplicationContext()
                                ProcessLifecycleOwner.get().lifecycle.currentState.compareTo(
                                    Lifecycle.State.RESUMED
                                )
                            } catch (e2: Exception) {
                            }
                        }
                    }
                }
            }
            return
        }
        // Only catalog-topic messages reach this point. With an empty revision, nothing is stored
        // or posted.
        val revision = parsed.revision
        if (revision.isNotEmpty()) {
            val applicationContext = applicationContext
            // The pending revision is written before the runnable is posted, so it is already
            // stored when the runnable runs.
            applicationContext.getSharedPreferences(
                "catalog_updates_v1",
                0
            ).edit().putString("pending_revision", revision).apply()
            MainThread.mainHandler().post(
                CatalogUpdateRunnable(
                    applicationContext,
                    0,
                    revision
                )
            )
        }
    }

    override fun onNewToken(token: String) {
        // The new token is handed to PushManager.registerToken.
        PushManager.registerToken(this, token)
    }
}
