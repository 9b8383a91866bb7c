/*
 * SITES ties each server index to a settings code, a getter for its address in AppData, its list
 * and search screens, and the setting names it forwards. newInstance stores the index in the
 * arguments. show, run on every onResume, reads the index back, clears the rows and rebuilds them
 * from the session settings, so settings that arrive later appear the next time it runs. Every
 * section row and the search row end in open. open layers the extras in a fixed order: mainUrl,
 * then the site's keys, then the JSON entry's own fields, with later values replacing earlier ones
 * of the same name.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;
import com.garvenix.orgss.Server_MO.Activity.MainActivity;
import com.garvenix.orgss.Server_MO.Activity.List_Activity_MO;
import com.garvenix.orgss.Server_MO.Activity.SearchActivity_Mo;
import com.garvenix.orgss.Server_PM.Activity.List_Activity_PM;
import com.garvenix.orgss.Server_PM.Activity.SearchActivity_PM;
import com.garvenix.orgss.Server_CM.Activity.List_Activity_CM;
import com.garvenix.orgss.Server_CM.Activity.SearchActivity_CM;
import com.garvenix.orgss.Server_DS.Activity.List_Activity_DS;
import com.garvenix.orgss.Server_DS.Activity.SearchActivity_DS;
import com.garvenix.orgss.Server_SO.Activity.List_Activity_SO;
import com.garvenix.orgss.Server_SO.Activity.SearchActivity_SO;
import com.garvenix.orgss.Server_YO.Activity.List_Activity_YO;
import com.garvenix.orgss.Server_YO.Activity.SearchActivity_YO;
import com.garvenix.orgss.Server_RO.Activity.List_Activity_RO;
import com.garvenix.orgss.Server_RO.Activity.SearchActivity_RO;
import com.garvenix.orgss.Server_FS.Activity.List_Activity_FS;
import com.garvenix.orgss.Server_FS.Activity.SearchActivity_FS;
import com.garvenix.orgss.Server_SV.Activity.List_Activity_SV;
import com.garvenix.orgss.Server_SV.Activity.SearchActivity_SV;
import com.garvenix.orgss.Server_BO.Activity.List_Activity_BO;
import com.garvenix.orgss.Server_BO.Activity.SearchActivity_BO;
import com.garvenix.orgss.Server_HB.Activity.List_Activity_HB;
import com.garvenix.orgss.Server_HB.Activity.SearchActivity_HB;
import com.garvenix.orgss.Server_PO.Activity.List_Activity_PO;
import com.garvenix.orgss.Server_PO.Activity.SearchActivity_PO;
import com.garvenix.orgss.Server_FO.Activity.List_Activity_FO;
import com.garvenix.orgss.Server_FO.Activity.SearchActivity_FO;
import com.garvenix.orgss.Server_SM.Activity.List_Activity_SM;
import com.garvenix.orgss.Server_SM.Activity.SearchActivity_SM;
import com.garvenix.orgss.Server_MP.Activity.List_Activity_MP;
import com.garvenix.orgss.Server_MP.Activity.SearchActivity_MP;
import com.garvenix.orgss.Server_ZO.Activity.List_Activity_ZO;
import com.garvenix.orgss.Server_ZO.Activity.SearchActivity_ZO;
import com.garvenix.orgss.Server_FH.Activity.List_Activity_FH;
import com.garvenix.orgss.Server_FH.Activity.SearchActivity_FH;
import com.garvenix.orgss.Server_SA.Activity.List_Activity_SA;
import com.garvenix.orgss.Server_SA.Activity.SearchActivity_SA;
import com.garvenix.orgss.Server_JO.Activity.List_Activity_JO;
import com.garvenix.orgss.Server_JO.Activity.SearchActivity_JO;
import com.garvenix.orgss.Server_BN.Activity.List_Activity_BN;
import com.garvenix.orgss.Server_BN.Activity.SearchActivity_BN;

import core.AppConfig;
import core.AppData;

import java.util.Iterator;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A body of the main screen. For a server (0, 4 to 22): the site's sections, each opening the
 * site's list screen, and the site's search. For 1: the search of the server picked last
 * (LAST_FRAGMENT). For 2: the sections of the anime sites. A site's address is its text in the
 * server list (MyApplication.timeTracker), handed on as mainUrl; its own keys are the session
 * settings' values under the same names (MyApplication.sessionHelper); its sections are the
 * settings' array "sections_&lt;site&gt;" and its search the object "search_&lt;site&gt;", whose
 * entries (title, detailUrl and any of the site's keys) are handed on as they stand.
 */
public class ServerFragment extends Fragment {
    /** A site: its server index, settings name, address in the server list, screens and own keys. */
    public static final class Site {
        public final int index;
        public final String code;
        /**
         * The getter is applied to the application's AppData at tap time, so the address is
         * whatever the server list holds when the row is pressed.
         */
        public final Function<AppData, String> address;
        public final Class<?> list, search;
        /**
         * Only names listed here are copied from the settings. Several sites share names such as
         * ip, port or codePath and read the same entry, because the settings are one flat JSON
         * object.
         */
        public final String[] keys;

        Site(int index, String code, Function<AppData, String> address, Class<?> list, Class<?> search, String... keys) {
            this.index = index;
            this.code = code;
            this.address = address;
            this.list = list;
            this.search = search;
            this.keys = keys;
        }
    }

    /**
     * Indices 1, 2 and 3 have no entry, so site() returns null for them; index 2 is handled before
     * any lookup. Each index appears once, so the first match site() finds is the only one.
     */
    public static final Site[] SITES = {
            new Site(0, "mo", d -> d.timeMovies, List_Activity_MO.class, SearchActivity_Mo.class, "ai", "Value_Ai", "x_b", "Value_Xb", "x_t", "Value_Xt", "check_mo", "InfoPath"),
            new Site(4, "pm", d -> d.topCinema, List_Activity_PM.class, SearchActivity_PM.class, "ip", "port", "username", "password"),
            new Site(5, "cm", d -> d.coolCima, List_Activity_CM.class, SearchActivity_CM.class),
            new Site(6, "ds", d -> d.dramaSlayer, List_Activity_DS.class, SearchActivity_DS.class, "clientid", "clientsecret", "password", "pathseries1_ds", "pathseries2_ds", "pathseries3_ds", "pathsearch1_ds", "pathsearch2_ds", "pathsearch3_ds", "pathsearch4_ds"),
            new Site(7, "so", d -> d.garvenix, List_Activity_SO.class, SearchActivity_SO.class, "codePath", "genreSo", "name_remove_so", "pathepisode_so", "pathcode_so"),
            new Site(8, "yo", d -> d.weyak, List_Activity_YO.class, SearchActivity_YO.class, "code_cartoon", "referer_weyak", "pathEps"),
            new Site(9, "ro", d -> d.dramaWorld, List_Activity_RO.class, SearchActivity_RO.class, "codePath", "genreSo", "pathepisode_so", "pathcode_so"),
            new Site(10, "fs", d -> d.fasel, List_Activity_FS.class, SearchActivity_FS.class, "categoryfilter", "checkimage", "checkproxy_fs", "ip", "port", "username", "password"),
            new Site(11, "sv", d -> d.eisk, List_Activity_SV.class, SearchActivity_SV.class, "ip", "port", "username", "password"),
            new Site(12, "bo", d -> d.witcher, List_Activity_BO.class, SearchActivity_BO.class, "appid_bo", "appkey_bo", "firestorerun", "firestorewitcher"),
            new Site(13, "hb", d -> d.animeHq, List_Activity_HB.class, SearchActivity_HB.class, "flex_item"),
            new Site(14, "po", d -> d.appsAnime, List_Activity_PO.class, SearchActivity_PO.class, "pathEps"),
            new Site(15, "fo", d -> d.aflaam, List_Activity_FO.class, SearchActivity_FO.class, "dataImg_fo", "dataTitle_fo", "data_fo", "size_img"),
            new Site(16, "sm", d -> d.wecima, List_Activity_SM.class, SearchActivity_SM.class, "ip", "port", "username", "password", "pathsearchseries_sm"),
            new Site(17, "mp", d -> d.anime3rb, List_Activity_MP.class, SearchActivity_MP.class, "checkproxy_mp", "cokpos2", "cookies_mp", "kocpos3", "ip", "port", "username", "password"),
            new Site(18, "zo", d -> d.movizHome, List_Activity_ZO.class, SearchActivity_ZO.class),
            new Site(19, "fh", d -> d.ifushaar, List_Activity_FH.class, SearchActivity_FH.class, "check_server_fh"),
            new Site(20, "sa", d -> d.animeSlayer, List_Activity_SA.class, SearchActivity_SA.class, "clientid", "clientsecret", "pathanime1_sa", "pathanime2_sa", "pathsearch1_sa", "pathsearch2_sa", "pathsearch3_sa"),
            new Site(21, "jo", d -> d.animeWitcher, List_Activity_JO.class, SearchActivity_JO.class, "appid_jo", "appkey_jo", "bodycategory_jo", "bodyjsonfirst", "bodypagin_jo", "firestorerun", "firestorewitcher", "pathcartoon_jo", "bodysearch_jo", "episodes_summer_jo"),
            new Site(22, "bn", d -> d.arabicToons, List_Activity_BN.class, SearchActivity_BN.class),
    };

    /** The anime sites, whose sections the anime body (2) shows. */
    public static final int[] ANIME = {13, 14, 17, 20, 21};

    /**
     * The index is kept in the arguments bundle, not a field, so the framework restores it when it
     * recreates the fragment.
     */
    public static ServerFragment newInstance(int index) {
        ServerFragment fragment = new ServerFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A linear scan over SITES. It returns null for an index with no entry, such as 3, or a stored
     * LAST_FRAGMENT value outside the table.
     */
    public static Site site(int index) {
        for (Site site : SITES) {
            if (site.index == index) {
                return site;
            }
        }
        return null;
    }

    public LinearLayout sections;
    public TextView searchRow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_server, container, false);
        sections = view.findViewById(R.id.sections);
        searchRow = view.findViewById(R.id.search_server);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        show();
    }

    /** Builds the rows; again when the settings come after the body is first shown (ServerListener). */
    public void show() {
        // requireArguments throws when the fragment was made without arguments, so the fragment
        // must be created through newInstance.
        int index = requireArguments().getInt("index");
        // Clearing first stops a repeated call, e.g. from onResume after coming back from a list
        // screen, from stacking a second copy of the rows.
        sections.removeAllViews();
        // The anime body has no search row. It lists the sections of sites 13, 14, 17, 20 and 21
        // in that order, each site's rows below the previous site's.
        if (index == 2) {
            searchRow.setVisibility(View.GONE);
            for (int anime : ANIME) {
                addSections(site(anime));
            }
            return;
        }
        // For body 1 the site is the value stored under LAST_FRAGMENT in SHARED_PREFS, or
        // MainActivity.DEFAULT_SERVER when nothing is stored. For example, a stored 10 gives fs
        // and its search screen.
        final Site site = site(index != 1 ? index : requireActivity().getSharedPreferences("SHARED_PREFS", MainActivity.MODE_PRIVATE)
                .getInt("LAST_FRAGMENT", MainActivity.DEFAULT_SERVER));
        // With no matching site the body stays empty and this call attaches no search listener.
        if (site == null) {
            return;
        }
        // The search entry is looked up inside the listener, so the settings held at tap time are
        // used. A missing search_<code> object passes null, and open then adds no entry fields.
        searchRow.setOnClickListener(v -> open(site, site.search, settings().optJSONObject("search_" + site.code)));
        // The search body shows only the search row, so its section list stays empty.
        if (index != 1) {
            addSections(site);
        }
    }

    private JSONObject settings() {
        AppConfig config = ((MyApplication) requireActivity().getApplication()).sessionHelper;
        // A missing config or JSON gives an empty object. Every lookup then finds nothing, and the
        // body shows no sections instead of failing.
        return config == null || config.json == null ? new JSONObject() : config.json;
    }

    private void addSections(final Site site) {
        // A missing array stops the loop at once. For example, a sections_cm array of three
        // objects gives three rows, in array order.
        JSONArray list = settings().optJSONArray("sections_" + site.code);
        for (int i = 0; list != null && i < list.length(); i++) {
            final JSONObject section = list.optJSONObject(i);
            TextView row = new TextView(requireContext());
            // setPadding takes raw pixels, so this 48 does not scale with screen density.
            row.setPadding(48, 48, 48, 48);
            row.setText(section.optString("title"));
            // The listener captures this section's JSON object, so the list screen receives that
            // entry's fields.
            row.setOnClickListener(v -> open(site, site.list, section));
            sections.addView(row);
        }
    }

    /** Opens one of the site's screens with its address, its keys and the entry's own extras. */
    public void open(Site site, Class<?> screen, JSONObject entry) {
        Intent intent = new Intent(requireActivity(), screen);
        // Before the server list has loaded, timeTracker is null and no mainUrl extra is sent at
        // all, rather than an empty one.
        AppData servers = ((MyApplication) requireActivity().getApplication()).timeTracker;
        if (servers != null) {
            intent.putExtra("mainUrl", site.address.apply(servers));
        }
        JSONObject settings = settings();
        for (String key : site.keys) {
            if (settings.has(key)) {
                // optString turns any value into text, so a number 8080 arrives as the String
                // "8080". All extras from settings and entries are Strings.
                intent.putExtra(key, settings.optString(key));
            }
        }
        if (entry != null) {
            // Entry fields are written last, so an entry field named like a site key or mainUrl
            // replaces the value set above.
            for (Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, entry.optString(key));
            }
        }
        // The fragment's startActivity launches through the hosting activity, so the new screen
        // opens on top of the main screen.
        startActivity(intent);
    }
}
