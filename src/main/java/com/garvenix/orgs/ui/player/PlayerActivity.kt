/*
 * Full-screen video player. The intent names the title (post_id, episode_id, title, image,
 * is_channel, start_index, carry_on, prefer_quality) or a direct_url for trailers; the sources
 * fill sourceList and playFromQueue plays one of them with a Media3 ExoPlayer shown in the
 * binding's PlayerView, starting at resumePosition. The listeners, tasks and extension functions of
 * app.playback read and write the fields below by these names. Quality choices come from the
 * player's video tracks (or sources of the same server), picture-in-picture carries the rewind,
 * toggle and forward actions that PlayerControlReceiver routes back here, and the position is saved
 * under getProgressKey() so a later start resumes there.
 */
package com.garvenix.orgs.ui.player

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.util.TypedValue
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.TimeBar
import app.library.SessionStore
import com.garvenix.orgs.data.remote.ServerResolver
import app.cast.DlnaRenderer
import app.cast.UpnpClient
import app.playback.CastPlaybackTask
import app.playback.CastPositionTracker
import app.playback.LongClickListener
import app.playback.PlaybackInfoCoroutine
import app.playback.PlayerClickListener2
import app.playback.PlayerControlReceiver
import app.playback.QualityOption
import app.playback.SaveProgressTask
import app.playback.SessionUpdateJob
import app.playback.TrackRef
import app.playback.loadEpisodeCoroutine
import com.garvenix.orgs.data.model.Season
import com.garvenix.orgs.data.model.Source
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@UnstableApi
class PlayerActivity : AppCompatActivity() {

    lateinit var binding: PlayerBinding
    /** The binding under the name the dialogs use. */
    val b: PlayerBinding get() = binding
    @JvmField
    var player: ExoPlayer? = null
    val handler = Handler(Looper.getMainLooper())
    val coroutineScope get() = lifecycleScope

    // What is playing, from the intent.
    var postId = ""
    var episodeId = ""
    var currentTitle = ""
    var channelTitle = ""
    var channelImage = ""
    var isLive = false
    var carryOn = false
    var preferQuality = ""

    // Sources and the one playing.
    val sourceList = ArrayList<Source>()
    var currentSourceIndex = -1
    /** Where the current run of automatic server moves began (handleSourceError). */
    var firstSourceIndex = -1
    var selectedEpisodeIndex = -1
    var currentUrl = ""
    var sourceLabel = ""
    var qualityIndex = -1
    var qualityList: List<QualityOption>
        get() = availableTracks
        set(value) { availableTracks = value }
    var playbackSpeed = 1f
    var resumePosition = 0L
    var lastSyncPosition = -1L
    var repeatMode = 0
    var autoPlay3 = false
    /** Whether a failing source may move on to another server by itself (playFromQueue's argument). */
    var autoSelectQuality = true
    var autoPlayEnabled = false
    var currentPosterId = ""
    val isSerie: Boolean get() = autoPlayEnabled

    // Screen state read by the listeners.
    var isAttached = false
    @JvmField
    var controlsVisible = true
    var isPaused = false
    var isStopped = false
    var isCasting = false
    var isPipEnabled = false
    var errorShown = false
    @JvmField
    var destroyCount = 0
    @JvmField
    var retryCount = 0
    var seekInterval = 10_000L
    var adDurationMs = 10_000L
    var adShownOnce = false
    var adSkipSeconds = 0
    @JvmField
    var dialog: android.app.Dialog? = null
    @JvmField
    var isBuffering2 = false
    var resizeModeIndex = 0
    @JvmField
    var elapsedMillis = 0L
    var controlsHider: Runnable? = null

    // Gestures on the tap area (PlayerTouchListener): the drag mode of the current touch (1 seek,
    // 2 brightness, 3 volume, 4 pinch), its down point, the values it started from and the seek
    // target it would commit (-1 for none).
    var adPosition = 0
    var subtitleScale = 0f
    var brightnessLevel = 0f
    var isAdPlaying2 = false
    var seekTapCount = 0
    var lastPositionMs2 = 0L
    var volumeRatio = 0f
    var scaleModeIndex = 0
    var lastTapTime = 0L
    var savedPositionMs = -1L
    var captionScale = 0f
    var aspectModeValue = 0
    val aspectMode: Int get() = aspectModeValue
    var savedVolume = 0f
    val audioManager: AudioManager get() = getSystemService(AUDIO_SERVICE) as AudioManager

    // Settings switches and the sheet's choices.
    var boostEnabled = false
    var boostEffect: LoudnessEnhancer? = null
    var hapticEnabled = false
    var autoSkipEnabled = false
    var backgroundAudio = false
    var controlsLocked = false
    val isLocked: Boolean get() = controlsLocked
    var isTvOverscan = false
    var fullscreenEnabled = false
    // Subtitle style: size in sp (the sheet's 10..30), bottom fraction (0.02, 0.09 or 0.18),
    // colours and CaptionStyleCompat edge type; they start at the middle choices, white on black.
    var subtitleSize = 20f
    var subtitlePosition = 0.09f
    var subtitleOffset = 0
    // PlayerClickListener2 code 17 (SubtitleStyleSetter 0, SelectedIndexFinder 3): the background is the black's alpha, one of 0, 90, 160, 225.
    var subtitleBackground = 160
    var subtitleColor = android.graphics.Color.WHITE
    var subtitleEdge = CaptionStyleCompat.EDGE_TYPE_NONE

    // Loading and playback progress.
    var pausedExternally = false
    var wasPlaying = false
    var autoStartDone = false
    var isAdPlaying = false
    var isAdShown = false
    var adSessionToken = 0L
    var startupCompleted = false
    var resumeApplied = false
    var errorRetried = false
    var loadingSources = false
    var isPreparing = false
    var isBuffering3 = false
    var seekTargetMs = 0L
    var seasons: List<Season> = emptyList()
    var seasonIndex = 0
    var episodeIndex = 0
    var errorKey = ""
    var errorCode = 0
    var currentSubtitle = ""
    var mediaId = ""
    var loadRequestId = 0
    var currentStreamUrl = ""
    var episodeJob: Job? = null

    // Casting to a DLNA renderer.
    var playbackSession: DlnaRenderer? = null
    val castPositionTracker = CastPositionTracker()
    var castPositionMs = 0L

    private var pipReceiver: PlayerControlReceiver? = null
    private var noisyReceiver: PlayerControlReceiver? = null
    /** Refreshes the playback state every second (ControlsTicker's poll mode). */
    private val progressTicker = app.playback.ControlsTicker(this, 1)

    val hideControlsRunnable = Runnable {
        if (!isAttached && player?.isPlaying == true) showControls(false)
    }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_READY) {
                errorShown = false
                errorRetried = false
                retryCount = 0
                qualityList = getQualityOptions()
            }
            // The label doubles as the error line, which stays until another source gets ready.
            if (!errorShown) binding.bufferingText.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
            if (playbackState == Player.STATE_ENDED) saveProgress(0L)
            updatePlaybackState()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            updatePlayPauseButton()
            updatePictureInPictureParams()
        }

        override fun onPlayerError(error: PlaybackException) {
            handleSourceError(error)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PlayerBinding.inflate(this)
        setContentView(binding.root)
        val extras = intent
        postId = extras.getStringExtra("post_id").orEmpty()
        episodeId = extras.getStringExtra("episode_id").orEmpty()
        currentTitle = extras.getStringExtra("title").orEmpty()
        channelTitle = currentTitle
        binding.titleText.text = currentTitle
        channelImage = extras.getStringExtra("image").orEmpty()
        isLive = extras.getBooleanExtra("is_channel", false)
        selectedEpisodeIndex = extras.getIntExtra("start_index", -1)
        carryOn = extras.getBooleanExtra("carry_on", false)
        preferQuality = extras.getStringExtra("prefer_quality").orEmpty()
        decoder = getSharedPreferences("garvenix_prefs_v2", MODE_PRIVATE).getString("player_decoder", null) ?: "hw+"
        extras.getStringExtra("direct_url")?.takeIf { it.isNotBlank() }?.let {
            sourceList.add(Source(title = currentTitle, url = it))
        }
        extras.getStringExtra(com.garvenix.orgs.ui.channel.ChannelActivity.EXTRA_TRANSFER_TOKEN)?.let { takeTransfer(it) }

        binding.playerView.addOnLayoutChangeListener(app.playback.LayoutChangeListener(kotlin.jvm.internal.Ref.BooleanRef(), this, 0))
        binding.tapArea.setOnClickListener(PlayerClickListener2(this, 6))
        binding.tapArea.setOnTouchListener(app.playback.PlayerTouchListener(0, this))
        binding.tapArea.setOnLongClickListener(LongClickListener(this))
        binding.qualityButton.setOnClickListener(PlayerClickListener2(this, 15))
        binding.seasonButton.setOnClickListener(PlayerClickListener2(this, 14))
        binding.speedButton.setOnClickListener(PlayerClickListener2(this, 16))
        binding.castButton.setOnClickListener(PlayerClickListener2(this, 21))
        binding.settingsButton.setOnClickListener(PlayerClickListener2(this, 18))
        binding.audioButton.setOnClickListener(PlayerClickListener2(this, 17))
        // The click handler's other codes (the tap area's is 6): the server picker, the track popup, picture-in-picture,
        // resize, play/pause, the no-ads offer and the ad row's link.
        binding.serverButton.setOnClickListener(PlayerClickListener2(this, 2))
        binding.shareButton.setOnClickListener(PlayerClickListener2(this, 19))
        binding.pipButton.setOnClickListener(PlayerClickListener2(this, 20))
        binding.resizeButton.setOnClickListener(PlayerClickListener2(this, 22))
        binding.playPauseButton.setOnClickListener(PlayerClickListener2(this, 23))
        binding.noAdsButton.setOnClickListener(PlayerClickListener2(this, 24))
        binding.adControls.setOnClickListener(PlayerClickListener2(this, 26))
        // The lock's pair: its button locks the controls and opens the episode panel (code 0),
        // favoriteButton (Unlock) unlocks and closes it (code 1).
        binding.episodeListButton.setOnClickListener(PlayerClickListener2(this, 0))
        binding.favoriteButton.setOnClickListener(PlayerClickListener2(this, 1))
        binding.timeBar.addListener(object : TimeBar.OnScrubListener {
            override fun onScrubStart(timeBar: TimeBar, position: Long) {
                isScrubbing = true
                handler.removeCallbacks(hideControlsRunnable)
            }

            override fun onScrubMove(timeBar: TimeBar, position: Long) {
                binding.timeElapsedText.text = formatTime(position)
            }

            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                isScrubbing = false
                if (!canceled) seekTo(position)
                scheduleHideControls()
            }
        })
        onBackPressedDispatcher.addCallback(this, app.jobs.BackPressedCallback(5, this).also { it.isEnabled = true })

        val receiver = PlayerControlReceiver(this, 0)
        noisyReceiver = receiver
        ContextCompat.registerReceiver(this, receiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), ContextCompat.RECEIVER_NOT_EXPORTED)

        if (resumePosition == 0L) resumePosition = savedPosition()
        // A player the detail screen got ready (PlaybackLoader's PrepareCoroutine) plays as handed over.
        if (extras.getStringExtra("prepared_session_token")?.let { takePrepared(it) } == true) return
        // A channel handed over (takeTransfer) already plays through its session.
        if (currentItem != null) return
        if (sourceList.isNotEmpty()) {
            val index = if (selectedEpisodeIndex in sourceList.indices) selectedEpisodeIndex else getSavedSourceIndex(this).coerceIn(0, sourceList.size - 1)
            playFromQueue(index, true)
        } else if (postId.isNotBlank()) {
            // No source handed over: the title's sources (or the channel's) are loaded first.
            lifecycleScope.launch { app.playback.loadPlaybackMetadata(this@PlayerActivity, destroyCount); markEpisodeWatched() }
        }
    }

    /**
     * Plays sourceList[index] from resumePosition at once; autoSelectQuality (PlaybackMetadataLoader's
     * autoplay servers, carry-on or live; false for a server the user chose) lets a failure move on to another server.
     */
    fun playFromQueue(index: Int, autoSelectQuality: Boolean) {
        val source = sourceList.getOrNull(index) ?: return
        this.autoSelectQuality = autoSelectQuality
        currentSourceIndex = index
        firstSourceIndex = index
        currentUrl = source.url
        sourceLabel = source.title.ifBlank { source.quality }
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt(sourceKey(), index).apply()
        val exo = player ?: ExoPlayer.Builder(this, renderersFactory()).build().also {
            it.addListener(playerListener)
            binding.playerView.player = it
            player = it
        }
        loadAdCues()
        // A video page (a YouTube trailer) is resolved first: MediaLoadCoroutine plays the stream it
        // gives, unless a newer load began meanwhile.
        val request = ++loadRequestId
        if (app.ads.UrlUtils.isYoutubeUrl(source.url)) {
            isStopped = false
            lifecycleScope.launch { app.playback.MediaLoadCoroutine(request, this@PlayerActivity, source.url).run() }
            updateSourceLabel()
            return
        }
        exo.setMediaItem(MediaItem.fromUri(source.url), resumePosition.coerceAtLeast(0L))
        exo.setPlaybackSpeed(playbackSpeed)
        exo.repeatMode = repeatMode
        exo.prepare()
        exo.playWhenReady = true
        isStopped = false
        updateSourceLabel()
        handler.removeCallbacks(progressTicker)
        handler.post(progressTicker)
    }

    /** Switches to another source, keeping the current position. */
    fun playSourceAt(index: Int, autoplay: Boolean = true) {
        currentItem?.let { playSessionSource(it, index); return }
        resumePosition = player?.currentPosition ?: resumePosition
        playFromQueue(index, autoplay)
    }

    /**
     * Automatic first, then one option per video track of the current source (highest first), then
     * the other sources that carry a quality label.
     */
    fun getQualityOptions(): List<QualityOption> {
        val options = ArrayList<QualityOption>()
        options.add(QualityOption(getString(com.garvenix.orgs.R.string.quality_auto), automatic = true))
        player?.currentTracks?.groups?.filter { it.type == C.TRACK_TYPE_VIDEO }?.forEach { group ->
            for (track in 0 until group.length) {
                val height = group.getTrackFormat(track).height
                if (height > 0) {
                    options.add(QualityOption("${height}p", tracks = listOf(TrackRef(group, track, "${height}p", group.isTrackSelected(track)))))
                }
            }
        }
        sourceList.forEachIndexed { index, source ->
            if (index != currentSourceIndex && source.quality.isNotBlank()) options.add(QualityOption(source.quality, source = index))
        }
        return options
    }

    fun selectedQualityIndex(options: List<QualityOption>): Int = if (qualityIndex in options.indices) qualityIndex else 0

    /** Applies one quality option: automatic clears the video override, a track pins it, a source switches to it. */
    fun selectQuality(options: List<QualityOption>, index: Int) {
        val option = options.getOrNull(index) ?: return
        if (selectTrack(option)) qualityIndex = index
    }

    fun seekBy(deltaMs: Long) {
        val from = if (playbackSession != null) castPositionMs else (player ?: return).currentPosition
        seekTo((from + deltaMs).coerceAtLeast(0L))
    }

    fun seekTo(positionMs: Long) {
        // While casting, the renderer seeks (REL_TIME as HH:MM:SS).
        playbackSession?.let { session ->
            val sec = positionMs.coerceAtLeast(0L) / 1000
            val target = String.format(Locale.ROOT, "%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60)
            castPositionMs = sec * 1000
            lifecycleScope.launch(block = SessionUpdateJob(this, session, "Seek", mapOf("Unit" to "REL_TIME", "Target" to target)))
            return
        }
        val exo = player ?: return
        val duration = exo.duration
        exo.seekTo(if (duration != C.TIME_UNSET && duration > 0) positionMs.coerceAtMost(duration) else positionMs)
        updatePlaybackState()
    }

    fun togglePlayPause() {
        // While casting, the renderer plays: Play or Pause goes to it, and isPipEnabled follows.
        playbackSession?.let { session ->
            lifecycleScope.launch(block = SessionUpdateJob(this, session, if (isPipEnabled) "Pause" else "Play", emptyMap()))
            return
        }
        val exo = player ?: return
        // playWhenReady is what the user asked for; isPlaying stays false while buffering.
        if (exo.playWhenReady && exo.playbackState != Player.STATE_ENDED) {
            exo.pause()
            isPaused = true
            saveProgress(exo.currentPosition)
        } else {
            if (exo.playbackState == Player.STATE_ENDED) exo.seekTo(0L)
            exo.play()
            isPaused = false
        }
        updatePlayPauseButton()
        updatePictureInPictureParams()
    }

    /** Refreshes the time bar and the elapsed and total labels from the player. */
    /** Set while the time bar is dragged (PlayerTimeBarListener); the ticker leaves its position alone. */
    var isScrubbing = false

    fun updatePlaybackState() {
        playbackSession?.let { pollRenderer(it) }
        // While casting, the time bar follows the renderer's position.
        if (playbackSession != null && castPositionTracker.enabled) {
            binding.timeBar.setPosition(castPositionTracker.position)
            binding.timeElapsedText.text = formatTime(castPositionTracker.position)
            return
        }
        val exo = player ?: return
        val duration = exo.duration.takeIf { it != C.TIME_UNSET }?.coerceAtLeast(0L) ?: 0L
        binding.timeBar.setDuration(duration)
        if (!isScrubbing) binding.timeBar.setPosition(exo.currentPosition)
        binding.timeBar.setBufferedPosition(exo.bufferedPosition)
        if (!isScrubbing) binding.timeElapsedText.text = formatTime(exo.currentPosition)
        binding.timeTotalText.text = formatTime(duration)
        checkAdCues(exo)
    }

    fun updatePlayPauseButton() {
        binding.playerView.keepScreenOn = player?.isPlaying == true
        // The control names what a tap does (togglePlayPause): pause while playing or asked to play, on the renderer while casting.
        val playing = if (playbackSession != null) isPipEnabled else player?.let { it.playWhenReady && it.playbackState != Player.STATE_ENDED } == true
        binding.playPauseButton.text = getString(if (playing) com.garvenix.orgs.R.string.a11y_pause else com.garvenix.orgs.R.string.a11y_play)
    }

    fun updateSourceLabel() {
        binding.qualityText.text = sourceLabel
    }

    fun showControls(visible: Boolean) {
        controlsVisible = visible
        val state = if (visible) View.VISIBLE else View.GONE
        binding.seekBarLayout.visibility = state
        binding.bottomBar.visibility = if (visible && !isLive) View.VISIBLE else View.GONE
        if (visible) scheduleHideControls()
    }

    fun cancelHideCallback() {
        handler.removeCallbacks(hideControlsRunnable)
    }

    /** Hides the time bar and its labels at once (showControls(false)). */
    fun hideSeekLabels() = showControls(false)

    /** Brings the controls back unless a dialog or the episode panel covers the player. */
    fun showOverlayIfIdle() {
        if (dialog == null && !isAttached) showControls(true)
    }

    fun hideSettingsPanel() {
        binding.leftSideMenu.visibility = View.GONE
    }

    fun scheduleHideControls() {
        handler.removeCallbacks(hideControlsRunnable)
        handler.postDelayed(hideControlsRunnable, 4000L)
    }

    fun isPlayerReady(): Boolean = player?.playbackState == Player.STATE_READY

    /** Subtitles take the chosen colour, background, edge, size (sp) and bottom position. */
    fun applySubtitleStyle() {
        val view = binding.playerView.subtitleView ?: return
        view.setStyle(CaptionStyleCompat(subtitleColor, android.graphics.Color.argb(subtitleBackground, 0, 0, 0), 0, subtitleEdge, android.graphics.Color.BLACK, null))
        view.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleSize)
        view.setBottomPaddingFraction(subtitlePosition)
    }

    fun setSubtitleSize(size: Int) {
        subtitleSize = size.toFloat()
        applySubtitleStyle()
    }

    /** How far a finger may move and still count as a tap: the system's touch slop, in pixels. */
    fun getDimension(): Float = android.view.ViewConfiguration.get(this).scaledTouchSlop.toFloat()

    /** A seek drag's offset from where it started: 65_000 gives +1:05 and -5_000 gives -0:05. */
    fun formatSeekOffset(deltaMs: Long): String = (if (deltaMs < 0) "-" else "+") + formatTime(Math.abs(deltaMs))

    /** Long press cycles fit, fill and zoom. */
    fun cycleResizeMode(showToast: Boolean) {
        resizeModeIndex = (resizeModeIndex + 1) % RESIZE_MODES.size
        binding.playerView.resizeMode = RESIZE_MODES[resizeModeIndex]
        if (showToast) Toast.makeText(this, RESIZE_LABELS[resizeModeIndex], Toast.LENGTH_SHORT).show()
    }

    fun layoutControls() {
        binding.root.requestLayout()
    }

    /** A source that fails moves on to the next one; the last failure shows the error. */
    /**
     * A failed source moves on to the next server as the preparer does
     * (PlaybackPreparer, PrepareCoroutine): only with autoplay_servers on (or carry-on) and autoSelectQuality, in
     * ServerResolver.reorderSources' order from the source the run started at; at the end of that
     * order the error shows.
     */
    fun handleSourceError(error: PlaybackException?) {
        if (isFinishing || isDestroyed) return
        // A channel session's failures come from its stream controller (sessionListener).
        if (currentItem != null) return
        val order = ServerResolver.reorderSources(sourceList, firstSourceIndex, autoSelectQuality && (SessionStore.sp.getBoolean("autoplay_servers", false) || carryOn))
        val next = order.indexOf(currentSourceIndex).takeIf { it >= 0 }?.let { order.getOrNull(it + 1) }
        if (error != null && next != null) {
            retryCount++
            resumePosition = player?.currentPosition ?: resumePosition
            val start = firstSourceIndex
            playFromQueue(next, true)
            firstSourceIndex = start
        } else {
            showError(error?.message)
        }
    }

    fun showError(message: String?) {
        errorShown = true
        binding.bufferingText.text = message ?: getString(com.garvenix.orgs.R.string.player_no_source)
        binding.bufferingText.visibility = View.VISIBLE
    }

    /** Shows a sheet over the player; it is the screen's dialog until it is dismissed. */
    fun showDialog(sheet: android.app.Dialog) {
        dialog = sheet
        sheet.setOnDismissListener {
            if (dialog === sheet) dialog = null
            updateAdState()
        }
        sheet.show()
        updateAdState()
    }

    /** Ad state shows only while no dialog covers the player. */
    fun updateAdState() {
        binding.adControls.visibility = if (dialog == null && adShownOnce) View.VISIBLE else View.GONE
    }

    fun toastShort(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun isFullscreenActive(): Boolean = !isFinishing && !isDestroyed

    fun clearPendingState() {
        handler.removeCallbacks(hideControlsRunnable)
        isPaused = true
    }

    fun releaseSource() {
        handler.removeCallbacks(progressTicker)
        player?.let { saveProgress(it.currentPosition) }
        if (currentItem != null) player?.pause() else player?.stop()
        isStopped = true
    }

    fun finishOrReturn() {
        if (isAttached) return
        releaseSource()
        finish()
    }

    // Progress: the position is kept per title and episode, the source index per title.

    fun getProgressKey(): String = "progress_" + postId + "_" + episodeId

    fun resumeKey(): String = getProgressKey()

    private fun sourceKey(): String = "source_$postId"

    private fun savedPosition(): Long =
        if (postId.isBlank()) 0L else SessionStore.getString(getProgressKey(), null)?.toLongOrNull() ?: 0L

    /** SaveProgressTask keeps the position, the watch history entry and the carry row's progress. */
    fun saveProgress(positionMs: Long) {
        if (postId.isBlank() || isLive) return
        SaveProgressTask(this, if (player?.playbackState == Player.STATE_ENDED) 0L else positionMs)()
    }

    // Casting.

    /**
     * Hands the playing source to a DLNA renderer from the current position and pauses the local
     * player; a failed hand-off returns to local playback with a toast.
     */
    fun selectRenderer(renderer: DlnaRenderer?) {
        if (renderer == null || currentUrl.isBlank()) return
        app.renderer.RendererRegistry.current.set(renderer)
        val url = currentUrl
        val position = player?.currentPosition ?: resumePosition
        player?.pause()
        playbackSession = renderer
        isCasting = true
        castPositionMs = position
        castPositionTracker.enabled = true
        castPositionTracker.position = position
        val mimeType = if (url.contains(".m3u8")) "application/vnd.apple.mpegurl" else "video/mp4"
        lifecycleScope.launch(Dispatchers.IO) {
            val result = runCatching { CastPlaybackTask(renderer, url, this@PlayerActivity, mimeType, position, true) }
            withContext(Dispatchers.Main) {
                if (playbackSession !== renderer) return@withContext
                if (result.isSuccess) {
                    isPipEnabled = true
                    castPositionTracker.playing = true
                } else {
                    playbackSession = null
                    isCasting = false
                    castPositionTracker.enabled = false
                    toastShort(getString(com.garvenix.orgs.R.string.c_toast))
                }
                updatePlayPauseButton()
            }
        }
    }

    private var rendererPolling = false

    /**
     * Asks the renderer for its position and transport state (PlaybackInfoCoroutine) and keeps
     * castPositionMs, the tracker and isPipEnabled in step with it; one request at a time.
     */
    private fun pollRenderer(session: DlnaRenderer) {
        if (rendererPolling) return
        rendererPolling = true
        @Suppress("UNCHECKED_CAST")
        val info = PlaybackInfoCoroutine(session, null) as suspend CoroutineScope.() -> Pair<Map<String, String>, Map<String, String>>
        lifecycleScope.launch {
            val answer = runCatching { withContext(Dispatchers.IO, info) }.getOrNull()
            if (answer == null || playbackSession !== session) {
                rendererPolling = false
                return@launch
            }
            UpnpClient.parseDuration(answer.first["RelTime"].orEmpty())?.let {
                castPositionMs = it
                castPositionTracker.position = it
            }
            val state = answer.second["CurrentTransportState"].orEmpty()
            if (state.isNotEmpty()) {
                isPipEnabled = state == "PLAYING" || state == "TRANSITIONING"
                castPositionTracker.playing = isPipEnabled
            }
            // Still marked as polling here, so this refresh asks the renderer nothing more.
            updatePlaybackState()
            rendererPolling = false
        }
    }

    // Picture-in-picture.

    fun enterPip() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || player == null) return
        runCatching { enterPictureInPictureMode(buildPipParams()) }
    }

    fun updatePictureInPictureParams() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !isInPictureInPictureMode) return
        runCatching { setPictureInPictureParams(buildPipParams()) }
    }

    fun buildPipParams(): PictureInPictureParams {
        val playing = player?.isPlaying == true
        val actions = listOf(
            pipAction(ACTION_REWIND, android.R.drawable.ic_media_rew, "Rewind", 1),
            pipAction(ACTION_TOGGLE, if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play, if (playing) "Pause" else "Play", 2),
            pipAction(ACTION_FORWARD, android.R.drawable.ic_media_ff, "Forward", 3),
        )
        val format = player?.videoFormat
        val builder = PictureInPictureParams.Builder().setActions(actions)
        if (!pipSourceRect.isEmpty) builder.setSourceRectHint(pipSourceRect)
        if (format != null && format.width > 0 && format.height > 0) {
            val ratio = format.width.toFloat() / format.height
            if (ratio in 0.42f..2.39f) builder.setAspectRatio(Rational(format.width, format.height))
        }
        return builder.build()
    }

    private fun pipAction(action: String, icon: Int, title: String, requestCode: Int): RemoteAction {
        val intent = PendingIntent.getBroadcast(this, requestCode, Intent(action).setPackage(packageName), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return RemoteAction(Icon.createWithResource(this, icon), title, title, intent)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (player?.isPlaying == true) enterPip()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        showControls(!isInPictureInPictureMode)
        if (isInPictureInPictureMode) {
            if (pipReceiver == null) {
                val receiver = PlayerControlReceiver(this, 1)
                pipReceiver = receiver
                val filter = IntentFilter().apply {
                    addAction(ACTION_REWIND)
                    addAction(ACTION_TOGGLE)
                    addAction(ACTION_FORWARD)
                }
                ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            }
        } else {
            pipReceiver?.let { runCatching { unregisterReceiver(it) } }
            pipReceiver = null
        }
    }

    override fun onStop() {
        super.onStop()
        player?.let { saveProgress(it.currentPosition) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode) return
        player?.pause()
    }

    override fun onDestroy() {
        destroyCount++
        handler.removeCallbacksAndMessages(null)
        noisyReceiver?.let { runCatching { unregisterReceiver(it) } }
        pipReceiver?.let { runCatching { unregisterReceiver(it) } }
        noisyReceiver = null
        pipReceiver = null
        returnTransfer()
        preparedSession?.network?.close()
        preparedSession = null
        releaseDataSource()
        boostEffect?.release()
        boostEffect = null
        player?.let {
            saveProgress(it.currentPosition)
            it.removeListener(playerListener)
            it.release()
        }
        player = null
        super.onDestroy()
    }


    // Members the app.playback listeners, sheets and tasks read and call by these names.

    val mediaTitle: String get() = currentTitle
    val imageUrl: String get() = channelImage
    val sources: List<Source> get() = sourceList
    val sourceIndex: Int get() = currentSourceIndex

    var castDialog: android.app.Dialog? = null

    /** The open cast device picker, dismissed before another one opens. */
    var downloadTask: android.content.DialogInterface? = null

    var interstitialAd: Any? = null
    var castPlayer: com.google.android.gms.cast.framework.media.RemoteMediaClient? = null
    var castSession: Any? = null
    var adTag = ""

    /** Entries of the overflow menu: the view each entry clicks and its label. */
    val currentTrack = ArrayList<Pair<View, String>>()

    /** A source index and autoStart choice waiting for the interstitial, set by the server picker. */
    var currentServer: Pair<Int, Boolean>? = null

    /** 0 follows the sensor, 1 keeps landscape, 2 keeps portrait. */
    private var orientationMode = 0
    val orientation: Int get() = orientationMode

    fun setOrientation(mode: Int) {
        orientationMode = mode.coerceIn(0, 2)
        val orientation = orientationMode

        requestedOrientation = when (orientation) {
            1 -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            2 -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt("orientation", orientation).apply()
    }

    /** A subtitle file the user picks is added to the playing item, which resumes where it was. */
    val pickSub = registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.GetContent()) { uri ->
        val exo = player
        val item = exo?.currentMediaItem
        if (uri != null && exo != null && item != null) {
            val mime = if (uri.toString().endsWith(".srt", true)) androidx.media3.common.MimeTypes.APPLICATION_SUBRIP else androidx.media3.common.MimeTypes.TEXT_VTT
            val subtitle = MediaItem.SubtitleConfiguration.Builder(uri).setMimeType(mime).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()
            val position = exo.currentPosition
            exo.setMediaItem(item.buildUpon().setSubtitleConfigurations(listOf(subtitle)).build(), position)
            exo.prepare()
        }
    }

    /** Asks for the nearby Wi-Fi permission that device search needs from API 33. */
    val askNearby = registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) toastShort(getString(com.garvenix.orgs.R.string.c_toast))
    }

    /** Tracks of one type in the player's current tracks, each as its group and index. */
    fun getTracksOfType(type: Int): List<TrackEntry> {
        val list = ArrayList<TrackEntry>()
        player?.currentTracks?.groups?.filter { it.type == type }?.forEach { group ->
            for (index in 0 until group.length) if (group.isTrackSupported(index)) list.add(TrackEntry(group.mediaTrackGroup, index))
        }
        return list
    }

    class TrackEntry(val group: androidx.media3.common.TrackGroup, val trackIndex: Int)

    val availableQualities: List<String> get() = getQualityOptions().map { it.label }
    val selectedQuality: Int get() = selectedQualityIndex(getQualityOptions())
    val audioTracks: List<String> get() = getTracksOfType(C.TRACK_TYPE_AUDIO).map { trackLabel(it) }
    val subtitleTracks: List<String> get() = getTracksOfType(C.TRACK_TYPE_TEXT).map { trackLabel(it) }

    fun trackLabel(entry: TrackEntry): String {
        val format = entry.group.getFormat(entry.trackIndex)
        return format.label ?: format.language?.let { Locale(it).displayLanguage } ?: (entry.trackIndex + 1).toString()
    }

    /** The season and episode playing, as "S1 E2", or the title for a film. */
    fun buildEpisodeTitle(): String {
        val season = seasons.getOrNull(seasonIndex) ?: return currentTitle
        val episode = season.episodes.getOrNull(episodeIndex) ?: return currentTitle
        return "S" + (seasonIndex + 1) + " E" + (if (episode.number > 0) episode.number else episodeIndex + 1)
    }

    /** Plays the episode before (-1) or after (1) the current one, across seasons. */
    fun playAdjacentEpisode(delta: Int) {
        var season = seasonIndex
        var episode = episodeIndex + delta
        while (season in seasons.indices && episode !in seasons[season].episodes.indices) {
            season += if (delta < 0) -1 else 1
            if (season !in seasons.indices) return
            episode = if (delta < 0) seasons[season].episodes.size - 1 else 0
        }
        if (season !in seasons.indices) return
        loadEpisode(season, episode, null)
    }

    /**
     * Switches the screen to another episode: its sources (those of [refreshed] when it was just
     * fetched again) replace the list, played from the episode's saved position.
     */
    fun loadEpisode(season: Int, episode: Int, refreshed: com.garvenix.orgs.data.model.Episode?) {
        val item = refreshed ?: return fetchEpisode(season, episode)

        player?.let { saveProgress(it.currentPosition) }
        seasonIndex = season
        episodeIndex = episode
        episodeId = item.id
        sourceList.clear()
        sourceList.addAll(item.sources)
        resumePosition = savedPosition()
        binding.seasonText.text = buildEpisodeTitle()
        markEpisodeWatched()
        if (sourceList.isEmpty()) showError(null) else playFromQueue(0, true)
    }

    /** The episode starting is watched and the detail's resume (PlayerActionTask kind 2); a film has none. */
    fun markEpisodeWatched() = seasons.getOrNull(seasonIndex)?.let { s -> s.episodes.getOrNull(episodeIndex)?.let { app.download2.PlayerActionTask(it, this, s, seasonIndex)() } }

    /** Loads the (season, episode) pair a retry dialog carries (PlayerTask mode 0). */
    fun bindEpisode(pair: Pair<*, *>) = loadEpisode((pair.first as Number).toInt(), (pair.second as Number).toInt(), null)

    /** Plays episode [episode] of season [season] (a retry of its fetch, PlayerTask, ActivityRunnable). */
    fun playEpisode(season: Int, episode: Int) = loadEpisode(season, episode, null)

    fun setSourceList(list: List<Source>) {
        sourceList.clear()
        sourceList.addAll(list)
        updateLoadingState()
    }

    fun updateLoadingState() {
        loadingSources = false
        binding.bufferingText.visibility = if (sourceList.isEmpty() && !errorShown) View.VISIBLE else View.GONE
    }

    fun showErrorMessage() = showError(null)

    fun setLoadingVisible(visible: Boolean) {
        binding.leftSideMenu.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun showInterstitialThenPlay(index: Int, autoStart: Boolean) {
        currentServer = null
        hideSettingsPanel()
        playFromQueue(index, autoStart)
    }

    /**
     * The server picker: SourceAdapter lists the sources (ItemViewHolder rows,
     * ClickDispatcher kind 7) in a sheet; BadgeDetails kind 2 maps the picked row to its source and
     * switches to it (a channel's session switches through playSourceAt).
     */
    fun showServerPicker() {
        if (sourceList.isEmpty()) return
        val list = androidx.recyclerview.widget.RecyclerView(this)
        list.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)
        val picker = app.ui2.ActionSheetDialog(this)
        picker.setContentView(list)
        val rows = kotlin.jvm.internal.Ref.ObjectRef<List<Int>>().apply { element = sourceList.indices.toList() }
        val pick = app.detail.BadgeDetails(rows, this, picker, ArrayList(sourceList), 2)
        val adapter = app.ui.SourceAdapter { which: Int -> if (currentItem != null) { picker.dismiss(); playSourceAt(which) } else pick(which) }
        adapter.updateSources(ArrayList(sourceList), ArrayList(sourceList.map { it.title }), currentSourceIndex)
        list.adapter = adapter
        showDialog(picker)
    }

    fun showSettings() {
        binding.leftSideMenu.visibility = View.VISIBLE
        cancelHideCallback()
    }

    // The settings dialog (PlayerClickListener2 code 18; PlayerChoiceHandler reopens it) and the range its
    // buttons mark: members that SpeedSeekBarListener and PositionClickListener use. -1 is an unset mark.
    @JvmField
    var lastPositionMs = -1L
    @JvmField
    var durationMs2 = -1L

    fun formatRangeText(): String =
        (if (lastPositionMs < 0) "--:--" else formatTime(lastPositionMs)) + " - " +
            (if (durationMs2 < 0) "--:--" else formatTime(durationMs2))

    fun showSettingsDialog() {
        val th = com.google.android.gms.internal.ads.Th(layoutInflater)
        th.speedBar.setOnSeekBarChangeListener(app.playback.SpeedSeekBarListener(th, this))
        th.speedBar.progress = Math.round(playbackSpeed * 100f) - 25
        (th.a as android.widget.TextView).text = formatRangeText()
        th.startButton.setOnClickListener(app.playback.PositionClickListener(this, th, 0))
        th.endButton.setOnClickListener(app.playback.PositionClickListener(this, th, 1))
        th.clearButton.setOnClickListener(app.playback.PositionClickListener(this, th, 2))
        showDialog(androidx.appcompat.app.AlertDialog.Builder(this).setView(th.root).create())
    }

    fun hideOverlay() = showControls(false)

    fun dismissCastDialog() {
        castDialog?.dismiss()
        castDialog = null
    }

    fun resetState() {
        errorShown = false
        retryCount = 0
        isStopped = false
        binding.bufferingText.visibility = View.GONE
    }

    fun stopPlayback() {
        releaseSource()
        updatePlayPauseButton()
    }

    fun restartPlayback() {
        resumePosition = player?.currentPosition ?: resumePosition
        if (currentSourceIndex in sourceList.indices) playFromQueue(currentSourceIndex, true)
    }

    fun onExitRequested() = finishOrReturn()

    /** Stops the local player; finishing also closes the screen. */
    fun onPlaybackStopped(finish: Boolean) {
        stopPlayback()
        if (finish) finish()
    }

    /** The "autoplay servers" setting, where the loaders read it; autoPlayEnabled is whether a series plays. */
    fun setAutoplayServers(enabled: Boolean) {
        SessionStore.sp.edit().putBoolean("autoplay_servers", enabled).apply()
    }

    /** Raises the loudness of the player's audio session by 10 dB. */
    fun enableBoost() {
        val session = player?.audioSessionId ?: return
        boostEffect?.release()
        boostEffect = runCatching { LoudnessEnhancer(session).apply { setTargetGain(1000); enabled = true } }.getOrNull()
        boostEnabled = boostEffect != null
    }

    fun openPosterDetails(poster: com.garvenix.orgs.data.model.Poster) {
        // The detail screen is named by class so the player does not depend on it at build time.
        val intent = Intent().setClassName(this, "com.garvenix.orgs.ui.detail.DetailActivity")
            .putExtra("post_id", poster.id).putExtra("prefill_title", poster.title).putExtra("prefill_image", poster.image)
        runCatching { startActivity(intent) }.onSuccess { releaseSource(); finish() }
    }

    // Gestures (PlayerTouchListener and the gesture listener): the tap area's single-tap action,
    // double-tap seeking, the long-press speed boost and the brightness or volume label.

    var adController2: (() -> Any?)? = null

    /** Double-tap seeks in a row; the gesture listener reads the same count under this name. */
    var retryCount2: Int
        get() = seekTapCount
        set(value) { seekTapCount = value }

    /** 0 fits the video in the screen, 1 zooms it to fill. */
    fun setAspectMode(mode: Int) {
        aspectModeValue = mode
        binding.playerView.resizeMode = if (mode == 1) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
    }

    /** Taps, double taps and long presses of the tap area (PlayerTouchListener hands it each touch). */
    val gestureDetector: android.view.GestureDetector by lazy { app.playback.PlayerStateSupplier(this, 11)() as android.view.GestureDetector }

    /** Ends the long-press speed boost: the speed saved in savedVolume comes back. */
    fun resetVolumeBoost() {
        if (savedVolume <= 0f) return
        playbackSpeed = savedVolume
        savedVolume = 0f
        player?.setPlaybackSpeed(playbackSpeed)
        binding.seekTimeText.visibility = View.GONE
    }

    /** Shows a label with a level, such as "Volume 40%"; a persistent label shows the text alone. */
    fun showProgress(label: String, percent: Int, persistent: Boolean) {
        binding.seekTimeText.text = if (persistent) label else "$label $percent%"
        binding.seekTimeText.visibility = View.VISIBLE
        if (!persistent) {
            handler.removeCallbacks(hideTimeViewsRunnable)
            handler.postDelayed(hideTimeViewsRunnable, 1000L)
        }
    }

    private val hideTimeViewsRunnable = Runnable { hideTimeViews() }

    /** Takes the seek label away and gives the time bar back. */
    fun hideTimeViews() {
        binding.seekTimeText.visibility = View.GONE
        if (controlsVisible) binding.seekBarLayout.visibility = View.VISIBLE
    }

    /** A double tap near an edge seeks one interval back (-1) or forward (1); taps in a row add up. */
    fun onSeekDelta(x: Float, y: Float, direction: Int) {
        val now = android.os.SystemClock.uptimeMillis()
        seekTapCount = if (now - lastPositionMs2 <= 900L) seekTapCount + 1 else 1
        lastPositionMs2 = now
        seekBy(direction * seekInterval)
        showProgress(formatSeekOffset(direction * seekInterval * seekTapCount), 0, true)
        binding.seekTimeText.post(app.playback.SeekPreviewPositioner(binding.seekTimeText, this, x, y))
        handler.removeCallbacks(hideTimeViewsRunnable)
        handler.postDelayed(hideTimeViewsRunnable, 900L)
    }

    // Loading what to play (loadPlaybackMetadata): the failure kept for the error line, and the
    // views that follow a fresh load.

    var lastError: app.playback.PolicyException? = null

    fun updateTitle() {
        binding.titleText.text = currentTitle
        binding.seasonText.text = if (autoPlayEnabled) buildEpisodeTitle() else currentTitle
        binding.seasonText.visibility = if (autoPlayEnabled) View.VISIBLE else View.GONE
    }

    fun updateControlsVisibility() {
        binding.bottomBar.visibility = if (controlsVisible && !isLive) View.VISIBLE else View.GONE
        binding.seekBarLayout.visibility = if (controlsVisible && !isLive) View.VISIBLE else View.GONE
    }

    /** Ends the loading of an episode: the settings panel closes and the sources count as loaded. */
    fun clearShowingSettings() {
        loadingSources = false
        hideSettingsPanel()
    }

    /**
     * A cast session is connected: its media client takes over. When the receiver holds other
     * media than the current URL, the local player pauses where it is so the cast can start there.
     */
    fun onCastSessionStarted(session: com.google.android.gms.cast.framework.CastSession, differentMedia: Boolean) {
        castSession = session
        castPlayer = session.getRemoteMediaClient()
        isCasting = true
        castPositionTracker.enabled = true
        castPositionTracker.position = player?.currentPosition ?: resumePosition
        if (differentMedia) {
            castPositionTracker.token = android.os.SystemClock.elapsedRealtime()
            castPositionTracker.finished = false
        }
        player?.pause()
        updatePlayPauseButton()
    }

    /** The title loaded for casting: names and artwork of the post (and episode) playing. */
    class PostDetails(val title: String, val episodeTitle: String, val poster: String, val backdrop: String)

    /** Set once loadSources has the post; the track menu's cast item waits for it. */
    var postDetails: PostDetails? = null

    /** Whether a cast session is connected. */
    fun isCastConnected(): Boolean = isCasting

    /** The cast session ended: the local player takes over again. */
    fun onCastSessionEnded() {
        castSession = null
        isCasting = false
        castPlayer = null
        castPositionTracker.enabled = false
        updatePlayPauseButton()
    }

    // The rewarded series' end (h_2: onPlay, onStop, onEnded call setConnected; FlagTask kind 1).
    /** The ad row the rewarded series showed (PlayerDialogClickListener: adControls, claimReward) goes. */
    fun hideControlsViews() {
        binding.claimReward.visibility = View.GONE
        binding.adControls.visibility = View.GONE
    }

    /** A renderer of the cast picker was chosen: the stream goes there (PlayerActionHandler kind 5). */
    fun onRendererItemClicked(item: app.renderer.RendererItem) = selectRenderer(item)

    /** The link of the ad on screen, opened from the ad controls (PlayerClickListener2 codes 26, 27). */
    var adUrl = ""

    fun openAdUrl() {
        if (adUrl.isNotBlank()) app.artwork.ViewUtils.openUrl(this, adUrl)
    }

    fun hideAutoPlayCountdown() {



        binding.seasonText.visibility = View.GONE
        isAdShown = true
    }

    /** Cleared when the user leaves from the paid-content prompt; the screen then just closes. */
    var leaveIntoPaid = false

    /** The device playback session of the channel handed to this screen, if any. */
    @JvmField
    var currentItem: app.playback.PlaybackSession? = null

    /** The rewarded ads of a series (RewardedPointsCoroutine sets it, PlayerRunnable shows one). */
    @JvmField
    var adRequestState: app.ads.RewardedSeriesManager? = null
    /** The ads of the rewarded series' placement (RewardedPointsCoroutine, from the no-ads offer's PlayerDialogClickListener). */
    @JvmField
    var adTags: List<*>? = null

    // The back callback (BackPressedCallback kind 5): unlock, leave fullscreen, close the panel on
    // top, hide the controls, else leave.

    fun unlock() {
        controlsLocked = false
        showControls(true)
    }

    val isFullscreen: Boolean get() = fullscreenEnabled

    fun exitFullscreen() {
        fullscreenEnabled = false
        androidx.core.view.WindowCompat.getInsetsController(window, binding.root).show(androidx.core.view.WindowInsetsCompat.Type.systemBars())
        showControls(true)
    }

    /** A panel over the player as the back callback reads it: its root and the part that scrolls. */
    class Panel(val root: View) {
        val scrollView: View get() = root
    }

    /** The episode list panel. */
    val cardPanel: Panel? get() = Panel(binding.episodeList)

    /** The controls overlay that hideOverlay hides. */
    val overlay: Panel? get() = Panel(binding.seekBarLayout)

    /** Closes the episode list, else the settings panel; with neither open the screen is left. */
    fun closeTopPanel() {
        when {
            binding.episodeList.visibility == View.VISIBLE -> binding.episodeList.visibility = View.GONE
            binding.leftSideMenu.visibility == View.VISIBLE -> hideSettingsPanel()
            else -> finishOrReturn()
        }
    }

    // The decoder sheet (ActionCallback kind 4): "hw", "hw+" or "sw", saved as player_decoder.

    /** A decoder forced for this title in place of the chosen one; null for none. */
    class DecoderPolicy {
        var override: String? = null
    }

    /** Set while playback has fallen back from the chosen decoder, with why. */
    class DecoderFallback {
        var active = false
        var reason: String? = null
    }

    var decoder: String = "hw+"
    val decoderPolicy = DecoderPolicy()
    val decoderFallback = DecoderFallback()

    /** "hw" keeps to the device's codecs; the other modes may fall back to another decoder. */
    private fun renderersFactory() =
        app.playback.createRenderersFactory(this, decoderPolicy.override ?: decoder, currentUrl, null, false)

    /** Builds the player again for the chosen decoder and resumes the current source where it was. */
    fun restartPlayer() {
        resumePosition = player?.currentPosition ?: resumePosition
        boostEffect?.release()
        boostEffect = null
        player?.let {
            it.removeListener(playerListener)
            it.release()
        }
        player = null
        if (currentSourceIndex in sourceList.indices) playFromQueue(currentSourceIndex, true)
        if (boostEnabled) enableBoost()
    }

    fun onSheetDismissed() = showOverlayIfIdle()

    // --- Members app.playback.MediaLoadCoroutine uses beyond the fields above (loadRequestId,
    // currentStreamUrl, mediaId, startupCompleted, resumeApplied, errorRetried, isPreparing).
    var prepareOperation: app.diagnostics.TrackedOperation? = null
    /** The network side of the resolved stream playing; released before the next one and with the screen. */
    var requestTracker: app.playback.RequestTracker? = null

    /** A page that resolved to no stream: the error line shows (no source). */
    fun onStreamFailed(error: Throwable?) = showError(error?.message)

    fun resetPlaybackState() = resetState()

    fun releaseDataSource() {
        requestTracker?.release()
        requestTracker = null
    }

    fun startProgressUpdates() {
        handler.removeCallbacks(progressTicker)
        handler.post(progressTicker)
    }

    // --- Source paths (app.playback SourceLoader, SourceSelectionCoroutine,
    // SourceRefresher, loadEpisodeCoroutine) and the channel hand-off (ChannelActivity.startPlayback).

    /** The prepared session taken from the detail screen's preparation; its network client closes with the screen. */
    private var preparedSession: app.playback.PlaybkResult? = null

    /**
     * Takes the player PlaybackPreparer holds under the prepared_session_token (PrepareCoroutine's
     * hand-over): its sources, the source it got ready and the player itself, which goes on from the
     * saved position.
     */
    private fun takePrepared(token: String): Boolean {
        val session = app.playback.PlaybackPreparer.takeSession(token) ?: return false
        preparedSession = session
        sourceList.clear()
        sourceList.addAll(session.sources)
        val source = sourceList.getOrNull(session.sourceIndex) ?: return false
        currentSourceIndex = session.sourceIndex
        firstSourceIndex = session.sourceIndex
        autoSelectQuality = session.automatic
        currentUrl = source.url
        sourceLabel = source.title.ifBlank { source.quality }
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt(sourceKey(), session.sourceIndex).apply()
        // The series position the detail screen loaded (PrepareCoroutine): the season sheet and the saved kind need it.
        seasons = session.seasons.filterIsInstance<Season>()
        seasonIndex = session.season
        episodeIndex = session.episode
        autoPlayEnabled = session.isSerie
        updateTitle()
        markEpisodeWatched()
        val exo = session.player
        exo.addListener(playerListener)
        binding.playerView.player = exo
        player = exo
        loadAdCues()
        if (resumePosition > 0L) exo.seekTo(resumePosition)
        exo.setPlaybackSpeed(playbackSpeed)
        exo.repeatMode = repeatMode
        exo.playWhenReady = true
        isStopped = false
        updateSourceLabel()
        handler.post(progressTicker)
        return true
    }

    /** The live_playback_transfer token of the channel session this screen holds. */
    private var transferToken: String? = null

    /**
     * Takes the channel session the token names while it still waits (PENDING): the registry's
     * timeout stops, the session turns FULLSCREEN with its return armed, and its player, sources
     * and selection play here. SourceLoader then fetches the channel's sources afresh.
     */
    private fun takeTransfer(token: String) {
        val holder = app.playback.SessionRegistry.pending[token] as? app.playback.SessionHolder ?: return
        val session = holder.session
        if (holder.queue.phase != app.playback.PlaybackPhase.PENDING || !session.isValid()) return
        app.playback.SessionRegistry.mainHandler.removeCallbacks(holder.task)
        holder.queue.phase = app.playback.PlaybackPhase.FULLSCREEN
        holder.queue.returnArmed = true
        transferToken = token
        currentItem = session
        isLive = true
        currentTitle = session.title
        channelTitle = session.title
        channelImage = session.image
        binding.titleText.text = currentTitle
        sourceList.addAll(session.sources)
        currentSourceIndex = session.index
        firstSourceIndex = session.index
        currentUrl = sourceList.getOrNull(session.index)?.url.orEmpty()
        val exo = session.player
        exo.addListener(playerListener)
        binding.playerView.player = exo
        player = exo
        exo.playWhenReady = session.resumed
        isPaused = !session.resumed
        session.playbackController?.attachListener(sessionListener)
        updateSourceLabel()
        handler.post(progressTicker)
        loadingSources = true
        app.playback.PlayerFinishAction(this, session).invoke()
        lifecycleScope.launch { app.playback.PosterLoader(this@PlayerActivity).load() }
    }

    /**
     * Gives the session back as the screen goes: the registry's completePending moves it on to
     * RETURNED and tells the channel screen, which takes it (consumeSession); a return the channel
     * screen disarmed (it was destroyed) closes the session and its player instead.
     */
    private fun returnTransfer() {
        val token = transferToken ?: return
        transferToken = null
        val session = currentItem ?: return
        session.sources = ArrayList(sourceList)
        session.index = currentSourceIndex.coerceIn(0, maxOf(0, sourceList.size - 1))
        // Paused by the user here, not by the screen going (releaseSource, onStop).
        session.resumed = !isPaused
        player?.removeListener(playerListener)
        binding.playerView.player = null
        player = null
        val holder = app.playback.SessionRegistry.pending[token] as? app.playback.SessionHolder ?: return
        holder.queue.phase = app.playback.PlaybackPhase.PENDING
        app.playback.SessionRegistry.completePending(token)
    }

    /** The channel's stream controller plays, and binds its client to the session, while this screen holds it. */
    private val sessionListener = object : app.playback.PlaybackController {
        override fun isActive() = transferToken != null && !isFinishing && !isDestroyed
        // A failed stream, retryable or not, is fetched afresh once, then marked failed (refreshSessionSource).
        override fun setActive(expired: Boolean) = reset()
        override fun reset() { currentItem?.let { refreshSessionSource(it) } }
        override fun release2() = Unit
        override fun bind(candidate: app.panel.PlaybackCandidate, client: app.playback.RuleHttpClient) { currentItem?.dataSource = client }
        override fun seekTo(position: Long) { player?.seekTo(position) }
        override fun showLoading() { if (!errorShown) binding.bufferingText.visibility = View.VISIBLE }
    }

    /** Plays the session's source [index] through the channel's stream controller. */
    private fun playSessionSource(session: app.playback.PlaybackSession, index: Int) {
        val source = sourceList.getOrNull(index) ?: return
        val target = com.garvenix.orgs.data.model.ChannelSources.target(source) ?: return
        currentSourceIndex = index
        session.index = index
        currentUrl = source.url
        session.progress.failed = false
        session.playbackController?.setSource(target)
        updateSourceLabel()
    }

    /** The sources that arrived for the session join the list, the playing one staying selected. */
    fun mergeSourceLists(session: app.playback.PlaybackSession, sources: List<Source>) {
        val current = sourceList.getOrNull(currentSourceIndex)
        val merged = com.garvenix.orgs.data.model.ChannelSources.merge(sourceList, sources)
        sourceList.clear()
        sourceList.addAll(merged)
        session.sources = merged
        currentSourceIndex = com.garvenix.orgs.data.model.ChannelSources.selectedIndex(current, merged).takeIf { it >= 0 } ?: 0
        session.index = currentSourceIndex
        updateSourceLabel()
    }

    /**
     * After the session's sources changed: a failed source moves on to the next untried one (the
     * session's SourceSelector picks it); with none left and none expected the error shows.
     */
    fun handleSourceError(session: app.playback.PlaybackSession) {
        val selector = session.progress
        if (!selector.failed || isFinishing || isDestroyed) return
        val targets = sourceList.map { com.garvenix.orgs.data.model.ChannelSources.target(it) }
        val next = selector.nextIndex(targets)
        if (next >= 0) playSessionSource(session, next)
        else if (selector.isExhausted(targets)) showError(null)
    }

    /**
     * A failed channel source: the first failure fetches the channel's sources afresh and plays
     * the same one again (SourceRefresher); a second marks it failed and moves on.
     */
    private fun refreshSessionSource(session: app.playback.PlaybackSession) {
        val source = sourceList.getOrNull(currentSourceIndex) ?: return
        if (!errorRetried) {
            errorRetried = true
            lifecycleScope.launch { app.playback.SourceRefresher(this@PlayerActivity, source, session).refresh() }
            return
        }
        errorRetried = false
        session.progress.markFailed(com.garvenix.orgs.data.model.ChannelSources.target(source), 0)
        handleSourceError(session)
    }

    /** Starts the fetch of episode [episode] of season [season]; loadEpisodeCoroutine plays it once it is back. */
    private fun fetchEpisode(season: Int, episode: Int) {
        val s = seasons.getOrNull(season) ?: return
        val e = s.episodes.getOrNull(episode) ?: return
        episodeJob?.cancel()
        episodeJob = lifecycleScope.launch {
            loadEpisodeCoroutine(this@PlayerActivity, s, e, SessionStore.sessionGeneration, com.garvenix.orgs.data.remote.ServerConfigManager.apiConfig.selectedProvider(), season, episode)
        }
    }

    // --- end of the source paths' block

    // --- The episode panel app.playback.PosterLoader fills (PlayerClickListener2
    // codes 0 and 1 open and close it): the playing channel's cards at the other live sources.

    /** The panel's cards. */
    val adapter by lazy { app.home.HomeAdapter({}, {}, {}) }

    /** The panel's list, inside binding.episodeList. */
    class EpisodePanel(val recycler: androidx.recyclerview.widget.RecyclerView)

    private var episodePanel: EpisodePanel? = null

    fun bindEpisodePanel(): EpisodePanel = episodePanel ?: EpisodePanel(
        androidx.recyclerview.widget.RecyclerView(this).also {
            it.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this, androidx.recyclerview.widget.RecyclerView.HORIZONTAL, false)
            it.adapter = adapter
            binding.episodeList.addView(it, android.widget.LinearLayout.LayoutParams(-1, -2))
        }
    ).also { episodePanel = it }

    /** The session's sources may still load while it belongs to this generation and API origin. */
    val canLoadMoreSources: Boolean get() = currentItem?.isValid() == true

    /** The playing channel's id (SourceLoader's key for it). */
    fun channelId(): String = currentItem?.currentKey.orEmpty()

    // --- end of the episode panel's block

    // Members PlayerFinishAction uses (the channel hand-off's session action:
    // mode 1, from takeTransfer, loads the session's sources; mode 0 finishes or resumes).

    /** Fetches the session's sources afresh (SourceLoader); the hand-off passes reload = true. */
    fun loadSourceAsync(session: app.playback.PlaybackSession, reload: Boolean) {
        lifecycleScope.launch { app.playback.SourceLoader(session, this@PlayerActivity, reload).load() }
    }

    /** The value the screen leaves with (the session's, or currentValue with useCurrentValue), and the one kept when it stays. */
    @JvmField
    var exitValue = 0L
    @JvmField
    var useCurrentValue = false
    @JvmField
    var currentValue = 0L
    @JvmField
    var pendingValue = 0L

    fun resumePlayback() {
        isPaused = false
        player?.play()
    }


    // Members PlaybackStopCallback and ScrollToSectionTask (kind 1) use: the
    // cues of the ad centre's player_midroll ads on the time bar, each running its ad once reached.

    /** The cues of the source playing, the one whose ad runs, those started and the next one due. */
    class AdController {
        val loadedCues = LinkedHashMap<String, app.ads.Cue>()
        var activeCueId: String? = null
        val playedCueIds = HashSet<String>()
        var nextCue: app.ads.Cue? = null

        fun markStarted(id: String) {
            activeCueId = id
            playedCueIds.add(id)
        }
    }

    @JvmField
    val adController = AdController()
    /** Raised for each source played: a cue start posted for an earlier one does nothing. */
    @JvmField
    var loadGeneration = 0L
    /** Set while the ad of an active-playback cue runs. */
    @JvmField
    var autoPlay2 = false
    /** The delays of the slots (not active-playback) whose ad has started. */
    @JvmField
    val failedSources = HashSet<Long>()
    private val adSlots = HashMap<String, app.ads.PlayerSlot>()

    /** The player the screen's view shows: an ad takes the view, its end hands it back to the content player. */
    inner class AdMediaSession {
        var token = 0L

        fun reattach(token: Long, content: ExoPlayer) {
            this.token = token
            binding.playerView.player = content
        }
    }

    val mediaSession2 = AdMediaSession()

    /** After an ad: the content plays on unless the user paused it, and the time bar follows. */
    fun syncPlaybackState() {
        if (!isPaused) player?.play()
        updatePlaybackState()
    }

    /** The time bar marks each loaded cue; a started one shows as played. */
    fun updateAdMarkers() {
        val cues = adController.loadedCues.values.sortedBy { it.triggerMs }
        binding.timeBar.setAdGroupTimesMs(LongArray(cues.size) { cues[it].triggerMs }, BooleanArray(cues.size) { cues[it].id in adController.playedCueIds }, cues.size)
    }

    /** A source starts: each cue position of the player_midroll ads is a slot and its cue. */
    private fun loadAdCues() {
        loadGeneration++
        adController.loadedCues.clear()
        adController.playedCueIds.clear()
        adController.activeCueId = null
        adSlots.clear()
        failedSources.clear()
        if (!isLive) app.ads.AdManager.getAdsFor("player_midroll").forEachIndexed { n, ad ->
            ad.cuePositionsSeconds.forEach { seconds ->
                val slot = app.ads.PlayerSlot("$n@$seconds", seconds * 1000L, ad.playbackClock == "active_playback", ad.noticeSeconds * 1000L, ad, ad.preloadSeconds * 1000L)
                adSlots[slot.id] = slot
                adController.loadedCues[slot.id] = app.ads.Cue(slot.id, slot.delayMs, slot.activePlayback, slot.noticeMs)
            }
        }
        updateAdMarkers()
    }

    /**
     * The first cue reached and not started runs its interstitial: the content pauses and leaves
     * the view; the ad's end (shown and closed, or not filled) goes to PlaybackStopCallback.
     */
    private fun checkAdCues(exo: ExoPlayer) {
        if (isAdPlaying || !exo.playWhenReady || exo.playbackState == Player.STATE_ENDED) return
        preloadAdCues(exo.currentPosition)
        val cue = adController.loadedCues.values.firstOrNull { it.id !in adController.playedCueIds && it.triggerMs <= exo.currentPosition } ?: return
        val slot = adSlots[cue.id] ?: return
        val token = ++adSessionToken
        isAdPlaying = true
        exo.pause()
        binding.playerView.player = null
        handler.post(app.home.ScrollToSectionTask(loadGeneration, this, cue, slot))
        val done = app.download.CallbackDispatcher(app.ads.OrientationRestorer(this, kotlin.jvm.internal.Ref.BooleanRef(), requestedOrientation), 16,
            app.playback.PlaybackStopCallback(token, this, cue, slot, exo))
        // An interstitial the cache preloaded for the cue shows now (the content is paused above);
        // else the cue's ad loads now.
        if (adCache.show(cueSignature(cue), Runnable {}, CueAdEnd(done))) return
        com.google.android.gms.ads.interstitial.InterstitialAd.load(this, slot.row.primary, com.google.android.gms.ads.AdRequest.Builder().build(),
            object : com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: com.google.android.gms.ads.interstitial.InterstitialAd) {
                    ad.setFullScreenContentCallback(object : com.google.android.gms.ads.FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() { done(true) }
                        override fun onAdFailedToShowFullScreenContent(error: com.google.android.gms.ads.AdError) { done(false) }
                    })
                    ad.show(this@PlayerActivity)
                }

                override fun onAdFailedToLoad(error: com.google.android.gms.ads.LoadAdError) { done(false) }
            })
    }

    // The ad request cache (AdRequestCache, TrackerController as its loader,
    // AdLoadAction, AdLoadCallback, ReadyAd, AdEventCallback, AdCallbackAction): each midroll cue's
    // interstitial is requested its preload time ahead; a loaded one waits for the cue.

    @JvmField
    val adCache = app.ads.AdRequestCache(app.ads.DelayProvider { android.os.SystemClock.elapsedRealtime() },
        app.tracking2.TrackerController(java.lang.ref.WeakReference(this)))

    /** The cache's signature of a midroll cue (TrackerController: no "player|entry|", so player_midroll). */
    fun cueSignature(cue: app.ads.Cue) = "player|midroll|${cue.id}"

    /** Cues not yet started whose preload time has come ask the cache for their ad row's interstitial units. */
    private fun preloadAdCues(positionMs: Long) {
        for (cue in adController.loadedCues.values) {
            val slot = adSlots[cue.id] ?: continue
            if (cue.id in adController.playedCueIds || positionMs < cue.triggerMs - slot.preloadMs) continue
            val units = (slot.row.interstitialChain.filterIsInstance<String>() + listOf(slot.row.primary, slot.row.backup, slot.row.backup2))
                .filter { it.isNotBlank() }.distinct()
            adCache.requestLoad(cueSignature(cue), units.mapTo(ArrayList()) { app.ads.AdUnitConfig(it, "interstitial", "", "", true, "", "") })
        }
    }

    /** The end of a cached ad's show, as the cue's direct load ends: closed (completed) or not shown. */
    class CueAdEnd(private val done: (Any?) -> Any?) : app.ads.AdLifecycleListener {
        override fun onOpen() = Unit
        override fun onComplete() { done(true) }
        override fun onDismiss() { done(false) }
    }

    // Members LayoutChangeListener and TrackSelectionCallback use.

    /** The player view's rectangle on screen, the picture-in-picture window's source hint (onPlayerViewResized). */
    val pipSourceRect = android.graphics.Rect()

    /** The quality options read when the player got ready; a pick made on another list is dropped (TrackSelectionCallback). */
    @JvmField
    var availableTracks: List<QualityOption> = emptyList()

    /** Applies one quality option: automatic clears the video override, a track pins it, a source switches to it. */
    fun selectTrack(option: QualityOption): Boolean {
        val exo = player ?: return false
        val source = option.source
        when {
            source != null -> playSourceAt(source)
            option.automatic || option.tracks.isEmpty() ->
                exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).build()
            else -> {
                val ref = option.tracks[0]
                exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
                    .setOverrideForType(TrackSelectionOverride(ref.group.mediaTrackGroup, ref.track)).build()
            }
        }
        qualityIndex = availableTracks.indexOf(option)
        binding.qualityText.text = option.label
        return true
    }

    companion object {
        /** SourceRefresher and SourceSelectionCoroutine merge a session's sources through this. */
        @JvmStatic
        fun mergeSourceLists(activity: PlayerActivity, session: app.playback.PlaybackSession, sources: List<Source>) =
            activity.mergeSourceLists(session, sources)

        /**
         * Fills the season sheet (PlayerClickListener2 code 14) for season [selected]: a tab per
         * season, that season's episodes with the playing one marked, and its title. A tab shows
         * its season; [season] keeps the season whose episode a tap loads (ActionCallback kind 5).
         */
        @JvmStatic
        fun renderSeasonTabs(selected: Int, adapter: app.ui2.ChipAdapter, sheet: android.support.v4.media.session.r_2, activity: PlayerActivity, season: kotlin.jvm.internal.Ref.IntRef) {
            season.element = selected
            val tabs = sheet.L ?: return
            tabs.removeAllViews()
            activity.seasons.forEachIndexed { index, tab ->
                tabs.addView(android.widget.TextView(activity).apply {
                    text = tab.title
                    isSelected = index == selected
                    setOnClickListener { renderSeasonTabs(index, adapter, sheet, activity, season) }
                })
            }
            sheet.I.text = activity.seasons.getOrNull(selected)?.title.orEmpty()
            @Suppress("UNCHECKED_CAST")
            val episodes = adapter.items as ArrayList<Any?>
            episodes.clear()
            activity.seasons.getOrNull(selected)?.let { episodes.addAll(it.episodes) }
            adapter.selectedIndex = if (selected == activity.seasonIndex) activity.episodeIndex else -1
            adapter.notifyDataSetChanged()
            // The playing episode's row is scrolled into view (TaskRunnable kind 5).
            if (adapter.selectedIndex >= 0) sheet.J.post(app.ui.tasks.TaskRunnable(adapter.selectedIndex, 5, sheet))
        }

        /**
         * The player view changed size (LayoutChangeListener): its rectangle on screen becomes the
         * picture-in-picture source hint; after the first size ([measured]) a picture-in-picture
         * window running takes the new hint at once.
         */
        @JvmStatic
        fun onPlayerViewResized(measured: kotlin.jvm.internal.Ref.BooleanRef, activity: PlayerActivity) {
            if (!activity.binding.playerView.getGlobalVisibleRect(activity.pipSourceRect)) activity.pipSourceRect.setEmpty()
            if (measured.element) activity.updatePictureInPictureParams()
            measured.element = true
        }

        const val ACTION_TOGGLE = "com.garvenix.orgs.pip.TOGGLE"
        const val ACTION_REWIND = "com.garvenix.orgs.pip.REWIND"
        const val ACTION_FORWARD = "com.garvenix.orgs.pip.FORWARD"
        private const val PREFS = "player"

        /** Sleep timer choices, in minutes; 0 turns the timer off. */
        @JvmField
        val sleepTimerMinutes = intArrayOf(0, 15, 30, 45, 60, 90)

        @JvmField
        val SEEK_INTERVALS = longArrayOf(5_000L, 10_000L, 15_000L, 30_000L)

        /**
         * A chip of the player's row was tapped: the row's selection moves to it (old and new rows
         * rebind) and the adapter's listener gets the chip, while the player is still alive.
         */
        @JvmStatic
        fun selectChip(index: Int, adapter: app.ui2.ChipAdapter, holder: app.chips.MarginBinding,
                       player: PlayerActivity, selectedIndex: kotlin.jvm.internal.Ref.IntRef) {
            if (player.isFinishing || player.isDestroyed) return
            val chips = adapter.items as ArrayList<*>
            if (index !in chips.indices) return
            val old = selectedIndex.element
            selectedIndex.element = index
            adapter.selectedIndex = index
            if (old in chips.indices) adapter.notifyItemChanged(old)
            adapter.notifyItemChanged(index)
            holder.root.isSelected = true
            adapter.onSelected(index, chips[index])
        }

        @JvmField
        val seekIntervalsMs = SEEK_INTERVALS

        private val RESIZE_MODES = intArrayOf(
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
        )
        private val RESIZE_LABELS = arrayOf("Fit", "Fill", "Zoom")

        /** 65_000 gives 1:05 and 3_725_000 gives 1:02:05. */
        @JvmStatic
        fun formatTime(positionMs: Long): String {
            val total = positionMs.coerceAtLeast(0L) / 1000
            val hours = total / 3600
            val minutes = total % 3600 / 60
            val seconds = total % 60
            return if (hours > 0) String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
            else String.format(Locale.US, "%d:%02d", minutes, seconds)
        }

        /** 1.0 gives "1" and 1.25 gives "1.25". */
        @JvmStatic
        fun formatFloatTrimmed(value: Float): String =
            String.format(Locale.US, "%.2f", value).trimEnd('0').trimEnd('.')

        /**
         * Loads the title named by the intent: a film's own sources, or for a series the seasons
         * with the requested episode (else the first one). A refused or failed request throws
         * PolicyException with the server's status and message.
         */
        @JvmStatic
        suspend fun loadSources(activity: PlayerActivity): app.playback.LoadedSource {
            val post = com.garvenix.orgs.data.remote.RemoteRepository.getPost(activity.postId)
            val poster = post.value
            if (!post.ok || poster == null) throw app.playback.PolicyException(post.status, post.message)
            val title = poster.primaryTitle.ifBlank { activity.currentTitle }
            activity.postDetails = PostDetails(title, "", poster.image, poster.cover)
            if (!poster.isSerie && activity.episodeId.isBlank()) {
                return app.playback.LoadedSource(ArrayList(poster.sources), title, false, poster.id)
            }
            val result = com.garvenix.orgs.data.remote.RemoteRepository.getSeasons(activity.postId, activity.episodeId, true)
            if (!result.ok) throw app.playback.PolicyException(result.status, result.message)
            val seasons = result.value.orEmpty().filter { it.episodes.isNotEmpty() }
            seasons.forEachIndexed { seasonIndex, season ->
                val episodeIndex = if (activity.episodeId.isBlank()) 0 else season.episodes.indexOfFirst { it.id == activity.episodeId }
                if (episodeIndex >= 0) {
                    val episode = season.episodes[episodeIndex]
                    activity.episodeId = episode.id
                    activity.postDetails = PostDetails(title, episode.title, episode.image.ifBlank { poster.image }, poster.cover)
                    // An episode is saved and shown under its series' title (SaveProgressTask), whatever label it came with.
                    activity.currentTitle = title
                    activity.channelTitle = title
                    return app.playback.LoadedSource(ArrayList(episode.sources), title, true, poster.id, seasons, seasonIndex, episodeIndex)
                }
            }
            throw app.playback.PolicyException(404, "")
        }

        /** Loads a live channel's playable sources. */
        @JvmStatic
        suspend fun loadChannelInfo(activity: PlayerActivity): app.playback.LoadedSource {
            val channel = com.garvenix.orgs.data.remote.RemoteRepository.channelFresh(activity.postId, true)
                ?: throw app.playback.PolicyException(404, "")
            return app.playback.LoadedSource(ArrayList(channel.playableSources), channel.title.ifBlank { activity.channelTitle }, false, channel.id)
        }

        /** The sheet's offset label: elapsedMillis as seconds with a sign, "+0.5 s" or "-1.2 s". */
        @JvmStatic
        fun updateElapsedText(binding: app.databinding.ConstraintBinding, activity: PlayerActivity) {
            val ms = activity.elapsedMillis
            binding.sixthText.text = (if (ms < 0) "-" else "+") + String.format(Locale.US, "%.1f s", Math.abs(ms) / 1000f)
        }

        @JvmStatic
        fun addElapsedSeconds(activity: PlayerActivity, binding: app.databinding.ConstraintBinding, deltaMs: Long) {
            activity.elapsedMillis += deltaMs
            updateElapsedText(binding, activity)
        }

        /** A source list that could not be fetched again leaves the player on its error line. */
        @JvmStatic
        fun handlePrepareFailure(activity: PlayerActivity) {
            if (activity.isFinishing || activity.isDestroyed) return
            activity.loadingSources = false
            activity.showError(null)
        }

        /**
         * The rewarded series ended (h_2, its listener): all its ads shown ([connected]) or not; the
         * series' views go on the main thread (FlagTask kind 1).
         */
        @JvmStatic
        fun setConnected(activity: PlayerActivity, connected: Boolean) {
            activity.runOnUiThread(app.task2.FlagTask(activity, connected, 1))
        }

        /**
         * Fills [container] with one choice per label; the one [selected] answers is marked. A tap
         * hands its index to [onSelect] and marks the new choice.
         */
        @JvmStatic
        fun buildOptionButtons(selected: Function0<*>, container: android.widget.LinearLayout, labels: List<*>, activity: PlayerActivity, onSelect: Function1<*, *>) {
            container.removeAllViews()
            val current = selected() as? Int ?: 0
            val density = activity.resources.displayMetrics.density
            labels.forEachIndexed { index, label ->
                val chip = android.widget.TextView(activity)
                chip.text = label.toString()
                chip.setPadding((12 * density).toInt(), (6 * density).toInt(), (12 * density).toInt(), (6 * density).toInt())
                // The picked choice is white on the accent; the others take the theme's text colour on the sheet.
                chip.setTextColor(if (index == current) android.graphics.Color.WHITE else ContextCompat.getColor(activity, com.garvenix.orgs.R.color.text_color))
                chip.setBackgroundColor(if (index == current) ContextCompat.getColor(activity, com.garvenix.orgs.R.color.accent) else android.graphics.Color.TRANSPARENT)
                chip.setOnClickListener {
                    @Suppress("UNCHECKED_CAST")
                    (onSelect as (Any?) -> Any?).invoke(index)
                    buildOptionButtons(selected, container, labels, activity, onSelect)
                }
                container.addView(chip)
            }
        }

        /** The source index last played for this title, or -1. */


        @JvmStatic
        fun getSavedSourceIndex(activity: PlayerActivity): Int =
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(activity.sourceKey(), -1)
    }
}
