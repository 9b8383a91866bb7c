/*
 * Wraps five unrelated callbacks in one function object: `kind` picks the branch, and the four
 * captured values are kept untyped in `first` to `fourth` and cast by each branch. Kind 0 opens
 * the player at the episode index it is given. Kind 1 forwards a picked view id from an action
 * sheet. Kind 2 maps a picked row to a `Source` and switches playback to it. Kind 3 puts a comment
 * action behind sign-in, and any other kind toggles between an image and a text label. Callers
 * must pass values whose types match the kind, because a wrong type fails its cast with a
 * ClassCastException when the callback runs.
 */
package app.detail

import android.widget.ImageView
import android.widget.TextView
import app.artwork.ViewUtils
import app.auth.AuthSession
import app.base.ActivityBase
import app.common.SelectionAction
import app.panel.ActionDispatcher
import app.panel.LambdaAction
import app.scope.ActivityScope
import app.ui2.ActionSheetDialog
import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.model.Episode
import com.garvenix.orgs.data.model.Source
import com.garvenix.orgs.ui.detail.DetailActivity
import com.garvenix.orgs.ui.player.PlayerActivity
import kotlin.jvm.internal.Ref

class BadgeDetails : (Any?) -> Any? {
    /**
     * Values 0 to 3 select their own branches, and every other value falls through to the image
     * and label branch.
     */
    @JvmField val kind: Int
    @JvmField val first: Any?
    @JvmField val third: Any?
    @JvmField val second: Any?
    @JvmField val fourth: Any?

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p0: Any?): Any? {
        return when (kind) {
            0 -> {
                // `p0` is the position in `list` that the player should start from, and it is
                // passed on unchanged with the two strings from `second` and `third`.
                val i = p0 as Int
                val list = fourth as ArrayList<Source>
                DetailActivity.launchPlayer(
                        first as DetailActivity, second as String, third as String, list, i)
                Unit
            }
            1 -> {
                val viewId = p0 as Int
                // The shared BooleanRef makes sure only one selection is forwarded, even if
                // several taps arrive before the sheet closes. It is set only while the activity
                // is alive, so a tap during finishing is dropped without using up the guard.
                val didLaunch = first as Ref.BooleanRef
                if (!didLaunch.element) {
                    val detailActivity = second as ActivityBase
                    if (!detailActivity.isDestroyed && !detailActivity.isFinishing) {
                        didLaunch.element = true
                        (third as ActionSheetDialog).dismiss()
                        (fourth as SelectionAction).invoke(viewId)
                    }
                }

                Unit
            }
            2 -> {
                val which = p0 as Int
                // The row's entry in the list held in `first` is used as an index into `fourth`. A null at either step ends the callback with no effect
                // and leaves the sheet open.
                val minuteValue =
                        ((first as Ref.ObjectRef<*>).element as List<*>).getOrNull(which) as Int?
                if (minuteValue == null) {
                    Unit
                } else {
                    val selectedSource = (fourth as List<*>).getOrNull(minuteValue) as Source?
                    if (selectedSource == null) {
                        Unit
                    } else {
                        val playerActivity = second as PlayerActivity
                        var directIndex: Int? = null
                        val it = playerActivity.sourceList.iterator()

                        // Prefer the very same source instance.
                        var index = 0
                        // The identity search runs first so that the exact picked entry wins when
                        // the list holds look-alikes. For example, with [A, B, A2], where A2
                        // equals A by url, type and quality, picking A2 gives index 2 rather than
                        // 0.
                        while (true) {
                            if (!it.hasNext()) {
                                index = -1
                                break
                            }

                            if (it.next() === selectedSource) {
                                break
                            }
                            index++
                        }
                        if (index >= 0) {
                            directIndex = index
                        } else {
                            // Otherwise fall back to a source with equal url, type and quality.
                            val equalIndex: Int?
                            val it2 = (playerActivity.sourceList as ArrayList<Source>).iterator()

                            var equalPosition = 0
                            // Only when no identical instance exists is the first entry matching
                            // url, type and quality taken. The -1 sentinel becomes null here.
                            while (true) {
                                if (!it2.hasNext()) {
                                    equalPosition = -1
                                    break
                                }

                                val source = it2.next()
                                if (source.url == selectedSource.url
                                        && source.type == selectedSource.type
                                        && source.quality == selectedSource.quality) {
                                    break
                                }
                                equalPosition++
                            }
                            if (equalPosition >= 0) {
                                equalIndex = equalPosition
                            } else {
                                equalIndex = null
                            }
                            directIndex = equalIndex
                        }
                        val targetIndex = directIndex
                        // If neither search matches, the sheet stays open and nothing changes.
                        if (targetIndex != null) {
                            (third as ActionSheetDialog).dismiss()
                            val player = playerActivity.player
                            // Re-picking the current source without restarting it requires all of
                            // the following: no error shown, `autoPlay3` cleared, a player
                            // present, a media item, no player error and a playback state of 2 or 3. The
                            // early return still comes after the sheet has been dismissed.
                            if (targetIndex == playerActivity.currentSourceIndex
                                    && !playerActivity.errorShown
                                    && !playerActivity.autoPlay3
                                    && player != null
                                    && player.mediaItemCount > 0) {
                                val exoPlayer = player
                                // Already playing this source without an error: nothing to do.
                                if (exoPlayer.playerError == null
                                        && (exoPlayer.playbackState == 3 || exoPlayer.playbackState == 2)) {
                                    return Unit
                                }
                            }
                            // With `autoPlay3` set, the new source starts from position 0 and the
                            // flag is consumed. Otherwise the position is the
                            // player's current position (at least 0), or 0 when there is no player.
                            if (playerActivity.autoPlay3) {
                                playerActivity.autoPlay3 = false
                                playerActivity.resumePosition = 0L
                            } else {
                                val player2 = playerActivity.player
                                playerActivity.resumePosition =
                                        (if (player2 != null) player2.currentPosition else 0L)
                                                .coerceAtLeast(0L)
                            }
                            // This runs only after `resumePosition` has been set, so the queue
                            // switch sees the new value.
                            playerActivity.playFromQueue(targetIndex, false)
                            Unit
                        } else {
                            Unit
                        }
                    }
                }
            }
            3 -> {
                val comment = p0 as Comment
                val set = second as HashSet<String>
                val scope = third as ActivityScope
                val detailActivity = first as DetailActivity
                val ref = fourth as Ref.ObjectRef<*>
                // The sign-in gate receives the activity and a LambdaAction tagged 1, which
                // carries the set, comment, scope, activity and ref.
                AuthSession.requireSignIn(
                        detailActivity,
                        LambdaAction(set, comment, scope, detailActivity, ref, 1))
                Unit
            }
            else -> {
                val available = p0 as Boolean
                val cachedAvailable = available
                (first as ImageView).visibility = if (cachedAvailable) 0 else 8
                val label = third as TextView
                label.visibility = if (cachedAvailable) 8 else 0
                if (!cachedAvailable) {
                    ViewUtils.bindAvatarPlaceholder(label, second as String)
                }

                (fourth as ActionDispatcher).invoke(available)
                Unit
            }
        }
    }

    /**
     * Fixes kind 4 and stores the text in `second` and the TextView in `third`, the slots the last
     * branch casts.
     */
    constructor(imageView: ImageView, textView: TextView, text: String, dispatcher: ActionDispatcher) {
        this.kind = 4
        this.first = imageView
        this.third = textView
        this.second = text
        this.fourth = dispatcher
    }

    /**
     * General form. The caller must supply slot types that match `kind`.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }
}
