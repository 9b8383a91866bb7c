/*
 * Maps push categories onto a fixed set of Android notification channels, creates those channels,
 * decides whether an incoming payload may be shown, and keeps Firebase Cloud Messaging topic
 * subscriptions in line with the user's in-app switches and the system notification permission.
 * initialize must run first: it stores the application context, enqueues a periodic reconcile job,
 * creates the channels on API 26 and later, sets channelsCreated, and starts one capability
 * report. syncSubscriptions then fetches the token, queues a topic refresh, and calls
 * resubscribeTopics directly only when the settings state key has changed. The shared mutable
 * state is lastStateKey, syncSequence, channelsCreated, started and appContext; coroutine work
 * runs on the IO dispatcher and is serialized by mutex.
 */
package app.notifications

import app.library.LocalizedStrings
import app.library.SessionStore
import app.storage.PrefsUtils
import com.google.firebase.messaging.FirebaseMessaging
import com.garvenix.orgs.notifications.NotificationReportWorker
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.garvenix.orgs.R

/**
 * Process-wide singleton, so its fields are shared between main-thread callers, Firebase
 * completion callbacks and coroutines launched on scope.
 */
object PushManager {
    // Raw sound resource used by every audible channel
    const val DEFAULT_SOUND_RES_ID = 2131820550

    /**
     * Every entry passes DEFAULT_SOUND_RES_ID except the silent channel, which passes 0, and
     * initialize turns 0 into a low-importance channel with no sound. The boolean argument marks
     * the channels initialize creates at IMPORTANCE_HIGH. Labels come from LocalizedStrings.get
     * once, when the object is first initialized.
     */
    val channelSpecs: List<ChannelSpec> = listOf(
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_general_loud_v11", LocalizedStrings.getString(R.string.channel_general), false),
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_movies_loud_v11", LocalizedStrings.getString(R.string.channel_movies), false),
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_series_loud_v11", LocalizedStrings.getString(R.string.channel_series), false),
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_drama_loud_v11", LocalizedStrings.getString(R.string.channel_drama), false),
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_wrestling_loud_v11", LocalizedStrings.getString(R.string.channel_wrestling), false),
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_anime_loud_v11", LocalizedStrings.getString(R.string.channel_anime), false),
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_channels_loud_v11", LocalizedStrings.getString(R.string.channel_channels), false),
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_support_loud_v11", LocalizedStrings.getString(R.string.channel_support), false),
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_follows_loud_v11", LocalizedStrings.getString(R.string.channel_follows), false),
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_tv_loud_v11", LocalizedStrings.getString(R.string.channel_tv), false),
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_football_loud_v11", LocalizedStrings.getString(R.string.channel_football), true),
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_clubs_loud_v11", LocalizedStrings.getString(R.string.channel_clubs), false),
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_downloads_loud_v11", LocalizedStrings.getString(R.string.channel_downloads), false),
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_favorites_loud_v11", LocalizedStrings.getString(R.string.channel_favorites), false),
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_watch_party_loud_v11", LocalizedStrings.getString(R.string.channel_watch_party), false),
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_chat_calls_ios_chime_v2", LocalizedStrings.getString(R.string.channel_chat_calls), true),
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_royal_loud_v11", LocalizedStrings.getString(R.string.channel_royal), true),
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_flash_loud_v11", LocalizedStrings.getString(R.string.channel_flash), true),
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_action_loud_v11", LocalizedStrings.getString(R.string.channel_action), false),
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_magic_loud_v11", LocalizedStrings.getString(R.string.channel_magic), false),
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_news_loud_v11", LocalizedStrings.getString(R.string.channel_news), true),
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_urgent_siren_v13", LocalizedStrings.getString(R.string.channel_urgent_siren), true),
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_urgent_voice_v13", LocalizedStrings.getString(R.string.channel_urgent_voice), true),
        ChannelSpec(DEFAULT_SOUND_RES_ID, "kc_soft_v11", LocalizedStrings.getString(R.string.channel_soft), false),
        ChannelSpec(0, "kc_silent_v11", LocalizedStrings.getString(R.string.channel_silent), false)
    )
    /**
     * Used by the fallback in resolveChannelId, so a payload may name a channel id directly:
     * "kc_soft_v11" resolves to itself.
     */
    internal val channelSpecsById: Map<String, ChannelSpec> = channelSpecs.associateBy { it.channelId }

    /**
     * Each constant must equal an id in channelSpecs exactly. Otherwise resolveChannelId could
     * return an id for which initialize never created a channel.
     */
    const val CHANNEL_GENERAL = "kc_general_loud_v11"
    const val CHANNEL_MOVIES = "kc_movies_loud_v11"
    const val CHANNEL_SERIES = "kc_series_loud_v11"
    const val CHANNEL_DRAMA = "kc_drama_loud_v11"
    const val CHANNEL_WRESTLING = "kc_wrestling_loud_v11"
    const val CHANNEL_ANIME = "kc_anime_loud_v11"
    const val CHANNEL_CHANNELS = "kc_channels_loud_v11"
    const val CHANNEL_SUPPORT = "kc_support_loud_v11"
    const val CHANNEL_FOLLOWS = "kc_follows_loud_v11"
    const val CHANNEL_TV = "kc_tv_loud_v11"
    const val CHANNEL_FOOTBALL = "kc_football_loud_v11"
    const val CHANNEL_CLUBS = "kc_clubs_loud_v11"
    const val CHANNEL_DOWNLOADS = "kc_downloads_loud_v11"
    const val CHANNEL_FAVORITES = "kc_favorites_loud_v11"
    const val CHANNEL_WATCH_PARTY = "kc_watch_party_loud_v11"
    const val CHANNEL_CALLS = "kc_chat_calls_ios_chime_v2"
    const val CHANNEL_ROYAL = "kc_royal_loud_v11"
    const val CHANNEL_FLASH = "kc_flash_loud_v11"
    const val CHANNEL_ACTION = "kc_action_loud_v11"
    const val CHANNEL_MAGIC = "kc_magic_loud_v11"
    const val CHANNEL_NEWS = "kc_news_loud_v11"
    const val CHANNEL_URGENT_SIREN = "kc_urgent_siren_v13"
    const val CHANNEL_URGENT_VOICE = "kc_urgent_voice_v13"
    const val CHANNEL_SOFT = "kc_soft_v11"
    const val CHANNEL_SILENT = "kc_silent_v11"

    /**
     * Only these four categories get a topic in resubscribeTopics. "general" has no entry, so it
     * is never subscribed or unsubscribed there.
     */
    private val categoryTopics: Map<String, String> = mapOf(
        "movies" to "garvenix_cat_movies_v1",
        "series" to "garvenix_cat_series_v1",
        "anime" to "garvenix_cat_anime_v1",
        "channels" to "garvenix_cat_channels_v1"
    )
    /**
     * Makes the read, compare and remove in clearNotificationImage one step for every caller that
     * takes this lock.
     */
    internal val lock = Any()

    /**
     * Set at the end of initialize even below API 26 or when no NotificationManager is available.
     * syncSubscriptions does nothing until it is true.
     */
    @Volatile
    private var channelsCreated = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the last key from buildStateKey. syncSubscriptions compares against it to skip a
     * resubscribe when nothing has changed.
     */
    @Volatile
    private var lastStateKey: String? = null
    /**
     * Incremented under synchronized(this) once per resubscribeTopics run. The value is handed to
     * the completion listeners, and the global-topic error path compares against it.
     */
    internal var syncSequence: Long = 0

    /**
     * Null until initialize runs, and scheduleTopicRefresh returns without effect while it is
     * null.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * Checked and set under synchronized(this), so the startup capability report is launched at
     * most once per process however often initialize is called.
     */
    private var started = false

    /**
     * Serializes coroutine bodies launched on scope, so two refreshes started from
     * scheduleTopicRefresh never run resubscribeTopics at the same time.
     */
    private val mutex = Mutex()

    /** Serializes push-token registrations (registerFcmToken), apart from the topic work. */
    val registrationMutex = Mutex()

    /**
     * Trims the input and lowercases it with Locale.ROOT, so the result does not depend on the
     * device language. Known aliases go to their channel, and an exact channel id passes through.
     * Anything else, including blank input, gives CHANNEL_GENERAL. For example, " Film " becomes
     * "film" and then CHANNEL_MOVIES, while "xyz" becomes CHANNEL_GENERAL. The result is therefore
     * always an id from channelSpecs.
     */
    fun resolveChannelId(rawCategory: String): String {
        val normalized = rawCategory.trim().lowercase(Locale.ROOT)
        return normalized.let { value ->
            when (value) {
                "movies", "movie", "film", "films" -> CHANNEL_MOVIES
                "series", "shows", "show", "episodes", "episode" -> CHANNEL_SERIES
                "drama", "short_drama", "short-drama" -> CHANNEL_DRAMA
                "wrestling", "fight" -> CHANNEL_WRESTLING
                "anime" -> CHANNEL_ANIME
                "channels", "channel" -> CHANNEL_CHANNELS
                "publisher", "publishers" -> CHANNEL_CHANNELS
                "support", "chat", "message", "messages", "ticket" -> CHANNEL_SUPPORT
                "follows", "follow", "social", "reply", "comment" -> CHANNEL_FOLLOWS
                "like" -> CHANNEL_FOLLOWS
                "tv", "radio" -> CHANNEL_TV
                "football", "soccer", "match", "sports" -> CHANNEL_FOOTBALL
                "club", "clubs" -> CHANNEL_CLUBS
                "downloads", "download" -> CHANNEL_DOWNLOADS
                "favorites", "favourite", "favorite", "favourites" -> CHANNEL_FAVORITES
                "watch_party", "room", "rooms" -> CHANNEL_WATCH_PARTY
                "calls", "call", "video_call", "voice_call" -> CHANNEL_CALLS
                "royal" -> CHANNEL_ROYAL
                "flash" -> CHANNEL_FLASH
                "action" -> CHANNEL_ACTION
                "magic" -> CHANNEL_MAGIC
                "news", "breaking" -> CHANNEL_NEWS
                "urgent", "urgent_siren", "siren", "emergency", "alarm" -> CHANNEL_URGENT_SIREN
                "urgent_voice" -> CHANNEL_URGENT_VOICE
                "soft" -> CHANNEL_SOFT
                "general", "default", "bell", "" -> CHANNEL_GENERAL
                "silent", "mute" -> CHANNEL_SILENT
                else -> if (channelSpecsById.containsKey(normalized)) normalized else CHANNEL_GENERAL
            }
        }
    }

    /**
     * Removes the stored token for a notification image only when it still equals the token
     * carried by this intent. An intent from an older notification that reused the same render id
     * then leaves the newer entry alone.
     */
    fun clearNotificationImage(source: Intent) {
        val renderId = source.getIntExtra("sd_notification_render_id_v2", -1)
        val expectedToken = source.getStringExtra("sd_notification_render_v2").orEmpty()
        synchronized(lock) {
            // A missing render id (default -1) or a missing token means there is nothing to match,
            // so nothing is removed.
            if (renderId < 0 || expectedToken.isEmpty()) return
            val currentToken = SessionStore.sp.getString("notification_image_$renderId", null)
            if (currentToken == expectedToken) {
                // apply() writes asynchronously; the removal is visible to readers of
                // SessionStore.sp right away.
                SessionStore.sp.edit().remove("notification_image_$renderId").apply()
            }
        }
    }

    /**
     * True while the process lifecycle is STARTED or RESUMED, meaning some activity is visible.
     */
    fun isAppInForeground(): Boolean =
        ProcessLifecycleOwner.get().lifecycle.currentState.compareTo(Lifecycle.State.STARTED) >= 0

    /**
     * Blank tokens and tokens over 512 characters are dropped before anything is stored or
     * reported. The topic refresh this triggers still does nothing in the background or before
     * initialize.
     */
    fun registerToken(context: Context, token: String) {
        if (token.isBlank()) return
        if (token.length > 512) return
        PrefsUtils.putString(SessionStore.sp, "fcm_token_v1", token)
        PushReportManager.reportCapability()
        scheduleTopicRefresh()
    }

    /**
     * Joins seven values with colons. For example, "true:true:true:false:true:true:3" means the
     * session and system switches are on, series is off, and the session generation is 3. A change
     * in any of them produces a new key and a resubscribe in syncSubscriptions. A null context
     * falls back to PushReportManager.appContext.
     */
    fun buildStateKey(context: Context?): String {
        val sessionEnabled = SessionStore.isNotificationsEnabled()
        val systemContext = context ?: PushReportManager.appContext
        val systemEnabled = PushReportManager.areNotificationsEnabled(systemContext)
        return "$sessionEnabled:$systemEnabled:${SessionStore.isMoviesNotifyEnabled()}:" +
            "${SessionStore.isSeriesNotifyEnabled()}:${SessionStore.isChannelsNotifyEnabled()}:" +
            "${SessionStore.isGeneralNotifyEnabled()}:${SessionStore.sessionGeneration}"
    }

    /**
     * Returns at once. The work runs later on the IO dispatcher under mutex, and only when
     * initialize has run and the app is in the foreground.
     */
    fun scheduleTopicRefresh() {
        if (appContext == null || !isAppInForeground()) return
        scope.launch {
            mutex.withLock {
                resubscribeTopics()
            }
        }
    }

    /**
     * The topic comes from toWorkTopic, so the same work id always maps to the same topic. Passing
     * notifyOnUpdates false always unsubscribes. Passing true subscribes only if system
     * notifications are allowed and "notify_series" is on, and an unset flag counts as on.
     */
    fun subscribeToWork(workId: String, notifyOnUpdates: Boolean) {
        if (workId.isBlank()) return
        val topic = toWorkTopic(workId)
        val topicsAllowed = if (notifyOnUpdates) {
            PushReportManager.areNotificationsEnabled(PushReportManager.appContext) &&
                SessionStore.sp.getBoolean("notify_series", true)
        } else {
            false
        }
        // Read before the asynchronous task starts, then passed to BellKeyListener together with
        // the requested and the effective state.
        val sequence = SessionStore.sessionGeneration
        val task = if (topicsAllowed) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
        }
        task.addOnCompleteListener(BellKeyListener(sequence, workId, notifyOnUpdates, topicsAllowed))
    }

    // Decides whether an incoming push payload may be shown to the current user
    fun shouldShowNotification(context: Context, data: HashMap<String, String>): Boolean {
        // Every path that does not assign result returns false.
        var result = false
        val sessionEnabled = SessionStore.isNotificationsEnabled()
        val systemEnabled = PushReportManager.areNotificationsEnabled(context)
        val moviesEnabled = SessionStore.isMoviesNotifyEnabled()
        val seriesEnabled = SessionStore.isSeriesNotifyEnabled()
        val channelsEnabled = SessionStore.isChannelsNotifyEnabled()
        val generalEnabled = SessionStore.isGeneralNotifyEnabled()
        val workId = data["work_id"].orEmpty()
        // A work id counts as belled only if it is non-blank, at most 190 characters long, and
        // stored under "bell_<id>" with the value "1".
        val belledWorkId = if (workId.isBlank() || workId.length > 190 ||
            SessionStore.getString("bell_$workId", null) != "1"
        ) null else workId
        val belledWorks: Set<String> = if (belledWorkId != null) setOf(belledWorkId) else emptySet()
        val userId = SessionStore.getUserId()
        // Both the in-app master switch and the system permission must be on before anything else
        // is checked.
        if (sessionEnabled && systemEnabled) {
            val recipientId = data["recipient_id"].orEmpty()
            // An empty recipient_id means the push is for any user. Otherwise it must equal the
            // current user id.
            if (recipientId.isEmpty() || recipientId == userId) {
                // Only these four categories can pass. Any other category, "anime" for example, is
                // suppressed here.
                val categoryEnabled = when (RouteUtils.resolveCategory(data)) {
                    "movies" -> moviesEnabled
                    "series" -> seriesEnabled
                    "general" -> generalEnabled
                    "channels" -> channelsEnabled
                    else -> false
                }
                if (categoryEnabled) {
                    // "" or "0" shows the notification, "1" adds the follow check, and any other
                    // value suppresses it.
                    result = when (data["work_follow_required"].orEmpty()) {
                        "", "0" -> true
                        "1" -> {
                            // For example, work_id "42" with bell_42 = "1", category "series" and
                            // a POST or SERIES target with id "42" passes. A target id of "43" or
                            // a category of "movies" fails.
                            val followedWorkId = RouteUtils.normalizeId(data["work_id"].orEmpty())
                            val target = RouteUtils.parseRoute(data)
                            RouteUtils.resolveCategory(data) == "series" &&
                                followedWorkId.isNotEmpty() &&
                                belledWorks.contains(followedWorkId) &&
                                target != null &&
                                setOf(NotificationSource.POST, NotificationSource.SERIES).contains(target.kind) &&
                                target.id == followedWorkId
                        }
                        else -> false
                    }
                }
            }
        }
        return result
    }

    /**
     * Uses URL-safe Base64 with no padding or line breaks, so the topic contains only letters,
     * digits, '-' and '_'. For example, "ab" has bytes 0x61 0x62, encodes to "YWI", and gives
     * "kc_work_YWI".
     */
    fun toWorkTopic(workId: String): String {
        val bytes = workId.toByteArray(Charsets.UTF_8)
        val encoded = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        return "kc_work_$encoded"
    }

    fun initialize(context: Context) {
        appContext = context.applicationContext
        // The cast throws ClassCastException if the application context is not an Application.
        PushReportManager.appContext = context.applicationContext as Application

        // Runs every 15 minutes, which is the WorkManager minimum, with the first run after 15
        // minutes. Retries back off exponentially starting at 30 seconds.
        val reconcileRequest = PeriodicWorkRequest.Builder(NotificationReportWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(NotificationReportWorker.CONSTRAINTS)
            .setInitialDelay(15, TimeUnit.MINUTES)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // KEEP leaves an already enqueued job untouched, so calling initialize again does not
        // restart its 15-minute delay.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "sd-notification-reconcile-v2",
            ExistingPeriodicWorkPolicy.KEEP,
            reconcileRequest
        )
        PushReportManager.scheduleReportWorker()

        // Notification channels exist only from API 26, so older devices skip this block entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            if (notificationManager != null) {
                val basicAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                // Only the calls channel plays with ringtone usage; every other audible channel
                // uses notification usage.
                val callAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()

                // A sound id of 0 gives IMPORTANCE_LOW, the high flag gives IMPORTANCE_HIGH, and
                // everything else gets IMPORTANCE_DEFAULT. So kc_silent_v11 is low,
                // kc_news_loud_v11 is high and kc_movies_loud_v11 is default.
                channelSpecs.forEach { spec ->
                    val importance = if (spec.soundResId == 0) NotificationManager.IMPORTANCE_LOW
                                    else if (spec.highPriority) NotificationManager.IMPORTANCE_HIGH
                                    else NotificationManager.IMPORTANCE_DEFAULT

                    // Android keeps the importance and sound of an existing channel id; creating
                    // it again updates only its name and description. Changing a channel's sound
                    // or importance therefore needs a new id here and in the matching constant.
                    val c = NotificationChannel(spec.channelId, spec.label, importance)

                    c.setShowBadge(true)
                    c.enableVibration(true)
                    c.enableLights(true)
                    if (spec.soundResId != 0) {
                        val soundUri = Uri.parse("android.resource://${context.packageName}/raw/${context.resources.getResourceEntryName(spec.soundResId)}")
                        val attrs = if (spec.channelId == CHANNEL_CALLS) callAttributes else basicAttributes
                        c.setSound(soundUri, attrs)
                    }
                    // Errors are swallowed per channel, so one failure does not stop the remaining
                    // channels from being created.
                    try {
                        notificationManager.createNotificationChannel(c)
                    } catch (t: Throwable) {
                    }
                }
            }
        }

        channelsCreated = true

        synchronized(this) {
            if (!started) {
                started = true
                // Launched under mutex, so this report never overlaps a coroutine-run topic
                // refresh.
                scope.launch {
                    mutex.withLock {
                        PushReportManager.reportCapability()
                    }
                }
            }
        }

        // Subscription sync runs only while the app is visible. Otherwise it waits for a later
        // syncSubscriptions call.
        if (isAppInForeground()) {
            syncSubscriptions(context)
        }
    }

    /**
     * Requires initialize to have run and the app to be in the foreground. The token fetch and the
     * queued refresh are asynchronous. The state-key check and any resubscribe run synchronously
     * on the caller's thread.
     */
    fun syncSubscriptions(context: Context) {
        if (!channelsCreated) return
        if (!isAppInForeground()) return
        try {
            val messaging = FirebaseMessaging.getInstance()
            val tokenTask = messaging.token
            // The callback runs later; a failed task or a null result never reaches registerToken.
            tokenTask.addOnCompleteListener { task ->
                if (!task.isSuccessful) return@addOnCompleteListener
                val token = task.result ?: return@addOnCompleteListener
                registerToken(context, token)
            }
        } catch (t: Throwable) {
        }

        val currentStateKey = buildStateKey(context)
        val previousStateKey = lastStateKey

        scheduleTopicRefresh()

        // Unchanged settings skip the direct resubscribe and the report, although the queued
        // refresh above still runs.
        if (currentStateKey == previousStateKey) return
        lastStateKey = currentStateKey

        resubscribeTopics()
        PushReportManager.reportCapability()
    }

    fun resubscribeTopics() {
        // Built with a null context, so PushReportManager.appContext supplies the system
        // permission state.
        lastStateKey = buildStateKey(null)

        try {
            // Subscribed on every run, whatever the user's switches are.
            FirebaseMessaging.getInstance().subscribeToTopic("sd_catalog_updates_v1")
        } catch (t: Throwable) {
        }

        val globalEnabled = PushReportManager.areNotificationsEnabled(PushReportManager.appContext)
        // Uses the same monitor as the started flag in initialize.
        val globalSeq = synchronized(this) { ++syncSequence }
        // runCatching catches only exceptions thrown while starting the task. Failures that arrive
        // asynchronously go to AppTopicListener with globalSeq.
        val globalError = runCatching {
            val messaging = FirebaseMessaging.getInstance()
            val task = if (globalEnabled) {
                messaging.subscribeToTopic("garvenix_app_all_v1")
            } else {
                messaging.unsubscribeFromTopic("garvenix_app_all_v1")
            }
            task.addOnCompleteListener(AppTopicListener(globalSeq, globalEnabled))
        }.exceptionOrNull()
        // Only record the failure if no newer sync started and the permission state is unchanged
        if (globalError != null && globalSeq == syncSequence &&
            globalEnabled == PushReportManager.areNotificationsEnabled(PushReportManager.appContext)
        ) {
            PushReportManager.saveTopicAck(globalEnabled, false)
        }

        categoryTopics.forEach { (category, _) ->
            val categoryEnabled = if (category == "anime") {
                SessionStore.sp.getBoolean("notify_series", true)
            } else {
                when (category.trim().lowercase(Locale.ROOT)) {
                    "movies" -> SessionStore.isMoviesNotifyEnabled()
                    "series", "movies_series" -> SessionStore.isSeriesNotifyEnabled()
                    "channels" -> SessionStore.isChannelsNotifyEnabled()
                    else -> SessionStore.isGeneralNotifyEnabled()
                }
            }
            // Keys are already lowercase, so the lookup finds each category's own topic. A blank
            // topic is skipped.
            val topic = categoryTopics[category.trim().lowercase(Locale.ROOT)].orEmpty()
            if (topic.isBlank()) return@forEach
            try {
                // Subscribes only when both the category switch and the system permission are on;
                // every other case unsubscribes.
                val task = if (categoryEnabled && PushReportManager.areNotificationsEnabled(PushReportManager.appContext)) {
                    FirebaseMessaging.getInstance().subscribeToTopic(topic)
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                }
                // Completion results for category topics are ignored.
                task.addOnCompleteListener { }
            } catch (t: Throwable) {
            }
        }

        // Computed once, so every belled work gets the same action in this run.
        val seriesBellEnabled = PushReportManager.areNotificationsEnabled(PushReportManager.appContext) &&
            SessionStore.sp.getBoolean("notify_series", true)
        // The sequence taken by this run, so another run incrementing it does not change it.
        val workSequence = globalSeq

        // Collects ids from every "bell_<id>" key whose value is the String "1". Non-string values
        // and empty ids are dropped, and at most 500 ids are taken in the map's iteration order.
        SessionStore.sp.all
            .mapNotNull { (key, value) ->
                when {
                    !key.startsWith("bell_") -> null
                    value as? String != "1" -> null
                    else -> key.removePrefix("bell_")
                }
            }
            .filter { it.isNotEmpty() }
            .take(500)
            .forEach { workId ->
                val topic = toWorkTopic(workId)
                // Each topic has its own try, so one failing call does not stop the rest of the
                // loop.
                try {
                    val task = if (seriesBellEnabled) {
                        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                    } else {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                    }
                    task.addOnCompleteListener(SeriesBellListener(workSequence, workId, seriesBellEnabled))
                } catch (t: Throwable) {
                }
            }
    }
}
