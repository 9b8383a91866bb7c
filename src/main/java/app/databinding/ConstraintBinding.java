/*
 * One binding class for several layouts: the filter dialog (layout constraint), the home search's
 * top result row, the home slide card, the trailer ad dialog, the reports screen, the player's
 * audio/subtitle sheet, and the poster card that inflate() makes (layout item_poster_card). Each
 * constructor fills the fields of its own layout and leaves the others null. The paired names
 * (rootOrTitle, titleOrRating, ...) hold one role in the top result row and another in the poster
 * card, as the home adapter reads them.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBindings;

import com.garvenix.orgs.R;
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;
import com.google.android.material.imageview.ShapeableImageView;

/**
 * Holds no layout of its own: which fields are non-null depends on the constructor that built the
 * instance, so a caller may read only the fields of the layout it bound; reading sizeBar on a
 * poster card, for example, gives null.
 */
public final class ConstraintBinding {
  /**
   * The one field every constructor sets; it is typed ViewGroup because the roots differ between
   * LinearLayout, FrameLayout and ConstraintLayout.
   */
  public final ViewGroup root;

  // Filter dialog.
  public ImageView closeButton;
  public TextView applyButton;
  public FocusSafeRecyclerView recycler;
  /**
   * Alias shared by two layouts: the filter constructor points it at recycler and the reports
   * constructor at reportList, so code reading recyclerView gets the main list of either one.
   */
  public FocusSafeRecyclerView recyclerView;
  public EditText searchInput;
  public TextView emptyLabel;
  public TextView titleText;
  public TextView selectionLabel;

  // Top result row (linearRoot) and poster card (constraintRoot).
  public LinearLayout linearRoot;
  public ConstraintLayout constraintRoot;
  /**
   * Each paired field is set by two constructors: the top-result constructor stores the first role
   * and the poster-card constructor the second. For example, rootOrTitle is the row's LinearLayout
   * in one and the title TextView in the other, which is why these fields are typed View and need
   * a cast before use.
   */
  public View rootOrTitle;
  public View moreOrRoot;
  public View titleOrRating;
  public View subtitleOrLabel;
  public View ratingOrType;
  public View yearOrSubtitle;
  public View typeOrStatus;
  public ShapeableImageView poster;
  public ShapeableImageView posterImage;
  public TextView title;
  public TextView subtitle;
  public TextView rating;
  public TextView label;
  public TextView posterType;
  public TextView airingStatus;

  // Slide card.
  public ShapeableImageView image;
  public ImageView moviePoster;
  public LinearLayout movieRating;
  public ImageView movieStar;
  public TextView movieInfo;
  public TextView movieDetail;

  // Trailer ad dialog.
  public ImageView closeIcon;
  public TextView actionButton;
  public ProgressBar playerLoading;
  public PlayerView playerView;
  /**
   * Typed View because the trailer constructor stores a ProgressBar here, while the progress-row
   * constructor stores its plain progress view, so calling ProgressBar methods needs a cast.
   */
  public View progressBar;
  public TextView skipButton;
  public ImageView volumeIcon;
  public WebView trailerWebView;

  // Reports screen.
  public ImageView leadingIcon;
  public TextView headerAction;
  public ImageView trailingIcon;
  public TextView retryButton;
  public FocusSafeRecyclerView filterList;
  public LinearLayout emptyState;
  public TextView emptyText;
  public FocusSafeRecyclerView reportList;

  // Audio and subtitle sheet.
  public FocusSafeRecyclerView audioList;
  public TextView pickSubtitleText;
  public LinearLayout topRow;
  public LinearLayout languageGroup;
  public TextView firstText;
  public TextView secondText;
  public TextView thirdText;
  public TextView fourthText;
  public TextView fifthText;
  public TextView sixthText;
  public LinearLayout bottomRow;
  public LinearLayout serverGroup;
  public SeekBar sizeBar;
  public FocusSafeRecyclerView subtitleList;
  public NestedScrollView scrollView;

  /**
   * Filter dialog constructor; the ImageButton fits the ImageView field closeButton, and recycler
   * is stored twice, under its own name and under recyclerView.
   */
  public ConstraintBinding(LinearLayout root, ImageButton closeButton, TextView applyButton,
      FocusSafeRecyclerView recycler, EditText searchInput, TextView emptyLabel, TextView titleText,
      TextView selectionLabel) {
    this.root = root;
    this.closeButton = closeButton;
    this.applyButton = applyButton;
    this.recycler = recycler;
    this.recyclerView = recycler;
    this.searchInput = searchInput;
    this.emptyLabel = emptyLabel;
    // The search box's watcher (ProfileTextWatcher 2) shows and hides it as emptyText.
    this.emptyText = emptyLabel;
    this.titleText = titleText;
    this.selectionLabel = selectionLabel;
  }

  /**
   * Top-result row constructor: the root doubles as rootOrTitle, and every other view goes into
   * the first role of its paired field, so the plain title, rating and subtitle fields stay null.
   */
  public ConstraintBinding(LinearLayout root, TextView typeLabel, ImageView moreButton,
      ShapeableImageView posterImage, TextView ratingText, TextView subtitleText,
      TextView titleText, TextView yearText) {
    this.root = root;
    this.linearRoot = root;
    this.rootOrTitle = root;
    this.typeOrStatus = typeLabel;
    this.moreOrRoot = moreButton;
    this.poster = posterImage;
    this.ratingOrType = ratingText;
    this.subtitleOrLabel = subtitleText;
    this.titleOrRating = titleText;
    this.yearOrSubtitle = yearText;
  }

  /**
   * Slide card constructor; title is the only field it shares with the trailer and poster-card
   * constructors, and all the others it sets are its own.
   */
  public ConstraintBinding(FrameLayout root, ImageView moviePoster, LinearLayout movieRating,
      ImageView movieStar, TextView movieInfo, ShapeableImageView image, TextView title,
      TextView movieDetail) {
    this.root = root;
    this.moviePoster = moviePoster;
    this.movieRating = movieRating;
    this.movieStar = movieStar;
    this.movieInfo = movieInfo;
    this.image = image;
    this.title = title;
    this.movieDetail = movieDetail;
  }

  /**
   * Trailer ad dialog constructor, with ten parameters; the second ProgressBar goes into the
   * View-typed progressBar field.
   */
  public ConstraintBinding(FrameLayout root, TextView title, ImageView closeIcon,
      TextView actionButton, ProgressBar playerLoading, PlayerView playerView,
      ProgressBar progressBar, TextView skipButton, ImageView volumeIcon, WebView trailerWebView) {
    this.root = root;
    this.title = title;
    this.closeIcon = closeIcon;
    this.actionButton = actionButton;
    this.playerLoading = playerLoading;
    this.playerView = playerView;
    this.progressBar = progressBar;
    this.skipButton = skipButton;
    this.volumeIcon = volumeIcon;
    this.trailerWebView = trailerWebView;
  }

  /**
   * Reports screen constructor; emptyText here is the reports layout's own empty label, the same
   * field the filter dialog fills with its emptyLabel.
   */
  public ConstraintBinding(LinearLayout root, ImageView leadingIcon, TextView headerAction,
      ImageView trailingIcon, TextView retryButton, FocusSafeRecyclerView filterList,
      LinearLayout emptyState, TextView emptyText, FocusSafeRecyclerView reportList) {
    this.root = root;
    this.leadingIcon = leadingIcon;
    this.headerAction = headerAction;
    this.trailingIcon = trailingIcon;
    this.retryButton = retryButton;
    this.filterList = filterList;
    this.emptyState = emptyState;
    this.emptyText = emptyText;
    this.reportList = reportList;
    // The reports loader (ReportsLoadCoroutine) reads the list under this name.
    this.recyclerView = reportList;
  }

  /**
   * Audio and subtitle sheet constructor with seventeen parameters, including six TextViews in a
   * row and several adjacent LinearLayouts, so swapped arguments still compile and the caller's
   * order must match the declaration exactly.
   */
  public ConstraintBinding(LinearLayout root, FocusSafeRecyclerView audioList,
      TextView pickSubtitleText, ImageView closeButton, LinearLayout topRow,
      LinearLayout languageGroup, TextView firstText, TextView secondText, TextView thirdText,
      TextView fourthText, TextView fifthText, TextView sixthText, LinearLayout bottomRow,
      LinearLayout serverGroup, SeekBar sizeBar, FocusSafeRecyclerView subtitleList,
      NestedScrollView scrollView) {
    this.root = root;
    this.audioList = audioList;
    this.pickSubtitleText = pickSubtitleText;
    this.closeButton = closeButton;
    this.topRow = topRow;
    this.languageGroup = languageGroup;
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
    this.fourthText = fourthText;
    this.fifthText = fifthText;
    this.sixthText = sixthText;
    this.bottomRow = bottomRow;
    this.serverGroup = serverGroup;
    this.sizeBar = sizeBar;
    this.subtitleList = subtitleList;
    this.scrollView = scrollView;
  }

  /** The poster card: the same views serve the poster grid's names and the home adapter's. */
  private ConstraintBinding(ConstraintLayout root, ShapeableImageView posterImage, TextView title,
      TextView subtitle, TextView rating, TextView label, TextView posterType,
      TextView airingStatus) {
    this.root = root;
    this.constraintRoot = root;
    // The card root fills moreOrRoot, the second role of the top row's more button, so a click
    // listener set on moreOrRoot covers the whole card.
    this.moreOrRoot = root;
    this.posterImage = posterImage;
    this.poster = posterImage;
    this.title = title;
    // The second roles are shifted one place from the top-result row: the title goes into
    // rootOrTitle, the rating into titleOrRating, the label into subtitleOrLabel, the type into
    // ratingOrType and the status into typeOrStatus.
    this.rootOrTitle = title;
    this.subtitle = subtitle;
    this.yearOrSubtitle = subtitle;
    this.rating = rating;
    this.titleOrRating = rating;
    this.label = label;
    this.subtitleOrLabel = label;
    this.posterType = posterType;
    this.ratingOrType = posterType;
    this.airingStatus = airingStatus;
    this.typeOrStatus = airingStatus;
  }

  // Library progress row (item_progress, ProgressAdapter): the background shows while selecting,
  // the progress view's width follows the watched fraction (ConstraintTaskRunner kind 26).
  public ConstraintLayout rootLayout;
  /**
   * Set only by the progress-row constructor, which stores its background view in castButton, its
   * subtitle TextView in yearText, its check in checkMark and its poster frame in playButton.
   */
  public View castButton;
  public TextView yearText;
  public ImageView checkMark;
  public View playButton;

  /**
   * Progress-row constructor; it also fills poster, posterImage, progressBar and titleText, which
   * other layouts use, so code shared with the poster card can reach the image through poster.
   */
  public ConstraintBinding(ConstraintLayout root, View background, ShapeableImageView poster,
      View progress, TextView subtitle, ImageView check, TextView title, FrameLayout posterFrame) {
    this.root = root;
    this.constraintRoot = root;
    this.rootLayout = root;
    this.castButton = background;
    this.posterImage = poster;
    this.poster = poster;
    this.progressBar = progress;
    this.yearText = subtitle;
    this.checkMark = check;
    this.titleText = title;
    this.playButton = posterFrame;
  }

  /**
   * Always builds a poster card, the only layout this class inflates itself; parent is passed so
   * layout params are generated from the card root's attributes, but the view is not attached.
   */
  public static ConstraintBinding inflate(LayoutInflater inflater, ViewGroup parent) {
    View root = inflater.inflate(R.layout.item_poster_card, parent, false);
    // The TextView cast on the last argument leaves only the poster-card constructor applicable:
    // the progress-row constructor also takes a ConstraintLayout and seven more views, but wants a
    // FrameLayout last.
    return new ConstraintBinding((ConstraintLayout) root,
        find(root, R.id.poster_card_image), find(root, R.id.poster_card_title),
        find(root, R.id.poster_card_subtitle), find(root, R.id.poster_card_rating),
        find(root, R.id.poster_card_label), find(root, R.id.poster_card_type),
        (TextView) find(root, R.id.poster_card_status));
  }

  /**
   * T is inferred from the constructor parameter each call feeds; an absent id throws
   * NullPointerException naming the resource.
   */
  private static <T extends View> T find(View root, int id) {
    T view = ViewBindings.findChildViewById(root, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
    return view;
  }
}
