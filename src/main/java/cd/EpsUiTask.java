/*
 * Fills Episeod_Activity_FS's season spinner on the main thread and ties each pick to loading that
 * season's episodes. load fetches and parses the season page on a background thread, then posts
 * the result back to the main thread. A counter shared by all loads lets only the newest load
 * apply its result. The found episodes replace activity.episodes and ShowListTask redraws the
 * list.
 */
package cd;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.garvenix.orgss.Server_FS.Activity.Episeod_Activity_FS;

import hc.SiteHttp;
import hc.SitePages;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import tasks.ShowListTask;

/**
 * Shows Episeod_Activity_FS's season picker: the seasons found, with the one picked last time for
 * this title selected. Picking a season remembers it (in "SpinnerPrefs", under the title's
 * detailUrl) and lists that season's episodes, read from the season's page, with its poster.
 */
public final class EpsUiTask implements Runnable {
    public final Episeod_Activity_FS activity;
    /**
     * seasons, urls and images are indexed by the same spinner position, so the three lists must
     * stay in step.
     */
    public final List seasons;
    public final int selected;
    public final List<String> urls;
    public final List<String> images;
    public final SharedPreferences prefs;
    public final int type;
    /**
     * Numbers each load: if season A gets 1 and season B gets 2, and A's page arrives after B's,
     * then 1 != 2 and A's result is dropped.
     */
    private final AtomicInteger loads = new AtomicInteger();

    public EpsUiTask(Episeod_Activity_FS activity, List seasons, int selected, List<String> urls, List<String> images, SharedPreferences prefs, int type) {
        this.activity = activity;
        this.seasons = seasons;
        this.selected = selected;
        this.urls = urls;
        this.images = images;
        this.prefs = prefs;
        this.type = type;
    }

    @Override
    public void run() {
        activity.seasonSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, seasons));
        activity.seasonSpinner.setSelection(selected);
        activity.seasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String url = urls.get(position);
                // The season's page URL is stored under the title's detailUrl and replaces any
                // earlier pick for that title.
                prefs.edit().putString(activity.detailUrl, url).apply();
                load(url, images.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public final void load(String url, String image) {
        activity.progressBar.setVisibility(View.VISIBLE);
        final int load = loads.incrementAndGet();
        new Thread(() -> {
            List episodes;
            boolean failed = false;
            // Any exception, including one from parsing, leaves an empty list and sets failed, so
            // the old episodes are still cleared and a toast follows.
            try {
                episodes = SitePages.episodes(SiteHttp.get(url, null), url, activity.title, image, null);
            } catch (Exception e) {
                episodes = Collections.emptyList();
                failed = true;
            }
            List found = episodes;
            boolean loadFailed = failed;
            activity.runOnUiThread(() -> {
                // Only the newest load updates the screen, so a slow page for an earlier pick
                // cannot overwrite a later one.
                if (load != loads.get()) {
                    return;
                }
                activity.episodes.clear();
                activity.episodes.addAll(found);
                // ShowListTask is run directly because this code is already on the main thread.
                new ShowListTask(activity, type).run();
                if (loadFailed) {
                    Toast.makeText(activity, "Could not load episodes", Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }
}
