/*
 * Holds one process-wide radio playback state: the current channel, its stream queue and index,
 * the player, the media session and cached artwork. play and release change that state, start or
 * stop RadioService, and then call every registered listener. updateMediaSession and
 * buildNotification read the same state to publish the title, artwork and playing status. Artwork
 * loads once per resolved image URL in the background, and a drawn default bitmap is returned
 * until it arrives. Like and dislike marks are kept per channel id in SessionStore preferences.
 */
package radio

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.SystemClock
import android.util.DisplayMetrics
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import app.artwork.MediaUtils
import app.library.SessionStore
import app.prefs.RegexUtils
import androidx.media3.ui.PlayerNotificationManager
import app.ui.PlayerEventListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.radio.RadioActivity
import com.garvenix.orgs.ui.radio.RadioService
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArraySet

object RadioSession {
    var player: ExoPlayer? = null
    var mediaSession: MediaSession? = null
    var queue: List<String> = emptyList()
    var currentIndex: Int = 0
    var startedAt: Long = 0
    var prepared: Boolean = false

    /** Set when every stream of the channel has failed; the radio screen reports it once and clears it. */
    var failed: Boolean = false
    var isPreparing: Boolean
        get() = failed
        set(value) { failed = value }

    /** After every stream failed, a tap on play loads the channel again instead of resuming. */
    val needsReload: Boolean get() = failed

    /** Brings the media session's state and metadata in line with the player. */
    fun refreshState() = updateMediaSession()

    /** The channel's stream URLs, tried in order when one fails. */

    val streamUrls: List<String> get() = queue

    var appContext: Context? = null
    /**
     * Callbacks run by notifyListeners; the copy-on-write set lets a callback add or remove
     * listeners while the loop runs, and the same lambda instance is stored only once.
     */
    val listeners: CopyOnWriteArraySet<() -> Unit> = CopyOnWriteArraySet<() -> Unit>()

    var channel: Channel? = null
    var artwork: Bitmap? = null
    /**
     * Resolved URL that artwork came from; it is cleared together with artwork when the channel id
     * changes or the session is released.
     */
    var lastImageUrl: String = ""
    var artLoading: Boolean = false
    var defaultArt: Bitmap? = null
    /**
     * Held weakly so this object does not keep a destroyed service alive; readers must handle
     * get() returning null.
     */
    var serviceRef: WeakReference<RadioService>? = null

    /**
     * Plays entry idx of chList, creating the player on first use and reusing it afterwards. The
     * index is clamped to the list, so with three URLs idx 5 plays index 2 and idx -1 plays index
     * 0. An empty list sets index 0 and plays nothing, but it still updates the session, starts
     * the service and notifies listeners.
     */
    fun play(ctx: Context, ch: Channel, chList: List<String>, idx: Int) {
        appContext = ctx.applicationContext
        // Cached artwork is dropped only when the channel id changes, so replaying the same
        // channel keeps its image.
        if (channel?.id != ch.id) {
            artwork = null
            lastImageUrl = ""
        }
        channel = ch
        queue = chList
        currentIndex = if (chList.isEmpty()) 0
            else idx.coerceIn(0, chList.size - 1)
        // Uses the monotonic clock, so wall-clock changes do not shift startedAt; prepared resets
        // because a new source follows.
        startedAt = SystemClock.elapsedRealtime()
        prepared = false

        var p: ExoPlayer? = player
        if (p == null) {
            val attributes = AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build()
            val applicationContext: Context = ctx.applicationContext
            val builder = ExoPlayer.Builder(applicationContext)
            builder.setAudioAttributes(attributes, true)
            p = builder.build()
            // The listener is attached only when the player is created, so a reused player does
            // not gain duplicate listeners.
            p.addListener(PlayerEventListener(1, p))
            player = p
        }

        // getOrNull covers an empty queue, where currentIndex 0 has no entry.
        val url: String? = queue.getOrNull(currentIndex)
        if (url != null) {
            p.setMediaItem(MediaItem.fromUri(url))
            p.prepare()
        }
        p.playWhenReady = true

        // This does nothing unless appContext and mediaSession are both already set; play never
        // creates the session itself.
        updateMediaSession()

        // A failure to start the service is swallowed, so playback continues. From API 26 on,
        // startForegroundService requires the service to call startForeground shortly after it
        // starts.
        runCatching {
            val intent: Intent = Intent(ctx, RadioService::class.java)
            if (Build.VERSION.SDK_INT >= 26) {
                ContextCompat.startForegroundService(ctx, intent)
            } else {
                ctx.startService(intent)
            }
        }

        notifyListeners()
    }

    /**
     * Tears down the player, the media session, the service's overlay player and the channel
     * state, then stops the service and notifies listeners. Each external call is wrapped so that
     * one failure does not skip the rest. appContext, currentIndex, startedAt, artLoading and
     * defaultArt keep their values.
     */
    fun release(ctx: Context) {
        runCatching { player?.release() }
        player = null

        runCatching {
            mediaSession?.isActive = false
            mediaSession?.release()
        }
        mediaSession = null

        getServicePlayer()?.let {
            runCatching { it.setPlayer(null) }
        }
        serviceRef?.get()?.let {
            it.notificationManager = null
        }

        channel = null
        queue = emptyList()
        artwork = null
        lastImageUrl = ""
        prepared = false

        runCatching {
            ctx.stopService(Intent(ctx, RadioService::class.java))
        }

        notifyListeners()
    }

    /**
     * A mark counts only when the key holds the string "1"; a missing key reads as false.
     */
    fun isLiked(chId: String): Boolean {
        return SessionStore.sp.getString("radio_like_" + chId, null) == "1"
    }

    fun isDisliked(chId: String): Boolean {
        return SessionStore.sp.getString("radio_dislike_" + chId, null) == "1"
    }

    /**
     * Liking clears the dislike, so both marks are not set at once through these setters; unliking
     * leaves any dislike as it is.
     */
    fun setLiked(chId: String, liked: Boolean) {
        RegexUtils.putString(SessionStore.sp, "radio_like_" + chId, if (liked) "1" else null)
        if (liked) RegexUtils.putString(SessionStore.sp, "radio_dislike_" + chId, null)
    }

    /**
     * Works like setLiked with like and dislike swapped.
     */
    fun setDisliked(chId: String, disliked: Boolean) {
        RegexUtils.putString(SessionStore.sp, "radio_dislike_" + chId, if (disliked) "1" else null)
        if (disliked) RegexUtils.putString(SessionStore.sp, "radio_like_" + chId, null)
    }

    /**
     * Builds the notification's tap target, which reopens RadioActivity with the current channel
     * id. CLEAR_TOP with SINGLE_TOP brings an existing instance to the top instead of stacking a
     * new one. FLAG_IMMUTABLE is added from API 23, where it exists. Returns null if creation
     * throws.
     */
    fun buildContentIntent(context: Context): PendingIntent? {
        return runCatching {
            val intent = Intent(context, RadioActivity::class.java).apply {
                channel?.let { putExtra("radio_channel_id", it.id) }
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
            PendingIntent.getActivity(context, 1, intent, flags)
        }.getOrNull()
    }

    /**
     * Null when no service is registered, the service has been collected, or it holds no overlay
     * player.
     */
    fun getServicePlayer(): PlayerNotificationManager? {
        return serviceRef?.get()?.notificationManager
    }

    /** The running service's notification manager, as the service and the radio screen read it. */
    @get:JvmName("servicePlayerValue")
    val servicePlayer: PlayerNotificationManager? get() = getServicePlayer()


    /**
     * Runs the callbacks on the caller's thread; an exception from one callback propagates and the
     * remaining callbacks are not run.
     */
    fun notifyListeners() {
        for (listener: () -> Unit in listeners) listener.invoke()
    }

    /**
     * Publishes the title, a fixed artist string, artwork and a play or pause state. Position is
     * always reported as unknown; speed is 1 while playing and 0 otherwise, so a paused player
     * yields STATE_PAUSED at speed 0.
     */
    /** Has the radio service's notification rebuilt from the player's current state. */
    fun updateNotification() {
        serviceRef?.get()?.notificationManager?.invalidate()
    }

    fun updateMediaSession() {
        val context: Context = appContext ?: return
        val session: MediaSession = mediaSession ?: return
        val isPlaying: Boolean = player?.playWhenReady == true
        runCatching {
            val artTitle: String = channel?.title ?: context.getString(R.string.radio_title)
            val metadata: MediaMetadata.Builder = MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, artTitle)
                .putString(
                    MediaMetadata.METADATA_KEY_ARTIST,
                    context.getString(R.string.radio_live_badge),
                )
            // May return the default art and start a load; when the load finishes, its callback
            // calls this method again with the real image.
            val bmp: Bitmap = getArtwork(context)
            metadata.putBitmap(MediaMetadata.METADATA_KEY_ART, bmp)
            metadata.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bmp)
            session.setMetadata(metadata.build())

            val stateBuilder: PlaybackState.Builder = PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_STOP or
                        PlaybackState.ACTION_PLAY or
                        PlaybackState.ACTION_PAUSE or
                        PlaybackState.ACTION_PLAY_PAUSE,
                )
                .setState(
                    if (isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                    PlaybackState.PLAYBACK_POSITION_UNKNOWN,
                    if (isPlaying) 1.0f else 0.0f,
                )
            session.setPlaybackState(stateBuilder.build())
        }
    }

    /**
     * Builds the ongoing notification for RadioService. It also sets appContext, so later session
     * updates have a context even if play has not run in this process.
     */
    fun buildNotification(svc: RadioService): Notification {
        appContext = svc.applicationContext
        val contentIntent: PendingIntent? = buildContentIntent(svc)
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(
            svc,
            "exampleapp_radio",
        )
        builder.setSmallIcon(R.drawable.ic_notification_radio)
        // A missing or blank channel title falls back to the generic radio title.
        val titleStr: String? = channel?.title?.takeIf { !it.isBlank() } ?: svc.getString(R.string.radio_title)
        builder.setContentTitle(titleStr)
        builder.setContentText(svc.getString(R.string.radio_now_playing))
        builder.setColor(ContextCompat.getColor(svc, R.color.colorModalButtonBackground))
        builder.setContentIntent(contentIntent)
        builder.setOngoing(true)
        builder.setShowWhen(false)
        builder.setLargeIcon(getArtwork(svc))

        return builder.build()
    }

    /**
     * Returns the best artwork available without blocking. Placeholder URLs, and URLs that resolve
     * to blank, give the default art. A cached bitmap is returned at once only when it came from
     * the same resolved URL; otherwise a load starts, and the previous artwork or the default is
     * returned in the meantime.
     */
    fun getArtwork(context: Context): Bitmap {
        val imgUrl: String = channel?.image ?: ""
        if (MediaUtils.isPlaceholderUrl(imgUrl)) {
            return getDefaultArt(context)
        }
        val resolved: String = ServerConfigManager.resolveUrl(imgUrl)
        if (resolved.isBlank()) return getDefaultArt(context)

        if (resolved == lastImageUrl && artwork != null) {
            return artwork!!
        }

        // start a single background load; the default art is shown meanwhile
        if (!artLoading) {
            // Set before the request so that calls made during loading add no more requests; it is
            // cleared on success and on failure.
            artLoading = true
            runCatching {
                Glide.with(context.applicationContext)
                    .asBitmap()
                    .load(resolved)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?,
                        ) {
                            // Storing lastImageUrl with the bitmap makes the next call for this
                            // URL return it directly.
                            artwork = resource
                            lastImageUrl = resolved
                            artLoading = false
                            updateMediaSession()
                            notifyListeners()
                        }
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            artLoading = false
                        }
                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            }
        }

        return artwork ?: getDefaultArt(context)
    }

    fun getDefaultArt(context: Context): Bitmap {
        defaultArt?.let { return it }
        val displayMetrics: DisplayMetrics = context.getResources().getDisplayMetrics()
        // Converts 96 dp to pixels with a floor of 96 px: density 0.75 gives 72, which is raised
        // to 96, and density 3 gives 288.
        val size: Int = (96f * displayMetrics.density).toInt().coerceAtLeast(96)
        val bmp: Bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // Drawn once and then reused from defaultArt; if the drawable is null, the bitmap stays
        // fully transparent.
        val drawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_radio)

        drawable?.setBounds(0, 0, size, size)
        drawable?.draw(Canvas(bmp))
        defaultArt = bmp
        return bmp
    }
}
