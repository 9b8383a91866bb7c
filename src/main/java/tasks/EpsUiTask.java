package tasks;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.garvenix.orgss.Server_PO.Activity.Episeod_Activity_PO;

import java.util.List;

/**
 * Shows Episeod_Activity_PO's season picker (kind 2): the seasons read, with the one picked last
 * time for this title selected. Picking a season remembers its id (in "SpinnerPrefs", under the
 * title's detailUrl) and asks for the first page of its episodes, with the season's poster. With
 * no seasons the "none" text shows.
 */
public final class EpsUiTask implements Runnable {
    public final Episeod_Activity_PO activity;
    public final List seasons;
    public final int selected;
    public final List<String> ids;
    public final List<String> thumbs;
    public final SharedPreferences prefs;
    public final int kind;

    public EpsUiTask(Episeod_Activity_PO activity, List seasons, int selected, List<String> ids, List<String> thumbs,
                     SharedPreferences prefs, int kind) {
        this.activity = activity;
        this.seasons = seasons;
        this.selected = selected;
        this.ids = ids;
        this.thumbs = thumbs;
        this.prefs = prefs;
        this.kind = kind;
    }

    @Override
    public void run() {
        Episeod_Activity_PO a = activity;
        if (seasons.isEmpty()) {
            a.notFoundText.setVisibility(View.VISIBLE);
            return;
        }
        a.spinnerEps.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, seasons));
        a.spinnerEps.setSelection(selected);
        a.spinnerEps.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                prefs.edit().putString(a.detailUrl, ids.get(position)).apply();
                a.fetchEpisodePage(a, 1, ids.get(position), thumbs.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
