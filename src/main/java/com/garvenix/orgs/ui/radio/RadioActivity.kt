/*
 * Drives the detail screen for one radio channel: it builds the view binding by hand, loads the
 * channel named in the launch intent through coroutine blocks, and fills the screen once a channel
 * reaches bindChannel. Playback, like and dislike flags and listener callbacks all go through the
 * shared RadioSession, and updateReactionUi redraws the play icon, reaction bar and animations
 * from that session plus the cached reactionResult. The fields channel, selectedSourceIndex and
 * reactionResult are shared by binding, the source picker and the reaction UI. onCreate must
 * assign binding before loadFromIntent runs. onStart and onStop pair the session listener and the
 * posted sleepRunnable, and onCreate and onDestroy pair the config and ad listeners.
 */
package com.garvenix.orgs.ui.radio

import app.ui2.clearPendingAction
import app.databinding.ContentBinding
import app.databinding.DetailScreenBinding
import app.databinding.RequestQueue
import app.jobs.BaseActivity
import app.account.MultiTypeAdapter
import app.artwork.ImageLoader
import app.artwork.MediaUtils
import app.artwork.ViewUtils
import app.ads.AdManager
import app.diagnostics.CallbackDispatcher
import app.download2.ConfirmCallback
import app.library.SessionStore
import app.library.ui.ChoiceDialogClickListener
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import androidx.viewbinding.ViewBindings
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.Source
import com.garvenix.orgs.data.remote.Repo.ReactionResult
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import radio.applyReaction
import radio.loadChannel
import radio.loadList
import radio.RadioAction
import radio.RadioClickHandler
import radio.RadioSession
import radio.ReactionChangeListener
import radio.reactionUpdater
import radio.removeChannelAndLoadImages
import radio.showLikeCount
import app.tasks.DelayedTask
import app.util.CloseableUtils
import androidx.appcompat.app.AlertDialog.Builder as AlertDialogBuilder
import androidx.core.content.ContextCompat
import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.animation.ObjectAnimator
import android.content.res.ColorStateList
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import java.util.Locale

class RadioActivity : BaseActivity() {
    companion object {
        const val DEFAULT_SORT_ORDER = 0

        @JvmStatic
        fun formatCount(value: Int): String =
            when {
                value >= 1_000_000 -> String.format(Locale.US, "%.1fM", value / 1_000_000.0)
                value >= 1_000 -> String.format(Locale.US, "%.1fK", value / 1_000.0)
                else -> value.toString()
            }
    }

    /**
     * Runs on the main looper, so sleepRunnable and the sleep-timer action run on the UI thread
     * and may touch views directly.
     */
    val handler = Handler(Looper.getMainLooper())
    var lock: List<Channel> = emptyList()
    /**
     * Filled once in onCreate. Its order sets each view's stagger index in updateReactionUi.
     */
    val animatedViews = mutableListOf<View>()
    /**
     * The same instance is registered in onCreate and removed in onDestroy, so removal only
     * matches if this reference never changes.
     */
    val favoritesListener = RadioAction(this, 0)
    val channelAdapter = MultiTypeAdapter(CallbackDispatcher(26, this), 0)
    /**
     * Posted in onStart and removed in onStop, so it only runs while the activity is visible.
     */
    val sleepRunnable = DelayedTask(17, this)
    /**
     * Added to RadioSession.listeners in onStart and removed in onStop.
     */
    val reactionListener = ReactionChangeListener(this, 3)

    /**
     * Stays null until bindChannel runs. fetchChannelDetails, showSourcePicker and
     * updateReactionUi all return early while it is null.
     */
    var channel: Channel? = null
    /**
     * Indexes into the current channel's playableSources. It is reset to 0 on every bind, and
     * lookups tolerate an index that is out of range.
     */
    var selectedSourceIndex: Int = 0
    var views: Int = 0
    /**
     * When non-null, its liked and disliked values override the session flags in updateReactionUi.
     * Missing counts are shown as 0.
     */
    var reactionResult: ReactionResult? = null
    /**
     * Non-null only while the pulsing divider animation runs. updateReactionUi uses it as a guard
     * against starting a second animator.
     */
    var liveAnimator: ObjectAnimator? = null
    /**
     * Assigned in onCreate before any method that reads it is called.
     */
    lateinit var binding: ContentBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated without a parent. The root is later cast to LinearLayout, so the layout's top
        // element must be one.
        val rootView = layoutInflater.inflate(R.layout.activity_radio, null, false)

        // Looks up a required child of the inflated layout, failing on the first missing one
        fun <T : View> requireChild(id: Int): T =
            ViewBindings.findChildViewById<T>(rootView, id)
                ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(id))

        val leftPanel = requireChild<FrameLayout>(R.id.left_panel)
        val rightPanel = requireChild<FrameLayout>(R.id.right_panel)
        val posterImage = requireChild<ImageView>(R.id.poster_image)
        val dividerView = requireChild<View>(R.id.divider_view)
        val controlsPanel = requireChild<FrameLayout>(R.id.controls_panel)
        val playButton = requireChild<ImageView>(R.id.play_button)
        val nextButton = requireChild<ImageView>(R.id.next_button)
        val previousButton = requireChild<ImageView>(R.id.previous_button)
        val fullscreenButton = requireChild<ImageView>(R.id.fullscreen_button)
        val castButton = requireChild<ImageView>(R.id.cast_button)
        val overlayView = requireChild<ImageView>(R.id.overlay_view)
        val progressOverlay = requireChild<ImageView>(R.id.progress_overlay)
        val dataSource = DetailScreenBinding.bind(requireChild(R.id.data_source))
        // The result is discarded, so this line only checks that the view is present.
        requireChild<LinearLayout>(R.id.reaction_container)
        val shadowView = requireChild<View>(R.id.shadow_view)
        val borderView = requireChild<View>(R.id.border_view)
        val badgeView = requireChild<View>(R.id.badge_view)
        val ratingBadge = requireChild<View>(R.id.rating_badge)
        val genreBadge = requireChild<View>(R.id.genre_badge)
        val yearBadge = requireChild<View>(R.id.year_badge)
        val castBadge = requireChild<View>(R.id.cast_badge)
        val innerBinding = RequestQueue.bind(requireChild(R.id.reaction_bar))

        requireChild<TextView>(R.id.section_label)
        val headerText = requireChild<TextView>(R.id.header_text)
        val durationText = requireChild<TextView>(R.id.duration_text)
        val descriptionText = requireChild<TextView>(R.id.description_text)
        val castText = requireChild<TextView>(R.id.cast_text)
        val contentScrollView = requireChild<NestedScrollView>(R.id.content_scroll_view)
        val ratingText = requireChild<TextView>(R.id.rating_text)
        val genresText = requireChild<TextView>(R.id.genres_text)
        val titleSmall = requireChild<TextView>(R.id.title_small)
        val detailsSource = requireChild<FocusSafeRecyclerView>(R.id.details_source)
        val actorsText = requireChild<TextView>(R.id.actors_text)
        val title = requireChild<TextView>(R.id.title)

        // The arguments are positional, so their order must match the ContentBinding constructor
        // exactly.
        binding = ContentBinding(rootView as LinearLayout, leftPanel, rightPanel, posterImage, dividerView,
            controlsPanel, playButton, nextButton, previousButton, fullscreenButton, castButton, overlayView,
            progressOverlay, dataSource, shadowView, borderView, badgeView, ratingBadge, genreBadge, yearBadge,
            castBadge, innerBinding, headerText, durationText, descriptionText, castText, contentScrollView,
            ratingText, genresText, titleSmall, detailsSource, actorsText, title)
        setContentView(binding.root)
        fallbackAction = ReactionChangeListener(this, 4)

        ViewUtils.attachSwipeRefresh(this, ReactionChangeListener(this, 0))

        // Each view gets its own RadioClickHandler, told apart only by the integer passed with the
        // activity.
        binding.playButton.setOnClickListener(RadioClickHandler(this, 0))
        binding.castButton.setOnClickListener(RadioClickHandler(this, 1))
        binding.previousButton.setOnClickListener(RadioClickHandler(this, 2))
        binding.progressOverlay.setOnClickListener(RadioClickHandler(this, 3))
        binding.overlayView.setOnClickListener(RadioClickHandler(this, 4))
        binding.nextButton.setOnClickListener(RadioClickHandler(this, 5))
        binding.fullscreenButton.setOnClickListener(RadioClickHandler(this, 6))
        binding.dataSource.root.setOnClickListener(RadioClickHandler(this, 7))
        binding.innerBinding.cache.setOnClickListener(RadioClickHandler(this, 8))
        binding.innerBinding.sequenceNumber.setOnClickListener(RadioClickHandler(this, 9))
        binding.innerBinding.waitingListeners.setOnClickListener(RadioClickHandler(this, 10))
        binding.innerBinding.finishedListeners.setOnClickListener(RadioClickHandler(this, 11))
        binding.castText.setOnClickListener(RadioClickHandler(this, 12))
        binding.innerBinding.cacheDispatcher.setOnClickListener(RadioClickHandler(this, 13))
        // Listed in the order that sets each view's animation delay and duration.
        animatedViews.addAll(listOf(binding.shadowView, binding.borderView, binding.badgeView,
            binding.ratingBadge, binding.genreBadge, binding.yearBadge, binding.castBadge))

        binding.detailsSource.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.detailsSource.adapter = channelAdapter

        loadBannerAds()
        // The listener is also added to AdManager2 so that both config and ad updates reach it.
        ServerConfigManager.runWhenReady(favoritesListener)
        AdManager.addListener(favoritesListener)
        AdManager.refreshRemoteConfig()
        // Passes false because this is the first load, not a refresh.
        loadFromIntent(false)
    }

    override fun onDestroy() {
        ServerConfigManager.removeWhenReady(favoritesListener)
        AdManager.removeListener(favoritesListener)
        // The animator repeats forever, so it is cancelled here to stop it outliving the views.
        liveAnimator?.cancel()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        RadioSession.listeners.add(reactionListener)
        // Resyncs the icons and animations with any session changes that happened while the
        // activity was stopped.
        updateReactionUi()
        handler.post(sleepRunnable)
    }

    override fun onStop() {
        // Done before super.onStop so that no session callback reaches this activity after it
        // stops.
        RadioSession.listeners.remove(reactionListener)
        handler.removeCallbacks(sleepRunnable)
        super.onStop()
    }

    // ─── Data loading ─────────────────────────────────────────────────────────

    fun loadFromIntent(isRefresh: Boolean) {
        clearPendingAction(binding.root)

        // Missing extras become empty strings, so the blank check below covers both absent and
        // empty IDs.
        val id = intent.getStringExtra("radio_channel_id").orEmpty()
        val title = intent.getStringExtra("radio_channel_title").orEmpty()
        val image = intent.getStringExtra("radio_channel_image").orEmpty()

        // Without a channel ID there is nothing to load, so the activity closes immediately.
        if (id.isBlank()) {
            finish(); return
        }

        // The intent title is only a placeholder shown before a channel is bound. A refresh never
        // overwrites the title of a channel already on screen.
        if (channel == null && !title.isBlank()) {
            this.binding.title.setText(title)
            this.binding.titleSmall.setText(title)
        }

        // The loader receives the ID, title, image and refresh flag together, so it needs no
        // second read of the intent.
        lifecycleScope.launch { loadChannel(this@RadioActivity, id, title, image, isRefresh) }
    }

    fun fetchChannelDetails() {
        val c = channel ?: return
        val id = c.id ?: return
        // Read before launching, so ListLoader receives the session generation that was current
        // when the request started.
        val capturedSession = SessionStore.sessionGeneration
        lifecycleScope.launch { loadList(this@RadioActivity, id, capturedSession) }
    }

    // ─── Binding ───────────────────────────────────────────────────────

    fun bindChannel(item: Channel, ) {
        channel = item
        binding.title.text = item.title
        // Joins only the non-blank parts. For example label "News", a blank sublabel and
        // classification "FM" give "News · FM".
        binding.actorsText.text = listOf(item.label, item.sublabel, item.classification)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        binding.titleSmall.text = item.title
        binding.genresText.text = binding.actorsText.text
        binding.descriptionText.text = if (item.description.isNotBlank()) {
            getString(R.string.channel_description_format, getString(R.string.live_radio),
                item.description)
        } else {
            getString(R.string.live_radio)
        }

        val poster = item.image

        // The else branch clears the background and padding that showDefaultArt sets. Without
        // that, switching from a channel with no art would leave the default frame around a real
        // poster.
        if (MediaUtils.isPlaceholderUrl(poster)) {
            showDefaultArt()
        } else {
            binding.controlsPanel.setBackgroundResource(0)
            binding.controlsPanel.setPadding(0, 0, 0, 0)
            ImageLoader.load(binding.posterImage, poster, 0, 0, circleCrop = true, placeholderResId = 0,
                callback = ConfirmCallback(1, ReactionChangeListener(this, 1)))
        }

        // This is an interim value; updateQualityLabel below replaces it with the server-aware
        // label.
        binding.castText.text = item.playableSources.firstOrNull()?.quality.orEmpty()
            .ifBlank { getString(R.string.live) }

        views = item.views

        binding.durationText.text = getString(R.string.views_count, views.toString())

        // Reset before updateQualityLabel and updateReactionUi so both read the new channel's
        // state and not the previous one's.
        selectedSourceIndex = 0
        // Clearing this stops the previous channel's counts showing. Until the coroutines report
        // back, the UI falls back to the session flags.
        reactionResult = null

        updateQualityLabel(item)

        lifecycleScope.launch { showLikeCount(item.id) }

        lifecycleScope.launch { applyReaction(item.id) }

        updateReactionUi()

        // Prefers the URLs of the playable sources. Only when that list is empty is item.url
        // split, with blank pieces dropped.
        val urls = item.playableSources.map(Source::url).ifEmpty {
            CloseableUtils.splitUrls((item.url)).filter { it.isNotBlank() }
        }

        if (urls.isEmpty()) {
            ViewUtils.showToast(this, getString(R.string.no_playable_stream))
        } else if (RadioSession.channel?.id != item.id || RadioSession.player == null || RadioSession.isPreparing) {
            RadioSession.play(this, item, urls, 0)
        }
    }

    fun showDefaultArt() {
        // 12 dp of padding frames the default artwork inside the controls panel.
        val pad = ViewUtils.dpToPx(this, 12f)
        binding.controlsPanel.setBackgroundResource(R.drawable.app_default)
        binding.controlsPanel.setPadding(pad, pad, pad, pad)
        binding.posterImage.setImageResource(R.drawable.app_default_adaptive)
        ViewUtils.setVisible(binding.posterImage, true)
    }

    fun updateQualityLabel(item: Channel) {
        val sources = item.playableSources
        // The label is prefixed and clickable only when there is more than one source to choose
        // from.
        val canChooseServer = sources.size > 1
        val selectedLabel = if (sources.isNotEmpty()) {
            ServerConfigManager.resolveServerName(selectedSourceIndex,
                sources.getOrNull(selectedSourceIndex) ?: sources.first())
        } else {
            ""
        }
        // Example: with two sources, index 1 and a blank resolved name, source 1's quality is
        // used, or the "live" string if that is blank too. The result is then wrapped by
        // movie_source_label.
        val server = selectedLabel.ifBlank {
            sources.getOrNull(selectedSourceIndex)?.quality.orEmpty()
                .ifBlank { getString(R.string.live) }
        }
        val text = if (canChooseServer) {
            getString(R.string.movie_source_label, server)
        } else {
            server
        }
        binding.castText.text = text
        binding.castText.isClickable = canChooseServer
    }

    fun showSourcePicker() {
        val currentChannel = channel ?: return
        val sources = currentChannel.playableSources
        // With fewer than two sources there is nothing to switch to, so the user gets a toast
        // instead of a dialog.
        if (sources.size < 2) {
            ViewUtils.showToast(this, getString(R.string.no_other_servers))
            return
        }

        val labels = sources.mapIndexed { index, source ->
            ServerConfigManager.resolveServerName(index, source)
        }.toTypedArray()

        AlertDialogBuilder(this).apply {
            setTitle(R.string.select_player_server)
            // Pre-selects the current index. The listener receives the channel captured here, not
            // whatever channel is current when it fires.
            setSingleChoiceItems(labels, selectedSourceIndex, ChoiceDialogClickListener(this@RadioActivity, 6, currentChannel))
            show()
        }
    }

    fun setReaction(id: String, reaction: String) {
        // Any reaction other than "like" or "dislike" clears both flags.
        RadioSession.setLiked(id, reaction == "like")
        RadioSession.setDisliked(id, reaction == "dislike")
        // The UI updates from the local session flags before the server call in ReactionUpdater
        // completes.
        updateReactionUi()
        lifecycleScope.launch { reactionUpdater(id, reaction) }
    }

    fun updateReactionUi() {
        val c = channel ?: return
        // True only when a player exists and is actually playing.
        val isPlaying = RadioSession.player?.isPlaying == true
        val liked = reactionResult?.liked ?: RadioSession.isLiked(c.id)
        val disliked = reactionResult?.disliked ?: RadioSession.isDisliked(c.id)
        val likes = (reactionResult?.likes ?: 0)
        val dislikes = (reactionResult?.dislikes ?: 0)
        val accent = ContextCompat.getColor(this, R.color.accent)
        val muted = ContextCompat.getColor(this, R.color.text_third)

        binding.previousButton.setImageResource(
            if (isPlaying) R.drawable.ic_player_pause else R.drawable.ic_player
        )
        // Its word under it says what a tap does now.
        findViewById<TextView>(R.id.radio_play_pause_word)?.setText(if (isPlaying) R.string.a11y_pause else R.string.a11y_play)
        binding.innerBinding.dispatchers.setImageResource(
            if (liked) R.drawable.ic_ui_thumb else R.drawable.ic_ui_thumbs_up
        )
        binding.innerBinding.dispatchers.imageTintList = ColorStateList.valueOf(
            if (liked) accent else muted
        )
        // Rotating the thumbs-up icon by 180 degrees lets it stand for dislike when not selected.
        binding.innerBinding.network.rotation = if (disliked) 0f else 180f
        binding.innerBinding.network.setImageResource(
            if (disliked) R.drawable.ic_ui_thumb_down else R.drawable.ic_ui_thumbs_up
        )
        binding.innerBinding.network.imageTintList = ColorStateList.valueOf(
            if (disliked) accent else muted
        )
        binding.innerBinding.responseDelivery.setBackgroundResource(
            if (liked || disliked) R.drawable.poster_badge else R.drawable.card_background
        )

        // Counts of zero are hidden rather than shown as "0".
        ViewUtils.setVisible(binding.innerBinding.cacheQueue, likes > 0)
        ViewUtils.setVisible(binding.innerBinding.activeRequests, dislikes > 0)
        binding.innerBinding.cacheQueue.text = formatCount(likes)
        binding.innerBinding.activeRequests.text = formatCount(dislikes)
        binding.innerBinding.cacheQueue.setTextColor(if (liked) accent else muted)
        binding.innerBinding.activeRequests.setTextColor(if (disliked) accent else muted)

        if (isPlaying) {
            animatedViews.forEachIndexed { index, view ->
                if (view.animation == null) {
                    view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tv_tap_bounce).apply {
                        duration = 380L + index * 55L
                        startOffset = index * 60L
                    })
                }
            }
            if (liveAnimator == null) {
                binding.dividerView.alpha = 1f
                // The divider fades between full and 35% opacity, reversing every 1.1 s with no
                // end.
                liveAnimator = ObjectAnimator.ofFloat(binding.dividerView, View.ALPHA, 1f, 0.35f).apply {
                    duration = 1_100L
                    repeatMode = ObjectAnimator.REVERSE
                    repeatCount = ObjectAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    start()
                }
            }
        } else {
            animatedViews.forEach(View::clearAnimation)
            liveAnimator?.cancel()
            liveAnimator = null
            // Alpha 0 hides the divider completely when nothing is playing.
            binding.dividerView.alpha = 0f
        }

        // The session flag is consumed once and reported as a toast
        val wasPreparing = RadioSession.isPreparing
        if (wasPreparing) {
            RadioSession.isPreparing = false
        }
        if (wasPreparing) {
            ViewUtils.showToast(this, getString(R.string.no_playable_stream))
        }
    }

    // ─── Sleep timer ───────────────────────────────────────────────────────────

    fun startSleepTimer(minutes: Int, label: String) {
        // Removing by the "sleep" token means a new timer always replaces the pending one instead
        // of adding a second.
        handler.removeCallbacksAndMessages("sleep")
        binding.ratingText.text = getString(R.string.sleep_timer_active, label)
        // Example: 30 minutes schedules the action 1_800_000 ms ahead. uptimeMillis does not count
        // deep sleep, so the action can fire later in wall-clock time.
        handler.postAtTime(RadioAction(this, 2), "sleep", SystemClock.uptimeMillis() + minutes * 60_000L)
        ViewUtils.showToast(this, getString(R.string.sleep_timer_started, label))
    }

    fun changeChannel(item: Channel) {
        // Picking the channel already shown does nothing, which avoids rebinding and restarting
        // playback.
        if (item.id == channel?.id) return
        bindChannel(item)
        // Launched after bindChannel, so the new channel is already set when the block starts.
        lifecycleScope.launch { removeChannelAndLoadImages(item.id) }
        fetchChannelDetails()
        // Scroll the new content back to the top
        binding.contentScrollView.smoothScrollTo(0, 0)
    }

    fun adjustVolume(direction: Int) {
        runCatching {
            // The safe cast and runCatching together mean a missing service or a failing call is
            // silently ignored.
            val am = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // Flags 0 change the music stream volume without showing the system volume UI.
            am?.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0)
        }
    }

    fun loadBannerAds() {
        // Each ad slot is attached only when ads exist for it, so an empty slot leaves its panel
        // untouched.
        if (AdManager.hasAds("radio_page_banner")) {
            AdManager.attachAds(this, "radio_page_banner", binding.rightPanel)
        }
        if (AdManager.hasAds("radio_list_native")) {
            AdManager.attachAds(this, "radio_list_native", binding.leftPanel)
        }
    }
}

// The screen's views under the names this screen and the radio helpers give them. onCreate builds
// the ContentBinding with its second constructor, whose parameters follow the field order, so each
// name reads the field its view was passed into.
val ContentBinding.rootLayout: LinearLayout get() = root
val ContentBinding.leftPanel: FrameLayout get() = firstContainer as FrameLayout
val ContentBinding.rightPanel: FrameLayout get() = secondContainer as FrameLayout
val ContentBinding.posterImage: ImageView get() = firstImage
val ContentBinding.dividerView: View get() = firstView
val ContentBinding.controlsPanel: FrameLayout get() = thirdContainer as FrameLayout
val ContentBinding.playButton: ImageView get() = secondImage
val ContentBinding.nextButton: ImageView get() = thirdImage
val ContentBinding.previousButton: ImageView get() = fourthImage
val ContentBinding.fullscreenButton: ImageView get() = fifthImage
val ContentBinding.castButton: ImageView get() = sixthImage
val ContentBinding.overlayView: ImageView get() = secondView as ImageView
val ContentBinding.progressOverlay: ImageView get() = thirdView as ImageView
val ContentBinding.dataSource: DetailScreenBinding get() = firstEmbedded as DetailScreenBinding
val ContentBinding.shadowView: View get() = fourthView
val ContentBinding.borderView: View get() = fifthView
val ContentBinding.badgeView: View get() = sixthView
val ContentBinding.ratingBadge: View get() = seventhView
val ContentBinding.genreBadge: View get() = eighthView
val ContentBinding.yearBadge: View get() = ninthView
val ContentBinding.castBadge: View get() = tenthView
val ContentBinding.innerBinding: RequestQueue get() = actionRow
val ContentBinding.headerText: TextView get() = firstText
val ContentBinding.durationText: TextView get() = secondText
val ContentBinding.descriptionText: TextView get() = thirdText
val ContentBinding.castText: TextView get() = fourthText
val ContentBinding.contentScrollView: NestedScrollView get() = bodyView as NestedScrollView
val ContentBinding.ratingText: TextView get() = fifthText
val ContentBinding.genresText: TextView get() = sixthText
val ContentBinding.titleSmall: TextView get() = seventhText
val ContentBinding.detailsSource: FocusSafeRecyclerView get() = secondEmbedded as FocusSafeRecyclerView
val ContentBinding.actorsText: TextView get() = eighthText
val ContentBinding.title: TextView get() = ninthText

// The reaction bar's views under the names this screen gives them. RequestQueue.bind passes
// first_row, first_text, first_icon, second_row, second_text, second_icon, third_icon, third_row,
// third_text, fourth_row and fifth_row to the view-holder constructor, which stores them in these
// fields: the first row is the dislike, the second the like.
val RequestQueue.sequenceNumber: LinearLayout get() = sequenceGenerator as LinearLayout
val RequestQueue.activeRequests: TextView get() = currentRequests as TextView
val RequestQueue.network: ImageView get() = requestHandler as ImageView
val RequestQueue.cache: LinearLayout get() = responseStore as LinearLayout
val RequestQueue.cacheQueue: TextView get() = incomingQueue as TextView
val RequestQueue.dispatchers: ImageView get() = workers as ImageView
val RequestQueue.cacheDispatcher: ImageView get() = primaryWorker as ImageView
val RequestQueue.waitingListeners: LinearLayout get() = registeredListeners as LinearLayout
val RequestQueue.finishedListeners: LinearLayout get() = eventListeners as LinearLayout
val RequestQueue.responseDelivery: LinearLayout get() = mainThreadDelivery as LinearLayout
