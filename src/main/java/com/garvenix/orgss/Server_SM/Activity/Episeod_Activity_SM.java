/*
 * Shows the episode list for one title, taking its URLs, proxy settings and season count from the
 * launching intent. A detail URL containing "watch" yields a single film entry. A season count of
 * "0" sends the work to a single background thread. A URL mentioning "serie" makes loadSeasons
 * parse season links from a cached page and fill the season spinner. loadSeason builds a proxied
 * OkHttp client and requests page 0 through loadEpisodePage, which enqueues the call
 * asynchronously. The items list is reversed in place by the sort menu action, and the spinner's
 * open and close callbacks swap its background drawable.
 */
package com.garvenix.orgss.Server_SM.Activity;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.s_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.Utils.CustomSpinner;

import com.bumptech.glide.request.RequestOptions;

import fc.EpisodeAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jsoup.select.Elements;

import hc.EpisodeItem;

import org.jsoup.Jsoup;

import proxy.lowerProxy;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import tasks.EpisodeClickListener;
import tasks.EpisodeTask;
import tasks.EpisodeUiTask;
import tasks.RequestInterceptor;

import hc.SeasonItem;

import core.SpinnerEventsListener;

import text.StringHelper;

import ui.SeasonsUiTask;

public class Episeod_Activity_SM extends AppCompatActivity implements SpinnerEventsListener {
    /**
     * Holds the episodes in display order; the sort action reverses this same list in place
     * instead of building a copy.
     */
    public final ArrayList<EpisodeItem> items = new ArrayList<>();
    public TextView noEpisodesText;
    public CustomSpinner episodeSpinner;
    public EpisodeAdapter adapter;
    public LottieAnimationView loadingAnimation;
    /**
     * Flipped on every sort tap, so it is true after an odd number of taps, when the order is the
     * reverse of the load order.
     */
    public boolean sortReversed = false;
    public RecyclerView episodeRecycler;
    public ImageView backButton, retryImage;
    /**
     * seasonUrl and detailUrl are both read from the "detailUrl" extra; seasonUrl is also the key
     * under which the chosen season is saved in "SpinnerPrefs".
     */
    public String seasonUrl, detailUrl, title, imageUrl, ip, port, username, ajaxPath, seasonCount, mainUrl, password;
    public Button retryButton;
    public TextView retryText;
    public LinearLayout homeLayout;
    public static final int initialIndex = 0;
    public final LinearLayoutManager layoutManager = new LinearLayoutManager(null, LinearLayoutManager.VERTICAL, false);

    // Starts loading the first page of a season's episodes through the proxy.
    public static void loadSeason(Episeod_Activity_SM activity, String seasonPath) {
        // runOnUiThread runs the task at once when called on the main thread and otherwise queues
        // it; either way it is issued before the first page request below.
        activity.runOnUiThread(new EpisodeTask(activity, 3));
        // The port extra must be a decimal string: Integer.parseInt throws NumberFormatException
        // for null or non-numeric text, and then no page is requested.
        OkHttpClient.Builder clientBuilder = w_2.p(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(activity.ip, Integer.parseInt(activity.port))));
        // OkHttp consults the proxy authenticator when the proxy answers 407; it receives the
        // activity, whose username and password fields come from the intent.
        clientBuilder.proxyAuthenticator(new lowerProxy(activity, 0));
        clientBuilder.addInterceptor(new RequestInterceptor(0));
        OkHttpClient client = clientBuilder.build();
        // A new list is made on each call, so episodes collected for an earlier season are not
        // carried into this one; the same list is passed on with each page request.
        ArrayList<EpisodeItem> episodeList_sm = new ArrayList<>();
        // Paging starts at 0, so the first URL ends in "/0/".
        activity.loadEpisodePage(client, activity.mainUrl, seasonPath, 0, episodeList_sm);
    }

    public static void showRetry(Episeod_Activity_SM activity) {
        activity.homeLayout.setVisibility(View.VISIBLE);
        // The retry listener is attached only here, so the retry button has no action until
        // showRetry has run once.
        activity.retryButton.setOnClickListener(new EpisodeClickListener(activity, 1));
    }

    @Override
    public final void onSpinnerClosed() {
        episodeSpinner.setBackground(getResources().getDrawable(R.drawable.bg_spinner_fruit));
    }

    @Override
    public final void onSpinnerOpened() {
        episodeSpinner.setBackground(getResources().getDrawable(R.drawable.bg_spinner_fruit_up));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episeod);
        title = getIntent().getStringExtra("title");
        RequestOptions options = w_2.g().placeholder(R.drawable.loading_shape);
        noEpisodesText = findViewById(R.id.text_not_eps);
        episodeSpinner = findViewById(R.id.spinner_eps);
        episodeSpinner.setSpinnerEventsListener(this);
        setSupportActionBar(findViewById(R.id.toolbar_eps));
        getSupportActionBar().setTitle("");

        backButton = findViewById(R.id.back_eps);
        retryImage = findViewById(R.id.retry_image_eps);
        retryButton = findViewById(R.id.retry_button_eps);
        retryText = findViewById(R.id.retry_text_eps);
        homeLayout = findViewById(R.id.textView_home_eps);
        homeLayout.setVisibility(View.GONE);
        backButton.setOnClickListener(new EpisodeClickListener(this, 0));

        seasonUrl = getIntent().getStringExtra("detailUrl");
        mainUrl = getIntent().getStringExtra("mainUrl");
        imageUrl = getIntent().getStringExtra("image");
        detailUrl = getIntent().getStringExtra("detailUrl");
        ip = getIntent().getStringExtra("ip");
        port = getIntent().getStringExtra("port");
        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        seasonCount = getIntent().getStringExtra("finalSeason_count");
        ajaxPath = getIntent().getStringExtra("ajaxpath_sm");
        System.out.println("finalSeason_count : " + seasonCount);
        loadingAnimation = findViewById(R.id.progressBar2);
        episodeRecycler = findViewById(R.id.recyclerView_eps);

        // The order matters. A URL containing "watch" is shown as a single film even if it also
        // contains "serie". The "0" test matches only a count of exactly zero, not "10" or "20".
        // If no branch matches, nothing is loaded.
        if (detailUrl != null && detailUrl.contains("watch")) {
            // The single film entry reuses detailUrl for its link fields (seasonUrl holds the same
            // extra) and passes imageUrl twice.
            items.add(new EpisodeItem("الفيلم", detailUrl, title, imageUrl, detailUrl, seasonUrl, imageUrl));
            runOnUiThread(new EpisodeUiTask(this, 0));
        } else if ((seasonCount != null && seasonCount.equals("0"))) {
            runOnUiThread(new EpisodeUiTask(this, 1));
            // A single-thread executor runs the task off the main thread; shutdown() right after
            // execute() still lets the submitted task finish, but refuses further tasks and lets
            // the thread end afterwards.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(new EpisodeTask(this, 1));
            executor.shutdown();
        } else if (detailUrl != null && (detailUrl.contains("serie") || detailUrl.contains("series"))) {
            loadSeasons();
        }

        try {
            // This check runs after loading has started. getActiveNetworkInfo returns null when no
            // network is active, and then the no-internet layout replaces the whole screen.
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reads the cached series page and fills the season spinner from it.
    public final void loadSeasons() {
        // Lines are appended without separators, which is harmless for HTML parsing because line
        // breaks between tags carry no meaning.
        StringBuilder stringBuilder = new StringBuilder();
        String readLine;
        try {
            // A missing cache file throws FileNotFoundException, which is an IOException and is
            // caught; html is then empty, no anchors match, and the spinner receives empty lists.
            FileInputStream fis = openFileInput("cached_response_sm.txt");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));

            while ((readLine = bufferedReader.readLine()) != null) {
                stringBuilder.append(readLine);
            }
            bufferedReader.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String html = stringBuilder.toString();
        System.out.println("html : " + html);

        // Each matched anchor is one season: its href becomes the season URL and its text becomes
        // the spinner label.
        Elements seasonElements = Jsoup.parse(html).select("div.Seasons--Episodes div.List--Seasons--Episodes a");
        ArrayList<SeasonItem> spinnerItems = new ArrayList<>();
        ArrayList<String> urls = new ArrayList<>();
        SharedPreferences filterPreferences = getSharedPreferences("SpinnerPrefs", 0);
        String savedSelection = filterPreferences.getString(seasonUrl, null);
        // Defaults to the first season when nothing is saved or no href matches; if several hrefs
        // match the saved value, the last one wins.
        int selectedIndex = 0;
        for (int x = 0; x < seasonElements.size(); x++) {
            String url = seasonElements.get(x).attr("href");
            // Every whole-word match of the pattern is replaced by the replacement text, which
            // ends in a space. Names and urls are added together, so index x refers to the same
            // season in both lists.
            String SeasonName = seasonElements.get(x).text().replaceAll("\\bموسم\\b", "الموسم ");
            spinnerItems.add(new SeasonItem(SeasonName));
            urls.add(url);
            if (savedSelection != null && savedSelection.equals(url)) {
                selectedIndex = x;
            }
        }

        // The spinner data is queued before EpisodeTask code 0, so on the main thread the spinner
        // is filled first.
        runOnUiThread(new SeasonsUiTask(this, spinnerItems, selectedIndex, urls, filterPreferences, 2));
        runOnUiThread(new EpisodeTask(this, 0));
    }

    // Requests one page of episodes from the site's ajax endpoint.
    public final void loadEpisodePage(OkHttpClient client, String baseUrl, String seasonPath, int page, List<EpisodeItem> episodes) {
        // Pieces are joined with no separator between base, ajaxPath and season path, so those
        // values must carry their own slashes; e.g. base "B", ajaxPath "A/", season "S", page 2
        // gives "BA/S/2/".
        String ajaxUrl = StringHelper.builder(baseUrl).append(ajaxPath).append(seasonPath).append("/").append(page).append("/").toString();
        System.out.println("ajaxUrl : " + ajaxUrl);
        Request.Builder request = new Request.Builder();
        request.url(ajaxUrl);
        // enqueue returns at once and runs the callback on an OkHttp worker thread; the page
        // number, base URL, season path, episode list and client are handed to it along with the
        // activity.
        client.newCall(request.build()).enqueue(new s_2(page, this, baseUrl, seasonPath, episodes, client));
    }

    public void back_info(View view) {
        finish();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.eps_menu, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_Sort) {
            boolean prevState = sortReversed;
            // Reversal is its own inverse, so two taps restore the original order.
            Collections.reverse(items);
            sortReversed = !prevState;
            // The adapter is null until one has been set; then only the list and the flag change.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        // The superclass result is returned even when the sort item was handled here.
        return super.onOptionsItemSelected(item);
    }
}
