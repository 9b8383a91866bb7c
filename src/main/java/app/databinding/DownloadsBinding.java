/*
 * The downloads screen's views (layout account), bound by hand in DownloadsFragment.onViewCreated
 * in the order of the constructor's arguments.
 */
package app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import com.garvenix.orgs.R;
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;

/**
 * All twenty-four constructor views arrive already looked up; only the five extra views at the end
 * are found here with findViewById, which returns null rather than throwing when an id is absent,
 * so those five fields can be null.
 */
public final class DownloadsBinding {
    public final LinearLayout root;
    public final FrameLayout adContainer;
    public final TextView actionButton;
    public final ImageView selectAllIcon;
    public final ImageView backIcon;
    public final TextView toggleSelectLabel;
    public final TextView clearLabel;
    public final TextView headerLabel;
    public final TextView countLabel;
    public final ScrollView scrollView;
    public final FocusSafeRecyclerView recyclerView;
    public final LinearLayout loadingContainer;
    public final ProgressBar progressBar;
    public final TextView statusLabel;
    public final TextView statusDetailLabel;
    /**
     * The indicators, containers and labels form parallel triples for all, movies and episodes;
     * the constructor keeps them exactly as passed, so the caller's argument order decides which
     * tab each belongs to.
     */
    public final View tabAllIndicator;
    public final View tabMoviesIndicator;
    public final View tabEpisodesIndicator;
    public final LinearLayout tabAll;
    public final TextView tabAllLabel;
    public final LinearLayout tabMovies;
    public final TextView tabMoviesLabel;
    public final LinearLayout tabEpisodes;
    public final TextView tabEpisodesLabel;
    // The header's buttons and the selection bar (DownloadActionListener), looked up
    // here: onViewCreated binds the rest.
    public final ImageView downloadSettingsButton;
    public final ImageView selectModeButton;
    public final ImageView storageButton;
    public final ImageView homeButton;
    public final LinearLayout selectionBar;

    /**
     * Arguments match only by position, and several neighbours share a type (four TextViews from
     * toggleSelectLabel to countLabel, three indicator Views), so a swapped pair still compiles;
     * the caller must follow this order.
     */
    public DownloadsBinding(
            LinearLayout root,
            FrameLayout adContainer,
            TextView actionButton,
            ImageView selectAllIcon,
            ImageView backIcon,
            TextView toggleSelectLabel,
            TextView clearLabel,
            TextView headerLabel,
            TextView countLabel,
            ScrollView scrollView,
            FocusSafeRecyclerView recyclerView,
            LinearLayout loadingContainer,
            ProgressBar progressBar,
            TextView statusLabel,
            TextView statusDetailLabel,
            View tabAllIndicator,
            View tabMoviesIndicator,
            View tabEpisodesIndicator,
            LinearLayout tabAll,
            TextView tabAllLabel,
            LinearLayout tabMovies,
            TextView tabMoviesLabel,
            LinearLayout tabEpisodes,
            TextView tabEpisodesLabel) {
        this.root = root;
        this.adContainer = adContainer;
        this.actionButton = actionButton;
        this.selectAllIcon = selectAllIcon;
        this.backIcon = backIcon;
        this.toggleSelectLabel = toggleSelectLabel;
        this.clearLabel = clearLabel;
        this.headerLabel = headerLabel;
        this.countLabel = countLabel;
        this.scrollView = scrollView;
        this.recyclerView = recyclerView;
        this.loadingContainer = loadingContainer;
        this.progressBar = progressBar;
        this.statusLabel = statusLabel;
        this.statusDetailLabel = statusDetailLabel;
        this.tabAllIndicator = tabAllIndicator;
        this.tabMoviesIndicator = tabMoviesIndicator;
        this.tabEpisodesIndicator = tabEpisodesIndicator;
        this.tabAll = tabAll;
        this.tabAllLabel = tabAllLabel;
        this.tabMovies = tabMovies;
        this.tabMoviesLabel = tabMoviesLabel;
        this.tabEpisodes = tabEpisodes;
        this.tabEpisodesLabel = tabEpisodesLabel;
        // Looked up after the passed-in fields are set; findViewById searches root and all its
        // descendants, so these ids may sit anywhere in the layout.
        this.downloadSettingsButton = root.findViewById(R.id.download_settings_button);
        this.selectModeButton = root.findViewById(R.id.select_mode_button);
        this.storageButton = root.findViewById(R.id.storage_button);
        this.homeButton = root.findViewById(R.id.home_button);
        // findViewById's generic return is assigned straight to LinearLayout, so a view of another
        // class under selection_bar fails here with ClassCastException.
        this.selectionBar = root.findViewById(R.id.selection_bar);
    }
}
