package helpers;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.activity.h_2;

import com.garvenix.orgss.Server_PM.Activity.Episeod_Activity_PM;

import hc.SiteHttp;
import hc.SitePages;

import java.util.Collections;
import java.util.List;

/**
 * Shows Episeod_Activity_PM's season picker: the seasons found, with the one picked last time for
 * this title selected. Picking a season remembers it (in "SpinnerPrefs", under the title's
 * detailUrl) and lists that season's episodes, read from the season's page; a title without
 * seasons lists the episodes of its own page.
 */
public final class SeasonListTask implements Runnable {
    public final Episeod_Activity_PM activity;
    public final List seasons;
    public final int selected;
    public final List<String> urls;
    public final SharedPreferences prefs;
    public final int type;
    private int loads;

    public SeasonListTask(Episeod_Activity_PM activity, List seasons, int selected, List<String> urls, SharedPreferences prefs, int type) {
        this.activity = activity;
        this.seasons = seasons;
        this.selected = selected;
        this.urls = urls;
        this.prefs = prefs;
        this.type = type;
    }

    @Override
    public void run() {
        if (seasons.isEmpty()) {
            load(activity.pageUrl);
            return;
        }
        activity.seasonSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, seasons));
        activity.seasonSpinner.setSelection(selected);
        activity.seasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String url = urls.get(position);
                prefs.edit().putString(activity.detailUrl, url).apply();
                load(url);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public final void load(String url) {
        activity.loadingAnimation.setVisibility(View.VISIBLE);
        final int load = ++loads;
        new Thread(() -> {
            List episodes;
            try {
                episodes = SitePages.episodes(SiteHttp.get(url, null), url, activity.title, activity.image, null);
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    activity.loadingAnimation.setVisibility(View.GONE);
                    Toast.makeText(activity, "Could not load episodes", Toast.LENGTH_SHORT).show();
                });
                return;
            }
            List found = episodes;
            activity.runOnUiThread(() -> {
                if (load != loads) {
                    return;
                }
                activity.episodeList.clear();
                activity.episodeList.addAll(found);
                new h_2(activity, type).run();
            });
        }).start();
    }
}
