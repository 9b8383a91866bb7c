/*
 * Bundles the captured values of three lambdas into one class, and kind picks which body runs on
 * invoke. Kind 0 aborts a stream and its job when the network changes, kind 1 submits a comment
 * action at most once per comment id, and any other kind opens an offer through AdLoader. Fields
 * are untyped and cast per kind, so each kind needs its own arrangement of ref0 to ref4.
 */
package app.panel

import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.ui.detail.DetailActivity
import com.garvenix.orgs.ui.points.PointsActivity
import app.actions.CommentAction
import app.comments.RollbackAction
import app.library.SessionStore
import app.dialogs.DialogHandle
import app.library.AdCallback
import app.library.AdLoader
import app.artwork.ViewUtils
import app.requests.CommentRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import com.garvenix.orgs.R

/** Holds the values captured by several lambdas; [kind] selects which one runs. */
class LambdaAction(val ref0: Any?, val ref1: Any?, val ref2: Any?, val ref3: Any?, val ref4: Any?, val kind: Int) : () -> Unit {

    /**
     * Builds kind 0 and reorders the arguments: the flag becomes ref4, while the third and fourth
     * references become ref2 and ref3.
     */
    constructor(
        reference: AtomicReference<*>,
        reference1: AtomicReference<*>,
        flag: AtomicBoolean,
        reference2: AtomicReference<*>,
        reference3: AtomicReference<*>,
    ) : this(reference, reference1, reference2, reference3, flag, 0)

    override fun invoke() {
        when (kind) {
            0 -> {
                val monitor = (ref0 as AtomicReference<*>).get() as NetworkMonitor?
                if (monitor != null) {
                    val subscribedKey = (ref1 as AtomicReference<*>).get() as String
                    // An empty subscribed key turns the check off. On a different key the flag is
                    // set first, then the stream is closed and the job cancelled with
                    // NetworkChangedException.
                    if (subscribedKey.length > 0 && monitor.networkKey() != subscribedKey) {
                        (ref4 as AtomicBoolean).set(true)
                        ((ref2 as AtomicReference<*>).get() as ActiveStream?)?.close()
                        ((ref3 as AtomicReference<*>).get() as Job?)?.cancel(NetworkChangedException())
                    }
                }
            }
            1 -> {
                val comment = ref1 as Comment
                val id = comment.id
                val seen = ref0 as HashSet<Any?>
                // add returns false for an id already in the set, so a repeated invoke for the
                // same comment does nothing.
                if (seen.add(id)) {
                    val commentId = comment.id
                    val rollback = RollbackAction(ref4 as kotlin.jvm.internal.Ref.ObjectRef<*>, 1)
                    val roll = CommentAction(seen, 17, comment)
                    // A blank id only runs the roll action. A missing or empty user_id runs it and
                    // shows a toast. Otherwise a CommentRequest carrying both the rollback and
                    // roll actions is launched in the ref2 scope.
                    if (commentId.isBlank()) {
                        roll.invoke()
                    } else {
                        val sp = SessionStore.sp
                        val userId = sp.getString("user_id", "") ?: ""
                        val act = ref3 as DetailActivity
                        if (userId.isNotEmpty()) {
                            val commentJob = CommentRequest(act, rollback, roll, commentId, null)
                            (ref2 as CoroutineScope).launch(block = commentJob)
                        } else {
                            roll.invoke()
                            ViewUtils.showToast(act, act.getString(R.string.lambda_action_toast))
                        }
                    }
                }
            }
            else -> {
                // The dialog handle is wrapped in two AdCallbacks, kinds 3 and 4, and passed with
                // the ref2 and ref3 callbacks to showOffer.
                val dialogs = ref4 as DialogHandle
                val replaceDialogs = AdCallback(dialogs, 3)
                val releaseDialogs = AdCallback(dialogs, 4)
                val act = ref0 as PointsActivity
                val childLists = ref1 as List<*>
                val onClose = ref3 as () -> Any?
                AdLoader.showOffer(act, childLists, replaceDialogs, releaseDialogs, ref2 as () -> Any?, onClose, null)
            }
        }
    }
}
