/*
 * Shows a comment thread in a recycler list. submitComments flattens each top-level comment and
 * its direct replies into rows, diffs them against the previous rows and dispatches only the
 * changes. onCreateViewHolder builds a binding for each row view, and onBindViewHolder fills it
 * with author, time, user mentions, cards for referenced works, avatar, vote state and click
 * listeners. editingId is shared state: the row whose comment id matches it is bound in edit mode,
 * submitComments drops it when that comment disappears, and refreshEditingItem clears it and
 * rebinds that row.
 */
package app.comments2

import androidx.core.content.ContextCompat
import app.artwork.MediaUtils
import app.artwork.ViewUtils
import app.comments.CommentClickHandler
import app.databinding.CommentBinding
import app.jobs.DispatchClickListener
import app.tracking.ConstraintTaskRunner
import app.ui.handlers.ClickHandler
import app.ui2.BadgeBinder
import app.ui2.ItemDiffCallback
import androidx.recyclerview.widget.RecyclerView.Adapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import references.ReferenceParser
import text.MatchReplacer
import android.content.res.ColorStateList
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import android.view.LayoutInflater
import androidx.viewbinding.ViewBindings
import com.google.android.material.imageview.ShapeableImageView
import com.garvenix.orgs.data.model.Comment
import com.garvenix.orgs.data.remote.ServerConfigManager
import java.util.Locale
import java.util.regex.Pattern
import com.garvenix.orgs.R

class CommentAdapter(
    val userClickHandler: (Comment) -> Unit,
    val likeClickHandler: (Comment) -> Unit,
    val replyClickHandler: (Comment) -> Unit,
    val reactionClickHandler: (Comment, View) -> Unit,
    val onReply: (Comment, CharSequence) -> Unit,
    val editClickHandler: () -> Unit
) : Adapter<ViewHolder>() {

    /**
     * Flattened rows in display order; the reply flag is true for rows built from a comment's
     * replies.
     */
    val items = ArrayList<Row>()
    /**
     * Id of the comment being edited; empty means no row is in edit mode.
     */
    var editingId = ""

    fun submitComments(data: List<Comment>) {
        // Snapshot taken before items is cleared, because items is mutated in place and the diff
        // needs the old rows.
        val oldItems = items.toList()
        // Edit mode is dropped only when the id is found neither as a top-level comment nor as one
        // of its direct replies, so an edit survives a refresh that still contains it.
        if (editingId.isNotEmpty() && data.none { it.id == editingId || it.replies.any { reply -> reply.id == editingId } }) {
            editingId = ""
        }
        items.clear()
        // Each comment is followed directly by its replies, one level deep: comment A with replies
        // r1 and r2, then comment B, gives rows A, r1, r2, B.
        for (comment in data) {
            items.add(Row(comment, false))
            for (reply in comment.replies) {
                items.add(Row(reply, true))
            }
        }
        val newItems = items.toList()
        // Dispatching the diff notifies only inserted, removed or changed rows instead of
        // refreshing the whole list.
        DiffUtil.calculateDiff(ItemDiffCallback(oldItems, newItems, 0), false).dispatchUpdatesTo(this)
    }

    fun refreshEditingItem() {
        if (editingId.isEmpty()) return
        val id = editingId
        // Cleared before the row is notified, because onBindViewHolder reads editingId to choose
        // edit mode; an unknown id gives -1 and nothing is notified.
        editingId = ""
        indexOfComment(id).takeIf { it >= 0 }?.let { notifyItemChanged(it) }
    }

    /**
     * Returns the first row with this id, whether a comment or a reply, or -1 when absent.
     */
    fun indexOfComment(commentId: String): Int {
        val index = items.indexOfFirst { it.comment.id == commentId }
        return index
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_comment, parent, false)
        val id50 = 2131361891
        val id51 = 2131361998
        val id52 = 2131362013
        val id53 = 2131362098
        val id54 = 2131362257
        val id55 = 2131362337
        val id56 = 2131362338
        val id57 = 2131362395
        val id58 = 2131362396
        val id59 = 2131362397
        val id60 = 2131362399
        val id61 = 2131362697
        val id62 = 2131362698
        val id63 = 2131362880
        val id64 = 2131363078
        val id65 = 2131363082
        val id66 = 2131363408
        // The found views are passed in the order CommentBinding expects; any lookup that returns
        // null throws with the missing view's resource name, so a layout without a required child
        // fails here rather than at bind time.
        val binding = CommentBinding(
            v as LinearLayout,
            ViewBindings.findChildViewById<LinearLayout>(v, id50)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(
                        v.resources.getResourceName(
                            id50
                        )
                    )
                ),
            ViewBindings.findChildViewById<ShapeableImageView>(v, id51)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(
                        v.resources.getResourceName(
                            id51
                        )
                    )
                ),
            ViewBindings.findChildViewById<TextView>(v, id52)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(
                        v.resources.getResourceName(
                            id52
                        )
                    )
                ),
            ViewBindings.findChildViewById<ImageButton>(v, id53)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(
                        v.resources.getResourceName(
                            id53
                        )
                    )
                ),
            ViewBindings.findChildViewById<TextView>(v, id54)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(
                        v.resources.getResourceName(
                            id54
                        )
                    )
                ),
            ViewBindings.findChildViewById<ImageView>(v, id55)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(
                        v.resources.getResourceName(
                            id55
                        )
                    )
                ),
            ViewBindings.findChildViewById<TextView>(v, id56)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(
                        v.resources.getResourceName(
                            id56
                        )
                    )
                ),
            ViewBindings.findChildViewById<LinearLayout>(v, id57)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(
                        v.resources.getResourceName(
                            id57
                        )
                    )
                ),
            ViewBindings.findChildViewById<EditText>(v, id58)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(
                        v.resources.getResourceName(
                            id58
                        )
                    )
                ),
            ViewBindings.findChildViewById<TextView>(v, id59)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(
                        v.resources.getResourceName(
                            id59
                        )
                    )
                ),
            ViewBindings.findChildViewById<TextView>(v, id60)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(
                        v.resources.getResourceName(
                            id60
                        )
                    )
                ),
            ViewBindings.findChildViewById<ImageView>(v, id61)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(
                        v.resources.getResourceName(
                            id61
                        )
                    )
                ),
            ViewBindings.findChildViewById<TextView>(v, id62)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(
                        v.resources.getResourceName(
                            id62
                        )
                    )
                ),
            ViewBindings.findChildViewById<TextView>(v, id63)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(
                        v.resources.getResourceName(
                            id63
                        )
                    )
                ),
            ViewBindings.findChildViewById<LinearLayout>(v, id64)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(
                        v.resources.getResourceName(
                            id64
                        )
                    )
                ),
            ViewBindings.findChildViewById<TextView>(v, id65)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(
                        v.resources.getResourceName(
                            id65
                        )
                    )
                ),
            ViewBindings.findChildViewById<TextView>(v, id66)
                ?: throw NullPointerException(
                    "Missing required view with ID: ".plus(
                        v.resources.getResourceName(
                            id66
                        )
                    )
                )
        )
        return CommentViewHolder(this, binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val holder = holder as CommentViewHolder
        val item = items[position]
        val binding = holder.binding
        val ctx = binding.root.context
        val comment = item.comment
        // A blank user name falls back to a string resource.
        val author = comment.user.ifBlank { ctx.getString(2131886716) }
        binding.nameView.text = author
        BadgeBinder.bindBadge(binding.nameView, comment.name_badge, CommentBadgeAction(comment, 0))
        // created_ts is read as seconds and scaled to milliseconds, so 90 becomes 90000; zero or
        // negative falls back to the raw created text.
        val timeStr = comment.created_ts.takeIf { it > 0 }?.let {
            val ago = MediaUtils.timeAgo(it * 1000L)
            ago
        } ?: comment.created
        binding.timeView.text = timeStr
        val contentView = binding.contentView
        val refsLayout = binding.referencesLayout
        val contentCtx = contentView.context
        var displayContent = comment.content
        // Only user references whose whole token is @ followed by letters, digits or underscores
        // qualify; duplicates are removed case-insensitively, so @Ana and @ana count once, and at
        // most five are kept.
        val userReferences = (comment.references ?: emptyList())
            .filter { item ->
                item.type == "user" && Pattern.compile("@[A-Za-z0-9_]+")
                    .matcher(item.token)
                    .matches()
            }
            .distinctBy { item -> item.token.lowercase(Locale.ROOT) }
            .take(5)
        for (ref in userReferences) {
            val escaped = Pattern.quote(ref.token)
            // The token is quoted so its characters match literally, and the lookarounds stop
            // matches inside longer words: @ana is not matched in x@ana or @anabel.
            displayContent = ("(?<![\\p{L}\\p{N}_@])" + escaped + "(?![\\p{L}\\p{N}_])").toRegex().replace(
                displayContent,
                MatchReplacer(14)
            )
        }
        val spannable = SpannableString(displayContent)
        // This pass filters differently from the one above: any user reference with non-blank id
        // and token, without the pattern check or deduplication, up to five, is searched in the
        // already rewritten text.
        for (ref in (comment.references ?: emptyList())
            .filter { item -> item.type == "user" && !item.id.isBlank() && !item.token.isBlank() }
            .take(5)) {
            val escaped = Pattern.quote(ref.token)
            ("(?<![\\p{L}\\p{N}_@])" + escaped + "(?![\\p{L}\\p{N}_])").toRegex()
                .findAll(
                    spannable
                ).forEach {
                    val start = it.range.first

                    // The span covers token.length characters, which equals the match length
                    // because the pattern is the quoted token itself.
                    spannable.setSpan(
                        CommunityNameSpan(contentCtx, ref),
                        start,
                        start + ref.token.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
        }
        contentView.text = spannable
        // LinkMovementMethod lets the spans receive taps, and a highlight colour of 0 makes the
        // tap highlight transparent.
        contentView.movementMethod = LinkMovementMethod.getInstance()
        contentView.highlightColor = 0
        // Holders are recycled, so cards left from a previously bound comment must be removed
        // before new ones are added.
        refsLayout.removeAllViews()
        // References parsed from the content are merged with the stored ones; only works with a
        // non-blank id are shown, at most three.
        for (ref in ReferenceParser.mergeReferences(comment.content, comment.references)
            .filter { item -> item.type == "work" && !item.id.isBlank() }
            .take(3)) {
            // One small card per referenced work.
            val div = LinearLayout(contentCtx)
            div.orientation = LinearLayout.HORIZONTAL
            div.gravity = 16
            div.setPadding(
                ViewUtils.dpToPx(contentCtx, 8.0f), ViewUtils.dpToPx(contentCtx, 7.0f),
                ViewUtils.dpToPx(contentCtx, 10.0f), ViewUtils.dpToPx(contentCtx, 7.0f)
            )
            div.setBackgroundResource(2131230863)
            // Fixed sizes in dp: card at least 64 tall, cover 36 wide by 50 tall.
            div.minimumHeight = ViewUtils.dpToPx(contentCtx, 64.0f)
            div.isFocusable = true
            div.contentDescription = contentCtx.getString(2131886406) + ": " + ref.title
            val img = ImageView(contentCtx)
            img.scaleType = ImageView.ScaleType.CENTER_CROP
            val w = ViewUtils.dpToPx(contentCtx, 36.0f)
            val h = ViewUtils.dpToPx(contentCtx, 50.0f)
            div.addView(img, LinearLayout.LayoutParams(w, h))
            Glide.with(img).load(ServerConfigManager.resolveUrl(ref.image)).centerCrop().placeholder(R.drawable.ic_placeholder_movies)
                .error(R.drawable.ic_placeholder_movies).into(img)
            val txt = TextView(contentCtx)
            txt.text = contentCtx.getString(2131887788, contentCtx.getString(2131886406), ref.title)
            txt.setTextSize(12.5f)
            txt.setTextColor(ContextCompat.getColor(contentCtx, R.color.text_color))
            txt.setMaxLines(3)
            txt.setPaddingRelative(ViewUtils.dpToPx(contentCtx, 10.0f), 0, 0, 0)
            // Width 0 with weight 1 makes the text take all width left beside the cover; -2 is
            // wrap content.
            div.addView(txt, LinearLayout.LayoutParams(0, -2, 1.0f))
            div.setOnClickListener(DispatchClickListener(contentCtx, 10, ref))
            // Cards fill the container width (-1) with 5dp between them.
            val lp = LinearLayout.LayoutParams(-1, -2)
            lp.bottomMargin = ViewUtils.dpToPx(contentCtx, 5.0f)
            refsLayout.addView(div, lp)
        }
        // The container is hidden when no work reference produced a card.
        refsLayout.visibility =
            if (refsLayout.childCount == 0) View.GONE else View.VISIBLE
        ViewUtils.setVisible(binding.badge, false)
        // The profile target prefers username and falls back to user_id; when both are blank the
        // listener is null, which also clears any listener left on a recycled holder.
        val userId = comment.username.ifBlank { comment.user_id }
        val navigateProfile =
            if (userId.isBlank()) null else ProfileClickListener(0, ctx, userId)
        binding.nameView.setOnClickListener(navigateProfile)
        val avatar = binding.avatar
        avatar.setOnClickListener(navigateProfile)
        avatar.contentDescription = ctx.getString(2131886393, comment.user)
        // Edit mode swaps the content and action bar for the edit field and its layout; work cards
        // are hidden too, overriding the visibility set above.
        val editing = this.editingId.isNotEmpty() && this.editingId == comment.id
        ViewUtils.setVisible(binding.contentView, editing.not())
        ViewUtils.setVisible(binding.actions, editing.not())
        ViewUtils.setVisible(binding.editText, editing)
        ViewUtils.setVisible(binding.editLayout, editing)
        if (editing) {
            ViewUtils.setVisible(binding.referencesLayout, false)
        }
        if (editing) {
            // The field is reset to the stored content, with the cursor at the end, only when its
            // text differs; equal text is left as is so the current selection is kept.
            val draft = binding.editText.text?.toString()
            if (draft != comment.content) {
                binding.editText.setText(comment.content)
                binding.editText.setSelection(binding.editText.text?.length ?: 0)
            }
            binding.cancelButton.setOnClickListener(
                CommentClickHandler(
                    this,
                    comment,
                    holder,
                    2
                )
            )
            binding.saveButton.setOnClickListener(ClickHandler(8, this))
            // Queued on the edit field's message queue, so it runs after this bind has finished.
            binding.editText.post(ConstraintTaskRunner(holder, 17, ctx))
        }
        val placeholderPadding = ViewUtils.dpToPx(ctx, 7.0f)
        // Placeholder avatars get 7dp padding, a tint and a local drawable; real images clear
        // both, since a recycled holder may still carry the placeholder's padding and tint.
        if (MediaUtils.isPlaceholderUrl(comment.image)) {
            avatar.setPadding(
                placeholderPadding,
                placeholderPadding,
                placeholderPadding,
                placeholderPadding
            )
            avatar.setImageTintList(
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        ctx,
                        2131100503
                    )
                )
            )
            Glide.with(avatar).clear(avatar)
            avatar.setImageResource(2131231494)
        } else {
            avatar.setPadding(0, 0, 0, 0)
            avatar.setImageTintList(null)
            Glide.with(avatar).load(ServerConfigManager.resolveUrl(comment.image)).centerCrop().placeholder(R.drawable.ic_avatar_default)
                .error(R.drawable.ic_avatar_default).into(avatar)
        }
        val reply = item.reply
        // Replies are indented 56dp at the start against 16dp for top-level comments; the other
        // paddings keep their current values.
        binding.root.setPaddingRelative(
            ViewUtils.dpToPx(ctx, if (reply) 56.0f else 16.0f),
            binding.root.paddingTop,
            binding.root.paddingEnd,
            binding.root.paddingBottom
        )
        // Liked comes from the flag or a reaction of like or liked in any case; disliked comes
        // only from a reaction of dislike or disliked.
        val liked = comment.liked ||
                comment.my_reaction.equals("like", ignoreCase = true) ||
                comment.my_reaction.equals("liked", ignoreCase = true)
        val disliked = comment.my_reaction.equals("dislike", ignoreCase = true) ||
                comment.my_reaction.equals("disliked", ignoreCase = true)
        // A count is shown only when positive, and its text is set only then.
        ViewUtils.setVisible(binding.likeCount, comment.likes > 0)
        if (comment.likes > 0) {
            binding.likeCount.text = CommentViewHolder.formatCount(comment.likes)
        }
        ViewUtils.setVisible(binding.dislikeCount, comment.dislikes > 0)
        if (comment.dislikes > 0) {
            binding.dislikeCount.text = CommentViewHolder.formatCount(comment.dislikes)
        }
        val likeButton = binding.likeButton
        // The last argument tells styleVoteButton whether it is styling the dislike button.
        CommentViewHolder.styleVoteButton(ctx, likeButton, liked, false)
        val dislikeButton = binding.dislikeButton
        CommentViewHolder.styleVoteButton(ctx, dislikeButton, disliked, true)
        // Each action button gets a listener holding the adapter, the comment and its own code
        // from 0 to 3.
        likeButton.setOnClickListener(CommentActionListener(this, comment, 0))
        dislikeButton.setOnClickListener(CommentActionListener(this, comment, 1))
        binding.replyButton.setOnClickListener(CommentActionListener(this, comment, 2))
        binding.moreButton.visibility = View.VISIBLE
        binding.moreButton.setOnClickListener(CommentActionListener(this, comment, 3))
    }
}
