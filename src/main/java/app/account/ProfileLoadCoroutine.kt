/*
 * Fetches a public profile off the main thread and binds it into the activity's views. The fetch
 * result is used only if the activity still expects this profile, viewer session and server
 * identity and is still alive; otherwise the guard is released and nothing is touched. A null
 * result shows an error and a retry button. A profile fills the header, avatar, subscription
 * state, bio, stats and achievement cards, then calls requestPreDraw on the guard as the last
 * step.
 */
package app.account

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.artwork.ImageLoader
import app.artwork.ViewUtils
import com.garvenix.orgs.R
import com.garvenix.orgs.data.remote.Community
import com.garvenix.orgs.data.remote.fetchProfile
import com.garvenix.orgs.data.remote.ServerConfigManager
import com.garvenix.orgs.ui.account.PublicProfileActivity
import app.detail.DetailActionTask
import app.diagnostics.CallbackDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.library.SessionStore
import app.panel.ActionDispatcher
import app.ui2.BadgeBinder
import app.ui2.ContentLifecycleGuard
import app.ui2.SnackbarHelper

// Loads the public profile in the background and binds it to the activity.
class ProfileLoadCoroutine(
    val activity: PublicProfileActivity,
    val profileId: Long,
    val viewerId: Long,
    val identity: String,
    val uiController: ContentLifecycleGuard
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The fetch uses the identity extra from the launching intent and falls back to an empty
        // handle when the extra is absent; the identity property is used only for the staleness
        // check.
        val handle = activity.intent.getStringExtra("identity") ?: ""
        // fetchProfile runs as the withContext block on the IO dispatcher, so the suspension
        // returns to the caller's context before any view is touched; a null result is treated as
        // a failed load below.
        val mJob: Community.Profile? = withContext(Dispatchers.IO) { fetchProfile(handle) }

        // Drop the result if a newer load started, the session changed or the activity is gone.
        if (profileId != activity.profileIdCheck || viewerId != SessionStore.sessionGeneration || identity != ServerConfigManager.identityHolder.current() || activity.isFinishing || activity.isDestroyed) {
            // The guard is released on every early exit so it is not left held by a discarded
            // load.
            uiController.release()
            return
        }
        
        // The refresh spinner is stopped only after the staleness check and before the success and
        // failure branches, so both outcomes end the pull-to-refresh state.
        val contentView = activity.findViewById<ViewGroup>(android.R.id.content)
        val swipeRefresh = contentView?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipeRefresh?.isRefreshing = false
        
        if (mJob == null) {
            uiController.release()
            // With a network available the generic load failure text is shown; without one the
            // connectivity message from SnackbarHelper is used instead.
            activity.binding.statusText.text = if (SnackbarHelper.isNetworkAvailable(activity)) activity.getString(R.string.profile_loading_failed) else SnackbarHelper.getErrorMessage(activity)
            activity.binding.retryButton.visibility = View.VISIBLE
            return
        }

        activity.profile = mJob
        activity.binding.nameText.text = mJob.name
        
        val userHandle = mJob.username
        // A null or blank username leaves the field empty; otherwise it is prefixed, so "ana"
        // becomes "@ana".
        activity.binding.usernameText.text = if (userHandle == null || userHandle.isBlank()) "" else "@$userHandle"
        BadgeBinder.bindBadge(activity.binding.nameText, mJob.name_badge, CallbackDispatcher(10, mJob))
        
        val tvDefaultAvatar = activity.binding.avatarInitials
        val resolvedUrl = ServerConfigManager.resolveUrl(mJob.image)
        activity.binding.avatarImage.let { avatar ->
            tvDefaultAvatar.visibility = View.GONE
            avatar.visibility = View.VISIBLE
            val resource = DetailActionTask(avatar, tvDefaultAvatar, mJob.name, ActionDispatcher(9))
            activity.activeRequest = ImageLoader.load(avatar, resolvedUrl, 0, 0, true, callback = { resource(it) })
        }

        val buttonLabel = activity.getString(
            if (mJob.subscribed) R.string.profile_subscribed else R.string.profile_subscribe
        )
        activity.binding.subscriptionText.text = buttonLabel
        // Subscribed profiles get the success color and the subscribed label; others get the
        // accent color and the subscribe label.
        val buttonColor = if (mJob.subscribed) R.color.color_success else R.color.color_accent
        activity.binding.subscriptionText.setTextColor(ContextCompat.getColor(activity, buttonColor))
        activity.binding.bioLabel.text = mJob.bio

        val bioText = mJob.bio
        // 8 is View.GONE and 0 is View.VISIBLE, so a null or blank bio hides the label.
        activity.binding.bioLabel.visibility = if (bioText.isNullOrBlank()) 8 else 0

        activity.binding.statsLayout.visibility = if (mJob.privateProfile) 8 else 0

        // Ratings and comments both combine a formatted count with a label through the same
        // two-argument format string.
        activity.binding.ratingsText.text = activity.getString(R.string.paged_dialog_title, 
            activity.getString(R.string.profile_ratings_count, mJob.ratings), 
            activity.getString(R.string.profile_ratings)
        )

        activity.binding.commentsText.text = activity.getString(R.string.paged_dialog_title, 
            activity.getString(R.string.profile_ratings_count, mJob.comments), 
            activity.getString(R.string.profile_comments)
        )

        // The status line doubles as the private notice: visible with text only for private
        // profiles, cleared and hidden otherwise.
        activity.binding.statusText.text = if (mJob.privateProfile) activity.getString(R.string.profile_private_notice) else ""
        activity.binding.statusText.visibility = if (mJob.privateProfile) 0 else 8

        // Clearing first keeps a reload from stacking a second set of header and cards; private
        // profiles end with an empty container.
        activity.binding.achievementsContainer.removeAllViews()
        if (!mJob.privateProfile) {
            TextView(activity).let { header ->
                header.text = activity.getString(R.string.profile_achievements)
                header.textSize = 16.0f
                header.setTextColor(ContextCompat.getColor(header.context, R.color.foreground))
                header.setPadding(0, 0, 0, ViewUtils.dpToPx(header.context, 10.0f))
                activity.binding.achievementsContainer.addView(header)
            }
            
            // A null list counts as empty, and only the first eight achievements get cards.
            val achievements = mJob.achievements ?: emptyList()
            achievements.take(8).forEach { ach ->
                val cardLayout = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundResource(R.drawable.bg_surface_secondary)
                    setPadding(ViewUtils.dpToPx(context, 14.0f), ViewUtils.dpToPx(context, 12.0f), ViewUtils.dpToPx(context, 14.0f), ViewUtils.dpToPx(context, 12.0f))
                }
                
                TextView(activity).let { title ->
                    val icon = if (ach.earned) "★" else "☆"
                    title.text = activity.getString(R.string.profile_achievement_progress, icon, ach.label)
                    title.textSize = 14.0f
                    val titleColor = if (ach.earned) R.color.color_success else R.color.foreground
                    title.setTextColor(ContextCompat.getColor(title.context, titleColor))
                    cardLayout.addView(title)
                }
                
                TextView(activity).let { desc ->
                    val current = if (ach.current > ach.target) ach.target else ach.current
                    val progressCount = activity.getString(R.string.profile_progress_count, current, ach.target, 
                        if (ach.earned) activity.getString(R.string.profile_achievement_earned) else activity.getString(R.string.profile_achievement_locked))
                    
                    desc.text = activity.getString(R.string.paged_dialog_title, ach.description, progressCount)
                    desc.textSize = 12.0f
                    desc.setTextColor(ContextCompat.getColor(desc.context, R.color.muted_foreground))
                    desc.setPadding(0, ViewUtils.dpToPx(desc.context, 6.0f), 0, 0)
                    cardLayout.addView(desc)
                }
                
                // Each card spans the container width (-1 is MATCH_PARENT), wraps its height (-2
                // is WRAP_CONTENT) and is spaced by an 8dp bottom margin.
                val margin = LinearLayout.LayoutParams(-1, -2).apply {
                    bottomMargin = ViewUtils.dpToPx(activity, 8.0f)
                }
                activity.binding.achievementsContainer.addView(cardLayout, margin)
            }
        }
        
        uiController.requestPreDraw()
    }
}
