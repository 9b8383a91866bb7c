/*
 * It runs on the main thread for two of FS's screens. It picks its branch by the owner's class, so
 * one task type serves both the episode list and the detail view.
 */
package tasks;

import android.app.Activity;
import android.view.View;

import com.garvenix.orgss.Server_FS.Activity.Episeod_Activity_FS;
import com.garvenix.orgss.Server_FS.Activity.Info_Activity_FS;

import hc.SiteScreens;

/**
 * UI steps of FS's screens. Episeod_Activity_FS shows its loaded episodes (or the "none" text);
 * Info_Activity_FS shows the details it was given (story, genre in Arabic, year).
 */
public final class ShowListTask implements Runnable {
    public final Activity owner;
    public final int type;

    public ShowListTask(Activity owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void run() {
        // An episode screen hides its progress bar and builds the list from its episodes, keeping
        // the adapter SiteScreens returns.
        if (owner instanceof Episeod_Activity_FS) {
            Episeod_Activity_FS a = (Episeod_Activity_FS) owner;
            a.progressBar.setVisibility(View.GONE);
            a.episodeAdapter = SiteScreens.showEpisodes(a, a.recyclerView, a.layoutManager, a.episodes);
            return;
        }
        // Any owner that is not an episode screen must be Info_Activity_FS, or this cast throws.
        Info_Activity_FS a = (Info_Activity_FS) owner;
        a.storyLabelText.setText(a.storyText);
        // The genre passes through translateGenre before it is shown; the story and the year are
        // set unchanged.
        a.categoryText.setText(Info_Activity_FS.translateGenre(a.movieGenre));
        a.movieDateText.setText(a.movieYear);
        a.progressAnimation.setVisibility(View.GONE);
        // The detail views are shown together only after their texts are set and the progress
        // animation is hidden.
        for (View v : new View[]{a.storyCard, a.posterImage, a.movieNameText, a.categoryText, a.movieRateText, a.movieDateText,
                a.movieTimeText, a.episodesText, a.storyLabelText, a.nameStoryText, a.episodesLayout, a.backImage, a.favoriteImage, a.menuImage}) {
            v.setVisibility(View.VISIBLE);
        }
    }
}
