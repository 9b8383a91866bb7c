/*
 * The downloads list's show-group row (a poster, the show's title, its episode count, the expand
 * arrow and the selection check), bound by hand in DownloadsAdapter.onCreateViewHolder in the
 * order of the constructor's arguments.
 */
package app.databinding;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.material.imageview.ShapeableImageView;

public final class DownloadGroupBinding {
    public final LinearLayout root;
    public final ImageView check;
    public final ImageView arrow;
    public final TextView count;
    public final ShapeableImageView poster;
    public final TextView title;

    public DownloadGroupBinding(
            LinearLayout root,
            ImageView check,
            ImageView arrow,
            TextView count,
            ShapeableImageView poster,
            TextView title) {
        this.root = root;
        this.check = check;
        this.arrow = arrow;
        this.count = count;
        this.poster = poster;
        this.title = title;
    }
}
