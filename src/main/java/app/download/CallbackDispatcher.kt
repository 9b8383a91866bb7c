/*
 * Runs one of many unrelated callbacks from a single function object, choosing the branch by
 * label. Each branch casts target, captured and input to the types it expects, so a label paired
 * with the wrong objects throws ClassCastException. Labels 0, 1 and 15 return a value: a quoted
 * URI string, a parsed descriptor and a QualityChoice. The other branches return Unit. Several
 * branches first check for stale UI, such as a replaced binding, a changed key or a destroyed or
 * stopped screen, and then do nothing.
 * Label 0, the key-URI rewrite of a ChannelBinding that exists nowhere and that nothing builds, and labels 3 and 8, copies of
 * kotlinx-coroutines' handler and mutex internals that nothing builds, are not kept.
 */
package app.download

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import app.ads.AdManager
import app.ads.OrientationRestorer
import app.badge.BadgeHolder
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import app.channelfilter.ChannelDirectoryFragment
import app.comments.PlayerDialog
import app.databinding.ConstraintBinding
import app.detail.MediaPreviewDialog
import app.download2.DownloadFolderActivity
import app.download2.DownloadsFragment
import app.download2.PermissionFragment
import app.download2.ResultCallback
import app.jobs.LazyAction
import app.library.GuardPresentation
import app.library.SessionStore
import app.payload.Payload
import app.playback.PlaybackSession
import app.playback.PlaybackStopCallback
import kotlinx.coroutines.sync.Mutex
import app.tracking.ConstraintTaskRunner
import app.ui2.NameBadgeLoader
import app.ui2.Choice as QualityChoice
import app.ui2.ScopeKey
import app.ui2.UiUtils
import app.update.UpdateCallback
import app.update.UpdateDescriptorCodec
import com.garvenix.orgs.data.model.NameBadge
import com.garvenix.orgs.ui.player.PlayerActivity
import ui.filter.FilterPanel

/**
 * Shared callback whose behaviour is selected by [label]; [target] and [captured] are the values it works on.
 */
internal class CallbackDispatcher(
    private val target: Any?,
    private val label: Int,
    private val captured: Any?
) : (Any?) -> Any? {

    /**
     * Fixes label 1 and takes captured first and target second, the reverse of the primary
     * constructor's order.
     */
    constructor(captured: String, target: String) : this(target, 1, captured)

    override fun invoke(input: Any?): Any? {
        when (this.label) {
            1 -> {
                input as String
                return UpdateDescriptorCodec.parseDescriptor(
                    input,
                    this.captured as String,
                    this.target as String
                )
            }

            2 -> {
                input as Int
                val dialog = this.target as PlayerDialog
                // Skips the work if the dialog is destroyed or its binding is no longer the same
                // instance captured when this callback was made.
                if (dialog.released || dialog.viewBinding !== this.captured as ConstraintBinding) {
                    return Unit
                }
                // The integer input is reported as the failure code under "webview".
                dialog.logListener?.reportFailure("webview", input, false)
                dialog.mainHandler.post(
                    ConstraintTaskRunner(
                        dialog,
                        13,
                        this.captured as ConstraintBinding
                    )
                )
                return Unit
            }

            4 -> {
                // The new filter set is captured plus every selected value, e.g. captured "a" and
                // input {"b"} give {"a","b"}. bindFilters then redraws the panel.
                input as Set<String>
                (this.target as FilterPanel).filters = (this.target as FilterPanel).filters.copy(
                    setOfNotNull(this.captured as String) + input
                )
                (this.target as FilterPanel).bindFilters()
                return Unit
            }

            5 -> {
                input as Set<String>
                // Keeps only the first selected value other than "all" and adds the captured set.
                // Input {"all","x"} with captured {"y"} gives {"x","y"}, and input {"all"} leaves
                // just {"y"}.
                val first = input.firstOrNull { it != "all" }
                (this.target as FilterPanel).filters = (this.target as FilterPanel).filters.copy(
                    setOfNotNull(first) + (this.captured as Set<String>)
                )
                (this.target as FilterPanel).bindFilters()
                return Unit
            }

            // Removes the captured job from the fragment's active jobs.
            6 -> {
                (this.target as ChannelDirectoryFragment).activeJobs
                    .remove(this.captured as Job)
                return Unit
            }

            7 -> {
                input as TextView
                val key = this.target as ScopeKey
                // The sheet opens only while key is still the current one and a non-empty user_id
                // is stored; a missing user_id counts as empty.
                if (key == NameBadgeLoader.currentKey()) {
                    val userId = SessionStore.sp.getString("user_id", "")
                    if ((userId ?: "").isNotEmpty()) {
                        UiUtils.showBadgeDetailsSheet(
                            input.context,
                            this.captured as NameBadge,
                            null,
                            key.user
                        )
                    }
                }

                return Unit
            }

            9 -> {
                input as Int
                val dialog = this.target as MediaPreviewDialog
                if (!dialog.released) {
                    val binding = dialog.binding
                    // The identity check ignores results meant for an older binding. On a match,
                    // the progress bar, image and overlay are hidden and the error layout is
                    // shown.
                    if (binding === this.captured && binding != null) {
                        binding.progressBar!!.visibility = View.GONE
                        binding.webView!!.visibility = View.GONE
                        binding.playIcon!!.visibility = View.GONE
                        binding.errorView!!.visibility = View.VISIBLE
                    }
                }
                return Unit
            }

            10 -> {
                // input indexes the captured list, and an index out of range throws
                // IndexOutOfBoundsException.
                input as Int
                (this.target as ResultCallback).invoke((this.captured as ArrayList<*>)[input])
                return Unit
            }

            11 -> {
                // Posts to the main looper, so this may be invoked from any thread.
                Handler(Looper.getMainLooper()).post(
                    ConstraintTaskRunner(
                        this.target as DownloadFolderActivity,
                        21,
                        this.captured as CancellableContinuation<*>
                    )
                )
                return Unit
            }

            12 -> {
                Handler(Looper.getMainLooper()).post(
                    ConstraintTaskRunner(
                        this.target as PermissionFragment,
                        22,
                        this.captured as CancellableContinuation<*>
                    )
                )
                return Unit
            }

            13 -> {
                val key = input as String
                val fragment = this.target as DownloadsFragment
                // The key is passed on only while the fragment is added, has a view and its view
                // lifecycle is at least STARTED; otherwise it is dropped.
                if (fragment.view != null && fragment.isAdded &&
                    fragment.viewLifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                ) {
                    (this.captured as (String) -> Unit).invoke(key)
                }
                return Unit
            }

            14 -> {
                input as Boolean
                val holder = this.target as BadgeHolder
                // The icon is hidden only when the holder is bound, its tag still equals captured
                // and input is false; in every other case nothing changes.
                if (holder.bound && holder.tag == this.captured as GuardPresentation? && !input) {
                    holder.icon.visibility = View.GONE
                    return Unit
                }

                return Unit
            }

            15 -> {
                val index = input as Int
                val activity = this.target as PlayerActivity
                // input indexes sourceList, and the choice is marked selected when it equals
                // currentSourceIndex.
                val source = activity.sourceList[index]
                return QualityChoice(
                    source.quality,
                    index == activity.currentSourceIndex,
                    LazyAction(
                        activity,
                        this.captured as PlaybackSession,
                        source,
                        7
                    ).let { action -> { action() } }
                )
            }

            16 -> {
                val restorePortraitOrientation = input as Boolean
                (this.target as OrientationRestorer).invoke()
                AdManager.resetInterstitialLoading()
                (this.captured as PlaybackStopCallback).invoke(restorePortraitOrientation)
                return Unit
            }

            17 -> {
                val restorePortraitOrientation = input as Boolean
                (this.target as OrientationRestorer).invoke()
                AdManager.resetInterstitialLoading()
                (this.captured as UpdateCallback).invoke(restorePortraitOrientation)
                return Unit
            }

            else -> {
                // Every other label comes here. While the activity is neither finishing nor
                // destroyed, input must be non-null for the !! to pass; otherwise the payload is
                // ignored.
                val payload = input as Payload?
                val activity = this.target as Activity
                if (!activity.isFinishing && !activity.isDestroyed) {
                    (this.captured as (Payload) -> Unit).invoke(payload!!)
                    return Unit
                }

                return Unit
            }
        }
    }
}
