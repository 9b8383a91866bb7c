/*
 * Runs the title detail screen: onCreate binds the layout by hand, loadPost starts a coroutine
 * load, and renderPost draws the hero, badges, genres, action row, description and reactions from
 * the Poster that comes back. Each load gets a token from loadState.generation plus a guard string
 * built from server, session and user, and image callbacks and tasks check both through
 * isActiveRequest, so results from an older load or another account are dropped. Episodes arrive
 * either as lists inside each Season, sliced by renderEpisodesForSeason, or 20 at a time into an
 * EpisodePagedCache through reloadEpisodes, loadVisibleEpisodePages and prefetchEpisodes, which
 * renderEpisodeList then shows. Many helper objects built with this activity and a kind number
 * call back into its public members, and syncScreenState has to run after loadState, post,
 * seasonsReady or prepareParam change, since it decides what is visible and whether play is
 * enabled.
 */
package com.garvenix.orgs.ui.detail

import ads.AdManager
import ads.AdPolicy
import ads.AdUnits
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewbinding.ViewBindings
import base.AppNavigationStack
import base.BaseActivity
import base.PlayerLauncher
import cards.CardCallbacks
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.snackbar.Snackbar
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.model.Season
import com.garvenix.orgs.data.model.Source
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.common.RtlActionScrollView
import databinding.ActivityDetailBinding
import databinding.LayoutCommentsPreviewBinding
import databinding.SheetReviewBinding
import detail.DetailActions
import detail.DetailCallback
import detail.DetailClickListener
import detail.DetailLoadTask
import detail.DetailLoadingView
import detail.DetailRemoteTask
import detail.DetailRunnable
import detail.DetailScreenState
import detail.EpisodeHighlightTask
import detail.EpisodeItem
import detail.EpisodePosition
import detail.InsetsPaddingListener
import detail.LoadState
import detail.Navigator
import app.detail.CommentReactionState
import app.detail.EpisodePagedCache
import app.detail.MediaPreviewDialog
import app.detail.EpisodeAdapter
import app.account.MultiActionHandler
import app.detail.SeasonControls
import app.detail.DetailCallbacks
import app.detail.EpisodeLoadTask
import app.detail.EpisodeLookupTask
import app.detail.FocusBorderDecoration
import app.detail.ScrollAnnouncer
import app.detail.loadEpisodePage
import androidx.core.view.doOnNextLayout
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import app.home.HomeAdapter
import com.garvenix.orgs.data.model.Episode
import com.garvenix.orgs.data.model.EpisodePage
import gallery.PosterLoadCallback
import imaging.BackdropLoadCallback
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import listing.DismissClickListener
import listing.GenreClickAction
import app.detail.BadgeDetails
import nav.BackCallback
import persist.PrefWriter
import posters.PosterRowAdapter
import push.PushDispatcher
import push.PushTracker
import reviews.ReviewActionClickListener
import app.account.MultiTypeAdapter
import app.detail.DetailActionTask
import reviews.ReviewDismissAction
import reviews.ReviewOptionClickListener
import reviews.ReviewSheet
import reviews.ReviewShowListener
import reviews.ReviewSubmitClickListener
import reviews.SourcePickedAction
import reviews.StarClickListener
import scrolling.ScrollChangeListener
import storage.Favorites
import storage.Prefs
import util.FocusAnchors
import util.ScreenCallbacks
import util.UiKit
import util.Views
import widgets.EpisodeSpacing
import widgets.Snackbars
import widgets.SourcePicker

class DetailActivity : BaseActivity() {

    /**
     * How many rows of allEpisodes renderEpisodesForSeason last showed; toggleEpisodeOrder renders
     * again with this count, so the length of the list stays the same when the order flips.
     */
    var visibleEpisodeCount: Int = 0
    lateinit var binding: ActivityDetailBinding
    /**
     * Set once loadPost has launched a load, and together with loadState.loading it keeps loadPost
     * from starting a second one; loadPost clears it only when the content guard has changed.
     */
    var loadRequested: Boolean = false
    /**
     * The overlay that onCreate adds over the content; syncScreenState switches its progress,
     * error and message views, and the lifecycle methods start and stop its animation.
     */
    lateinit var detailLoadingView: DetailLoadingView
    /**
     * The generation number of the load now in flight; poster and backdrop callbacks capture it,
     * and isActiveRequest requires that it still matches the token they carry.
     */
    var pendingContentGuardToken: Long = 0L
    /**
     * Holds the cancel action of the poster image request that renderPost started; loadPost calls
     * it on a guard change and onDestroy calls it too, then each sets it back to null.
     */
    var pendingAfterPlay: (() -> Unit)? = null
    /**
     * Holds the cancel action of the backdrop image request, with the same lifecycle as
     * pendingAfterPlay.
     */
    var pendingSavedState: (() -> Unit)? = null
    /**
     * For a series the play button stays disabled until this is true, and renderSeasons,
     * renderEpisodeList and updateSeasonUi set it.
     */
    var seasonsReady: Boolean = false
    /**
     * Read from the "prepare_playback" extra; while it is true, syncScreenState posts
     * DetailRunnable kind 0 once the screen is ready, resumed and still on the same guard.
     */
    var prepareParam: Boolean = false
    var screenResumed: Boolean = false
    var detailJob: Job? = null
    var snackbar: Snackbar? = null
    var openedFromRootNavigation: Boolean = false
    /**
     * The Poster last rendered; it is null before the first load finishes and again after loadPost
     * resets on a guard change.
     */
    var post: Poster? = null
    var selectedSeasonIndex: Int = 0
    /**
     * Read by the description toggle; setDescriptionExpanded keeps it in step with the TextView's
     * line limit.
     */
    @JvmField var descriptionExpanded: Boolean = false
    /**
     * Whether the user's own like or dislike is active; at start they come from prefs and, for a
     * signed-in user, renderPost replaces them with the server's reaction.
     */
    var loadedLike: Boolean = false
    var loadedDislike: Boolean = false
    /**
     * Counts without the user's own vote, so refreshReactionUi can add 1 back while a reaction is
     * active; with likesCount 10 and a server reaction of like, baseLikes is 9 and the screen
     * shows 10, or 9 once the like is taken back.
     */
    var baseLikes: Int = 0
    var baseDislikes: Int = 0
    var onScreenEvent: (() -> Unit)? = null
    // The trailer preview last opened (app.detail.DetailClickListener kind 18); its counts follow the reactions.
    var trailerPreview: MediaPreviewDialog? = null

    /**
     * Main-thread scope for the detail, episode and action tasks; the SupervisorJob keeps one
     * failing child from cancelling the rest, and onDestroy cancels the whole scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    var postId: String = ""
    var highlightEpisodeId: String = ""
    val loadState = LoadState()
    /**
     * Both guards are set to contentGuard() when a load launches; onResume and loadPost compare
     * pendingContentGuard with a fresh contentGuard() to notice that the server, session or user
     * changed.
     */
    var pendingContentGuard: String = ""
    var loadedGuard: String = ""
    var loadingMessage: String = ""
    var bannerUrl: String = ""
    var backdropUrl: String = ""
    /**
     * Seasons that have at least one episode; renderEpisodeList writes the loaded episodes of the
     * selected season back into this list.
     */
    var seasons: List<Season> = emptyList()
    /**
     * Every episode of the selected season in the order shown, numbered from 1 in ascending order,
     * so the numbers stay with their episodes after a reverse.
     */
    var allEpisodes: List<EpisodeItem> = emptyList()
    val seasonAdapter = EpisodeAdapter(DetailCallbacks(this, 6), DetailCallbacks(this, 7), MultiActionHandler(4, this), DetailCallbacks(this, 0))
    val similarAdapter = PosterRowAdapter(CardCallbacks(18), CardCallbacks(19), DetailCallback(this, 3))
    val recommendedAdapter = PosterRowAdapter(DetailCallback(this, 4), CardCallbacks(21), CardCallbacks(22))
    /**
     * One instance is added to ServerConfigManager and AdPolicy in onCreate and removed in
     * onDestroy, so removal finds the same object.
     */
    val adsChangedListener = DetailRunnable(this, 2)

    companion object {

        // Shortens counts for the reaction bar with a dot decimal whatever the device locale: 999
        // gives "999", 1500 gives "1.5K", 2,340,000 gives "2.3M".
        @JvmStatic
        fun formatCount(count: Int): String =
            if (count >= 1000000) {
                String.format(Locale.US, "%.1fM", count / 1E06)
            } else if (count >= 1000) {
                String.format(Locale.US, "%.1fK", count / 1000.0)
            } else {
                count.toString()
            }

        // Joins the active base URL, the session version and the stored user id with "|"; a change
        // in any of them makes the loaded content count as another account's, which is what
        // loadPost, onResume and isActiveRequest check.
        @JvmStatic
        fun contentGuard(): String {
            val userId = Prefs.sp.getString("user_id", "")
            return ServerConfigManager.getActiveBaseUrl() + "|" + Prefs.sessionVersion + "|" + (userId ?: "")
        }

        @JvmStatic
        fun launchPlayer(
            activity: DetailActivity,
            contentId: String,
            contentTitle: String,
            sources: ArrayList<Source>,
            startIndex: Int,
        ) {
            // Does nothing on a finishing or destroyed activity; the player gets this screen's
            // postId and bannerUrl along with the chosen content id, title, sources and start
            // index.
            if (!activity.isFinishing && !activity.isDestroyed) {
                PlayerLauncher.launch(
                    activity,
                    activity.postId,
                    contentId,
                    contentTitle,
                    activity.bannerUrl,
                    startIndex,
                    false,
                    null,
                    sources,
                )
            }
        }

        // ──────────────────────────────────────────────────────
        // رندر محتوای پست
        // ──────────────────────────────────────────────────────
        @JvmStatic
        fun renderPost(activity: DetailActivity, movie: Poster) {
            // The whole render runs with the activity as receiver, so bare names such as post,
            // binding and loadState are the activity's members.
            with(activity) {
                post = movie
                val userId = Prefs.sp.getString("user_id", "")
                // Signed in: the reaction flags come from the server and are saved to prefs.
                // Signed out: the flags keep what onCreate read from prefs, and only the base
                // counts are worked out.
                if ((userId ?: "").isNotEmpty()) {
                    loadedLike = movie.userReaction == "like"
                    loadedDislike = movie.userReaction == "dislike"
                    // The user's own vote is taken out of the server count, and coerceAtLeast(0)
                    // keeps the result from going negative when the count is 0 while a flag is
                    // set.
                    baseLikes = (movie.likesCount - (if (loadedLike) 1 else 0)).coerceAtLeast(0)
                    baseDislikes = (movie.dislikesCount - (if (loadedDislike) 1 else 0)).coerceAtLeast(0)
                    saveReactionState()
                } else {
                    baseLikes = (movie.likesCount - (if (loadedLike) 1 else 0)).coerceAtLeast(0)
                    baseDislikes = (movie.dislikesCount - (if (loadedDislike) 1 else 0)).coerceAtLeast(0)
                }
                refreshFavoriteUi()

                // ─── عنوان ─────────────────────────────────────────
                binding.txtType.text = getString(if (movie.isSerie) 2131886759 else 2131886758)
                binding.txtTitle.text = movie.primaryTitle
                binding.txtToolbarTitle.text = movie.primaryTitle

                // ─── Hero Meta Line ────────────────────────────────
                val genresText = movie.genres.take(2).joinToString("\u060c ") { it.title }
                // listOfNotNull drops each part that is absent: year 0, a blank classification,
                // IMDb 0, a blank duration or no genres; with year 0 and a blank duration, the
                // line holds only classification, "IMDb 7.4" and the genres.
                val metaParts = listOfNotNull(
                    movie.year.takeIf { it > 0 }?.toString(),
                    movie.classification.takeIf { !it.isBlank() },
                    movie.imdb.takeIf { it > 0.0 }?.let { String.format(Locale.US, "IMDb %.1f", it) },
                    movie.duration.takeIf { !it.isBlank() },
                    genresText.takeIf { !it.isBlank() },
                )
                binding.txtMeta.text = metaParts.joinToString("   \u2022   ")

                // ─── Subtitle ──────────────────────────────────────
                val heroSubtitle = movie.subtitle
                Views.setVisible(binding.txtSubtitle, heroSubtitle.length > 0)
                binding.txtSubtitle.text = heroSubtitle

                // URLs that UiKit counts as placeholders are treated as empty, and the poster
                // falls back to the cover when its own URL is blank.
                val heroPosterUrl = movie.image.trim().takeUnless { UiKit.isPlaceholderUrl(it) } ?: ""
                val heroCoverUrl = movie.cover.trim().takeUnless { UiKit.isPlaceholderUrl(it) } ?: ""
                val posterUrl = ServerConfigManager.resolveUrl(if (heroPosterUrl.isBlank()) heroCoverUrl else heroPosterUrl)
                // On a screen that is already ready and shows the same poster URL, the image is
                // marked loaded straight away instead of being requested again.
                val posterAlreadyLoaded = loadState.ready && bannerUrl == posterUrl
                bannerUrl = posterUrl
                val movieLabel = post?.primaryTitle ?: binding.txtTitle.text.toString()
                binding.imgPoster.contentDescription = getString(2131886404, movieLabel)
                binding.imgPoster.isClickable = !bannerUrl.isBlank()
                binding.imgPoster.isFocusable = !bannerUrl.isBlank()
                // Token and guard are captured before the async load, so the callback can tell
                // later whether it still belongs to the current load.
                val posterToken = pendingContentGuardToken
                val posterGuard = loadedGuard
                if (posterAlreadyLoaded) {
                    loadState.markImageLoaded(posterToken, true)
                } else {
                    val bannerDisposable = UiKit.loadImageWithCallback(
                        binding.imgPoster,
                        bannerUrl,
                        PosterLoadCallback(1, posterToken, this, posterGuard),
                    )
                    // Kept so that loadPost or onDestroy can cancel this request if it is still
                    // running.
                    pendingAfterPlay = bannerDisposable::cancel
                }

                Views.setVisible(binding.heroFrame, true)
                // The backdrop prefers the cover and falls back to the poster, the opposite order
                // to the poster image.
                val backdrop = ServerConfigManager.resolveUrl(if (!heroCoverUrl.isBlank()) heroCoverUrl else heroPosterUrl)
                val backdropAlreadyLoaded = loadState.ready && backdropUrl == backdrop
                backdropUrl = backdrop
                binding.heroFrame.isClickable = false
                binding.heroFrame.isFocusable = false
                binding.heroFrame.contentDescription = if (!backdrop.isBlank()) {
                    getString(2131886403, post?.primaryTitle ?: binding.txtTitle.text.toString())
                } else {
                    null
                }
                if (backdropAlreadyLoaded) {
                    loadState.markImageLoaded(pendingContentGuardToken, false)
                } else {
                    // The placeholder shows only when there is no backdrop URL at all; otherwise
                    // the load callback takes over.
                    Views.setVisible(binding.heroPlaceholder, backdrop.isBlank())
                    val backdropToken = pendingContentGuardToken
                    val backdropGuard = loadedGuard
                    val backdropDisposable = UiKit.loadImageWithCallback(
                        binding.imgBackdrop,
                        backdrop,
                        BackdropLoadCallback(this, backdropToken, backdropGuard, backdrop, 1),
                    )
                    pendingSavedState = backdropDisposable::cancel
                }

                // These two flags drive both the chips and the dividers next to them.
                val hasImdb = movie.imdb > 0.0
                val hasYear = movie.year > 0

                // ─── Rating ─────────────────────────────────────────
                Views.setVisible(binding.ratingChip, true)
                renderRating(movie.rating)

                // ─── Badge Chips ────────────────────────────────────
                Views.setVisible(binding.yearChip, hasYear)
                if (hasYear) {
                    binding.txtYear.text = movie.year.toString()
                }

                Views.setVisible(binding.imdbChip, hasImdb)
                if (hasImdb) {
                    binding.txtImdb.text = String.format(Locale.US, "%.1f", movie.imdb)
                }

                Views.setVisible(binding.dividerYear, hasYear)
                Views.setVisible(binding.dividerImdb, hasImdb)
                Views.setVisible(binding.badgesRow, true)

                // ─── ژانرها ─────────────────────────────────────────
                binding.genreContainer.removeAllViews()
                // Up to six genre chips, each opening a search with the genre and "serie" or
                // "movie"; with no genres, a single classification chip is added whose click does
                // nothing.
                val genresToShow = movie.genres.take(6)
                val contentTypeForSearch = if (movie.isSerie) "serie" else "movie"

                if (genresToShow.isNotEmpty()) {
                    for (genre in genresToShow) {
                        binding.genreContainer.addView(
                            makeGenreChip(GenreClickAction(this, genre, contentTypeForSearch, 3), genre.title),
                        )
                    }
                } else if (!movie.classification.isBlank()) {
                    binding.genreContainer.addView(makeGenreChip({}, movie.classification))
                }

                // The container hides when neither genres nor a classification produced a chip.
                Views.setVisible(binding.genreContainer, binding.genreContainer.childCount > 0)

                Views.setVisible(binding.actionDownload, false)
                binding.txtPlay.setText(2131886422)
                binding.imgPlay.setImageResource(2131231253)
                // The action row is rebuilt on every render: it is emptied, forced horizontal and
                // right-to-left, and then play, trailer and favorite are added back in that order.
                val row = binding.actionRow
                row.removeAllViews()
                row.orientation = LinearLayout.HORIZONTAL
                row.layoutDirection = View.LAYOUT_DIRECTION_RTL
                row.gravity = Gravity.START

                val rowGap = Views.dp(this, 10f)
                val norvaButtonHeight = Views.dp(this, 48f)
                val screenWidthDp = resources.configuration.screenWidthDp.toFloat()
                // The content column is 62% of the screen width, clamped to 400–680dp and kept at
                // least 80dp under the screen width; at 960dp that is 595.2dp, the row is 575.2dp,
                // a third is 191.7dp and the button is capped at 164dp.
                val heroHeraldWidthDp = (screenWidthDp * 0.62f)
                    .coerceIn(400f, 680f)
                    .coerceAtMost(screenWidthDp - 80f)
                val rowWidthDp = (heroHeraldWidthDp - 20f)
                // On a 480dp screen the column is 400dp and the row 380dp, so each button is about
                // 126.7dp wide.
                val norvaButtonWidth = Views.dp(this, (rowWidthDp / 3f).coerceAtMost(164f))

                val playParams = LinearLayout.LayoutParams(
                    norvaButtonWidth,
                    norvaButtonHeight,
                )

                val downloadParams = LinearLayout.LayoutParams(
                    norvaButtonWidth,
                    norvaButtonHeight,
                ).apply {
                    marginStart = rowGap
                }

                row.addView(binding.btnPlay, playParams)
                row.addView(binding.btnTrailer, downloadParams)

                (binding.btnFavorite.parent as? ViewGroup)
                    ?.removeView(binding.btnFavorite)

                val diaryParams = LinearLayout.LayoutParams(
                    norvaButtonWidth,
                    norvaButtonHeight,
                ).apply {
                    marginStart = rowGap
                }

                row.addView(binding.btnFavorite, diaryParams)

                // ─── دکمه Trailer — اگر تریلر داشته باشد ──────────
                val trailerAvailable = movie.trailer?.url?.isNotBlank() == true

                Views.setVisible(binding.btnTrailer, trailerAvailable)

                // A movie has no bell, so any stored "1" for this title is reset and its push
                // subscription turned off.
                if (movie.isMovie && !postId.isBlank()) {
                    if (Prefs.sp.getString(bellKey(), null) == "1") {
                        PrefWriter.putString(Prefs.sp, bellKey(), "0")
                        PushDispatcher.setSubscribed(postId, false)
                    }
                }

                // The bell shows only for a series with a known id.
                Views.setVisible(binding.btnBell, movie.isSerie && !postId.isBlank())
                // Its word stands under it in one wrapper, which shows and hides with it.
                (binding.btnBell.parent as View).visibility = binding.btnBell.visibility
                refreshBellFab()

                // ─── توضیحات ────────────────────────────────────────
                val descriptionText = movie.description.trim()
                Views.setVisible(binding.descriptionSection, descriptionText.length > 0)
                binding.txtDescription.text = descriptionText

                // The toggle shows when the text is over 160 characters or has three or more line
                // breaks, so 120 characters across four lines still collapse.
                val shouldCollapseDesc =
                    descriptionText.length > 160 ||
                        descriptionText.count { it == '\n' } >= 3
                Views.setVisible(binding.txtDescriptionToggle, shouldCollapseDesc)

                // Every render starts with the description collapsed to two lines.
                setDescriptionExpanded(false)
                refreshReactionUi()
            }
        }

        @JvmStatic
        fun bindComments(activity: DetailActivity, comments: List<*>, replies: List<*>) {
            // The stored user name and id go with the comments, with null read as empty.
            val preview = activity.binding.commentsPreview
            val userName = Prefs.sp.getString("user_name", "") ?: ""
            val userId = Prefs.sp.getString("user_id", "") ?: ""
            preview.show(comments, replies, userName, userId)
        }

        @JvmStatic
        fun showSnackbar(activity: DetailActivity, message: String) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                // Any earlier snackbar is dismissed, so only one shows at a time; nothing happens
                // on a finishing or destroyed activity.
                activity.snackbar?.dismiss()
                activity.snackbar = Snackbars.show(activity.binding.root, message, DetailActions(activity, 0))
            }
        }
    }

    /**
     * Per-title pref key that holds "1" while the user is subscribed to this series.
     */
    fun bellKey(): String = "bell_$postId"

    fun showDetailAds() {
        // A ready "details_after_story" placement is shown in the ad container; otherwise the
        // manager is prepared and a banner is shown there instead.
        if (AdManager.isReady("details_after_story")) {
            AdManager.show(this, "details_after_story", binding.adContainer)
        } else {
            val container = binding.adContainer
            AdManager.prepare(this)
            if (AdPolicy.state.settings.enabled) AdUnits.bannerUnit else AdUnits.bannerUnit
            AdManager.showBanner(container)
        }
    }

    fun handleResumeWatching() {
        val movie = post ?: return
        // Only a series can resume, and only when the stored resume post is this one and a resume
        // episode id is stored; both keys are per user through Prefs.userKey.
        val hasResume = if (movie.isSerie) {
            val resumePostId = Prefs.sp.getString(Prefs.userKey("resume_post_id"), "") ?: ""
            if (resumePostId == postId) {
                (Prefs.sp.getString(Prefs.userKey("resume_episode_id"), "") ?: "").isNotEmpty()
            } else {
                false
            }
        } else {
            false
        }
        Views.setVisible(binding.resumeContainer, hasResume)
        if (!hasResume) return
        binding.txtResume.text = Prefs.sp.getString(Prefs.userKey("resume_text"), "") ?: ""
        val image = movie.image
        // The resume thumbnail falls back to the cover when the poster image is blank.
        UiKit.loadImage(binding.imgResume, if (image.isBlank()) movie.cover else image)
    }

    // ──────────────────────────────────────────────────────
    // رندر فصل‌ها
    // ──────────────────────────────────────────────────────
    fun renderSeasons(incomingSeasons: List<Season>) {
        // Marked ready and synced before the filter, so a series' play button enables even when no
        // season survives it.
        seasonsReady = true
        syncScreenState()

        // Seasons without episodes are dropped; if none are left, the section hides and nothing
        // else renders.
        val normalizedSeasons = incomingSeasons.filter { season -> season.episodes.isNotEmpty() }

        seasons = normalizedSeasons
        Views.setVisible(binding.episodesSection, normalizedSeasons.isNotEmpty())

        if (seasons.isEmpty()) return

        // The adapter's heading is a fixed prefix followed by the title, or by nothing when post
        // is null.
        val header = "\u0634\u0627\u0647\u062f " + (post?.title ?: "")
        seasonAdapter.seasonTitle = header
        selectedSeasonIndex = 0
        binding.txtSeason.text = seasonLabel(0)
        refreshEpisodeTileModeUi()
        // The first season shows at least 10 rows, or all of them when there are fewer.
        renderEpisodesForSeason(10)

        // اگر لینک حاوی episode بود، به آن اسکرول کن.
        val highlightId = highlightEpisodeId.trim()
        if (!highlightId.isBlank() && seasons.isNotEmpty()) {
            val current = post
            if (current != null && current.isSerie) {
                // The linked episode's index is searched season by season in server order; in
                // descending order it is mirrored, so with 8 episodes index 2 becomes 7 - 2 = 5.
                val episodeIdsBySeason = seasons.map { season -> season.episodes.map { it.id } }
                val ascending = Prefs.sp.getBoolean("episodes_asc", true)
                var position: EpisodePosition? = null
                for ((seasonIndex, episodeIds) in episodeIdsBySeason.withIndex()) {
                    val indexInSeason = episodeIds.indexOf(highlightId)
                    if (indexInSeason >= 0) {
                        position = EpisodePosition(
                            seasonIndex,
                            if (!ascending) episodeIds.lastIndex - indexInSeason else indexInSeason,
                        )
                        break
                    }
                }
                // An id found in no season is cleared, so later renders do not search for it
                // again.
                if (position == null) {
                    highlightEpisodeId = ""
                    return
                }
                selectedSeasonIndex = position.seasonIndex
                binding.txtSeason.text = seasonLabel(position.seasonIndex)
                // Renders enough rows to reach the episode: index 5 gives a limit of 6, which
                // renderEpisodesForSeason raises to 10.
                renderEpisodesForSeason(position.episodeIndex + 1)
                // The row is looked up through the adapter, since its position can differ from the
                // list index; if it is not found, the id is kept and nothing scrolls.
                val adapterIndex = (0 until seasonAdapter.itemCount).firstOrNull { index ->
                    seasonAdapter.getEpisodeItem(index)?.episode?.id == highlightId
                } ?: -1
                if (adapterIndex < 0) return
                highlightEpisodeId = ""
                binding.episodesSection.visibility = View.VISIBLE
                // Posted so that the highlight runs after the list has laid out the new rows.
                binding.rvEpisodes.post(EpisodeHighlightTask(this, adapterIndex, highlightId, 0))
            }
        }
    }

    /** Whether [url] is the backdrop the hero currently shows. */
    fun isCurrent(url: String): Boolean = url.isNotEmpty() && url == backdropUrl

    /** The account and server guard of the content now loaded. */
    val currentKey: String get() = loadedGuard

    /**
     * A callback's result counts only if its token is still loadState's current one and this
     * screen's, its guard equals a fresh contentGuard() and the activity is alive; a sign-out
     * during a load changes the guard, so the old poster callback gets false.
     */
    fun isActiveRequest(requestToken: Long, guard: String): Boolean =
        loadState.isCurrent(requestToken) &&
            pendingContentGuardToken == requestToken &&
            guard == contentGuard() &&
            !isFinishing &&
            !isDestroyed

    /**
     * Truncates: 13dp at density 2.625 is 34.125, which becomes 34px.
     */
    fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density).toInt()

    fun playSources(contentId: String, contentTitle: String, sources: List<Source>) {
        // Nothing plays until the screen is ready and the guard still matches the current server,
        // session and user.
        if (loadState.ready && pendingContentGuard == contentGuard()) {
            val playable = ArrayList<Source>()
            // Sources with a blank URL, a "youtube" type or a YouTube host in their URL are left
            // out.
            for (source in sources) {
                if (!source.url.isBlank() &&
                    !source.type.equals("youtube", ignoreCase = true) &&
                    !source.url.contains("youtube.com") &&
                    !source.url.contains("youtu.be")
                ) {
                    playable.add(source)
                }
            }
            // With playable sources and autoplay_servers off, the user picks a source; otherwise
            // the player starts at once with the filtered list and start index -1.
            if (playable.isNotEmpty()) {
                if (!Prefs.sp.getBoolean("autoplay_servers", false)) {
                    SourcePicker.show(
                        this,
                        playable,
                        -1,
                        SourcePickedAction(playable, this, contentId, contentTitle),
                        null,
                        BadgeDetails(this, contentId, contentTitle, playable, 0),
                    )
                    return
                }
            }
            launchPlayer(this, contentId, contentTitle, playable, -1)
        }
    }

    // ─── ساخت Genre Chip ────────────────────────────────────
    fun makeGenreChip(
        onClick: () -> Unit,
        text: String,
    ): TextView {
        // The chip is built in code: 12.5sp on one line, 13dp padding at each side, 32dp tall and
        // 7dp apart, clickable and focusable so it can take focus as well as touch.
        return TextView(this).apply {
            this.text = text

            setTextColor(ContextCompat.getColor(this@DetailActivity, 2131100477))
            textSize = 12.5f
            gravity = Gravity.CENTER
            maxLines = 1
            setBackgroundResource(2131230949)
            setPadding(dpToPx(13), 0, dpToPx(13), 0)

            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dpToPx(32),
            ).apply {
                marginEnd = dpToPx(7)
            }

            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }
    }

    fun handleBackNavigation() {
        // A screen opened as the navigation root just closes.
        if (openedFromRootNavigation) {
            finish()
            return
        }

        val rootPosts = AppNavigationStack.rootPosts
        // The root post of this task is read under the map's lock, since screens in the same task
        // share it.
        val prevPostId = synchronized(rootPosts) { rootPosts[taskId] }

        // When the task's root is another title, its detail screen is started with the given flags
        // before this one finishes; if starting fails, the error is logged and the screen still
        // finishes.
        if (prevPostId != null && !prevPostId.isBlank() && prevPostId != postId) {
            try {
                startActivity(
                    Navigator.intentDetail(this, prevPostId, null, null, null, null)
                        .addFlags(603979776),
                )
            } catch (error: Throwable) {
                android.util.Log.w("DetailActivity", error)
            }
            finish()
            return
        }

        finish()
    }

    // ──────────────────────────────────────────────────────
    // بارگذاری محتوا
    // ──────────────────────────────────────────────────────
    fun loadPost() {
        val currentGuard = contentGuard()
        val state = loadState
        // The guard changed since the last load: the generation bump invalidates every old token,
        // image requests and the detail job are cancelled, and post and seasons are cleared. On
        // the first call pendingContentGuard is empty, so this is skipped.
        if (pendingContentGuard.length > 0 && pendingContentGuard != currentGuard) {
            state.generation += 1L
            state.loading = false
            state.ready = false
            state.posterReady = false
            state.backdropReady = false
            state.extrasReady = false
            state.failed = false
            pendingAfterPlay?.invoke()
            pendingAfterPlay = null
            pendingSavedState?.invoke()
            pendingSavedState = null
            detailJob?.cancel()
            loadRequested = false
            post = null
            seasons = emptyList()
            seasonsReady = false
        }
        val requestToken: Long?
        if (loadRequested || state.loading) {
            requestToken = null
        } else {
            state.loading = true
            state.posterReady = false
            state.backdropReady = false
            state.extrasReady = false
            state.failed = false
            // The generation is bumped before it is read, so each launched load has a token that
            // no earlier callback holds.
            state.generation += 1L
            requestToken = state.generation
        }
        if (requestToken == null) {
            val content: ViewGroup? = findViewById(android.R.id.content)
            content?.findViewById<SwipeRefreshLayout?>(2131362921)?.isRefreshing = false
            return
        }
        // Both guards and the token are stored before the task starts, so its first callbacks
        // already pass isActiveRequest.
        pendingContentGuard = currentGuard
        loadedGuard = currentGuard
        pendingContentGuardToken = requestToken
        pendingAfterPlay = null
        pendingSavedState = null
        loadRequested = true
        loadingMessage = ""
        syncScreenState()
        scope.launch(block = DetailLoadTask(this, requestToken, currentGuard, null))
    }

    fun runRemoteAction(value: String) {
        // The value names the action, such as "like", "dislike" or "mylist" as passed by the
        // callers below.
        scope.launch(block = DetailRemoteTask(this, value, null))
    }

    fun showReviewSheet() {
        // Needs a rendered post and a non-blank id; ReviewSheet.guard keeps a second sheet from
        // opening while one is open.
        val movie = post ?: return
        val id = postId
        val title = movie.primaryTitle
        val onChanged = DetailCallback(this, 2)
        if (id.isBlank()) return
        val guard = ReviewSheet.guard
        if (guard.isOpen(this)) return
        val dialog = UiKit.createBottomSheet(this)
        val view = layoutInflater.inflate(2131558643, null, false)

        // Resolves a child of the inflated layout or fails with the id that is missing.
        fun <T : View> required(viewId: Int): T =
            ViewBindings.findChildViewById<T>(view, viewId)
                ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(viewId)))

        val star1 = required<ImageView>(2131361953)
        val star2 = required<ImageView>(2131361954)
        val star3 = required<ImageView>(2131361955)
        val star4 = required<ImageView>(2131361956)
        val star5 = required<ImageView>(2131361957)
        // The bare required calls only check that these views exist; the binding does not keep
        // them.
        required<TextView>(2131361988)
        val optionsRow = required<LinearLayout>(2131361989)
        required<LinearLayout>(2131361990)
        val txtOption = required<TextView>(2131361991)
        val btnClose = required<ImageView>(2131362187)
        val txtEmpty = required<TextView>(2131362214)
        val inputRow = required<LinearLayout>(2131362376)
        val imgInput = required<ImageView>(2131362497)
        val inputText = required<EditText>(2131362619)
        val rvReviews = required<RecyclerView>(2131362651)
        val progress = required<ProgressBar>(2131362658)
        val txtCount = required<TextView>(2131362846)
        required<LinearLayout>(2131362847)
        val rateStar1 = required<ImageView>(2131362908)
        val rateStar2 = required<ImageView>(2131362909)
        val rateStar3 = required<ImageView>(2131362910)
        val rateStar4 = required<ImageView>(2131362911)
        val rateStar5 = required<ImageView>(2131362912)
        val submitRow = required<LinearLayout>(2131362929)
        val txtSubmit = required<TextView>(2131362930)
        val summaryRow = required<LinearLayout>(2131363045)
        val txtSheetTitle = required<TextView>(2131363167)
        val txtSheetHeader = required<TextView>(2131363246)
        val sheetScroll = required<ScrollView>(2131363361)
        val sheetContent = required<LinearLayout>(2131363362)
        val sheetRoot = view as LinearLayout
        // The arguments are in the order of SheetReviewBinding's constructor, and a mismatch would
        // put views in the wrong fields.
        val sheetBinding = SheetReviewBinding(
            sheetRoot, star1, star2, star3, star4, star5, optionsRow, txtOption,
            btnClose, txtEmpty, inputRow, imgInput, inputText, rvReviews, progress,
            txtCount, rateStar1, rateStar2, rateStar3, rateStar4, rateStar5, submitRow,
            txtSubmit, summaryRow, txtSheetTitle, txtSheetHeader, sheetScroll, sheetContent,
        )
        dialog.setContentView(sheetRoot)
        txtSheetHeader.setText(2131887331)
        if (!title.isBlank()) {
            txtSheetTitle.text = title
            Views.setVisible(txtSheetTitle, true)
        } else {
            Views.setVisible(txtSheetTitle, false)
        }
        btnClose.setOnClickListener(DismissClickListener(dialog, 6))
        // A scope of the sheet's own, so its review requests can end with the sheet independently
        // of the activity scope; it goes to ReviewDismissAction through guard.attach.
        val sheetScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        // Shared mutable holders that the star, option and submit listeners all read and write: a
        // submit flag, the rating (0 until a star is tapped) and the chosen option (empty at
        // start).
        val submitState = Ref.BooleanRef()
        val selectedRating = Ref.IntRef()
        val selectedOption = Ref.ObjectRef<String>()
        selectedOption.element = ""
        val callbacks = DetailActionTask(this, HashSet<String>(), scope, Ref.ObjectRef<Any?>(), 3)
        val reviewAdapter = MultiTypeAdapter(callbacks)
        rvReviews.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvReviews.adapter = reviewAdapter
        listOf(rateStar1, rateStar2, rateStar3, rateStar4, rateStar5).forEachIndexed { index, star ->
            star.setOnClickListener(StarClickListener(selectedRating, index, this, sheetBinding, 0))
        }
        ReviewSheet.renderStars(this, sheetBinding, selectedRating.element)
        sheetBinding.chooserRow.setOnClickListener(
            ReviewOptionClickListener(this, sheetBinding, selectedOption, selectedRating, 0),
        )
        sheetBinding.btnClear.setOnClickListener(ReviewActionClickListener(this, dialog, sheetBinding, 0))
        sheetBinding.btnSend.setOnClickListener(
            ReviewSubmitClickListener(
                dialog, reviewAdapter, this, sheetBinding, id,
                submitState, selectedRating, selectedOption, sheetScope, onChanged,
            ),
        )
        dialog.setOnShowListener(ReviewShowListener(dialog, this, sheetBinding))
        guard.attach(dialog, ReviewDismissAction(sheetScope, 0), this)
        // If the guard refuses to show the sheet, its scope is cancelled and reviews are never
        // requested.
        if (!guard.show(dialog)) {
            sheetScope.cancel()
            return
        }
        ReviewSheet.loadReviews(
            sheetBinding, sheetScope, reviewAdapter, this,
            selectedRating, selectedOption, dialog, onChanged, id,
        )
    }

    fun saveReactionState() {
        // Each reaction is stored as "1" or has its key removed, and onCreate reads these back to
        // draw the buttons before the server answers.
        if (loadedLike) {
            PrefWriter.putString(Prefs.sp, reactionKey("like"), "1")
        } else {
            Prefs.sp.edit().remove(reactionKey("like")).apply()
        }
        if (loadedDislike) {
            PrefWriter.putString(Prefs.sp, reactionKey("dislike"), "1")
        } else {
            Prefs.sp.edit().remove(reactionKey("dislike")).apply()
        }
    }

    fun reactionKey(type: String): String = "reaction_${type}_$postId"

    fun syncScreenState() {
        val state = loadState
        // Ready wins over failed, and anything else counts as the initial load, so a failed flag
        // that is still set after a later success does not hide the content.
        val screenState = if (state.ready) {
            DetailScreenState.READY
        } else if (state.failed) {
            DetailScreenState.ERROR
        } else {
            DetailScreenState.INITIAL_LOADING
        }
        val showContent = screenState == DetailScreenState.READY

        // INVISIBLE keeps the content laid out behind the overlay, and NO_HIDE_DESCENDANTS keeps
        // screen readers out of it until it shows.
        binding.scrollView.visibility =
            if (showContent) View.VISIBLE else View.INVISIBLE
        binding.scrollView.importantForAccessibility =
            if (showContent) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS

        val current = post
        // Play needs a ready screen, and for a series also seasonsReady; a null post or a movie
        // needs only the first.
        binding.btnPlay.isEnabled = state.ready && (current == null || !current.isSerie || seasonsReady)
        binding.btnTrailer.isEnabled = state.ready
        binding.actionDownload.isEnabled = state.ready

        val loadingView = detailLoadingView
        val text = loadingMessage
        loadingView.loading = screenState == DetailScreenState.INITIAL_LOADING
        loadingView.visibility = if (screenState == DetailScreenState.READY) View.GONE else View.VISIBLE
        loadingView.progressView.visibility = if (loadingView.loading) View.VISIBLE else View.GONE
        // The error view shows only in ERROR, and the progress view only while loading.
        loadingView.errorView.visibility = if (screenState != DetailScreenState.ERROR) View.GONE else View.VISIBLE
        loadingView.messageView.text = text
        loadingView.contentDescription =
            if (loadingView.loading) loadingView.context.getString(2131886802) else null
        loadingView.updateAnimation()

        val wantsPlayback = prepareParam
        val resumed = screenResumed
        val guardMatches = pendingContentGuard == contentGuard()
        // The pending playback step is posted only when all four conditions hold at once, so a
        // call made while paused or before the load finishes posts nothing.
        if (state.ready && wantsPlayback && resumed && guardMatches) {
            binding.root.post(DetailRunnable(this, 0))
        }
    }

    // The names app.detail.DetailCallbacks uses for the episode list.
    val episodeAdapter get() = seasonAdapter

    /**
     * Looks the episode with this id up on the server (EpisodeLookupTask) and hands it, with its
     * season index, to onFound.
     */
    fun requestSeasonLoad(episodeId: String, onFound: (Any?, Any?) -> Any?) {
        // indexOfFirst gives -1 when the episode's season id is not in seasons.
        lookupEpisode(episodeId) { episode, seasonId -> onFound(episode, seasons.indexOfFirst { it.id == seasonId }) }
    }

    fun renderEpisodesForSeason(incomingLimit: Int) {
        // An index outside seasons renders nothing.
        val season = seasons.getOrNull(selectedSeasonIndex) ?: return

        val numbered = ArrayList<EpisodeItem>(season.episodes.size)
        // Numbers are 1-based in server order, assigned before any reverse, so in descending order
        // the first row still carries the highest number.
        season.episodes.forEachIndexed { index, episode ->
            numbered.add(EpisodeItem(index + 1, episode))
        }
        var normalizedEpisodes: List<EpisodeItem> = numbered
        if (!Prefs.sp.getBoolean("episodes_asc", true)) {
            normalizedEpisodes = if (numbered.size <= 1) {
                normalizedEpisodes.toList()
            } else {
                normalizedEpisodes.toMutableList().also { it.reverse() }
            }
        }

        allEpisodes = normalizedEpisodes

        // At least 10 rows but never more than the season has: 25 episodes with a limit of 6 show
        // 10, and 4 episodes with a limit of 10 show 4.
        visibleEpisodeCount = incomingLimit
            .coerceAtLeast(10)
            .coerceAtMost(normalizedEpisodes.size)

        val slice = allEpisodes.take(visibleEpisodeCount)

        // The adapter gets a count and a lookup by position, and positions past the slice give
        // null.
        seasonAdapter.setEpisodes(slice.size) { slice.getOrNull(it as Int)?.episode }

        binding.rvEpisodes.layoutManager =
            LinearLayoutManager(
                this,
                LinearLayoutManager.VERTICAL,
                false,
            )
        // All decorations are removed before the spacing is added, so re-renders do not stack
        // spacing; this also removes episodeHighlighter until renderEpisodeList adds it again.
        while (binding.rvEpisodes.itemDecorationCount > 0) {
            binding.rvEpisodes.removeItemDecorationAt(0)
        }
        binding.rvEpisodes.addItemDecoration(EpisodeSpacing(dpToPx(6)))

        // Shows the season's total, not the number of rows shown.
        binding.txtEpisodeCount.text = season.episodes.size.toString()
    }

    fun openSeasonPicker() {
        // With no seasons the user only gets a message.
        if (seasons.isEmpty()) {
            val message = getString(2131886400)
            Views.toast(this, message)
            return
        }
        // A hidden episodes section is rendered again before the picker step is posted to the
        // scroll view.
        if (binding.episodesSection.visibility != View.VISIBLE) renderSeasons(seasons)
        binding.scrollView.post(DetailRunnable(this, 1))
    }

    fun seasonLabel(index: Int): String {
        val season = seasons.getOrNull(index)
        val title = season?.title?.takeUnless { it.isBlank() }
        // A blank title falls back to the numbered string with a 1-based number, so index 0 reads
        // as season 1.
        if (title != null) return title

        return getString(2131886411, index + 1)
    }

    /**
     * The mode is saved first, because refreshEpisodeTileModeUi reads it back to set the tabs and
     * the adapter's item type, and the list then starts again from 10 rows.
     */
    fun setEpisodeTileMode(squares: Boolean) {
        val mode = if (squares) "squares" else "cards"
        Prefs.sp.edit().putString("episodes_mode", mode).apply()
        refreshEpisodeTileModeUi()
        renderEpisodesForSeason(10)
    }

    fun setDescriptionExpanded(expanded: Boolean) {
        descriptionExpanded = expanded
        // Collapsed shows two lines, and expanded has no limit.
        binding.txtDescription.maxLines = if (expanded) Int.MAX_VALUE else 2
        binding.txtDescriptionToggle.setText(if (expanded) 2131886419 else 2131886420)
    }

    fun sharePost() {
        val movie = post ?: return
        UiKit.shareContent(this, movie.primaryTitle, if (movie.isSerie) "series" else "movie", postId)
    }

    fun renderRating(rating: Double) {
        // A rating of 0 or less shows fallback strings, one for the chip and another for the
        // rating button.
        binding.txtRatingChip.text = if (rating > 0.0) {
            String.format(Locale.US, "%.1f", rating)
        } else {
            getString(2131887321)
        }
        binding.txtRating.text = if (rating > 0.0) {
            String.format(Locale.US, "%.1f", rating)
        } else {
            getString(2131886416)
        }
    }

    fun toggleEpisodeOrder() {
        // The stored order is flipped first, so the label below and renderEpisodesForSeason both
        // read the new value.
        val ascending = !Prefs.sp.getBoolean("episodes_asc", true)
        Prefs.sp.edit().putBoolean("episodes_asc", ascending).apply()
        binding.txtSortOrder.setText(
            if (Prefs.sp.getBoolean("episodes_asc", true)) 2131886405 else 2131886406,
        )
        renderEpisodesForSeason(visibleEpisodeCount)
    }

    // ──────────────────────────────────────────────────────
    // Lifecycle
    // ──────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is inflated without a parent and each view is looked up by id; a missing view
        // throws with its resource name before setContentView runs.
        val view = layoutInflater.inflate(2131558436, null, false)

        // Resolves a child of the inflated layout or fails with the id that is missing.
        fun <T : View> required(viewId: Int): T =
            ViewBindings.findChildViewById<T>(view, viewId)
                ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(viewId)))

        val btnDislike = required<LinearLayout>(2131361847)
        val txtDislikeCount = required<TextView>(2131361848)
        val imgDislike = required<ImageView>(2131361849)
        val actionDownload = required<LinearLayout>(2131361850)
        val btnLike = required<LinearLayout>(2131361851)
        val txtLikeCount = required<TextView>(2131361852)
        val imgLike = required<ImageView>(2131361853)
        val btnFavorite = required<LinearLayout>(2131361855)
        val imgFavorite = required<ImageView>(2131361856)
        val btnRating = required<LinearLayout>(2131361857)
        val txtRating = required<TextView>(2131361858)
        val btnShare = required<LinearLayout>(2131361861)
        val adContainer = required<FrameLayout>(2131361913)
        required<LinearLayout>(2131361937)
        required<TextView>(2131361938)
        val imgBackdrop = required<ImageView>(2131361994)
        val btnBack = required<ImageView>(2131362044)
        val btnBell = required<ImageView>(2131362045)
        val btnOptions = required<ImageView>(2131362092)
        val btnTrailer = required<LinearLayout>(2131362116)
        required<ImageView>(2131362117)
        val btnPlay = required<LinearLayout>(2131362121)
        val imgPlay = required<ImageView>(2131362122)
        val txtPlay = required<TextView>(2131362123)
        val txtNotice = required<TextView>(2131362142)
        val rvSimilar = required<RecyclerView>(2131362143)
        val similarSection = required<LinearLayout>(2131362144)
        // The comments block is an included layout, so it gets its own binding.
        val commentsPreview = LayoutCommentsPreviewBinding.bind(required<View>(2131362192))
        val actionRow = required<LinearLayout>(2131362249)
        required<LinearLayout>(2131362250)
        val contentContainer = required<LinearLayout>(2131362277)
        val txtEpisodeCount = required<TextView>(2131362403)
        val rvEpisodes = required<RecyclerView>(2131362404)
        val episodesSection = required<LinearLayout>(2131362405)
        val txtType = required<TextView>(2131362471)
        val genreContainer = required<LinearLayout>(2131362523)
        val heroFrame = required<FrameLayout>(2131362552)
        val heroShadeTop = required<View>(2131362556)
        val heroShadeBottom = required<View>(2131362562)
        val heroPlaceholder = required<View>(2131362564)
        required<RtlActionScrollView>(2131362623)
        val reactionBar = required<LinearLayout>(2131362646)
        val txtModeCards = required<TextView>(2131362717)
        val txtModeSquares = required<TextView>(2131362718)
        required<LinearLayout>(2131362719)
        val btnSortOrder = required<LinearLayout>(2131362816)
        val txtSortOrder = required<TextView>(2131362818)
        val imgPoster = required<ShapeableImageView>(2131362877)
        val resumeContainer = required<LinearLayout>(2131362960)
        val txtResume = required<TextView>(2131362962)
        val imgResume = required<ShapeableImageView>(2131362963)
        val scrollView = required<NestedScrollView>(2131363000)
        val btnSeasonPicker = required<LinearLayout>(2131363019)
        val txtSeason = required<TextView>(2131363021)
        val recommendedSection = required<LinearLayout>(2131363067)
        val rvRecommended = required<RecyclerView>(2131363068)
        val ratingChip = required<LinearLayout>(2131363118)
        val txtRatingChip = required<TextView>(2131363119)
        val dividerImdb = required<View>(2131363120)
        val dividerYear = required<View>(2131363121)
        val imdbChip = required<LinearLayout>(2131363122)
        val txtImdb = required<TextView>(2131363123)
        val yearChip = required<LinearLayout>(2131363124)
        val txtYear = required<TextView>(2131363125)
        val badgesRow = required<LinearLayout>(2131363135)
        val descriptionSection = required<LinearLayout>(2131363145)
        val txtDescriptionToggle = required<TextView>(2131363146)
        val txtDescription = required<TextView>(2131363147)
        val txtTitle = required<TextView>(2131363246)
        val txtSubtitle = required<TextView>(2131363249)
        val topBar = required<LinearLayout>(2131363264)
        required<PlayerView>(2131363299)
        val btnEpisodes = required<LinearLayout>(2131363310)
        val txtMeta = required<TextView>(2131363316)
        val txtToolbarTitle = required<TextView>(2131363317)
        // The arguments follow the order of ActivityDetailBinding's constructor, and a swapped
        // pair of same-typed views would still compile but bind the wrong view.
        binding = ActivityDetailBinding(
            view as FrameLayout, btnDislike, txtDislikeCount, imgDislike, actionDownload,
            btnLike, txtLikeCount, imgLike, btnFavorite, imgFavorite, btnRating, txtRating,
            btnShare, adContainer, imgBackdrop, btnBack, btnBell, btnOptions, btnTrailer,
            btnPlay, imgPlay, txtPlay, txtNotice, rvSimilar, similarSection, commentsPreview,
            actionRow, contentContainer, txtEpisodeCount, rvEpisodes, episodesSection, txtType,
            genreContainer, heroFrame, heroShadeTop, heroShadeBottom, heroPlaceholder,
            reactionBar, txtModeCards, txtModeSquares, btnSortOrder, txtSortOrder, imgPoster,
            resumeContainer, txtResume, imgResume, scrollView, btnSeasonPicker, txtSeason,
            recommendedSection, rvRecommended, ratingChip, txtRatingChip, dividerImdb,
            dividerYear, imdbChip, txtImdb, yearChip, txtYear, badgesRow, descriptionSection,
            txtDescriptionToggle, txtDescription, txtTitle, txtSubtitle, topBar, btnEpisodes,
            txtMeta, txtToolbarTitle,
        )
        setContentView(binding.root)

        val configuration = resources.configuration
        val screenWidthDpValue = configuration.screenWidthDp.toFloat()
        // The same column width as renderPost's action row, so the buttons fit the column.
        val heroHeraldWidthDp = (0.62f * screenWidthDpValue)
            .coerceIn(400f, 680f)
            .coerceAtMost(screenWidthDpValue - 80f)
        // The hero takes 72% of the screen height, clamped to 260–440dp; at 540dp that is 388.8dp.
        val heroHeight = (configuration.screenHeightDp * 0.72f).coerceIn(260f, 440f)
        // The end padding fills the space right of the column, at least 40dp: at 960dp it is 960 -
        // 40 - 595.2 = 324.8dp.
        binding.contentContainer.setPaddingRelative(
            Views.dp(this, 40f),
            0,
            Views.dp(this, (screenWidthDpValue - 40f - heroHeraldWidthDp).coerceAtLeast(40f)),
            Views.dp(this, 16f),
        )
        val heroView = binding.heroFrame
        val heroParams = heroView.layoutParams as LinearLayout.LayoutParams
        heroParams.height = Views.dp(this, heroHeight)
        heroView.layoutParams = heroParams
        val contentView = binding.contentContainer
        val contentParams = contentView.layoutParams as LinearLayout.LayoutParams
        // The negative margin pulls the content up over the hero so that it starts 56dp below the
        // hero's top: -332.8dp for a 388.8dp hero.
        contentParams.topMargin = -Views.dp(this, heroHeight - 56f)
        contentView.layoutParams = contentParams
        val rootDecor = window.decorView
        // The play button is the window's focus anchor, held weakly so the shared map does not
        // keep this screen alive.
        FocusAnchors.anchors[rootDecor] = WeakReference(binding.btnPlay)

        detailLoadingView = DetailLoadingView(this, DetailActions(this, 1))
        // Index 1 puts the overlay above the root's first child, and -1 sizes it to match the
        // parent in both directions.
        binding.root.addView(detailLoadingView, 1, FrameLayout.LayoutParams(-1, -1))
        syncScreenState()

        ScreenCallbacks.register(this, DetailActions(this, 2))
        onScreenEvent = DetailActions(this, 3)
        onBackPressedDispatcher.addCallback(this, BackCallback(this, 6))

        // دریافت postId از intent
        postId = intent?.getStringExtra("post_id") ?: ""
        highlightEpisodeId = intent?.getStringExtra("highlight_episode_id") ?: ""
        openedFromRootNavigation = intent?.getBooleanExtra("nav_root", false) ?: false
        // A screen opened as root records its post for this task, which handleBackNavigation reads
        // later and onDestroy removes.
        if (openedFromRootNavigation) {
            val currentTaskId = taskId
            val rootPostId = postId
            if (!rootPostId.isBlank()) {
                val rootPosts = AppNavigationStack.rootPosts
                synchronized(rootPosts) {
                    rootPosts[currentTaskId] = rootPostId
                }
            }
        }
        // Without a post id the screen closes before insets, lists, listeners or the load are set
        // up.
        if (postId.isBlank()) { finish(); return }

        // The bar's own paddings are read before any insets arrive and handed to the listener
        // along with its kind.
        val topPaddingTop = binding.topBar.paddingTop
        val topPaddingLeft = binding.topBar.paddingLeft
        val topPaddingRight = binding.topBar.paddingRight
        ViewCompat.setOnApplyWindowInsetsListener(
            binding.topBar,
            InsetsPaddingListener(topPaddingLeft, topPaddingTop, topPaddingRight, 0),
        )
        val scrollPaddingLeft = binding.scrollView.paddingLeft
        val scrollPaddingRight = binding.scrollView.paddingRight
        val scrollPaddingBottom = binding.scrollView.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(
            binding.scrollView,
            InsetsPaddingListener(scrollPaddingLeft, scrollPaddingRight, scrollPaddingBottom, 1),
        )
        // Asks for insets now, so both views get them without waiting for the next change.
        ViewCompat.requestApplyInsets(binding.topBar)
        ViewCompat.requestApplyInsets(binding.scrollView)

        // ─── RecyclerViews ─────────────────────────────────
        binding.rvSimilar.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.rvSimilar.adapter = similarAdapter

        binding.rvRecommended.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.rvRecommended.adapter = recommendedAdapter

        binding.rvEpisodes.adapter = seasonAdapter
        binding.rvEpisodes.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        binding.scrollView.setOnScrollChangeListener(ScrollChangeListener(17, this))

        // ─── تنظیم دکمه‌ها ─────────────────────────────────
        binding.btnBack.setOnClickListener(DetailClickListener(this, 0))
        binding.imgPoster.setOnClickListener(DetailClickListener(this, 11))
        binding.heroFrame.setOnClickListener(null)
        binding.btnOptions.setOnClickListener(DetailClickListener(this, 13))
        binding.btnBell.setOnClickListener(DetailClickListener(this, 14))
        binding.btnTrailer.setOnClickListener(DetailClickListener(this, 15))
        binding.btnPlay.setOnClickListener(DetailClickListener(this, 16))
        binding.btnLike.setOnClickListener(DetailClickListener(this, 17))
        binding.btnDislike.setOnClickListener(DetailClickListener(this, 18))
        binding.btnShare.setOnClickListener(DetailClickListener(this, 19))
        binding.actionDownload.setOnClickListener(DetailClickListener(this, 20))
        binding.btnFavorite.setOnClickListener(DetailClickListener(this, 1))
        binding.commentsPreview.root.setOnClickListener(DetailClickListener(this, 2))
        binding.txtDescriptionToggle.setOnClickListener(DetailClickListener(this, 3))
        binding.ratingChip.setOnClickListener(DetailClickListener(this, 4))
        binding.btnRating.setOnClickListener(DetailClickListener(this, 5))
        binding.txtNotice.visibility = View.GONE
        binding.btnSeasonPicker.setOnClickListener(DetailClickListener(this, 6))
        binding.btnSortOrder.setOnClickListener(DetailClickListener(this, 7))
        binding.btnEpisodes.setOnClickListener(DetailClickListener(this, 8))
        binding.txtModeCards.setOnClickListener(DetailClickListener(this, 9))
        binding.txtModeSquares.setOnClickListener(DetailClickListener(this, 10))
        binding.resumeContainer.setOnClickListener(DetailClickListener(this, 12))

        // Title and subtitle from the opener show while the load runs; a blank title keeps the
        // layout's text.
        val prefillTitle = intent?.getStringExtra("prefill_title") ?: ""
        val prefillSubtitle = intent?.getStringExtra("prefill_subtitle") ?: ""
        intent?.getStringExtra("prefill_image")
        intent?.getStringExtra("prefill_cover")
        if (!prefillTitle.isBlank()) binding.txtTitle.text = prefillTitle
        Views.setVisible(binding.txtSubtitle, !prefillSubtitle.isBlank())
        if (!prefillSubtitle.isBlank()) binding.txtSubtitle.text = prefillSubtitle
        binding.imgPoster.setImageResource(2131230983)
        Views.setVisible(binding.heroPlaceholder, true)

        // وضعیت اولیه دکمه‌ها از SharedPreferences
        loadedLike = Prefs.sp.getString(reactionKey("like"), null) == "1"
        loadedDislike = Prefs.sp.getString(reactionKey("dislike"), null) == "1"
        refreshReactionUi()

        showDetailAds()

        ServerConfigManager.addListener(adsChangedListener)
        AdPolicy.addListener(adsChangedListener)
        AdManager.preload()

        // prepareParam is set after loadPost, so the sync inside loadPost does not post playback;
        // a later sync after the load finishes does.
        loadPost()
        prepareParam = intent.getBooleanExtra("prepare_playback", false)
        // The extra is removed so that later reads of this intent see false.
        if (prepareParam) intent.removeExtra("prepare_playback")
    }

    override fun onDestroy() {
        val state = loadState
        // The same reset as a guard change: the generation bump makes every in-flight callback
        // fail isActiveRequest.
        state.generation += 1L
        state.loading = false
        state.ready = false
        state.posterReady = false
        state.backdropReady = false
        state.extrasReady = false
        state.failed = false
        pendingAfterPlay?.invoke()
        pendingAfterPlay = null
        pendingSavedState?.invoke()
        pendingSavedState = null
        detailLoadingView.active = false
        detailLoadingView.release()
        snackbar?.dismiss()
        snackbar = null
        ServerConfigManager.removeListener(adsChangedListener)
        AdPolicy.removeListener(adsChangedListener)
        // Cancelling the scope ends the detail, page and lookup jobs launched in it.
        scope.coroutineContext.cancel()
        // The task's root entry is removed only when this root screen is really finishing as the
        // last of its task.
        if (openedFromRootNavigation && isFinishing && isTaskRoot) {
            val currentTaskId = taskId
            val rootPosts = AppNavigationStack.rootPosts
            synchronized(rootPosts) {
                rootPosts.remove(currentTaskId)
            }
        }
        super.onDestroy()
    }

    override fun onPause() {
        screenResumed = false
        detailLoadingView.active = false
        detailLoadingView.updateAnimation()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only this request code continues the push setup after the permission answer.
        if (requestCode == 702) {
            PushDispatcher.afterPermission()
            PushTracker.refreshLiveSubscription()
        }
    }

    /** Back from the player, which marks the episodes it starts watched and the last one the resume (PlayerActionTask kind 2). */
    override fun onRestart() {
        super.onRestart()
        handleResumeWatching()
        // Every row is rebound so it reflects the watched marks the player stored.
        seasonAdapter.notifyItemRangeChanged(0, seasonAdapter.itemCount)
    }

    override fun onResume() {
        super.onResume()
        screenResumed = true
        detailLoadingView.active = true
        detailLoadingView.updateAnimation()
        // If the server, session or user changed while the screen was away, the content loads
        // again; otherwise only the state is redrawn.
        if (pendingContentGuard.length > 0 && pendingContentGuard != contentGuard()) {
            loadPost()
        } else {
            syncScreenState()
        }
    }

    override fun onStop() {
        super.onStop()
        detailLoadingView.active = false
        detailLoadingView.updateAnimation()
    }

    fun applyRootInsets(): Boolean = false

    fun refreshBellFab() {
        val activeColor = ContextCompat.getColor(this, 2131100437)
        val inactiveColor = ContextCompat.getColor(this, 2131100478)
        // Only a stored "1" counts as subscribed, and a missing key counts as not subscribed.
        val subscribed = Prefs.sp.getString(bellKey(), null) == "1"
        binding.btnBell.setColorFilter(if (!subscribed) inactiveColor else activeColor)
    }

    fun refreshEpisodeTileModeUi() {
        // The stored mode defaults to "cards", and only "squares" switches it.
        val squares = (Prefs.sp.getString("episodes_mode", "cards") ?: "cards") == "squares"
        val cardsTab = binding.txtModeCards
        cardsTab.setBackgroundResource(if (!squares) 2131230906 else 0)
        cardsTab.setTextColor(ContextCompat.getColor(this, if (!squares) 2131100478 else 2131100476))
        val squaresTab = binding.txtModeSquares
        // Item type 1 draws square tiles and 0 draws cards; it applies to rows bound after this.
        seasonAdapter.defaultItemType = if (squares) 1 else 0
        squaresTab.setBackgroundResource(if (squares) 2131230906 else 0)
        squaresTab.setTextColor(ContextCompat.getColor(this, if (squares) 2131100478 else 2131100476))
        binding.txtSortOrder.setText(
            if (Prefs.sp.getBoolean("episodes_asc", true)) 2131886405 else 2131886406,
        )
    }

    fun refreshFavoriteUi() {
        val movie = post
        // No post means not a favorite.
        val favorite = movie != null && Favorites.contains(movie.id)
        binding.imgFavorite.setImageResource(if (favorite) 2131231184 else 2131231169)
        binding.imgFavorite.imageTintList =
            ColorStateList.valueOf(ContextCompat.getColor(this, if (favorite) 2131100437 else 2131100458))
        binding.btnFavorite.setBackgroundResource(2131231033)
    }

    fun refreshReactionUi() {
        val activeColor = ContextCompat.getColor(this, 2131100437)
        val inactiveColor = ContextCompat.getColor(this, 2131100458)
        binding.imgLike.setImageResource(if (loadedLike) 2131231219 else 2131231218)
        binding.imgLike.imageTintList = ColorStateList.valueOf(if (loadedLike) activeColor else inactiveColor)
        // The dislike icon is the like drawable turned upside down until it is selected.
        binding.imgDislike.rotation = if (loadedDislike) 0f else 180f
        binding.imgDislike.setImageResource(if (loadedDislike) 2131231200 else 2131231218)
        binding.imgDislike.imageTintList = ColorStateList.valueOf(if (loadedDislike) activeColor else inactiveColor)
        binding.reactionBar.setBackgroundResource(
            if (!loadedLike && !loadedDislike) 2131230852 else 2131230853,
        )
        // Shown counts are the base counts plus the user's own vote, and a count of 0 hides its
        // label.
        val likes = baseLikes + (if (loadedLike) 1 else 0)
        val dislikes = baseDislikes + (if (loadedDislike) 1 else 0)
        Views.setVisible(binding.txtLikeCount, likes > 0)
        Views.setVisible(binding.txtDislikeCount, dislikes > 0)
        binding.txtLikeCount.text = formatCount(likes)
        binding.txtDislikeCount.text = formatCount(dislikes)
        binding.txtLikeCount.setTextColor(if (loadedLike) activeColor else inactiveColor)
        binding.txtDislikeCount.setTextColor(if (!loadedDislike) inactiveColor else activeColor)
        // An open trailer preview gets the same counts and flags, so both places agree.
        trailerPreview?.let {
            it.reactionState = CommentReactionState(likes, dislikes, 0, loadedLike, loadedDislike)
            it.updateCounts()
        }
    }

    // The paged-episodes state that app.detail's loaders read and write (episodeCache holds the
    // current season's pages; pageJobs and failedPages are keyed by page offset).
    var episodeCache = EpisodePagedCache()
    /**
     * The paged-load flags: episodesLoading while the first page is on its way, episodesLoaded
     * after it, pendingEpisodeLoad while a play or download waits to scroll, and loadingText as
     * the message updateSeasonUi shows.
     */
    var pendingEpisodes: EpisodePagedCache? = null
    val pageJobs = HashMap<Int, Job>()
    val failedPages = HashSet<Int>()
    /**
     * Episode id that reloadEpisodes and scrollToHighlightedEpisode use when no link highlight is
     * set.
     */
    var fallbackEpisodeQuery: String = ""
    var episodesLoading: Boolean = false
    var episodesLoaded: Boolean = false
    var pendingEpisodeLoad: Boolean = false
    var seasonsHidden: Boolean = false
    var loadingText: String = ""
    var seasonJob: Job? = null
    var primaryEpisodeJob: Job? = null

    /**
     * A new holder is built on each read, around the same four views.
     */
    val seasonControls: SeasonControls
        get() = SeasonControls(binding.txtSeason, binding.txtEpisodeCount, binding.btnSortOrder, binding.btnSeasonPicker)

    // The members app.detail's episode loaders call (DetailLoadLauncher, EpisodePageLoader,
    // EpisodeLoadTask, EpisodeLookupTask, DetailActionRunner, ActorsLoader): the season's episodes
    // come from the server 20 at a time into episodeCache; the list shows the pages loaded.

    /**
     * Starts the selected season over from a new episode cache: [seasons] is its first page when
     * the detail page brought one, else the page is asked for.
     */
    fun reloadEpisodes(seasons: EpisodePage? = null) {
        // Old page jobs are cancelled and the new cache is made before any page is asked for; jobs
        // still running write into the old cache they captured.
        pageJobs.values.forEach { it.cancel() }
        pageJobs.clear()
        failedPages.clear()
        val cache = EpisodePagedCache()
        episodeCache = cache
        episodesLoading = true
        val season = this.seasons.getOrNull(selectedSeasonIndex)?.id
        val ascending = Prefs.sp.getBoolean("episodes_asc", true)
        // The page load searches for the linked episode first, and otherwise for the fallback id.
        val query = if (highlightEpisodeId.isBlank()) fallbackEpisodeQuery else highlightEpisodeId
        val guard = contentGuard()
        val job = scope.launch { loadEpisodePage(seasons, cache, 0, true, season, ascending, cache.generation, query, guard) }
        // With Main.immediate the job can finish before launch returns, and then it is not stored.
        if (job.isActive) pageJobs[0] = job
        primaryEpisodeJob = job
    }

    /** Shows the episodes loaded so far, numbered by their place in the season's order. */
    fun renderEpisodeList() {
        val cache = episodeCache
        seasonsReady = true
        // The adapter gets the season's total while unloaded slots return null, which lets
        // prefetchEpisodes ask for those pages once rows bind.
        episodeAdapter.setEpisodes(cache.total) { cache.getEpisode(it as Int) }
        // Removed and added again, so the highlighter appears once after any earlier render.
        binding.rvEpisodes.removeItemDecoration(episodeHighlighter)
        binding.rvEpisodes.addItemDecoration(episodeHighlighter)
        // Only loaded episodes go into allEpisodes, numbered by the cache's own episode numbers.
        allEpisodes = (0 until cache.total).mapNotNull { index -> cache.getEpisode(index)?.let { EpisodeItem(it.number, it) } }
        visibleEpisodeCount = allEpisodes.size
        // Kept in the season too (in ascending order), for the renders of renderEpisodesForSeason.
        val shown = allEpisodes.map { it.episode }
        val ascending = Prefs.sp.getBoolean("episodes_asc", true)
        // The cache follows the current sort, so in descending order the list is reversed back
        // before it is stored in the season.
        seasons = seasons.mapIndexed { index, season ->
            if (index == selectedSeasonIndex) season.copy(episodes = if (ascending) shown else shown.reversed()) else season
        }
        if (seasons.isNotEmpty()) binding.txtSeason.text = seasonLabel(selectedSeasonIndex)
        binding.txtEpisodeCount.text = cache.total.toString()
        refreshEpisodeTileModeUi()
        Views.setVisible(binding.episodesSection, seasons.isNotEmpty() && !seasonsHidden)
        syncScreenState()
    }

    /** After a season load ended without episodes: the section hides and the reason is shown. */
    fun updateSeasonUi() {
        seasonsReady = true
        // The section shows only when there are seasons, they are not hidden and the episodes did
        // load.
        Views.setVisible(binding.episodesSection, seasons.isNotEmpty() && !seasonsHidden && episodesLoaded)
        if (loadingText.isNotEmpty()) showSnackbar(this, loadingText)
        syncScreenState()
    }

    /**
     * Scrolls to the episode a link asked for (or the row a reload kept); once the list has laid
     * the row out, ScrollAnnouncer outlines it and reads its number out.
     */
    fun scrollToHighlightedEpisode() {
        // A link's episode wins over the fallback id, and with neither nothing scrolls.
        val episodeId = highlightEpisodeId.ifBlank { fallbackEpisodeQuery }
        if (episodeId.isBlank()) return
        val index = (0 until seasonAdapter.itemCount).indexOfFirst { seasonAdapter.getEpisodeItem(it)?.episode?.id == episodeId }
        if (index < 0) return
        val list = binding.rvEpisodes as FocusSafeRecyclerView
        list.scrollToPosition(index)
        // Waits for the next layout and then posts, so the row exists before ScrollAnnouncer marks
        // it.
        list.doOnNextLayout { list.post(ScrollAnnouncer(list, this, episodeId, list, index, true, index)) }
    }

    /** An episode's row in the list (EpisodeAdapter's ad slot moves the rows after it down one). */
    fun toAdapterPosition(index: Int): Int = seasonAdapter.toAdapterPosition(index)

    /**
     * At the end of the shown rows, or after a new order came in: rows already loaded are shown
     * first, else the first page the cache lacks is asked for (once at a time; a failed page is
     * asked for again).
     */
    fun loadVisibleEpisodePages() {
        val cache = episodeCache
        // When the adapter's count differs from the cache total, or the cache has more loaded
        // episodes than the list shows, the list is redrawn and no page is asked for.
        if (seasonAdapter.totalEpisodes != cache.total || allEpisodes.size < (0 until cache.total).count { cache.getEpisode(it) != null }) {
            renderEpisodeList()
            return
        }
        // Pages start at multiples of 20; with 45 episodes and only page 0 loaded, offset 20 is
        // next, and when all pages are there nothing happens.
        val offset = (0 until cache.total step 20).firstOrNull { it !in cache.pages } ?: return
        if (pageJobs[offset]?.isActive == true) return
        // A failed mark on this page is cleared before it is asked for again.
        val season = seasons.getOrNull(selectedSeasonIndex)?.id ?: return
        failedPages.remove(offset)
        val ascending = Prefs.sp.getBoolean("episodes_asc", true)
        val guard = contentGuard()
        pageJobs[offset] = scope.launch { loadEpisodePage(null, cache, offset, false, season, ascending, cache.generation, "", guard) }
    }

    // app/account/AdViewHolder.kt (kind 4): an episode row bound at [position] asks for the page
    // that holds it, once at a time; a page that failed is asked for again only on a [retry].
    fun prefetchEpisodes(position: Int, retry: Boolean) {
        val cache = episodeCache
        // The page that holds a position: position 47 falls in the page at offset 40.
        val offset = position / 20 * 20
        // Positions outside the total, pages already loaded and pages in flight are skipped.
        if (position !in 0 until cache.total || offset in cache.pages || pageJobs[offset]?.isActive == true) return
        if (offset in failedPages && !retry) return
        val season = seasons.getOrNull(selectedSeasonIndex)?.id ?: return
        failedPages.remove(offset)
        val ascending = Prefs.sp.getBoolean("episodes_asc", true)
        val guard = contentGuard()
        pageJobs[offset] = scope.launch { loadEpisodePage(null, cache, offset, false, season, ascending, cache.generation, "", guard) }
    }

    /** Reloads the season's first page in the order now chosen (the sort toggle). */
    fun loadEpisodeOrder() {
        // Both controls are disabled before the task starts, and the load resumes from the cache's
        // requested offset.
        val season = seasons.getOrNull(selectedSeasonIndex)?.id ?: return
        val ascending = Prefs.sp.getBoolean("episodes_asc", true)
        (seasonControls.sortToggle as LinearLayout).isEnabled = false
        (seasonControls.seasonSelector as LinearLayout).isEnabled = false
        val task = EpisodeLoadTask(this, episodeCache, season, ascending, episodeCache.requestedOffset, contentGuard())
        scope.launch { task.run(this) }
    }

    /** Asks the server for one episode of this title by id; callback gets it and its season id. */
    fun lookupEpisode(episodeId: String, callback: (Episode, Int) -> Unit) {
        // The lookup is limited to the cache's current season and carries the current guard.
        val task = EpisodeLookupTask(this, episodeId, contentGuard(), episodeCache.season, callback)
        scope.launch { task.run(this) }
    }

    /** The episode this title resumes at (blank when the stored resume point is another title's). */
    fun currentEpisode(): String =
        if (Prefs.sp.getString(Prefs.userKey("resume_post_id"), "") == postId) {
            Prefs.sp.getString(Prefs.userKey("resume_episode_id"), "") ?: ""
        } else {
            ""
        }

    /** Outlines one episode row of the list (ScrollAnnouncer, EpisodeLoadTask). */
    val episodeHighlighter = FocusBorderDecoration()

    /** The cast row (ActorsLoader): actors open their page (DetailCallbacks kind 1). */
    val castAdapter by lazy {
        // The first read of castAdapter also gives rvCast its horizontal layout and this adapter;
        // the other two item callbacks do nothing.
        val onActor = DetailCallbacks(this, 1)
        HomeAdapter({}, {}, { onActor(it) }).also {
            binding.rvCast.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            binding.rvCast.adapter = it
        }
    }

    /** The episodes list, or null before onCreate has bound the views. */
    fun episodeViewInternal(): RecyclerView? = if (::binding.isInitialized) binding.rvEpisodes else null

    /** Scrolls the page down to the episodes section once it is laid out. */
    fun scrollToEpisodes() {
        pendingEpisodeLoad = false
        // Posted so that episodesSection.top is read after layout.
        binding.scrollView.post { binding.scrollView.smoothScrollTo(0, binding.episodesSection.top) }
    }

    /** Opens the full-screen poster viewer on [url]; a blank url opens nothing. */
    fun openPosterViewer(url: String) {
        if (url.isBlank()) return
        // Named by class name: the viewer screen is not in the build yet (PosterViewerActivity's
        // EXTRA_URL and EXTRA_TITLE).
        startActivity(
            android.content.Intent()
                .setClassName(this, "com.garvenix.orgs.ui.common.PosterViewerActivity")
                .putExtra("poster_url", url)
                .putExtra("poster_title", post?.primaryTitle ?: "")
        )
    }

    // The members app.detail.DetailClickListener calls (the detail screen's clicks).

    /** Looks the episode up; [onLoaded] runs once the server has it. */
    fun requestSeasonLoad(episodeId: String, onLoaded: () -> Unit) = requestSeasonLoad(episodeId) { _, _ -> onLoaded() }

    /** Plays the episode with this id, looked up on the server. */
    fun playEpisodeById(episodeId: String) =
        lookupEpisode(episodeId) { episode, _ -> playSources(episode.id, binding.txtResume.text.toString(), episode.sources) }

    /** Plays the episode shown after the one this title resumes at. */
    fun tryAutoplayNextEpisode() {
        // If the resume episode is not in the list, index -1 makes the next index 0, so the first
        // row shown plays; the order is that of allEpisodes, which can be descending.
        val index = allEpisodes.indexOfFirst { it.episode.id == currentEpisode() }
        allEpisodes.getOrNull(index + 1)?.let { DetailCallback(this, 0).invoke(it) }
    }

    /** The selected season's episodes load again from their first page. */
    fun loadSeasonEpisodes() = reloadEpisodes()

    /** A series' play or download: the page goes to the episodes once they are loaded. */
    fun queueEpisodeRefresh() {
        pendingEpisodeLoad = true
        // Loaded: the page scrolls at once. Not loading: a reload starts. Already loading:
        // pendingEpisodeLoad stays set until the episodes arrive.
        if (episodesLoaded) scrollToEpisodes() else if (!episodesLoading) reloadEpisodes()
    }

    /** The title's rating sheet (the rating chip and button). */
    fun showInfoSheet() = showReviewSheet()

    /** The title's options: it is shared. */
    fun showOptionsSheet() = sharePost()

    /** A like or dislike ("like", "dislike") goes out for the signed-in user. */
    fun showReactionsSheet(type: String) {
        // Nothing goes out before a post is rendered.
        if (post != null) runRemoteAction(type)
    }

    /** The title ([payload]: id, title, poster...) goes to the signed-in user's list. */
    fun acceptSharedPayload(payload: org.json.JSONObject) {
        // Only a payload whose id is this title adds it, through runRemoteAction("mylist").
        if (payload.optString("id") == postId) runRemoteAction("mylist")
    }
}
