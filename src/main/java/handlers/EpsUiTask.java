/*
 * The task runs on the UI thread to fill and wire the season spinner. Each pick starts a
 * background thread that fetches and parses that season's page, then posts the episodes back to
 * the UI thread. There, only the newest load may replace activity.loadedItems, after which h_2 is
 * run with 26.
 */
package handlers;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.activity.h_2;

import com.garvenix.orgss.Server_HB.Activity.Episeod_Activity_HB;

import hc.SiteHttp;
import hc.SitePages;

import java.util.List;

/**
 * Shows Episeod_Activity_HB's season picker: the seasons found, with the one picked last time for
 * this title selected. Picking a season remembers it (in "SpinnerPrefs", under the title's
 * detailUrl) and lists that season's episodes, read from the season's page.
 */
public final class EpsUiTask implements Runnable {
    public final Episeod_Activity_HB activity;
    /**
     * seasons, urls and images are parallel lists indexed by spinner position: position p shows
     * seasons[p] and loads urls[p] with images[p].
     */
    public final List seasons;
    public final int selected;
    public final SharedPreferences prefs;
    public final List<String> urls;
    public final List<String> images;
    /**
     * Counts the loads started. It is bumped in load and compared inside runOnUiThread, which lets
     * a newer pick outdate an older one still in flight.
     */
    private int loads;

    public EpsUiTask(Episeod_Activity_HB activity, List seasons, int selected, SharedPreferences prefs, List urls, List images) {
        this.activity = activity;
        this.seasons = seasons;
        this.selected = selected;
        this.prefs = prefs;
        this.urls = urls;
        this.images = images;
    }

    @Override
    public void run() {
        activity.episodeSpinner.setVisibility(View.VISIBLE);
        activity.episodeSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, seasons));
        activity.episodeSpinner.setSelection(selected);
        activity.episodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String url = urls.get(position);
                prefs.edit().putString(activity.detailUrlExtra, url).apply();
                load(url, images.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public final void load(String url, String image) {
        activity.progressView.setVisibility(View.VISIBLE);
        // If season 1 and then season 2 are picked, the first load gets 1 and the second gets 2.
        // When the first answer arrives, loads is already 2, so that answer is dropped.
        final int load = ++loads;
        new Thread(() -> {
            List episodes;
            boolean failed = false;
            try {
                episodes = SitePages.episodes(SiteHttp.get(url, null), url, activity.showTitle, image, null);
            } catch (Exception e) {
                episodes = java.util.Collections.emptyList();
                failed = true;
            }
            // These are copied into effectively final locals because the UI lambda can capture
            // only those.
            List found = episodes;
            boolean loadFailed = failed;
            activity.runOnUiThread(() -> {
                if (load != loads) {
                    return;
                }
                // The list is cleared and refilled in place rather than replaced, so whatever
                // holds activity.loadedItems sees the new episodes.
                activity.loadedItems.clear();
                activity.loadedItems.addAll(found);
                new h_2(activity, 26).run();
                if (loadFailed) {
                    Toast.makeText(activity, "Could not load episodes", Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }
}
