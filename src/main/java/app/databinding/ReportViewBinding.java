/*
 * The report thread screen's views (layout activity_report_thread), bound by hand in
 * ReportThreadActivity.onCreate in the order of the constructor's arguments. The same class holds
 * the home list's poster card (layout item_home_poster_card), built by inflate() and read through
 * LoadingViewHolder; each constructor fills the fields of its own layout.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.garvenix.orgs.R;
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;
import com.google.android.material.imageview.ShapeableImageView;

/**
 * One class serves two layouts. Whichever constructor built a binding, the fields belonging to the
 * other layout stay null, so code must read only the group that matches the layout it has.
 */
public final class ReportViewBinding {
    public final LinearLayout root;
    public final ImageView backButton;
    public final ImageView sendButton;
    public final TextView closedNotice;
    public final EditText messageInput;
    public final FocusSafeRecyclerView messageList;
    public final LinearLayout replyBar;
    public final TextView createdText;
    public final TextView statusText;
    public final TextView workTitle;

    // Home poster card.
    public FrameLayout cardLayout;
    /**
     * These fields are not final because the card constructor assigns them after delegating to the
     * report constructor.
     */
    public ShapeableImageView posterImage;
    public TextView rating;
    public TextView posterType;
    public TextView airingStatus;
    public TextView label;
    public TextView episodeBadge;
    public TextView title;
    public TextView subtitle;

    /**
     * This builds the report-thread form. All nine poster-card fields stay null here.
     */
    public ReportViewBinding(
            LinearLayout root,
            ImageView backButton,
            ImageView sendButton,
            TextView closedNotice,
            EditText messageInput,
            FocusSafeRecyclerView messageList,
            LinearLayout replyBar,
            TextView createdText,
            TextView statusText,
            TextView workTitle) {
        this.root = root;
        this.backButton = backButton;
        this.sendButton = sendButton;
        this.closedNotice = closedNotice;
        this.messageInput = messageInput;
        this.messageList = messageList;
        this.replyBar = replyBar;
        this.createdText = createdText;
        this.statusText = statusText;
        this.workTitle = workTitle;
    }

    /**
     * This builds the poster-card form. root is the card's root, and every report field except
     * root is left null.
     */
    public ReportViewBinding(LinearLayout root, FrameLayout cardLayout, ShapeableImageView posterImage,
            TextView rating, TextView posterType, TextView airingStatus, TextView label,
            TextView episodeBadge, TextView title, TextView subtitle) {
        // Both constructors take ten arguments, and a bare null in the second slot would fit
        // either ImageView or FrameLayout. The (ImageView) cast picks the report constructor, so
        // this call does not resolve back to itself.
        this(root, (ImageView) null, null, null, null, null, null, null, null, null);
        this.cardLayout = cardLayout;
        this.posterImage = posterImage;
        this.rating = rating;
        this.posterType = posterType;
        this.airingStatus = airingStatus;
        this.label = label;
        this.episodeBadge = episodeBadge;
        this.title = title;
        this.subtitle = subtitle;
    }

    /**
     * If attachToParent is true, parent must be non-null, or addView throws NullPointerException.
     * If parent is null, the card is simply returned unattached.
     */
    public static ReportViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent is passed so the card's layout attributes are resolved against it. The card
        // is still not attached here, because inflating with attach set to true would return the
        // parent instead of the card, and the LinearLayout cast would then fail.
        View root = inflater.inflate(R.layout.item_home_poster_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The explicit FrameLayout type argument fixes T for the first find. That makes the
        // arguments match the poster-card constructor rather than the report one.
        return new ReportViewBinding((LinearLayout) root,
                ReportViewBinding.<FrameLayout>find(root, R.id.home_poster_card), find(root, R.id.home_poster_image),
                find(root, R.id.home_poster_rating), find(root, R.id.home_poster_type),
                find(root, R.id.home_poster_status), find(root, R.id.home_poster_label),
                find(root, R.id.home_poster_episode), find(root, R.id.home_poster_title),
                find(root, R.id.home_poster_subtitle));
    }

    /**
     * Returns the child with this id, or throws NullPointerException naming the id's resource
     * name.
     */
    private static <T extends View> T find(View root, int id) {
        T view = ViewBindings.findChildViewById(root, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        }
        return view;
    }
}
