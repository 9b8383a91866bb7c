/*
 * Handles every click on the detail screen in one listener. The actionId given to the constructor
 * picks the behaviour, so one class serves many buttons and each view gets an instance with its
 * own id. Most branches read the current poster and loading state from the activity, then pass the
 * work to the activity's own methods, to sign-in gating in AuthSession, or to SharedPreferences
 * through SessionStore. Two branches build bottom sheets by hand: they inflate a layout, resolve
 * its required child views, fill them in and hand the sheet to a shared manager that will not show
 * a second copy while one is already showing. Branches that need a poster return early when it is
 * null, so a click before the detail data arrives does nothing.
 */
package app.detail

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.view.View
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.viewbinding.ViewBindings
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.imageview.ShapeableImageView
import com.garvenix.orgs.ui.detail.DetailActivity
import app.artwork.MediaUtils
import app.artwork.ViewUtils
import app.auth.AuthSession
import app.binding.BindingHolder
import androidx.core.view.ViewCompat
import app.databinding.ScrollerAdapter
import app.download2.DownloadDialogs
import app.download2.showDownloadSourcePicker
import app.insets.InsetsPaddingListener
import app.jobs.DialogShowListener
import app.jobs.DismissClickListener
import app.labels.GenreLabels
import app.library.LibraryStorage
import app.library.LocalizedStrings
import app.library.SessionStore
import app.notifications.PushManager
import app.overlay.OverlayActions
import app.pending.PendingActions
import kotlinx.coroutines.launch
import org.json.JSONObject
import com.garvenix.orgs.R

/**
 * actionId is fixed at construction and read on every click. Ids 0 through 23 have their own
 * branches, and any other value falls through to turning episodes mode on.
 */
class DetailClickListener(val activity: DetailActivity, val actionId: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (actionId) {
            0 -> {
                val act = activity
                // With no seasons the click is ignored. items holds one title per season index, so
                // a row's position maps straight back to the season index it stands for.
                if (act.seasons.isNotEmpty()) {
                    val items = act.seasons.indices.map { act.seasonLabel(it) }
                    val selectedIndex = act.selectedSeasonIndex
                    val onSeasonSelected = DetailCallbacks(act, 3)
                    // The sheet is only built for a live activity. The manager's isShowing check
                    // stops a double tap from stacking two copies of the same sheet.
                    if (items.isNotEmpty() && !act.isFinishing && !act.isDestroyed) {
                        val sheetManager = DetailUi.seasonSheetManager
                        if (!sheetManager.isShowing(act)) {
                            val sheet = BottomSheetDialog(act)
                            val sheetView = act.layoutInflater.inflate(2131558673, null, false)
                            // Each required child is resolved up front. A null result throws the
                            // same NullPointerException a generated binding would, so a layout
                            // missing an id fails here rather than later.
                            val itemContainer = ViewBindings.findChildViewById<LinearLayout>(sheetView, R.id.item_container)
                                ?: throw missingView(sheetView, 2131363161)
                            val closeButton = ViewBindings.findChildViewById<ImageView>(sheetView, R.id.close_button_2)
                                ?: throw missingView(sheetView, 2131363162)
                            val scroller = ViewBindings.findChildViewById<NestedScrollView>(sheetView, R.id.scroller)
                                ?: throw missingView(sheetView, 2131363163)
                            val titleView = ViewBindings.findChildViewById<TextView>(sheetView, R.id.title_view_5)
                                ?: throw missingView(sheetView, 2131363164)
                            val binding = BindingHolder(sheetView as LinearLayout, itemContainer, closeButton, scroller, titleView, 8)
                            // Only the row matching the current seasonIndex gets the check mark
                            // drawable and the checked state. Other rows pass 0, which leaves them
                            // without a mark. So exactly one row is marked when seasonIndex is in
                            // range, and none when it is not.
                            items.forEachIndexed { index, title ->
                                val checked = index == selectedIndex
                                val row = CheckedTextView(sheet.context)
                                row.setText(title)
                                row.setTextSize(18.0f)
                                row.setTypeface(Typeface.create("sans-serif-medium", 0))
                                row.setGravity(8388627)
                                row.setMinHeight(ViewUtils.dpToPx(act, 64f))
                                row.setPaddingRelative(
                                    ViewUtils.dpToPx(act, 18f), ViewUtils.dpToPx(act, 16f),
                                    ViewUtils.dpToPx(act, 18f), ViewUtils.dpToPx(act, 16f)
                                )
                                row.setTextColor(ContextCompat.getColor(row.context, 2131100505))
                                row.setBackgroundResource(2131230990)
                                row.setCheckMarkDrawable(if (checked) 2131231221 else 0)
                                // Passing null removes any tint list, so the check mark keeps the
                                // drawable's own colours.
                                row.setCheckMarkTintList(null)
                                row.setChecked(checked)
                                row.setFocusable(true)
                                // Each row's listener is given the sheet, the season callback
                                // built with id 3, and that row's own index.
                                row.setOnClickListener(SheetItemClickListener(sheet, onSeasonSelected, index, 0))
                                val params = LinearLayout.LayoutParams(-1, -2)
                                params.bottomMargin = ViewUtils.dpToPx(act, 8f)
                                (binding.list as LinearLayout).addView(row, params)
                            }
                            (binding.close as ImageView).setOnClickListener(DismissClickListener(sheet, 13))
                            ViewCompat.setAccessibilityHeading(binding.title as TextView, true)
                            val sheetRoot = binding.root as LinearLayout
                            ViewCompat.setOnApplyWindowInsetsListener(sheetRoot, InsetsPaddingListener(22))
                            sheet.setContentView(sheetRoot)
                            val rect = Rect()
                            // The sheet height is capped at 84 percent of the visible window
                            // frame, so a 2000 px frame gives a maxHeight of 1680 px. The width is
                            // capped at 560 dp.
                            act.window.decorView.getWindowVisibleDisplayFrame(rect)
                            // Fall back to the full display height when the visible frame is not known yet
                            val visibleHeight = rect.height().takeIf { it > 0 }
                                ?: act.resources.displayMetrics.heightPixels
                            sheet.behavior.maxHeight = (visibleHeight * 0.84f).toInt()
                            sheet.behavior.maxWidth = ViewUtils.dpToPx(act, 560f)
                            // The sheet is registered with the manager before show is called. The
                            // show listener is given the binding and the selectedIndex of the
                            // checked row.
                            sheetManager.register(OverlayActions(5), sheet, act)
                            sheet.setOnShowListener(SheetShowListener(sheet, binding, selectedIndex))
                            sheetManager.show(sheet)
                        }
                    }
                }
            }
            // Autoplay is handed to PendingActions rather than started directly, so it runs
            // through runAfterPendingActions.
            1 -> PendingActions.runAfterPendingActions { activity.tryAutoplayNextEpisode() }
            2 -> {
                val act = activity
                // The resume key is scoped per account through accountKey. A missing or blank
                // stored id makes the click a no-op. Otherwise playEpisodeById is passed as the
                // callback of requestSeasonLoad rather than called directly.
                val HISTORY_KEY_RESUME_EPISODE_ID = SessionStore.accountKey("resume_episode_id")
                val episodeId = SessionStore.sp.getString(HISTORY_KEY_RESUME_EPISODE_ID, "").orEmpty()
                if (!episodeId.isBlank()) {
                    act.requestSeasonLoad(episodeId) { act.playEpisodeById(episodeId) }
                }
            }
            3 -> activity.showOptionsSheet()
            4 -> activity.sharePost()
            5 -> {
                val act = activity
                val item = act.post ?: return
                // JSONObject.put returns the same object, which is what allows the chain. The
                // payload is built first, but acceptSharedPayload receives it only inside the
                // requireSignIn block.
                val payload = JSONObject()
                    .put("id", item.id)
                    .put("title", item.primaryTitle)
                    .put("english", item.titleEn)
                    .put("year", item.year)
                    .put("rating", item.rating)
                    .put("poster", item.image)
                    .put("kind", item.type)
                AuthSession.requireSignIn(act) {
                    act.acceptSharedPayload(payload)
                }
            }
            6 -> activity.loadSeasonEpisodes()
            7 -> {
                val act = activity
                // This branch goes on only when loadState.isLoading is true and loadedKey equals
                // the key buildLoadKey produces, so a click against a different load is dropped.
                // Series queue an episode refresh, while other titles open the download source
                // picker.
                if (!act.loadState.ready || act.pendingContentGuard != DetailActivity.contentGuard()) return
                val item = act.post ?: return
                if (item.isSerie) act.queueEpisodeRefresh()
                else DownloadDialogs.showDownloadSourcePicker(act, item)
            }
            8 -> {
                val act = activity
                val item = act.post ?: return
                // A non-empty user_id decides the path. With one, the favourite is toggled
                // remotely in a coroutine on the activity's scope. Without one, the local saved
                // list is toggled, the button is refreshed and the toast is chosen from the new
                // saved state that toggleSavedItem returns.
                val token = SessionStore.sp.getString("user_id", "").orEmpty()
                if (token.isNotEmpty()) {
                    act.scope.launch { FavoriteToggleTask(item, act).run() }
                } else {
                    val nowSaved = LibraryStorage.toggleSavedItem(item)
                    act.refreshFavoriteUi()
                    ViewUtils.showToast(act, act.getString(if (nowSaved) 2131887033 else 2131887041))
                }
            }
            // Flips the current expanded flag, so repeated taps alternate between expanded and
            // collapsed.
            9 -> activity.setDescriptionExpanded(!activity.descriptionExpanded)
            // Ids 10 and 11, like 6 and 14, share one action, so two different views can trigger
            // the same behaviour.
            10, 11 -> activity.showInfoSheet()
            12 -> activity.openPosterViewer(activity.bannerUrl)
            13 -> ViewUtils.showToast(activity, activity.getString(2131886424))
            14 -> activity.loadSeasonEpisodes()
            15 -> {
                activity.openPosterViewer(activity.backdropUrl)
            }
            // The report image prefers poster.image and falls back to cover only when image is
            // null. With no poster at all, both the title and the image become empty strings.
            16 -> DetailUtils.showReportDialog(activity, "poster", activity.postId, activity.post?.title.orEmpty(), "", activity.post?.image ?: activity.post?.cover.orEmpty())
            17 -> {
                val act = activity
                val item = act.post ?: return
                if (!item.isSerie || act.postId.isBlank()) return
                // A stored "1" turns the bell off. Any other value, including no entry at all,
                // turns it on, so the first tap always enables it.
                val nowEnabled = if (SessionStore.sp.getString(act.bellKey(), null) == "1") "0" else "1"
                // apply updates the in-memory preference at once. That means updateBellIcon
                // already sees the new value, and the push subscription is then changed to match
                // it.
                SessionStore.sp.edit().putString(act.bellKey(), nowEnabled).apply()
                act.refreshBellFab()
                PushManager.subscribeToWork(act.postId, nowEnabled == "1")
                if (nowEnabled == "1") {
                    // On API 33 and later, notifications need the runtime POST_NOTIFICATIONS
                    // permission, so it is requested when the bell is enabled without it. The
                    // enabled toast is shown whatever the permission result turns out to be.
                    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(act, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(act, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 702)
                    }
                    ViewUtils.showToast(act, act.getString(2131886422))
                } else {
                    ViewUtils.showToast(act, act.getString(2131886421))
                }
            }
            18 -> {
                val act = activity
                val item = act.post ?: return
                // A missing or whitespace-only trailer URL shows a toast and stops before any
                // dialog is created.
                val originalTubeUrl = item.trailer?.url.orEmpty().trim()
                if (originalTubeUrl.isBlank()) {
                    ViewUtils.showToast(act, act.getString(2131886435))
                    return
                }
                val previewDialog = MediaPreviewDialog(act)
                act.trailerPreview = previewDialog
                val title = item.primaryTitle
                // At most three genres are mapped through GenreLabels and joined with a localized
                // separator. infoLine then drops blank parts and joins the rest with a bullet, so
                // year "2021", a blank duration and genres "Drama" give "2021 • Drama".
                val genres = item.genres.take(3).joinToString(LocalizedStrings.getString(R.string.genres), transform = GenreLabels(23))
                val infoLine = listOfNotNull(
                    item.yearText.takeIf { !it.isBlank() },
                    item.duration.takeIf { !it.isBlank() },
                    genres.takeIf { !it.isBlank() }
                ).joinToString(" \u2022 ")
                val description = item.description.orEmpty()
                // The counts add the user's own reaction on top of the stored totals. For example,
                // likesCount 10 with isLiked true shows 11 likes, while dislikes stay as stored
                // when isDisliked is false.
                val reactionState = CommentReactionState(
                    likes = act.baseLikes + if (act.loadedLike) 1 else 0,
                    dislikes = act.baseDislikes + if (act.loadedDislike) 1 else 0,
                    userScore = 0,
                    isLiked = act.loadedLike,
                    isDisliked = act.loadedDislike
                )
                // Each callback is a DetailActions on the same activity, told apart only by its
                // id.
                val onReactionClick = DetailActions(act, 9)
                val onShareClick = DetailActions(act, 10)
                val onDownloadClick = DetailActions(act, 11)
                val onFullscreenSelected = DetailActions(act, 12)
                val onDismiss = DetailActions(act, 13)
                if (!originalTubeUrl.isBlank()) {
                    previewDialog.trailerUrl = originalTubeUrl.trim()
                    previewDialog.reactionState = reactionState
                    previewDialog.onReactionClick = onReactionClick
                    val failure = runCatching {
                        previewDialog.show(title, infoLine, description, onShareClick, onDownloadClick, onFullscreenSelected, onDismiss)
                    }.exceptionOrNull()
                    // A failed show leaves a half-built dialog behind; close it and clean up
                    if (failure != null) {
                        // dismiss is wrapped in its own runCatching, so an exception there cannot
                        // stop release from running.
                        runCatching { previewDialog.dialog?.dismiss() }
                        previewDialog.release()
                    }
                }
            }
            19 -> {
                val act = activity
                // Unlike id 7, this only checks loadState.isLoading and not the load key. Series
                // queue an episode refresh, and other titles go straight to pickServerAndPlay with
                // their sources and an empty first argument.
                if (!act.loadState.ready) return
                val item = act.post ?: return
                if (item.isSerie) act.queueEpisodeRefresh()
                else act.playSources("", item.title, item.sources)
            }
            20 -> {
                val act = activity
                if (!act.loadState.ready) return
                val item = act.post ?: return
                // Nothing is shown for titles without an episode schedule, for a finishing or
                // destroyed activity, or while the schedule sheet manager already has a sheet
                // showing.
                if (!item.hasEpisodeSchedule || act.isFinishing || act.isDestroyed) return
                val sheetManager = DetailUi.scheduleSheetManager
                if (sheetManager.isShowing(act)) return
                val sheet = BottomSheetDialog(act)
                val dialogRoot = act.layoutInflater.inflate(2131558664, null, false)
                val closeButton = ViewBindings.findChildViewById<ImageView>(dialogRoot, R.id.close_button)
                    ?: throw missingView(dialogRoot, 2131362236)
                val episodeDaysValue = ViewBindings.findChildViewById<TextView>(dialogRoot, R.id.download_cost)
                    ?: throw missingView(dialogRoot, 2131362311)
                val episodeDaysSection = ViewBindings.findChildViewById<LinearLayout>(dialogRoot, R.id.episode_days_section)
                    ?: throw missingView(dialogRoot, 2131362312)
                val doneButton = ViewBindings.findChildViewById<TextView>(dialogRoot, R.id.done_button)
                    ?: throw missingView(dialogRoot, 2131362339)
                val headingView = ViewBindings.findChildViewById<TextView>(dialogRoot, R.id.heading_view)
                    ?: throw missingView(dialogRoot, 2131362600)
                val episodeNoteValue = ViewBindings.findChildViewById<TextView>(dialogRoot, R.id.episode_note_value)
                    ?: throw missingView(dialogRoot, 2131362919)
                val episodeNoteSection = ViewBindings.findChildViewById<LinearLayout>(dialogRoot, R.id.episode_note_section)
                    ?: throw missingView(dialogRoot, 2131362920)
                val episodeImage = ViewBindings.findChildViewById<ShapeableImageView>(dialogRoot, R.id.episode_image)
                    ?: throw missingView(dialogRoot, 2131363012)
                val episodeTimeValue = ViewBindings.findChildViewById<TextView>(dialogRoot, R.id.created)
                    ?: throw missingView(dialogRoot, 2131363408)
                val episodeTimeSection = ViewBindings.findChildViewById<LinearLayout>(dialogRoot, R.id.episode_time_section)
                    ?: throw missingView(dialogRoot, 2131363411)
                val episodeMeta = ViewBindings.findChildViewById<TextView>(dialogRoot, R.id.title_view_6)
                    ?: throw missingView(dialogRoot, 2131363412)
                // The inflated root is itself the NestedScrollView, so this cast succeeds only
                // while the layout's root view is of that type.
                val scrollRoot = dialogRoot as NestedScrollView
                val binding = ScrollerAdapter(
                    scrollRoot, closeButton, episodeDaysValue, episodeDaysSection, doneButton, headingView,
                    episodeNoteValue, episodeNoteSection, episodeImage, episodeTimeValue, episodeTimeSection, episodeMeta
                )
                episodeMeta.text = item.primaryTitle
                // A blank image falls back to cover. The image view is hidden when both are blank,
                // and loadImage is only called with a non-blank URL.
                var imageUrl = item.image
                if (imageUrl.isBlank()) {
                    imageUrl = item.cover
                }
                ViewUtils.setVisible(episodeImage, !imageUrl.isBlank())
                if (!imageUrl.isBlank()) {
                    MediaUtils.loadImage(episodeImage, imageUrl)
                }
                // Each value is trimmed before it is set, and each section is shown only when its
                // trimmed text is non-blank, so whitespace-only data hides the whole section.
                episodeDaysValue.text = item.airingDays.trim()
                episodeTimeValue.text = item.airingTime.trim()
                episodeNoteValue.text = item.airingNote.trim()
                ViewUtils.setVisible(episodeDaysSection, !episodeDaysValue.text.isBlank())
                ViewUtils.setVisible(episodeTimeSection, !episodeTimeValue.text.isBlank())
                ViewUtils.setVisible(episodeNoteSection, !episodeNoteValue.text.isBlank())
                // Both the close icon and the done button dismiss the sheet, each through its own
                // listener id.
                closeButton.setOnClickListener(DismissClickListener(sheet, 11))
                doneButton.setOnClickListener(DismissClickListener(sheet, 12))
                ViewCompat.setAccessibilityHeading(headingView, true)
                ViewCompat.setOnApplyWindowInsetsListener(scrollRoot, InsetsPaddingListener(21))
                sheet.setContentView(scrollRoot)
                // Registration comes before show here too, the same order used for the season
                // sheet.
                sheetManager.register(OverlayActions(5), sheet, act)
                sheet.setOnShowListener(DialogShowListener(act, sheet, binding))
                sheetManager.show(sheet)
            }
            // The reactions list opens only through requireSignIn, and the string argument chooses
            // likes or dislikes.
            21 -> AuthSession.requireSignIn(activity) { activity.showReactionsSheet("like") }
            22 -> AuthSession.requireSignIn(activity) { activity.showReactionsSheet("dislike") }
            // Id 23 turns episodes mode off, and every other unmatched id turns it on.
            23 -> activity.setEpisodeTileMode(false)
            else -> activity.setEpisodeTileMode(true)
        }
    }

    // Same failure the generated view bindings raise for a missing child view
    private fun missingView(root: View, id: Int): NullPointerException =
        NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
}
