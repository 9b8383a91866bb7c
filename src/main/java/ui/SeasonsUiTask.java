package ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.garvenix.orgss.Server_SM.Activity.Episeod_Activity_SM;

import hc.SeasonItem;

import java.util.ArrayList;

/**
 * Kind 2: the seasons of Episeod_Activity_SM in its picker, the saved (or first) one chosen and
 * its episodes loaded at once. Picking another season saves it (SpinnerPrefs, under the title's
 * page) and loads its episodes; a season is named to the ajax path by the last part of its link.
 */
public final class SeasonsUiTask implements Runnable {
    public final Episeod_Activity_SM activity;
    public final ArrayList<SeasonItem> seasons;
    public final int selected;
    public final ArrayList<String> urls;
    public final SharedPreferences preferences;
    public final int type;
    private int loaded = -1;

    public SeasonsUiTask(Episeod_Activity_SM activity, ArrayList<SeasonItem> seasons, int selected, ArrayList<String> urls, SharedPreferences preferences, int type) {
        this.activity = activity;
        this.seasons = seasons;
        this.selected = selected;
        this.urls = urls;
        this.preferences = preferences;
        this.type = type;
    }

    /** The last part of a season's link ("…/season/12/" gives "12"). */
    public static String seasonPath(String url) {
        String[] parts = url.replaceAll("/+$", "").split("/");
        return parts[parts.length - 1];
    }

    private void load(int position) {
        if (position == loaded) {
            return;
        }
        loaded = position;
        preferences.edit().putString(activity.seasonUrl, urls.get(position)).apply();
        activity.items.clear();
        Episeod_Activity_SM.loadSeason(activity, seasonPath(urls.get(position)));
    }

    @Override
    public void run() {
        if (seasons.isEmpty()) {
            return;
        }
        ArrayAdapter<SeasonItem> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, seasons);
        activity.episodeSpinner.setAdapter(adapter);
        activity.episodeSpinner.setSelection(selected);
        activity.episodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                load(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        load(selected);
    }
}
