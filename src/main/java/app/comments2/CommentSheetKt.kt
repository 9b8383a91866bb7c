/*
 * Runs a comment thread for one piece of content: it loads comments by content type, draws a
 * two-comment preview on a detail screen, and drives a full bottom sheet with reply, selection,
 * reaction and send controls. showCommentsSheet builds the dialog, one coroutine scope and a set
 * of Ref holders. It hands the same holders to every listener and callback, so the comment list,
 * active reply, selected thread root and adapter are one shared mutable state. Once the sheet is
 * presented, setupContent shows the loading view and reloadComments starts a load job, cancelling
 * any earlier one. Reactions change the local list through replaceComment before their request is
 * launched, and every replaceComment call resubmits the whole list to the adapter.
 */
@file:JvmName("CommentSheetKt")
package app.comments2

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import app.account.ProfileTextWatcher
import app.artwork.MediaUtils
import app.artwork.ViewUtils
import app.artwork.setVisible
import app.auth.AuthAction
import app.base.ActivityBase
import app.comments.CommentClickHandler
import app.data.BottomSheetManager
import app.databinding.CommentInputBinding
import app.databinding.DetailScreenBinding
import app.diagnostics.CallbackDispatcher
import app.diagnostics.SwitchTask
import app.diagnostics.CompositeComparator
import app.jobs.DismissClickListener
import app.jobs.DispatchClickListener
import app.library.SessionStore
import app.mention.MentionSuggestions
import app.ui2.ActionSheetDialog
import app.ui.handlers.ClickHandler
import app.ui2.BadgeBinder
import app.ui2.clearPendingAction
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.remote.RemoteRepository
import com.garvenix.orgs.data.remote.Repo.ListResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Shared by every sheet opened from this file; showCommentsSheet asks it whether a sheet is
 * already showing for the activity and returns early if so, so one activity never stacks two
 * comment sheets.
 */
val commentSheets = BottomSheetManager(10, false)

/**
 * Chooses the endpoint by type: "channel" and "match" have their own calls, and any other type
 * uses getComments. Any ordinary exception becomes ListResult(false), so callers get a failed
 * result instead of a thrown error.
 */
suspend fun loadComments(
    type: String,
    id: String
)
: ListResult<Comment> = try {
    when (type) {
        "channel" -> {
            RemoteRepository.channelComments(
                id
            )
        }
        "match" -> {
            RemoteRepository.fetchMatchComments(
                id
            )
        }
        else -> {
            RemoteRepository.getComments(
                id
            )
        }
    }
} catch (
    e: CancellationException
) {
    // Rethrown before the generic catch below; otherwise cancelling a load job, which
    // reloadComments does before every new load, would be swallowed and turned into a failed
    // result.
    throw e
} catch (
    e: Exception
) {
    ListResult(false)
}

/**
 * Fills the detail screen's comment preview: the viewer's avatar from the session store, the
 * total-count label, and up to two comment rows, with the viewer's own comment first when there is
 * one.
 */
fun bindCommentsPreview(
    b: DetailScreenBinding,
    comments: List<Comment>,
    fallbackName: String,
    myId: String,
    serverPostCount: Int?
) {
    val r0 = b.root

    val context = r0.context

    val storedUserImage = SessionStore.sp.getString("user_image", "") ?: ""

    val avatarImage = storedUserImage

    val avatarName = fallbackName
        .takeIf { it.isNotBlank() }
        ?: context.getString(
            R.string.Default_Guest_Name
        )

    // Only a binding whose bottomDivider is the viewer's avatar shows it (bind gives the radio screen a label there).
    if (b.bottomDivider is ImageView) ViewUtils.loadImageOrInitials(
        b.bottomDivider as ImageView,
        b.spacer as TextView,
        avatarImage,
        avatarName
    )

    // Comments with null or blank content are dropped here, so they are neither counted in the
    // fallback total nor shown.
    val visibleComments =
        comments.filter {
            !it.content.isNullOrBlank()
        }

    val serverCount =
        serverPostCount ?: visibleComments.size

    // The server count is used when given but never goes below what is on screen. Server 1 with 3
    // visible shows 3; server 40 with 2 visible shows 40; null with 3 visible shows 3.
    val totalComments = maxOf(
        serverCount,
        visibleComments.size
    )

    b.divider2.text =
        r0.context.getString(
            R.string.comments_count_fmt,
            totalComments
        )

    b.divider2.setVisible(
        totalComments > 0
    )

    val sorted = visibleComments.sortedWith(
        CompositeComparator(3, CommentComparator(1))
    )

    // Only searched when myId is non-blank; a blank id would otherwise match any comment whose
    // user_id is also blank.
    val currentUserComment =
        if (myId.isNotBlank()) {
            sorted.firstOrNull {
                it.user_id == myId
            }
        } else {
            null
        }

    // The viewer's own comment goes first, then the rest in sorted order.
    val featuredComments = listOfNotNull(
        currentUserComment
    ) + sorted.filterNot {
        // Identity comparison removes exactly the object already placed first, so other comments
        // with equal field values stay in the list.
        it === currentUserComment
    }

    val visiblePreview =
        featuredComments.take(
            2
        )

    // With nothing to show, both preview rows are hidden and playlistTitle is shown in their
    // place; the row binding below is skipped.
    if (visiblePreview.isEmpty()) {
        b.playlistHeader.setVisible(false)
        b.watchlistEmpty.setVisible(false)
        b.playlistTitle.setVisible(true)

        return
    }

    b.playlistTitle.setVisible(false)

    val defaultGuestName =
        context.getString(
            R.string.Default_Guest_Name
        )

    // First preview slot, always filled once the list is non-empty.
    bindComment(
        defaultName = defaultGuestName,
        avatar =
            b.seasonSpacer,
        image =
            b.mediaCard,
        name =
            b.seasonsTitle,
        date =
            b.play,
        text =
            b.divider6,
        likes =
            b.total,
        dislikes =
            b.divider4,
        comment =
            visiblePreview[0]
    )

    b.playlistHeader.setVisible(true)

    val seasonPreview =
        visiblePreview.getOrNull(
            1
        )

    // The second slot exists only when at least two comments survived filtering; otherwise its row
    // stays hidden.
    if (seasonPreview != null) {
        bindComment(
            defaultName = defaultGuestName,
            avatar =
                b.playlistSpacer,
            image =
                b.movieCard,
            name =
                b.playlistsTitle,
            date =
                b.synopsis as TextView,
            text =
                b.year,
            likes =
                b.runtime,
            dislikes =
                b.rating,
            comment =
                seasonPreview
        )

        b.watchlistEmpty
            .setVisible(true)
    } else {
        b.watchlistEmpty
            .setVisible(false)
    }
}

/**
 * Fills one comment row. A blank user name is replaced by defaultName, both for the avatar
 * initials and for the name label.
 */
fun bindComment(
    defaultName: String,
    avatar: TextView,
    image: ImageView,
    name: TextView,
    date: TextView,
    text: TextView,
    likes: TextView,
    dislikes: TextView,
    comment: Comment
) {
    ViewUtils.loadImageOrInitials(
        image,
        avatar,
        comment.image,
        comment.user
            .takeIf {
                it.isNotBlank()
            }
            ?: defaultName
    )

    name.text =
        comment.user
            .takeIf {
                it.isNotBlank()
            }
            ?: defaultName

    BadgeBinder.bindBadge(
        name,
        comment.name_badge,
        null
    )

    // created_ts is treated as seconds and multiplied by 1000 for timeAgo. A value of 0 or below
    // falls back to the raw created string.
    date.text =
        if (comment.created_ts > 0L) {
            MediaUtils.timeAgo(
                comment.created_ts *
                    1000L
            )
        } else {
            comment.created
        }

    text.text =
        comment.content

    likes.text =
        formatCount(
            comment.likes
        )

    // Zero counters are hidden rather than shown as "0"; the same applies to dislikes below.
    likes.setVisible(
        comment.likes > 0
    )

    dislikes.text =
        formatCount(
            comment.dislikes
        )

    dislikes.setVisible(
        comment.dislikes > 0
    )
}

/**
 * Shortens counts for the reaction labels with one decimal. 999 gives "999", 1500 gives "1.5K",
 * 2_345_678 gives "2.3M". 999_999 stays in the K branch and rounds to "1000.0K". Locale.US keeps
 * the decimal separator a dot regardless of device locale.
 */
fun formatCount(
    count: Int
): String {
    return when {
        count >= 1_000_000 -> {
            "%.1fM".format(
                Locale.US,
                count / 1_000_000.0
            )
        }
        count >= 1_000 -> {
            "%.1fK".format(
                Locale.US,
                count / 1_000.0
            )
        }
        else -> {
            count.toString()
        }
    }
}

/**
 * Sets the sheet root's height and the dialog's peek height together. It returns early when the
 * root has no layout params or already has this height, so repeated inset callbacks do not keep
 * requesting layout.
 */
fun CommentInputBinding.setSheetHeight(
    dialog: ActionSheetDialog,
    height: Int
) {
    val sheet =
        root
    val lp =
        sheet
            .layoutParams
            ?: return

    if (lp.height == height) return

    lp.height = height

    sheet.layoutParams = lp

    // Kept inside runCatching so a failure while reaching the behavior does not stop the layout
    // request below.
    runCatching {
        dialog.behavior.peekHeight = height
    }

    sheet.requestLayout()
}

/**
 * Clears whatever comment Ref it is given and hides cancelButton. setReplyTarget passes
 * threadRootRef here, so starting a reply drops the current thread selection.
 */
fun clearReply(activeReplyRef: Ref.ObjectRef<Comment?>, binding: CommentInputBinding) {
    activeReplyRef.element = null
    binding.cancelButton.setVisible(false)
}

/**
 * Opens the full comment sheet. Blank ids, or a sheet already showing for this activity, make it a
 * no-op. Height is a clamped fraction of the screen, and content loading starts only after the
 * sheet manager reports the dialog ready.
 */
fun showCommentsSheet(
    activity: ActivityBase,
    type: String,
    id: String,
    title: String = "",

    image: String = "",

    maxHeightFraction: Float = 0.8f,

    highlightComment: String = "",

    onChanged: () -> Unit = {}
) {
    if (
        id.isBlank()
    ) {
        return
    }

    if (
        commentSheets.isShowing(activity)
    ) {
        return
    }

    val dialog =
        ActionSheetDialog(activity)

    val b =
        CommentInputBinding.inflate(
            activity.layoutInflater
        )

    dialog.setContentView(b.root)

    val fallbackUserName =
        activity.getString(
            R.string.Default_Guest_Name
        )

    b.title.text =
        title.ifBlank {
            activity.getString(
                R.string.title_comments
            )
        }

    b.closeButton.setOnClickListener(
        DismissClickListener(dialog, 6)
    )

    val storedUserName =
        SessionStore.sp.getString(
            "user_name",
            ""
        ) ?: ""

    val userName =
        storedUserName
            .takeIf {
                it.isNotBlank()
            }
            ?: fallbackUserName

    ViewUtils.bindAvatarPlaceholder(
        b.refreshButton,
        userName
    )

    // SupervisorJob keeps one failed child, such as a reaction request, from cancelling the load
    // and send jobs that share the scope. Main.immediate runs launched blocks at once when already
    // on the main thread.
    val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate
    )

    val mentionManager = MentionSuggestions(
        activity,
        b,
        scope
    )

    val screenHeight = activity.resources.displayMetrics.heightPixels

    // Out-of-range fractions are pulled into 0.5 to 0.95. On a 2000 px screen, 0.8 gives 1600 px
    // and 1.0 gives 1900 px.
    val clamped = maxHeightFraction.coerceIn(
        0.5f,
        0.95f
    )

    val maxHeight = (clamped * screenHeight).toInt()

    // The Ref holders below are the sheet's shared state: each listener and callback gets the same
    // objects, so an assignment made by one is seen by all the others.
    val commentsRef = Ref.ObjectRef<MutableList<Comment>>()
    commentsRef.element = ArrayList()

    val activeReplyRef = Ref.ObjectRef<Comment?>()

    val threadRootRef = Ref.ObjectRef<Comment?>()

    val sendingRef = Ref.BooleanRef()

    val changedRef = Ref.BooleanRef()

    val adapterRef = Ref.ObjectRef<CommentAdapter?>()

    val sendTimeoutJobRef = Ref.ObjectRef<String>()

    val sendJobRef = Ref.ObjectRef<String>()

    val highlightHandledRef = Ref.BooleanRef()

    // Ids of comments whose reaction request is pending; handleReactionClick ignores taps on an id
    // already in this set.
    val reactionInFlightCommentIds =
        LinkedHashSet<String>()

    val loadJobRef = Ref.ObjectRef<Job?>()

    // The callbacks get adapterRef rather than the adapter, since the adapter is only stored in it
    // after construction.
    val adapter =
        CommentAdapter(
            ReactionCallback(
                activity, reactionInFlightCommentIds, scope, commentsRef, adapterRef,
                changedRef, b, loadJobRef, type, id, highlightHandledRef, highlightComment, 0
            ),
            ReactionCallback(
                activity, reactionInFlightCommentIds, scope, commentsRef, adapterRef,
                changedRef, b, loadJobRef, type, id, highlightHandledRef, highlightComment, 1
            ),
            ReplyCallback(activeReplyRef, b, activity, threadRootRef, fallbackUserName),
            SelectCallback(threadRootRef, b, fallbackUserName, adapterRef),
            RemoteCommentCallback(adapterRef, scope, activity, commentsRef, changedRef, onChanged),
            AdapterRefCallback(adapterRef, 0)
        )

    adapterRef.element = adapter

    b.commentsRecycler.layoutManager =
        LinearLayoutManager(activity)

    b.commentsRecycler.adapter =
        adapter

    // Initial state: the send button follows the empty input, and a null reply target hides the
    // reply bar and sets the add-comment hint.
    updateSendState(
        b
    )

    setReplyTarget(
        activeReplyRef,
        b,
        activity,
        threadRootRef,
        fallbackUserName,
        null
    )

    b.input.setOnClickListener(
        DispatchClickListener(b, 11, activity)
    )

    b.input.setOnFocusChangeListener(
        FocusChangeListener(b, activity)
    )

    b.replyCloseButton.setOnClickListener(
        ReplyCloseListener(activeReplyRef, b, activity, threadRootRef, fallbackUserName)
    )

    b.inputIcon.setOnClickListener(
        InputIconClickListener(b, threadRootRef, adapterRef)
    )

    b.sendButton.setOnClickListener(
        ReplyClickListener(
            onChanged, mentionManager, b, scope, activity, type, id, fallbackUserName,
            highlightComment, sendingRef, changedRef, highlightHandledRef, activeReplyRef,
            sendJobRef, sendTimeoutJobRef, commentsRef, adapterRef, threadRootRef, loadJobRef
        )
    )

    b.selectionCloseButton.setOnClickListener(
        DispatchClickListener(threadRootRef, 12, b)
    )

    b.selectionLocalButton.setOnClickListener(
        SelectionActionListener(threadRootRef, b, adapterRef)
    )

    b.selectionRemoteButton.setOnClickListener(
        SelectionRemoteActionListener(
            threadRootRef, b, activity, scope, commentsRef, adapterRef, changedRef, onChanged
        )
    )

    b.selectionMenuButton.setOnClickListener(
        CommentClickHandler(threadRootRef, activity, b, 4)
    )

    b.input.addTextChangedListener(
        ProfileTextWatcher(4, b)
    )

    val chipRow = b.chipRow
    // Every child of chipRow gets the same handler, so chips added to the layout are wired without
    // code changes.
    for (index in 0 until chipRow.childCount) {
        chipRow.getChildAt(index)
            .setOnClickListener(ClickHandler(9, b))
    }

    val window = dialog.window

    // With ADJUST_NOTHING and decor not fitting system windows, the window does not resize for the
    // keyboard. The insets listener registered below gets the insets and the sheet's sizes
    // instead.
    window?.setSoftInputMode(
        WindowManager
            .LayoutParams
            .SOFT_INPUT_ADJUST_NOTHING
    )

    if (window != null) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    b.setSheetHeight(
        dialog = dialog,
        height = maxHeight
    )

    val sheet =
        b.root

    if (window != null) {
        ViewCompat.setOnApplyWindowInsetsListener(
            window.decorView,
            BottomSheetInsetsListener(sheet, screenHeight, maxHeight, b, dialog, adapterRef)
        )

        // Requests a first inset pass now, so the listener runs without waiting for the next inset
        // change.
        ViewCompat.requestApplyInsets(
            window.decorView
        )
    }

    dialog.setOnShowListener(
        BottomSheetShowListener(dialog, window, maxHeight, b)
    )

    val onClosed: () -> Unit = { SwitchTask(11, window).invoke() }

    // The AuthAction given here receives the close callback, the scope, changedRef and onChanged.
    commentSheets.show(
        AuthAction(onClosed, scope, changedRef, onChanged),
        dialog,
        activity
    )

    // If the manager did not make this dialog ready, the close callback runs and the scope is
    // cancelled, so nothing launched later can outlive the sheet, and loading is skipped.
    if (
        !commentSheets.register(
            dialog
        )
    ) {
        onClosed.invoke()

        scope.cancel()

        return
    }

    setupContent(
        b,
        scope,
        activity,
        type,
        id,
        highlightComment,
        highlightHandledRef,
        loadJobRef,
        commentsRef,
        adapterRef
    )
}

/**
 * Shows the loading indicator and hides the empty view before the first load, then hands off to
 * reloadComments.
 */
fun setupContent(
    binding: CommentInputBinding,
    scope: CoroutineScope,
    anchor: ActivityBase,
    contentType: String,
    contentId: String,
    highlightComment: String,
    highlightHandledRef: Ref.BooleanRef,
    loadJob: Ref.ObjectRef<Job?>,
    commentsData: Ref.ObjectRef<MutableList<Comment>>,
    adapterRef: Ref.ObjectRef<CommentAdapter?>
) {

    ViewUtils.setVisibleAnimated(binding.loadingView, true)

    binding.emptyView.setVisible(false)

    reloadComments(
        binding,
        scope,
        anchor,
        contentType,
        contentId,
        highlightComment,
        highlightHandledRef,
        loadJob,
        commentsData,
        adapterRef
    )
}

/**
 * Applies a like or dislike tap locally first, then launches the request. Tapping the current
 * reaction clears it. With likes 10, dislikes 2 and liked: like gives "none", 9 and 2; dislike
 * gives "dislike", 9 and 3. Unliked, like gives 11.
 */
fun handleReactionClick(
    inFlight: LinkedHashSet<String>,
    scope: CoroutineScope,
    commentsData:
        Ref.ObjectRef<MutableList<Comment>>,
    adapterRef:
        Ref.ObjectRef<CommentAdapter?>,
    anchor: ActivityBase,
    changedRef: Ref.BooleanRef,
    binding: CommentInputBinding,
    loadJob: Ref.ObjectRef<Job?>,
    type: String,
    id: String,
    highlightHandledRef: Ref.BooleanRef,
    highlightComment: String,
    comment: Comment,
    targetReaction: String
) {

    // Blank ids are never sent. add returns false for an id already pending, so a second tap
    // before the first request ends is ignored.
    if (
        comment.id.isBlank() ||
        !inFlight.add(
            comment.id
        )
    ) {
        return
    }

    // Read before launching and passed to the request block along with the reaction.
    val generation =
        SessionStore.sessionGeneration

    // A comment counts as liked through either the liked flag or my_reaction, so both fields are
    // honoured.
    val wasLiked =
        comment.liked || comment.my_reaction.equals("like", ignoreCase = true)

    val wasDisliked =
        comment.my_reaction.equals("dislike", ignoreCase = true)

    // Tapping the reaction that is already set clears it.
    val newReaction =
        if (if (targetReaction == "like") wasLiked else wasDisliked) "none" else targetReaction

    val likes = comment.likes + when {
        newReaction == "like" && !wasLiked -> 1
        newReaction != "like" && wasLiked -> -1
        else -> 0
    }

    val dislikes = comment.dislikes + when {
        newReaction == "dislike" && !wasDisliked -> 1
        newReaction != "dislike" && wasDisliked -> -1
        else -> 0
    }

    // Counts are clamped at zero, so a decrement on a server count that is already 0 never shows a
    // negative number.
    val updated = comment.copy(
        likes = if (likes < 0) 0 else likes,
        dislikes = if (dislikes < 0) 0 else dislikes,
        my_reaction = newReaction,
        liked = newReaction == "like"
    )

    // The list and adapter change before the request is sent, so the tap shows at once.
    replaceComment(
        commentsData,
        adapterRef,
        comment.id,
        CommentTransform(updated, 2) as (Comment) -> Comment
    )

    scope.launch(
        block = CommentReactionAction(
            comment, newReaction, generation, anchor, updated, changedRef, inFlight,
            binding, loadJob, scope, type, id, commentsData, adapterRef,
            highlightHandledRef, highlightComment
        )
    )
}

/**
 * Starts a fresh load. The previous load job is cancelled first, so only the latest load writes
 * into commentsData. The new job is stored in loadJob, so the next call can cancel it.
 */
fun reloadComments(
    binding: CommentInputBinding,
    scope: CoroutineScope,
    anchor: ActivityBase,
    type: String,
    id: String,
    highlightComment: String,
    highlightHandledRef:
        Ref.BooleanRef,
    loadJob: Ref.ObjectRef<Job?>,
    commentsData:
        Ref.ObjectRef<MutableList<Comment>>,
    adapterRef:
        Ref.ObjectRef<
            CommentAdapter?
        >
) {

    loadJob.element?.cancel(
        null
    )

    clearPendingAction(
        binding.root
    )

    // Captured before launching and handed to the load block.
    val generation =
        SessionStore
            .sessionGeneration

    loadJob.element = scope.launch(
        block = LoadCommentsAction(
            generation, binding, type, id, commentsData, adapterRef,
            highlightHandledRef, highlightComment, anchor, loadJob, scope
        )
    )
}

/**
 * Counts only top-level entries of commentsData; replies nested inside a comment do not add to the
 * number.
 */
fun updateCommentCount(
    binding: CommentInputBinding,
    anchor: ActivityBase,
    commentsData: Ref.ObjectRef<out List<Comment>>
) {
    binding.divider2.text =
        anchor.getString(
            R.string.comments_count_fmt,
            commentsData.element.size
        )

    binding.divider2.setVisible(commentsData.element.isNotEmpty())
}

/**
 * Does nothing when no adapter is set yet. An empty adapter gives target -1, which is skipped.
 */
fun scrollToLast(
    adapter: Ref.ObjectRef<CommentAdapter?>,
    binding: CommentInputBinding
) {
    val current =
        adapter.element ?: return

    val target = current.items.size - 1

    if (target >= 0) {
        binding.commentsRecycler.scrollToPosition(target)
    }
}

/**
 * Sets or clears the reply target. Null hides the reply bar and restores the add-comment hint. A
 * comment shows the bar with "prefix, reply label, name" text and its badge, and clears the
 * thread-root selection.
 */
fun setReplyTarget(
    replyRef: Ref.ObjectRef<Comment?>,
    b: CommentInputBinding,
    anchor: ActivityBase,
    threadRootRef: Ref.ObjectRef<Comment?>,
    defaultUserName: String,
    target: Comment?
) {

    replyRef.element = target

    b.replyBar.setVisible(target != null)

    b.input.hint = anchor.getString(
        if (target == null) R.string.hint_add_comment else R.string.hint_reply
    )

    if (target != null) {
        clearReply(
            threadRootRef,
            b
        )

        val replyLabel: String =
            anchor.getString(
                R.string.hint_reply
            )

        val targetName: String =
            target.user.takeIf {
                it.isNotBlank()
            } ?: defaultUserName

        b.replyLabel.text =
            anchor.getString(
                R.string.reply_to_prefix,
                replyLabel,
                targetName
            )

        val badge = target.name_badge

        BadgeBinder.bindBadge(
            b.replyLabel,
            badge,
            badge?.let { CallbackDispatcher(16, it) }
        )
    }

    // Refreshed last, since the hint and input state may have changed above.
    updateSendState(b)
}

/**
 * Focus is requested before asking for the keyboard. The safe cast means a missing service just
 * skips showing it.
 */
fun showKeyboard(
    b: CommentInputBinding,
    anchor: ActivityBase
) {
    val input = b.input

    input.requestFocus()

    val imm =
        anchor.getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as? InputMethodManager

    imm?.showSoftInput(
        input,
        InputMethodManager.SHOW_IMPLICIT
    )
}

/**
 * Replaces one comment by id using transform. Top-level entries are checked first, then one level
 * of replies; only the first match changes. With no match the list is unchanged, yet the adapter
 * still gets the list again.
 */
fun replaceComment(
    comments: Ref.ObjectRef<MutableList<Comment>>,
    adapter: Ref.ObjectRef<CommentAdapter?>,
    id: String,
    transform: (Comment) -> Comment
) {
    val topIndex =
        comments.element.indexOfFirst {
            it.id == id
        }

    if (topIndex < 0) {
        // Not a top-level comment: look for it among the replies.
        for (parentIndex in 0 until comments.element.size) {
            val parent = comments.element[parentIndex]

            val replyIndex =
                parent.replies.indexOfFirst {
                    it.id == id
                }

            if (replyIndex >= 0) {
                // The replies are copied and the parent is replaced through copy, so the parent's
                // original replies list is not modified in place.
                val replies =
                    parent.replies.toMutableList()

                replies[replyIndex] =
                    transform.invoke(
                        replies[replyIndex]
                    )

                comments.element[parentIndex] = parent.copy(
                    replies = replies
                )

                break
            }
        }
    } else {
        comments.element[topIndex] =
            transform.invoke(
                comments.element[topIndex]
            )
    }

    adapter.element?.submitComments(
        comments.element
    )
}

/**
 * The send button shows only when the input holds text. The input icon is dimmed to 0.6 only when
 * the input is both unfocused and empty.
 */
fun updateSendState(
    b: CommentInputBinding
) {
    val empty =
        TextUtils.isEmpty(
            b.input.getText()
        )

    val inputFocused =
        b.input.hasFocus()

    b.sendButton.visibility =
        if (!empty) View.VISIBLE else View.GONE

    b.inputIcon.alpha =
        if (!inputFocused && empty) 0.6f else 1f
}
