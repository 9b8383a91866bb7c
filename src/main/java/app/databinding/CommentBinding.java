/*
 * Views of one comment row (item_comment), in the order CommentAdapter.onCreateViewHolder finds
 * them: the action row, avatar, badge, more button, text, dislike icon and count, the edit row with
 * its text, cancel and save, like icon and count, name, references row, reply and time.
 */
package app.databinding;

import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.material.imageview.ShapeableImageView;

/**
 * Only a holder: the constructor copies its eighteen arguments with no lookup and no null check,
 * so whoever builds it decides which views end up here.
 */
public final class CommentBinding {
    public final LinearLayout root;

    public final LinearLayout actions;

    public final ShapeableImageView avatar;

    public final TextView badge;

    public final ImageButton moreButton;

    public final TextView contentView;

    /**
     * Like and dislike are each split into an ImageView icon and a TextView count, so the icon
     * state and the number are set through separate fields.
     */
    public final ImageView dislikeButton;

    public final TextView dislikeCount;

    public final LinearLayout editLayout;

    public final EditText editText;

    public final TextView cancelButton;

    public final TextView saveButton;

    public final ImageView likeButton;

    public final TextView likeCount;

    public final TextView nameView;

    public final LinearLayout referencesLayout;

    public final TextView replyButton;

    public final TextView timeView;

    /**
     * Arguments bind by position. Same-typed neighbours such as cancelButton and saveButton, or
     * likeCount and nameView, compile when swapped, so call sites must keep this order.
     */
    public CommentBinding(LinearLayout root, LinearLayout actions, ShapeableImageView avatar,
            TextView badge, ImageButton moreButton, TextView contentView, ImageView dislikeButton,
            TextView dislikeCount, LinearLayout editLayout, EditText editText,
            TextView cancelButton, TextView saveButton, ImageView likeButton, TextView likeCount,
            TextView nameView, LinearLayout referencesLayout, TextView replyButton,
            TextView timeView) {
        // Plain assignments in parameter order. Nothing else runs, so the final fields stay
        // exactly as the caller passed them.
        this.root = root;
        this.actions = actions;
        this.avatar = avatar;
        this.badge = badge;
        this.moreButton = moreButton;
        this.contentView = contentView;
        this.dislikeButton = dislikeButton;
        this.dislikeCount = dislikeCount;
        this.editLayout = editLayout;
        this.editText = editText;
        this.cancelButton = cancelButton;
        this.saveButton = saveButton;
        this.likeButton = likeButton;
        this.likeCount = likeCount;
        this.nameView = nameView;
        this.referencesLayout = referencesLayout;
        this.replyButton = replyButton;
        this.timeView = timeView;
    }
}
