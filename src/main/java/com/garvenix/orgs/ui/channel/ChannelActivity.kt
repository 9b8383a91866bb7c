/*
 * Shows one channel with an embedded live player, its playable sources, reactions and a horizontal
 * related list. The channel is loaded by the id in the launching intent, and applyChannel fills
 * the screen and its source list. SourceSelector then works through the sources one at a time,
 * advancing after each failure and offering a retry once none is left. The live player can be
 * handed to PlayerActivity through a SessionRegistry token and taken back later; while that token
 * is held, most playback methods do nothing. Generation counters, the profile epoch and the
 * session token let late async results be recognised and ignored. The player is released in
 * onPause and rebuilt in onResume.
 */
package com.garvenix.orgs.ui.channel

import app.account.MultiActionHandler
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.LinearLayoutManager
import app.jobs.BaseActivity
import app.state.AdSession
import app.capture.Action
import capture.EventLog
import app.capture.Content
import app.channel.ChannelActionAction
import app.channel.ChannelClickListener
import app.channel.ChannelFetchCoroutine
import app.channel.ChannelListRefresher
import app.channel.ChannelRemovalUpdater
import app.channel.ChannelValueConsumer
import app.channel.EngagementTracker
import app.channel.AdController
import app.channel.LiveChannelPresenter
import app.channel.PlaybackUtils
import app.channel.PlayerEventHandler
import app.channel.ReactionBarController
import app.channel.ChannelScreenLoader
import app.channelfilter.ChannelAdapter
import app.channel.SourcePickerSheet
import client.KeyedCache
import androidx.viewbinding.ViewBindings
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.model.ChannelSources
import com.garvenix.orgs.data.model.LiveProviderPriority
import com.garvenix.orgs.data.model.Source
import com.garvenix.orgs.data.remote.LiveApi
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import com.garvenix.orgs.ui.player.PlayerActivity
import app.databinding.LivePlayerBinding
import databinding.ReactionBarBinding
import app.panel.ActionDispatcher
import app.ui2.SnackbarHelper
import app.ui2.showRetrySnackbar
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import com.garvenix.orgs.ui.channel.ChannelScreenBinding as ChannelBinding
import app.data.ComponentHolder
import layout.StreamEventRelay
import overlay.OverlayManager
import app.playback.PlaybackSession
import app.playback.createPlayerFactory
import app.playback.PlayerState
import app.playback.RuleHttpClient
import app.playback.SessionRegistry
import app.playback.SourceSelector
import app.playback.StreamController
import app.playback.StringCallback
import app.auth.ExpiryPolicy
import app.library.SessionStore
import ui.filter.ChoiceCallback
import surface.VideoSurfaceController
import app.artwork.ViewUtils
import views.WindowInsetsHelper
import java.lang.ref.WeakReference

/**
 * Acts as the TransferListener that is told when a handed-off session comes back, and as the
 * ContentInfoProvider that supplies the support report.
 */
class ChannelActivity : BaseActivity(), StringCallback, Action {
    /**
     * Session tied to the current stream; it is closed and cleared whenever the source changes,
     * the player is released or playback is handed off.
     */
    var playbackSession: RuleHttpClient? = null
    var sourceLoader: StreamController? = null
    @get:JvmName("isScreenResumed")
    var isResumed = false
    var selectedSourceIndex = 0
    /**
     * Most recent player error, reused for event logging and targeted retries; it is cleared only
     * when a different channel arrives or on a full retry.
     */
    var lastFailure: PlaybackException? = null
    /**
     * Bumped whenever the player or its session is replaced, released or handed off, so each
     * playback attempt has its own value.
     */
    var playbackGeneration = 0L
    /**
     * Count of channel loads started; while it is above zero and no sources exist yet,
     * updateControls shows the initial loading state.
     */
    var pendingLoads = 0
    private var isPreparing = false
    private var hasRetried = false
    /**
     * Live-loading coroutine that is cancelled on release, on user pause and on hand-off.
     */
    private var liveLoadJob: Job? = null
    private var providerJob: Job? = null
    var isLoadingProviders = false
    var channelLoadJob: Job? = null
    /**
     * Source picker dialog, if open; it is refreshed whenever sources or provider loading change.
     */
    var sourceDialog: SourcePickerSheet? = null
    var isMuted = false
    /**
     * Set when the user paused playback, and it stops automatic resume and source advancing. A new
     * selection or a full retry clears it.
     */
    private var isPausedByUser = false
    var currentChannel: Channel? = null
    /**
     * isRefreshing and nextRefreshAt throttle the channel-list refresh so only one runs at a time
     * and, unless forced, not before that elapsed-realtime moment.
     */
    var isRefreshing = false
    var refreshRetryCount = 0
    var nextRefreshAt = 0L
    var sourceAdapter: ComponentHolder? = null
    lateinit var binding: ChannelBinding
    lateinit var presentation: LiveChannelPresenter
    private lateinit var liveAds: AdController
    private var hasLiveAds = false
    private lateinit var videoSurface: VideoSurfaceController
    /** The player frame's surface controller; reading it before onCreate set it fails fast. */
    val liveFullscreen: VideoSurfaceController get() = videoSurface
    internal lateinit var engagement: EngagementTracker
    private lateinit var votes: ReactionBarController
    /**
     * Non-null while the player is lent to PlayerActivity. Loading, releasing and source selection
     * all return early, so the lent player is never released or replaced from here.
     */
    var transferToken: String? = null
    /**
     * Bumped for each channel load and on hand-off; isSameSession compares it against the value a
     * coroutine captured so stale results can be dropped.
     */
    private var loadGeneration = 0L
    private var playerListener: PlayerEventHandler? = null
    var exoPlayer: ExoPlayer? = null
    /**
     * Shared with LiveAdManager and passed into the hand-off state; restoreFromTransfer clears its
     * pending job and owner reference when the session is lost.
     */
    private val resolverCache = AdSession()
    private val sourceCache = ExpiryPolicy()
    private val dataCache = KeyedCache(SOURCE_CACHE_LIMIT)
    private val sessionState = PlayerState()
    /**
     * Tracks which sources have failed, whether more sources are expected, and the last HTTP code,
     * and picks the next index to try.
     */
    val sourceSelector = SourceSelector()
    var sources: List<Source> = emptyList()
    /**
     * Written here only to reset it to an empty list when a different channel arrives.
     */
    var sourcesSnapshot: List<Comment> = emptyList()
    val adapter = ChannelAdapter(ChannelValueConsumer(this, 2), ActionDispatcher(13))
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Posted on resume and removed on pause, so it only runs while the screen is in the
     * foreground.
     */
    private val refreshRunnable = Runnable { scheduleRefresh(false) }

    /** Applies a freshly loaded channel to the screen and starts fetching its sources. */
    fun applyChannel(channel: Channel) {
        // True only when the same channel id arrives again and it is a TV channel; that case
        // merges sources instead of starting over.
        val sameTvChannel = currentChannel?.id == channel.id && channel.type.equals("tv", ignoreCase = true)
        // A different channel starts with no remembered failure, so a new error message never
        // reports the previous channel's error.
        if (currentChannel?.id != channel.id) {
            lastFailure = null
        }
        currentChannel = channel
        // Only TV channels get live ads; the manager is created once and re-pointed at each new
        // channel id, and any other type releases it.
        if (channel.type.equals("tv", ignoreCase = true)) {
            if (!hasLiveAds) {
                createLiveAds()
                hasLiveAds = true
            }
            liveAds.changePlacement(channel.id)
            if (isResumed) {
                liveAds.resume()
            }
        } else {
            if (::liveAds.isInitialized) {
                liveAds.release()
            }
            hasLiveAds = false
        }
        // The presenter and the header views get the same subtitle: label, sublabel and
        // classification with nulls and blanks dropped, joined by a middle dot. For example, null,
        // "News" and "" give just "News".
        presentation.setTitleAndSubtitle(
            channel.title,
            listOfNotNull(channel.label, channel.sublabel, channel.classification)
                .filter { !it.isBlank() }
                .joinToString(" \u00b7 "),
        )
        binding.title.text = channel.title
        binding.subtitle.text = listOfNotNull(channel.label, channel.sublabel, channel.classification)
            .filter { !it.isBlank() }
            .joinToString(" \u00b7 ")
        engagement.setVideoId(channel.id)
        votes.bind(channel.id)
        binding.headerTitle.text = channel.title
        binding.descriptionLabel.text = getString(2131887677, getString(2131887152))
        // A repeat of the same TV channel keeps the current selection and the failure state,
        // merges in any new sources and tries to continue.
        if (sameTvChannel) {
            applyChannelSources(channel)
            fetchProviders(false)
            resolveNextSource()
        } else {
            // The new-channel path clears all selection, retry and refresh state before anything
            // is fetched, so nothing from the old channel leaks into the first attempt.
            hasRetried = false
            sourceSelector.reset()
            // Non-TV channels wait for more sources from the fetch below, so a short initial list
            // is not treated as exhausted.
            sourceSelector.awaitingSources = !channel.type.equals("tv", ignoreCase = true)
            // Merging against an empty list builds the first list from the channel's own playable
            // sources.
            sources = ChannelSources.merge(emptyList(), channel.playableSources)
            selectedSourceIndex = 0
            updateSourceLabels()
            sourcesSnapshot = emptyList()
            refreshRetryCount = 0
            nextRefreshAt = 0L
            sourceAdapter?.sendComments(emptyList())
            fetchProviders(false)
            resolveNextSource()
            // An unforced refresh is skipped if isRefreshing is set or the time in nextRefreshAt
            // has not passed; nextRefreshAt was just reset to zero, so only isRefreshing can hold
            // it back.
            scheduleRefresh(false)
            val id = channel.id
            val epoch = SessionStore.sessionGeneration
            val token = LiveApi.session.token()
            // Captures the channel id, profile epoch and session token so the fetch can later be
            // checked with isSameSession.
            lifecycleScope.launch { ChannelRemovalUpdater.update(this@ChannelActivity, id, epoch, token) }
        }
    }

    /**
     * Lets coroutines check that their result still applies: there is no hand-off, no newer load,
     * the profile and login token are unchanged and the activity is alive. Any mismatch means the
     * result should be discarded.
     */
    fun isSameSession(generation: Long, epoch: Long, token: String?): Boolean {
        return transferToken == null &&
            generation == loadGeneration &&
            epoch == SessionStore.sessionGeneration &&
            token == LiveApi.session.token() &&
            !isFinishing &&
            !isDestroyed
    }

    /**
     * Runs only while the screen is in the foreground and alive; it clears the preparing flag and
     * offers a full retry. The status code falls back to 0 when there is no loader.
     */
    fun onPrepareFailed() {
        if (isResumed && !isFinishing && !isDestroyed) {
            isPreparing = false
            updateControls()
            EventLog.record("playback.prepare_failed", sourceLoader?.lastErrorCode ?: 0, failure = lastFailure)
            SnackbarHelper.showDefaultSnackbar(binding.root, ::retrySources)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(2131558433, null, false)
        val backButton = view.findRequiredView(2131362110) as ImageView
        val sourcesContainer = view.findRequiredView(2131362218) as LinearLayout
        val reactions = ReactionBarBinding.bind(view.findRequiredView(2131362676))
        val player = LivePlayerBinding.bind(view.findRequiredView(2131362712))
        val descriptionLabel = view.findRequiredView(2131362768) as TextView
        val qualityLabel = view.findRequiredView(2131362769) as TextView
        val statusLabel = view.findRequiredView(2131362771) as TextView
        val menuButton = view.findRequiredView(2131363138) as ImageView
        val subtitle = view.findRequiredView(2131363139) as TextView
        val title = view.findRequiredView(2131363140) as TextView
        val content = view.findRequiredView(2131363145) as NestedScrollView
        val headerTitle = view.findRequiredView(2131363285) as TextView
        val relatedList = view.findRequiredView(2131363334) as FocusSafeRecyclerView
        val root = view as LinearLayout
        binding = ChannelBinding(
            root, backButton, sourcesContainer, reactions, player, descriptionLabel, qualityLabel,
            statusLabel, menuButton, subtitle, title, content, headerTitle, relatedList,
        )
        setContentView(root)
        fallbackAction = { loadChannel(false) }
        WindowInsetsHelper.install(this, ChannelActionAction(this, 6))
        binding.menuButton.setOnClickListener(ChannelClickListener(this, 0))
        binding.backButton.setOnClickListener(ChannelClickListener(this, 1))
        binding.player.backButton.setOnClickListener(ChannelClickListener(this, 2))
        binding.player.qualityButton.setOnClickListener(ChannelClickListener(this, 3))
        binding.player.sourcesButton.setOnClickListener(ChannelClickListener(this, 4))
        binding.player.castButton.setOnClickListener(ChannelClickListener(this, 5))
        binding.player.fullscreenButton.setOnClickListener(ChannelClickListener(this, 6))
        binding.player.audioButton.setOnClickListener(ChannelClickListener(this, 7))
        binding.player.rewindButton.setOnClickListener(ChannelClickListener(this, 8))
        binding.player.forwardButton.setOnClickListener(ChannelClickListener(this, 9))
        presentation = LiveChannelPresenter(
            this,
            binding.player,
            // The action sheet's rows, in its order: comments, post a live comment (the comment
            // sheet), report, the reactions (the consumer) and copy link (share).
            ChannelActionAction(this, 1),
            ChannelActionAction(this, 11),
            ChannelActionAction(this, 2),
            ChannelValueConsumer(this, 0),
            ChannelActionAction(this, 3),
        )
        engagement = EngagementTracker(
            this,
            "channel",
            { ChannelActionAction(this, 5)() == true },
            MultiActionHandler(2, this),
        )
        // Binds the presenter with no content before the other controllers exist; updateControls
        // later attaches the real player.
        presentation.bindEngagement(null, false)
        videoSurface = VideoSurfaceController(this, binding.player.frame, ChannelValueConsumer(this, 1))
        votes = ReactionBarController(
            this,
            "channel",
            binding.reactions,
            ChannelActionAction(this, 7),
            ChannelActionAction(this, 9),
            ChannelActionAction(this, 10),
        )
        sourceAdapter = ComponentHolder(
            this,
            binding.sourcesContainer,
            ChannelActionAction(this, 11),
        )
        binding.relatedList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.relatedList.adapter = adapter
        // The first load is not forced; a later retry calls loadChannel(true).
        loadChannel(false)
    }

    /**
     * Throws with the resource name when a view is missing, so a layout mismatch fails at
     * inflation rather than later.
     */
    private fun View.findRequiredView(id: Int): View =
        ViewBindings.findChildViewById<View>(this, id) ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))

    /**
     * Stops all foreground-only work: provider fetch, picker dialog, ads, engagement ticks and the
     * refresh timer.
     */
    override fun onPause() {
        super.onPause()
        providerJob?.cancel()
        providerJob = null
        isLoadingProviders = false
        sourceDialog?.dialog?.dismiss()
        isResumed = false
        if (::liveAds.isInitialized) liveAds.pause()
        engagement.stop()
        votes.visible = false
        mainHandler.removeCallbacks(refreshRunnable)
        // The player is fully released while paused; onResume rebuilds it through resumePlayback
        // and selectSource. This does nothing while a hand-off token is held.
        releasePlayer()
        updateControls()
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
        // Runs after isResumed is set, because resumePlayback, selectSource and fetchProviders all
        // return early when it is false.
        resumePlayback()
        fetchProviders(false)
        updateControls()
        if (::liveAds.isInitialized) liveAds.resume()
        engagement.active = true
        engagement.handler.removeCallbacks(engagement.heartbeatRunnable)
        // Removing the tick before posting it means repeated resumes leave only one pending
        // engagement tick.
        engagement.handler.post(engagement.heartbeatRunnable)
        votes.visible = true
        votes.fetchReaction()
        votes.render()
        // The refresh runnable is posted right away rather than delayed; onPause removes it again.
        mainHandler.post(refreshRunnable)
    }

    override fun onDestroy() {
        // Returning the token first lets the registry free the handed-off state before the rest of
        // teardown.
        transferToken?.let { SessionRegistry.release(it) }
        transferToken = null
        if (::liveAds.isInitialized) liveAds.release()
        if (::presentation.isInitialized) presentation.unbind()
        super.onDestroy()
        // Clearing every message on the main handler drops any pending refresh posts.
        // releasePlayer runs last and does nothing if a token is still held.
        mainHandler.removeCallbacksAndMessages(null)
        releasePlayer()
    }

    /**
     * Starts a fresh load of the intent's channel. Raising loadGeneration makes any earlier load,
     * provider fetch or refresh fail isSameSession.
     */
    fun loadChannel(force: Boolean) {
        // No reload while the player is lent out; restoreFromTransfer calls this again once the
        // token is gone.
        if (transferToken != null) return
        val generation = ++loadGeneration
        providerJob?.cancel()
        providerJob = null
        isLoadingProviders = false
        sourceSelector.awaitingSources = false
        val epoch = SessionStore.sessionGeneration
        val token = LiveApi.session.token()
        SnackbarHelper.clearPendingAction(binding.root)
        // A missing or blank channel id ends the activity, because there is nothing to show.
        val id = intent.getStringExtra(EXTRA_CHANNEL_ID).orEmpty()
        if (id.isBlank()) {
            finish()
            return
        }
        channelLoadJob?.cancel()
        // The counter lets updateControls show loading until sources exist.
        pendingLoads += 1
        updateControls()
        // Only one channel load runs at a time; the previous job was cancelled just above.
        channelLoadJob = lifecycleScope.launch { ChannelScreenLoader(this@ChannelActivity, generation, epoch, token, id, force).load() }
    }

    /**
     * Fetches extra providers for TV channels only, and only in the foreground with no hand-off in
     * progress.
     */
    fun fetchProviders(force: Boolean) {
        val channel = currentChannel ?: return
        if (!channel.type.equals("tv", ignoreCase = true) || !isResumed || transferToken != null) return
        // At most one provider fetch runs at once, and a second call while one is active is simply
        // ignored.
        if (providerJob?.isActive == true) return
        // Without force, the fetch is skipped while the selector is still waiting for sources; a
        // forced call fetches anyway.
        if (!force && sourceSelector.awaitingSources) return
        val epoch = SessionStore.sessionGeneration
        val token = LiveApi.session.token()
        val generation = loadGeneration
        sourceSelector.awaitingSources = false
        isLoadingProviders = true
        // Refreshing before launch lets an open picker show the loading state at once.
        refreshSourceDialog()
        providerJob = lifecycleScope.launch { ChannelFetchCoroutine(channel, force, this@ChannelActivity, generation, epoch, token).fetch() }
    }

    /**
     * Merges newly arrived sources into the current list while keeping the same stream selected;
     * if the old selection is not found, index 0 is used.
     */
    fun applyChannelSources(channel: Channel) {
        val currentSource = sources.getOrNull(selectedSourceIndex)
        currentChannel = channel
        sources = ChannelSources.merge(sources, channel.playableSources)
        selectedSourceIndex = ChannelSources.selectedIndex(currentSource, sources).takeIf { it >= 0 } ?: 0
        updateSourceLabels()
        resolveNextSource()
    }

    /**
     * Moves playback to the next untried source after a failure. It continues only when the
     * selector reports failed, the screen is resumed, a channel exists, the user has not paused
     * and nothing is handed off.
     */
    fun resolveNextSource() {
        if (!sourceSelector.failed || !isResumed || currentChannel == null || isPausedByUser || transferToken != null || isFinishing || isDestroyed) return
        // A showing live ad holds back source switching; the ad manager's own callbacks take over
        // from there.
        if (::liveAds.isInitialized && liveAds.adView.isShowing()) return
        // Sources with no playable target map to null, and the selector skips them when it picks
        // the next index.
        val available = sources.map { ChannelSources.target(it) }
        val next = sourceSelector.nextIndex(available)
        if (next >= 0) {
            selectSource(next)
            return
        }
        // With no candidate left, the spinner stays on only while more sources are still expected.
        isPreparing = sourceSelector.awaitingSources
        updateControls()
        // If sources are still pending, this waits quietly instead of showing an error.
        if (!sourceSelector.isExhausted(available)) return
        val code = sourceSelector.lastHttpCode
        // When every target is null, the message says the sources are unsupported and no event is
        // logged.
        val anySupported = available.any { it != null }
        if (anySupported) {
            EventLog.record("playback.source_unavailable", code, failure = lastFailure)
        }
        val message = when {
            !anySupported -> getString(R.string.playback_retry_unsupported)
            code == HTTP_TOO_MANY_REQUESTS -> {
                val retryMillis = sourceLoader?.remainingRetryMillis() ?: 0L
                when {
                    // A short rate-limit wait is shown in whole seconds, rounded up. For example,
                    // 1500 ms becomes (1500+999)/1000 = 2 s, and 90000 ms becomes 90 s; 0 ms or
                    // anything over 90 s gets the generic cooldown text.
                    retryMillis in 1L..PLAYER_RATE_LIMIT_VISIBLE_RETRY_MAX_MS ->
                        getString(R.string.playback_retry_cooldown_seconds, ((retryMillis + 999L) / 1000L).toInt())
                    else -> getString(R.string.playback_retry_cooldown)
                }
            }
            else -> getString(R.string.playback_retry_exhausted)
        }
        showRetrySnackbar(binding.root, message, ::retrySources)
    }

    /**
     * Starts playing the source at index. Invalid indexes and sources with no target are ignored;
     * in the background only the selection and labels change.
     */
    fun selectSource(index: Int) {
        if (transferToken != null) return
        val source = sources.getOrNull(index) ?: return
        val target = ChannelSources.target(source) ?: return
        selectedSourceIndex = index
        if (!isResumed) {
            updateSourceLabels()
            return
        }
        if (::liveAds.isInitialized) liveAds.adShown = false
        // Raising the generation and closing the old session before loading keeps the previous
        // stream's session from carrying over to this one.
        playbackGeneration += 1
        playbackSession?.close()
        playbackSession = null
        var player = exoPlayer
        // The player is built lazily, so after onPause released it the first selection creates and
        // attaches a new one.
        if (player == null) {
            player = createPlayerFactory(applicationContext, true).build()
            attachPlayer(player)
        }
        sourceSelector.started = true
        sourceSelector.prepared = false
        // Resetting the selector flags marks this source as started and not yet failed, so
        // resolveNextSource does nothing until it fails.
        sourceSelector.failed = false
        SnackbarHelper.clearPendingAction(binding.root)
        ViewUtils.setVisible(binding.player.poster, false)
        isPausedByUser = false
        updateSourceLabels()
        if (OverlayManager.current != null) runCatching { OverlayManager.dismiss(this) }
        isPreparing = true
        ViewUtils.setVisible(binding.player.loadingView, true)
        // The loader is reused across sources for the same player; its listener is reset each time
        // before play.
        val loader = sourceLoader ?: StreamController(applicationContext, player).also { sourceLoader = it }
        loader.attachListener(StreamEventRelay(this, 9, loader))
        loader.setSource(target)
        updateControls()
    }

    /**
     * Retries the current stream through the loader, using the remembered failure when there is
     * one. With no loader, it marks the current target failed with code 0 and advances to the next
     * source.
     */
    private fun recoverPlayback() {
        val loader = sourceLoader
        if (loader != null) {
            val failure = lastFailure
            if (failure != null) {
                loader.onError(failure)
            } else {
                loader.retry()
            }
            return
        }
        val source = sources.getOrNull(selectedSourceIndex)
        val target = source?.let { ChannelSources.target(it) }
        sourceSelector.markFailed(target, 0)
        resolveNextSource()
    }

    /**
     * Tears down the player, loader, session and live job, raising playbackGeneration so old
     * callbacks are ignored. It does nothing while a hand-off holds the player.
     */
    fun releasePlayer() {
        if (transferToken != null) return
        sourceLoader?.close()
        sourceLoader = null
        if (::presentation.isInitialized) presentation.attachPlayer(null)
        isPreparing = false
        playbackGeneration += 1
        liveLoadJob?.cancel()
        liveLoadJob = null
        playbackSession?.close()
        playbackSession = null
        // Detaching the view before release runs in runCatching so a release error still lets
        // exoPlayer be cleared.
        runCatching {
            binding.player.playerView.player = null
            exoPlayer?.release()
        }
        exoPlayer = null
    }

    fun updateControls() {
        // Loading shows in two cases: a load is pending with no sources yet, or, unless the user
        // paused, the player is preparing or buffering. Both require the screen to be resumed and
        // nothing handed off.
        val showInitialLoading = isResumed &&
            transferToken == null &&
            ((pendingLoads > 0 && sources.isEmpty()) ||
                (!isPausedByUser && (isPreparing || exoPlayer?.playbackState == Player.STATE_BUFFERING)))
        if (showInitialLoading) ViewUtils.setVisible(binding.player.poster, false)
        if (::presentation.isInitialized) presentation.attachPlayer(exoPlayer)
        val isPlaying = exoPlayer?.isPlaying == true
        val hasSources = sources.isNotEmpty()
        exoPlayer?.isCurrentMediaItemSeekable
        presentation.setLiveState(isPlaying, showInitialLoading, hasSources)
    }

    /**
     * The current source's quality, label and the picker are kept in step; a missing or blank
     * label falls back to the unknown-stream text.
     */
    private fun updateSourceLabels() {
        presentation.statusText = sources.getOrNull(selectedSourceIndex)?.quality.orEmpty()
        presentation.updateStatusText()
        val source = sources.getOrNull(selectedSourceIndex)
        binding.reactions.streamLabel.text = source?.let {
            LiveApi.sourceLabel(selectedSourceIndex, it)?.takeIf { label -> !label.isBlank() }
        } ?: getString(R.string.label_stream_unknown)
        binding.qualityLabel.text = source?.quality.orEmpty()
        refreshSourceDialog()
    }

    /**
     * While the player is handed off, the sources button takes the user back to PlayerActivity
     * instead.
     */
    fun showSourcePicker() {
        if (transferToken != null) {
            openPlayer()
            return
        }
        val current = sourceDialog
        // No second dialog is opened while one is showing, and none is opened before a channel is
        // loaded.
        if (current != null && current.dialog.isShowing || currentChannel == null) return
        val dialog = SourcePickerSheet(this, ChannelActionAction(this, 15))
        sourceDialog = dialog
        refreshSourceDialog()
        dialog.show()
        fetchProviders(false)
    }

    fun refreshSourceDialog() {
        val dialog = sourceDialog ?: return
        val channel = currentChannel ?: return
        val epoch = SessionStore.sessionGeneration
        val token = LiveApi.session.token()
        // The provider shown first falls back in order: the selector's chosen provider, then the
        // first source's provider, then a match on the channel id.
        val preferredProvider = sourceSelector.providerName
            ?: sources.firstOrNull()?.let { ChannelSources.provider(it) }
            ?: LiveProviderPriority.matchProvider(channel.id)
        dialog.update(
            preferredProvider,
            sources.map { source ->
                source.devicePlaybackTarget?.resolveProvider() ?: preferredProvider
            },
            isLoadingProviders,
            ChannelActionAction(this, 13),
            ChoiceCallback(this, channel, epoch, token, 1),
        )
    }

    /**
     * Resumes or rebuilds playback after onResume or after a hand-off returns. A token that cannot
     * be restored yet stops it here.
     */
    private fun resumePlayback() {
        if (transferToken != null) {
            restoreFromTransfer()
            if (transferToken != null) return
        }
        if (::liveAds.isInitialized && liveAds.adView.isShowing()) return
        if (currentChannel == null || isPausedByUser) return
        // After a failure, resume means moving on to the next source rather than restarting the
        // failed one.
        if (sourceSelector.failed) {
            resolveNextSource()
            return
        }
        val player = exoPlayer
        // A player that still holds media only needs playWhenReady set again.
        if (player != null && player.mediaItemCount != 0) {
            if (!isPausedByUser) player.playWhenReady = true
            updateControls()
            return
        }
        // No player attached yet (e.g. after releasePlayer in onPause)
        // — re-select the active source to (re)attach a fresh player.
        if (player == null) {
            selectSource(selectedSourceIndex)
        }
    }

    /**
     * Launches the channel-list refresher. isRefreshing keeps it to one at a time, and unless
     * forced it waits for nextRefreshAt.
     */
    fun scheduleRefresh(force: Boolean) {
        val channel = currentChannel ?: return
        val id = channel.id
        if (!isResumed || isRefreshing || (!force && SystemClock.elapsedRealtime() < nextRefreshAt)) return
        val epoch = SessionStore.sessionGeneration
        val token = LiveApi.session.token()
        isRefreshing = true
        lifecycleScope.launch { ChannelListRefresher.refresh(this@ChannelActivity, id, epoch, token, force) }
    }

    /**
     * Full retry: clears all failure and pause state, drops the player and forces a fresh channel
     * load.
     */
    private fun retrySources() {
        hasRetried = false
        sourceSelector.reset()
        isPausedByUser = false
        lastFailure = null
        releasePlayer()
        loadChannel(true)
    }

    /**
     * While handed off, this returns to PlayerActivity. With no sources and none expected, it does
     * nothing.
     */
    fun togglePlayback() {
        if (transferToken != null) {
            openPlayer()
            return
        }
        if (sources.isEmpty() && !sourceSelector.awaitingSources) return
        exoPlayer?.takeIf { it.mediaItemCount > 0 }?.let { player ->
            if (player.isPlaying) {
                isPausedByUser = true
                liveLoadJob?.cancel()
                player.pause()
            } else {
                isPausedByUser = false
                player.play()
            }
            updateControls()
            return
        }
        // With no loaded media, pressing play starts a full retry unless a source is already
        // preparing.
        if (!isPreparing) retrySources()
    }

    /**
     * Seeks are only done on seekable media. The target is clamped to zero and the duration, for
     * example 5 s minus 10 s gives 0.
     */
    fun seekBy(offsetMillis: Long) {
        val player = exoPlayer ?: return
        if (!player.isCurrentMediaItemSeekable) return
        // Unknown or zero durations are not positive, so the upper bound becomes Long.MAX_VALUE
        // and only the lower clamp applies.
        val duration = player.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
        val position = (player.currentPosition + offsetMillis).coerceIn(0L, duration)
        player.seekTo(position)
        updateControls()
    }

    /**
     * Tries to take back a handed-off session first; if none remains, it resumes here, otherwise
     * it brings the existing PlayerActivity to the front.
     */
    fun openPlayer() {
        restoreFromTransfer()
        if (transferToken == null) { resumePlayback(); return }
        runCatching {
            startActivity(Intent(this, PlayerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }
    }

    /**
     * Builds the support report from the current channel and source label, with empty strings when
     * none is loaded.
     */
    override fun content(): Content {
        val channel = currentChannel
        val source = sources.getOrNull(selectedSourceIndex)
        val sourceLabel = source?.let { LiveApi.sourceLabel(selectedSourceIndex, it) } ?: ""
        return Content(channel?.title ?: "", "قناة أو إذاعة", channel?.id ?: "", source = sourceLabel)
    }

    /**
     * Hands the live player and its state to PlayerActivity. It returns true only when the
     * registry issued a token and the activity was started.
     */
    fun startPlayback(referrer: Boolean): Boolean {
        if (transferToken != null) { openPlayer(); return false }
        if (!isResumed || isFinishing || isDestroyed) return false
        if (::liveAds.isInitialized && liveAds.adView.isShowing()) return false
        val channel = currentChannel ?: return false
        val id = channel.id
        val title = channel.title
        val imageUrl = channel.image
        // Each source is copied, with its headers copied into a new map and its playback target
        // computed, so edits on either side do not touch the other list.
        val transferSources = sources.map { source ->
            source.copy().also { copy ->
                copy.liveHeaders = source.liveHeaders.toMap()
                copy.liveMimeType = source.liveMimeType
                copy.devicePlaybackTarget = ChannelSources.target(source)
            }
        }
        val player = exoPlayer ?: return false
        // A hand-off needs a valid channel id, a selected index inside the list and a player
        // holding media.
        if (id.isBlank() || selectedSourceIndex !in transferSources.indices || player.mediaItemCount == 0) return false
        // Without a loader, the selected URL must pass LiveUrlPolicy, since the receiving player
        // would have to play it directly.
        if (sourceLoader == null && !PlaybackUtils.isSafeUrl(transferSources[selectedSourceIndex].url)) return false
        val state = PlaybackSession(
            "channel", id, title, imageUrl, transferSources, selectedSourceIndex, player, playbackSession,
            resolverCache, SessionStore.sessionGeneration, ServerConfigManager.apiConfig.getApiOrigin(), player.playWhenReady, referrer,
            channel.id, channel.id, channel.id, channel.type.equals("tv", ignoreCase = true),
        )
        state.playbackController = sourceLoader
        state.currentKey = channel.id
        state.label = channel.title
        state.progress = sourceSelector
        // A registration error becomes a null token, and the hand-off is cancelled.
        val token = runCatching { SessionRegistry.startSession(state, this) }.getOrNull() ?: return false
        // A live session whose ads forbid transfer is discarded from the registry before anything
        // here changes.
        if (state.live && ::liveAds.isInitialized && !liveAds.canTransfer()) {
            SessionRegistry.cancelPending(token)
            return false
        }
        // From here on, the player belongs to the registered state: listeners and views are
        // detached and it is paused, not released. Raising both generations stops pending work
        // from touching it.
        isPreparing = false
        transferToken = token
        loadGeneration += 1
        playbackGeneration += 1
        liveLoadJob?.cancel()
        liveLoadJob = null
        playerListener?.let { player.removeListener(it) }
        playerListener = null
        presentation.attachPlayer(null)
        binding.player.playerView.player = null
        sourceLoader?.attachListener(null)
        sourceLoader = null
        player.pause()
        exoPlayer = null
        playbackSession = null
        // If PlayerActivity cannot start, the registry aborts the token and false is returned.
        return runCatching { startActivity(Intent(this, PlayerActivity::class.java).putExtra(EXTRA_TRANSFER_TOKEN, token)); true }.getOrElse { SessionRegistry.cancelPending(token); false }
    }

    /**
     * Takes back a session from the registry and rebuilds local playback state from it.
     */
    private fun restoreFromTransfer() {
        val token = transferToken ?: return
        val state = SessionRegistry.consumeSession(token)
        // A null result with the token still pending means PlayerActivity still holds the session,
        // so the token is kept. If the token is not pending either, the session was lost, and the
        // screen resets and reloads the channel.
        if (state == null) {
            if (!SessionRegistry.pending.containsKey(token)) {
                transferToken = null
                sources = emptyList()
                resolverCache.pendingJob?.cancel()
                resolverCache.pendingJob = null
                resolverCache.filterState.host = WeakReference(null)
                loadChannel(false)
            }
            return
        }
        transferToken = null
        if (!state.isValid()) return
        sources = state.sources
        // Clamps the returned index to the list; with 3 sources, index 5 becomes 2, and an empty
        // list gives 0.
        selectedSourceIndex = state.index.coerceIn(0, maxOf(0, sources.size - 1))
        playbackSession = state.dataSource
        sourceLoader = state.playbackController
        // Mute and user-pause are taken from the returned player, so any changes made in
        // PlayerActivity carry over.
        isMuted = state.player.volume == 0f
        isPausedByUser = !state.resumed
        if (state.live) {
            if (::liveAds.isInitialized && hasLiveAds) liveAds.tryFinish()
            createLiveAds()
            hasLiveAds = true
            liveAds.changePlacement(state.adTarget)
        } else {
            if (::liveAds.isInitialized) liveAds.release()
            hasLiveAds = false
        }
        attachPlayer(state.player)
        sourceLoader?.let { it.attachListener(StreamEventRelay(this, 9, it)) }
        if (isResumed && ::liveAds.isInitialized) liveAds.resume()
        updateSourceLabels()
        updateControls()
        // After restore, a restart request triggers a full retry, a failed selector advances to
        // the next source, and an existing player error is retried in place.
        if (state.needsRestart) {
            retrySources()
        } else if (sourceSelector.failed) {
            resolveNextSource()
        } else {
            state.player.playerError?.let {
                lastFailure = it
                recoverPlayback()
            }
        }
    }

    /**
     * Applies the current mute state, turns off repeat, binds the view and adds the event listener
     * before publishing the player.
     */
    private fun attachPlayer(player: ExoPlayer) {
        player.volume = if (isMuted) 0f else 1f
        binding.player.audioButton.setImageResource(if (isMuted) R.drawable.ic_mute_24 else R.drawable.ic_unmute_24)
        player.repeatMode = Player.REPEAT_MODE_OFF
        // ExoPlayer pauses on its own when audio output becomes noisy, such as when headphones are
        // unplugged.
        player.setHandleAudioBecomingNoisy(true)
        binding.player.playerView.player = player
        val listener = PlayerEventHandler(this, player, 0)
        playerListener = listener
        player.addListener(listener)
        exoPlayer = player
    }

    /**
     * Builds a new ad manager that shares resolverCache; callers set hasLiveAds and the channel id
     * afterwards.
     */
    private fun createLiveAds() {
        liveAds = AdController(this, "channel", { ChannelActionAction(this, 0)() }, { ChannelActionAction(this, 8)() }, { ChannelActionAction(this, 12)() }, {}, { ChannelActionAction(this, 16)() }, { ChannelActionAction(this, 17)() }, ChannelValueConsumer(this, 3), resolverCache)
    }

    /**
     * Only the token this screen handed out is accepted, and only while it is in the foreground;
     * otherwise restore waits for the next resume.
     */
    override fun onMessage(token: String) {
        if (token == transferToken && !isFinishing && !isDestroyed && isResumed) {
            restoreFromTransfer()
            resumePlayback()
        }
    }

    // SourceSwitchJob: a source whose lease ran out (the stream loader's expired
    // failure, StreamEventRelay) is fetched afresh with its channel and selected again.
    fun switchSource(source: Source) {
        val id = currentChannel?.id ?: return
        liveLoadJob?.cancel()
        liveLoadJob = lifecycleScope.launch { app.channel.SourceSwitchJob.run(this@ChannelActivity, source, id, playbackGeneration) }
    }

    companion object {
        const val EXTRA_CHANNEL_ID = "channel_id"
        const val EXTRA_TRANSFER_TOKEN = "live_playback_transfer"
        const val HTTP_TOO_MANY_REQUESTS = 429
        /**
         * Upper limit for showing a countdown in the rate-limit message; longer waits get the
         * generic text.
         */
        const val PLAYER_RATE_LIMIT_VISIBLE_RETRY_MAX_MS = 90_000L
        const val SHARED_RESOLVER_CACHE_LIMIT = 10
        const val SOURCE_CACHE_LIMIT = 4
    }
}

/** A session handed back with its own selector failed: the screen starts its sources over. */
private val PlaybackSession.needsRestart: Boolean
    get() = progress.failed
