/*
 * Shared click listener whose integer tag picks a branch, with two untyped arguments, id and
 * action, whose real types depend on that tag. Each branch casts them to what it needs, so whoever
 * builds the listener must pass the pair matching the tag, or the click throws ClassCastException.
 * Branches forward item clicks to adapters, close dialogs and sheets, pause media previews,
 * reschedule player-control hiding, refresh the account, and open links. The else branch handles
 * channel rows.
 * Kind 9 (removing a reference from an app.community.ReferencesAdapter) is not kept: no file builds
 * it and that adapter exists nowhere.
 */
package app.jobs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import app.download2.LinearHolder
import app.account.MultiTypeAdapter
import app.download2.NamedDrawableItem
import app.ads.Ad as AdItem
import app.ads.SessionRegistry
import app.artwork.ViewUtils
import app.jobs.ActivityLauncher
import app.base.ActivityBase
import app.comments2.clearReply
import app.comments2.showKeyboard
import app.databinding.CommentInputBinding
import app.dialogs.SheetCallback
import app.home.BannerViewHolder
import app.home.HomeAdapter
import app.links.LinkIntents
import app.detail.MediaPreviewDialog as PlayerControls
import app.comments.PlayerDialog as MediaPreviewHolder
import app.home.adapter.HomeSectionAdapter as SuggestionAdapter
import android.text.style.URLSpan as LinkSpan
import app.library.LocalizedStrings
import app.artwork.ViewUtils as TextLinks
import app.ui2.ServerSnackbarController as AccountListAdapter
import app.ui2.ChipAdapter as OptionAdapter
import app.ui2.SliderHolder as OptionViewHolder
import app.ui2.RetryBinding
import app.ui2.PosterGridAdapter
import app.ui2.SheetOption
import app.ui2.runRetry
import app.ui2.verifyCheck
import app.widgets.IconHolder
import com.garvenix.orgs.data.Library
import com.garvenix.orgs.data.model.Actor
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.data.model.CommunityReference
import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.model.Company
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.model.SubscriptionPlan
import com.garvenix.orgs.data.model.UserReport
import com.garvenix.orgs.data.remote.RegistryGuard
import com.garvenix.orgs.ui.MainActivity
import com.garvenix.orgs.ui.account.SubscriptionActivity
import com.garvenix.orgs.ui.companion.SahrawyActivity
import com.garvenix.orgs.ui.points.PointsActivity
import detail.Navigator
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import ui.filter.FilterPanel
import com.garvenix.orgs.R

/**
 * The id, tag and action values are fixed at construction. The clicked view is never read, so
 * behaviour depends only on these three values.
 */
class DispatchClickListener(
    private val id: Any,
    private val tag: Int,
    private val action: Any,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (tag) {
            // The dialog is dismissed before the activity finishes, so its window is not left
            // attached to an activity being torn down.
            0 -> {
                (id as Dialog).dismiss()
                (action as MainActivity).finish()
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val adapter = id as MultiTypeAdapter
                (adapter.listener as (Any?) -> Any?)(action as UserReport)
            }
            2 -> (id as SubscriptionActivity).selectPlan(action as SubscriptionPlan)
            3 -> {
                @Suppress("UNCHECKED_CAST")
                val adapter = id as MultiTypeAdapter
                (adapter.listener as (Any?) -> Any?)(action as Actor)
            }
            4 -> {
                val holder = id as MediaPreviewHolder
                // The playing state is captured before the URL opens. Only when openUrl reports
                // success is it stored in ready, started set from whether a web view exists, and
                // player and web view paused. Each pause is wrapped separately so one failure does
                // not skip the other.
                val wasPlaying = holder.player?.playWhenReady == true
                if (ViewUtils.openUrl(holder.activity, (action as AdItem).clickUrl)) {
                    holder.isPlayerReady = wasPlaying
                    holder.started = holder.webView != null
                    runCatching { holder.player?.pause() }
                    runCatching { holder.webView?.onPause() }
                }
            }
            5 -> {
                (id as Function0<*>)()
                (action as FilterPanel).bindFilters()
            }
            6 -> {
                val launcher = id as ActivityBase
                // The action runs only while the host is not finishing, not destroyed and at least
                // STARTED, so callbacks reaching a closing or backgrounded screen are dropped.
                if (!launcher.isFinishing) {
                    val host = launcher
                    if (!host.isDestroyed && host.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        (action as Function0<*>)()
                    }
                }
            }
            7 -> {
                (id as Dialog).dismiss()
                (action as Function0<*>)()
            }
            8 -> (id as SuggestionAdapter).onSuggestionClick(action as String)
            10 -> {
                val context = id as Context
                context.startActivity(Navigator.intentDetail(context, (action as CommunityReference).id, null, null, null, null))
            }
            11 -> showKeyboard(id as CommentInputBinding, action as ActivityBase)
            12 -> clearReply(id as Ref.ObjectRef<Comment?>, action as CommentInputBinding)
            13 -> {
                // A position of -1 means the holder is no longer bound, so the click is ignored.
                // The selection moves only to a different, in-range row, and both the old and new
                // rows are redrawn. onSelected still fires when the already-selected row is tapped
                // again.
                val position = (id as OptionViewHolder).bindingAdapterPosition
                if (position != -1) {
                    val adapter = action as OptionAdapter
                    val items = adapter.items as ArrayList<*>
                    if (position != adapter.selectedIndex && position >= 0 && position < items.size) {
                        val previous = adapter.selectedIndex
                        adapter.selectedIndex = position
                        adapter.notifyItemChanged(previous)
                        adapter.notifyItemChanged(position)
                    }
                    (adapter.extra as (Any?, Any?) -> Any?)(position, items[position])
                }
            }
            14 -> {
                val callback = id as SheetCallback
                // The sheet closes and the option runs only while the activity is alive. Otherwise
                // the tap is ignored.
                if (!callback.activity.isFinishing && !callback.activity.isDestroyed) {
                    callback.sheet.dismiss()
                    (action as SheetOption).onClick()
                }
            }
            15 -> runRetry(id as View, action as RetryBinding)
            16 -> (id as PosterGridAdapter).clickHandler(action as Poster)
            17 -> {
                val adapter = id as AccountListAdapter
                // A refresh needs a signed-in account, an enabled adapter and no running job, so
                // taps while a refresh is in progress are ignored.
                val account = RegistryGuard.sessionWatcher.value
                if (account != null && adapter.isAttached) {
                    val job = adapter.job
                    if (job == null || !job.isActive) {
                        val userId = action as String
                        // Only the signed-in account that is also the active session gets refreshed
                        if (account.key == userId) {
                            if (userId == SessionRegistry.sessionKey()) {
                                // The job is stored so the next tap can see that a refresh is
                                // still active.
                                adapter.job = adapter.scope.launch {
                                    adapter.verifyCheck(account, userId)
                                }
                            }
                        }
                    }
                }
            }
            18 -> (id as SahrawyActivity).setupWebView(action as FrameLayout)
            19 -> {
                @Suppress("UNCHECKED_CAST")
                val adapter = id as MultiTypeAdapter
                (adapter.listener as (Any?) -> Any?)(action as Company)
            }
            20 -> {
                (id as Function0<*>)()
                val controls = action as PlayerControls
                val handler = controls.handler
                val hideTask = controls.autoRemove
                // Removing the pending hide before posting a new one restarts the delay. For
                // example, taps at 0 ms and 300 ms hide the controls at 700 ms, not at 400 ms.
                handler.removeCallbacks(hideTask)
                handler.postDelayed(hideTask, 400L)
            }
            21 -> {
                (id as Function0<*>)()
                val controls = action as PlayerControls
                val handler = controls.handler
                val hideTask = controls.autoRemove
                handler.removeCallbacks(hideTask)
                handler.postDelayed(hideTask, 400L)
            }
            22 -> {
                val position = (id as LinearHolder).bindingAdapterPosition
                if (position != -1) {
                    @Suppress("UNCHECKED_CAST")
                    val adapter = action as MultiTypeAdapter
                    // The listener receives the adapter position, not an item.
                    (adapter.listener as (Any?) -> Any?)(position)
                }
            }
            23 -> {
                (id as Dialog).dismiss()
                val context: Context = action as Activity
                // The dialog is already gone. If the points screen cannot start, the failure is
                // swallowed with no message.
                runCatching {
                    context.startActivity(Intent(context, PointsActivity::class.java))
                }
            }
            24 -> {
                val checked = id as Ref.BooleanRef
                // The BooleanRef is shared with whoever built the listener, so the toggled value
                // persists across clicks, and the icon's selected state mirrors it.
                checked.element = !checked.element
                ((action as IconHolder).icon as ImageView).isSelected = checked.element
            }
            25 -> {
                @Suppress("UNCHECKED_CAST")
                val adapter = id as MultiTypeAdapter
                (adapter.listener as (Any?) -> Any?)(action as NamedDrawableItem)
            }
            26 -> {
                val context = (id as TextView).context
                // An empty normalized URL produces no intent, and LinkIntents may also return
                // none. Only a successful launch returns early. An empty URL, a missing intent or
                // a failed launch all end in the toast.
                val url = TextLinks.normalizeUrl((action as LinkSpan).url)
                val link = url.takeIf { it.isNotEmpty() }
                val intent = link?.let { LinkIntents.forUrl(context, it) }
                if (intent != null) {
                    val result = runCatching { context.startActivity(intent) }
                    if (result.isSuccess) {
                        return
                    }
                }
                ViewUtils.showToast(context, LocalizedStrings.getString(R.string.dispatch_click_listener_toast))
            }
            27 -> (id as HomeAdapter).onActor(action as Actor)
            28 -> (id as HomeAdapter).onCarry(action as Library.Progress)
            else -> {
                // The else branch expects a BannerViewHolder. The click is ignored if the holder
                // is unbound or the item at that position is not a Channel, and nothing happens if
                // focusedHolder is null.
                val position = (id as BannerViewHolder).bindingAdapterPosition
                if (position != -1) {
                    val adapter = action as HomeAdapter
                    val channel = adapter.items.getOrNull(position) as? Channel
                    if (channel != null) {
                        adapter.focusedHolder?.invoke(channel)
                    }
                }
            }
        }
    }
}
