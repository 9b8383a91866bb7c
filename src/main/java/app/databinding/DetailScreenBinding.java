/*
 * Binds a detail screen's views into one object of final fields. bind looks up a fixed run of
 * child ids one at a time, keeps each view it finds, and throws a NullPointerException naming the
 * first missing one; on success it hands every kept view to the first constructor. A second
 * constructor takes a wider mix of widget types and fills the same fields. That is why many fields
 * are typed only as View, and why code that reads them must check the runtime type before calling
 * widget-specific methods.
 */
package app.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.imageview.ShapeableImageView;
import com.garvenix.orgs.R;
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;

public final class DetailScreenBinding {
    /**
     * In bind this is the passed view itself cast to LinearLayout, not a looked-up child.
     */
    public final LinearLayout root;

    /**
     * bind puts a TextView here while the second constructor puts an ImageView, so only View
     * methods are certain to apply.
     */
    public final View topDivider;

    public final View middleDivider;

    public final ImageView backdrop;

    public final View keyDivider;

    public final View infoDivider;

    /**
     * castLayout, episodesLayout and seasonsLayout receive a LinearLayout from both constructors.
     */
    public final LinearLayout castLayout;

    /**
     * title, year, genre, rating and duration receive a TextView from both constructors, so these
     * fields can keep the narrower type.
     */
    public final TextView title;

    public final TextView year;

    public final LinearLayout episodesLayout;

    public final View reviewDivider;

    /**
     * A ShapeableImageView from bind, an EditText from the second constructor.
     */
    public final View overlay;

    /**
     * A TextView from bind, a ProgressBar from the second constructor.
     */
    public final View spacer;

    public final TextView genre;

    public final View trailerDivider;

    public final View episodesDivider;

    public final View seasonsDivider;

    public final View footerDivider;

    public final View bottomDivider;

    public final LinearLayout seasonsLayout;

    public final TextView rating;

    /**
     * A ShapeableImageView from bind, a LinearLayout from the second constructor.
     */
    public final View poster;

    public final TextView duration;

    /**
     * A TextView from bind, a ScrollView from the second constructor.
     */
    public final View shadow;

    /**
     * A TextView from bind, a LinearLayout from the second constructor.
     */
    public final View synopsis;

    /**
     * The two-comment preview (bindCommentsPreview): count, the two rows, the empty text and each
     * row's initials, avatar, name, date, text and like counts. bind fills them where the screen has
     * them; the second row's date, text and dislikes are synopsis, year and rating.
     */
    public TextView divider2;
    public View playlistHeader;
    public View watchlistEmpty;
    public View playlistTitle;
    public TextView seasonSpacer;
    public ImageView mediaCard;
    public TextView seasonsTitle;
    public TextView play;
    public TextView divider6;
    public TextView total;
    public TextView divider4;
    public TextView playlistSpacer;
    public ImageView movieCard;
    public TextView playlistsTitle;
    public TextView runtime;

    /**
     * This is the constructor bind calls. Its parameter order follows the lookup order in bind
     * rather than the field order, and each argument is stored unchanged.
     */
    public DetailScreenBinding(LinearLayout root, TextView title, ShapeableImageView poster, TextView year,
            TextView genre, TextView rating, TextView duration, LinearLayout castLayout, TextView synopsis,
            TextView topDivider, TextView middleDivider, ShapeableImageView backdrop, TextView keyDivider,
            TextView infoDivider, TextView reviewDivider, TextView trailerDivider, LinearLayout episodesLayout,
            TextView episodesDivider, TextView seasonsDivider, TextView footerDivider, TextView bottomDivider,
            ShapeableImageView overlay, LinearLayout seasonsLayout, TextView spacer, TextView shadow) {
        this.root = root;
        this.title = title;
        this.poster = poster;
        this.year = year;
        this.genre = genre;
        this.rating = rating;
        this.duration = duration;
        this.castLayout = castLayout;
        this.synopsis = synopsis;
        this.topDivider = topDivider;
        this.middleDivider = middleDivider;
        this.backdrop = backdrop;
        this.keyDivider = keyDivider;
        this.infoDivider = infoDivider;
        this.reviewDivider = reviewDivider;
        this.trailerDivider = trailerDivider;
        this.episodesLayout = episodesLayout;
        this.episodesDivider = episodesDivider;
        this.seasonsDivider = seasonsDivider;
        this.footerDivider = footerDivider;
        this.bottomDivider = bottomDivider;
        this.overlay = overlay;
        this.seasonsLayout = seasonsLayout;
        this.spacer = spacer;
        this.shadow = shadow;
    }

    // Fills the comment preview's views from the bound screen.
    private static DetailScreenBinding bindCommentPreview(DetailScreenBinding b, View view) {
        b.divider2 = view.findViewById(R.id.comments_count);
        b.playlistHeader = view.findViewById(R.id.comment_row_1);
        b.watchlistEmpty = view.findViewById(R.id.comment_row_2);
        b.playlistTitle = view.findViewById(R.id.comments_empty);
        b.seasonSpacer = view.findViewById(R.id.comment_1_initials);
        b.mediaCard = view.findViewById(R.id.comment_1_avatar);
        b.seasonsTitle = view.findViewById(R.id.comment_1_name);
        b.play = view.findViewById(R.id.comment_1_date);
        b.divider6 = view.findViewById(R.id.comment_1_text);
        b.total = view.findViewById(R.id.comment_1_likes);
        b.divider4 = view.findViewById(R.id.comment_1_dislikes);
        b.playlistSpacer = view.findViewById(R.id.comment_2_initials);
        b.movieCard = view.findViewById(R.id.comment_2_avatar);
        b.playlistsTitle = view.findViewById(R.id.comment_2_name);
        b.runtime = view.findViewById(R.id.comment_2_likes);
        return b;
    }

    // Looks up every required child; the first one missing is reported by its resource name.
    public static DetailScreenBinding bind(View view) {
        // The cast runs before any lookup, so a root that is not a LinearLayout fails here with
        // ClassCastException and never reaches the missing-view error.
        LinearLayout root = (LinearLayout) view;
        // missingId is always set to the id about to be looked up. When that lookup is null and
        // control falls out of the nesting, it names exactly that child. For example, if title is
        // found but the poster lookup returns null, missingId is still 2131362269 and the message
        // reports that id's resource name.
        int missingId = 2131362268;
        // Every result is cast to the widget type its field expects, so a non-null result of
        // another class throws ClassCastException on the spot instead of being reported as
        // missing.
        TextView title = view.findViewById(R.id.detail_screen_binding_title);
        // Only a non-null result goes one level deeper; a null skips every later lookup and lands
        // on the throw after the nesting.
        if (title != null) {
            missingId = 2131362269;
            ShapeableImageView poster = view.findViewById(R.id.poster);
            if (poster != null) {
                missingId = 2131362270;
                TextView year = view.findViewById(R.id.year);
                if (year != null) {
                    missingId = 2131362271;
                    TextView genre = view.findViewById(R.id.genre);
                    if (genre != null) {
                        missingId = 2131362272;
                        TextView rating = view.findViewById(R.id.rating);
                        if (rating != null) {
                            missingId = 2131362273;
                            TextView duration = view.findViewById(R.id.duration);
                            if (duration != null) {
                                missingId = 2131362274;
                                LinearLayout castLayout = view.findViewById(R.id.cast_layout);
                                if (castLayout != null) {
                                    missingId = 2131362275;
                                    TextView synopsis = view.findViewById(R.id.synopsis);
                                    if (synopsis != null) {
                                        missingId = 2131362276;
                                        TextView topDivider = view.findViewById(R.id.top_divider);
                                        if (topDivider != null) {
                                            missingId = 2131362277;
                                            TextView middleDivider = view.findViewById(R.id.middle_divider);
                                            if (middleDivider != null) {
                                                missingId = 2131362278;
                                                // The ids run in steps of one from 2131362268 to
                                                // 2131362293, one per child in lookup order, so
                                                // inserting a child means keeping the id and the
                                                // missingId assignment in step.
                                                ShapeableImageView backdrop = view.findViewById(R.id.backdrop);
                                                if (backdrop != null) {
                                                    missingId = 2131362279;
                                                    TextView keyDivider = view.findViewById(R.id.key_divider);
                                                    if (keyDivider != null) {
                                                        missingId = 2131362280;
                                                        TextView infoDivider = view.findViewById(R.id.info_divider);
                                                        if (infoDivider != null) {
                                                            missingId = 2131362281;
                                                            TextView reviewDivider = view.findViewById(R.id.review_divider);
                                                            if (reviewDivider != null) {
                                                                missingId = 2131362282;
                                                                TextView trailerDivider = view.findViewById(R.id.trailer_divider);
                                                                if (trailerDivider != null) {
                                                                    missingId = 2131362283;
                                                                    LinearLayout episodesLayout = view.findViewById(R.id.episodes_layout);
                                                                    if (episodesLayout != null) {
                                                                        missingId = 2131362284;
                                                                        TextView episodesDivider = view.findViewById(R.id.episodes_divider);
                                                                        if (episodesDivider != null) {
                                                                            missingId = 2131362285;
                                                                            TextView seasonsDivider = view.findViewById(R.id.seasons_divider);
                                                                            if (seasonsDivider != null) {
                                                                                missingId = 2131362286;
                                                                                TextView footerDivider = view.findViewById(R.id.footer_divider);
                                                                                if (footerDivider != null) {
                                                                                    missingId = 2131362287;
                                                                                    TextView bottomDivider = view.findViewById(R.id.bottom_divider);
                                                                                    if (bottomDivider != null) {
                                                                                        missingId = 2131362288;
                                                                                        ShapeableImageView overlay = view.findViewById(R.id.overlay);
                                                                                        if (overlay != null) {
                                                                                            missingId = 2131362289;
                                                                                            LinearLayout seasonsLayout = view.findViewById(R.id.seasons_layout);
                                                                                            if (seasonsLayout != null) {
                                                                                                // The last LinearLayout; the five remaining ids are
                                                                                                // all looked up as TextView.
                                                                                                missingId = 2131362290;
                                                                                                // Required but not kept in the binding.
                                                                                                if ((TextView) view.findViewById(R.id.detail_screen_binding) != null) {
                                                                                                // missingId moves on only after the unkept check
                                                                                                // passes, so an absent 2131362290 is still reported
                                                                                                // under its own name.
                                                                                                missingId = 2131362291;
                                                                                                TextView spacer = view.findViewById(R.id.spacer);
                                                                                                if (spacer != null) {
                                                                                                missingId = 2131362292;
                                                                                                TextView shadow = view.findViewById(R.id.shadow);
                                                                                                if (shadow != null) {
                                                                                                // As at 2131362290, this last id must be present
                                                                                                // even though no field receives it.
                                                                                                missingId = 2131362293;
                                                                                                // Required but not kept in the binding.
                                                                                                if ((TextView) view.findViewById(R.id.detail_screen_binding_2) != null) {
                                                                                                // Reached only when all 26 ids, 2131362268 through
                                                                                                // 2131362293, returned non-null, including the two
                                                                                                // that are checked but dropped.
                                                                                                return bindCommentPreview(new DetailScreenBinding(root, title, poster, year,
                                                                                                        genre, rating, duration, castLayout, synopsis,
                                                                                                        topDivider, middleDivider, backdrop, keyDivider,
                                                                                                        infoDivider, reviewDivider, trailerDivider,
                                                                                                        episodesLayout, episodesDivider, seasonsDivider,
                                                                                                        footerDivider, bottomDivider, overlay, seasonsLayout,
                                                                                                        spacer, shadow), view);
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The resource name is looked up only on the failure path. If missingId has no resource
        // entry, getResourceName throws Resources.NotFoundException, and that replaces the
        // NullPointerException below.
        String resourceName = view.getResources().getResourceName(missingId);
        // The message is the fixed prefix followed by the resource's full name, so it identifies
        // the missing child without any numeric id.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    // The icon, list and hint views are accepted but not stored.
    public DetailScreenBinding(LinearLayout root, ImageView topDivider, ImageView middleDivider, ImageView backdrop,
            ImageView keyDivider, ImageView infoDivider, LinearLayout castLayout, TextView title, ImageView iconView,
            TextView year, LinearLayout episodesLayout, ImageView reviewDivider, EditText overlay,
            FocusSafeRecyclerView listView, ProgressBar spacer, TextView genre, ImageView trailerDivider,
            ImageView episodesDivider, ImageView seasonsDivider, ImageView footerDivider, ImageView bottomDivider,
            LinearLayout seasonsLayout, TextView rating, LinearLayout poster, TextView hintText, TextView duration,
            ScrollView shadow, LinearLayout synopsis) {
        // bind never calls this constructor. It writes ImageView, EditText, ProgressBar,
        // ScrollView and LinearLayout arguments into the View-typed fields, and the parameter
        // names do not describe the widgets passed in (topDivider is an ImageView here, for
        // example).
        this.root = root;
        this.topDivider = topDivider;
        this.middleDivider = middleDivider;
        this.backdrop = backdrop;
        this.keyDivider = keyDivider;
        this.infoDivider = infoDivider;
        this.castLayout = castLayout;
        this.title = title;
        this.year = year;
        this.episodesLayout = episodesLayout;
        this.reviewDivider = reviewDivider;
        // An EditText argument goes into the same field that bind fills with a ShapeableImageView.
        this.overlay = overlay;
        this.spacer = spacer;
        this.genre = genre;
        this.trailerDivider = trailerDivider;
        this.episodesDivider = episodesDivider;
        this.seasonsDivider = seasonsDivider;
        this.footerDivider = footerDivider;
        this.bottomDivider = bottomDivider;
        this.seasonsLayout = seasonsLayout;
        this.rating = rating;
        this.poster = poster;
        this.duration = duration;
        // A ScrollView argument goes into the field that bind fills with a TextView.
        this.shadow = shadow;
        this.synopsis = synopsis;
    }
}
