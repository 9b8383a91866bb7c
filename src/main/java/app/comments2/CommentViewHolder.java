/*
 * Holds one comment row's binding and its adapter, with static helpers for count labels and
 * vote-button styling.
 */
package app.comments2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.ImageView;

import app.databinding.CommentBinding;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import java.util.Locale;
import com.garvenix.orgs.R;

public final class CommentViewHolder extends ViewHolder {
    public final CommentAdapter adapter;
    public final CommentBinding binding;

    public CommentViewHolder(CommentAdapter commentAdapter, CommentBinding commentBinding) {
        super(commentBinding.root);
        this.adapter = commentAdapter;
        this.binding = commentBinding;
    }

    // Abbreviates large counts, e.g. 1500 -> "1.5K".
    public static String formatCount(int count) {
        // For example, 1234567 gives "1.2M", 1500 gives "1.5K" and 999 gives "999". Locale.US
        // keeps the decimal separator a dot.
        if (count >= 1000000) {
            return String.format(Locale.US, "%.1fM", count / 1E06);
        }
        if (count >= 1000) {
            return String.format(Locale.US, "%.1fK", count / 1000.0);
        }
        return String.valueOf(count);
    }

    public static void styleVoteButton(Context context, ImageView imageView, boolean active, boolean flipped) {
        // flipped rotates the icon 180 degrees, so one drawable pair serves both vote directions.
        // active chooses between two image ids and two tint colors.
        imageView.setRotation(flipped ? 180.0f : 0.0f);
        imageView.setImageResource(active ? 2131231294 : 2131231293);
        imageView.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, active ? R.color.accent_color : R.color.rating_empty)));
    }
}
