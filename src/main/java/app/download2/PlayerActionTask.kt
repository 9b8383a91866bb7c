/*
 * Packs several deferred actions into one callable, chosen by kind. Kinds 0 and 1 report whether a
 * request is still current and its activity is still alive. Every other kind records playback of
 * an episode into history and session storage. The fields are untyped, and each branch casts them
 * back to what its constructor stored.
 */
package app.download2

import android.app.Activity
import app.library.HistorySync
import app.library.PrefsWriter
import app.library.SessionStore
import com.garvenix.orgs.data.model.Episode
import com.garvenix.orgs.data.model.Season
import com.garvenix.orgs.ui.player.PlayerActivity
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef

class PlayerActionTask private constructor(
    val kind: Int,
    val target: Any?,
    val index: Int,
    val source: Any?,
    val season: Any?
) : () -> Any? {
    /**
     * Always uses kind 2, storing the episode as target, the activity as source and the season as
     * season.
     */
    constructor(episode: Episode, activity: PlayerActivity, season: Season, index: Int) :
        this(2, episode, index, activity, season)

    /**
     * Reuses the same fields with other meanings: cancelled goes into target, currentRequestId
     * into source and the activity into season.
     */
    constructor(
        cancelled: BooleanRef,
        index: Int,
        currentRequestId: IntRef,
        activity: Activity,
        kind: Int
    ) :
        this(
            kind,
            cancelled,
            index,
            currentRequestId,
            activity
        )

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // True only when the request is not cancelled, index still equals the current
                // request id, and the activity is neither finishing nor destroyed.
                if (!(target as BooleanRef).element &&
                    index == (source as IntRef).element
                ) {
                    (season as Activity).run {
                        if (!isFinishing && !isDestroyed) {
                            return true
                        }
                    }
                }

                return false
            }

            1 -> {
                if (!(target as BooleanRef).element &&
                    index == (source as IntRef).element
                ) {
                    (season as Activity).run {
                        if (!isFinishing && !isDestroyed) {
                            return true
                        }
                    }
                }

                return false
            }

            else -> {
                var episode = target as Episode

                // An empty episode id skips only this first write. The later writes still run with
                // that id.
                if (episode.id.length != 0) {
                    HistorySync.runIfEnabled(PrefsWriter(value=episode.id, mode=2))
                }

                var postId = (source as PlayerActivity).postId

                // The resume post id is written under the HistorySync lock, and only while the
                // policy of the current session is enabled.
                synchronized(HistorySync.lock) {
                    if (HistorySync.readPolicy(HistorySync.currentSession()).enabled) {
                        SessionStore.sp.edit()
                            .putString(SessionStore.accountKey("resume_post_id"), postId)
                            .apply()
                    }
                }

                HistorySync.runIfEnabled(PrefsWriter(value=episode.id, mode=0))

                // A blank season title falls back to a numbered string resource
                var (title: String, title2: String) = (season as Season).title.run {
                    // The resource gets index + 1, so index 0 shows as 1. A blank episode title
                    // falls back to the episode id, and the two parts are joined with a middle
                    // dot.
                    if (isBlank()) (source as PlayerActivity).getString(2131886447, index + 1) else this
                } to episode.title.run {
                    if (isBlank()) episode.id else this
                }

                HistorySync.runIfEnabled(
                    PrefsWriter(
                        value="$title \u00b7 $title2",
                        mode=1
                    )
                )

                return Unit
            }

        }



    }
}
