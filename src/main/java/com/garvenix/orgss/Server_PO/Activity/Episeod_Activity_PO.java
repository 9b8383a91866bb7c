/*
 * Shows a title's episodes, with a season spinner when season data is available. onCreate reads
 * the Intent extras and then picks a source. When the "type" extra does not contain "2",
 * loadCachedEpisodes parses cached_response_po.txt from app-private storage into index-aligned
 * lists of season labels, option ids and thumbnails. It hands those lists to EpsUiTask together
 * with the SpinnerPrefs store, where the last choice is kept per detailUrl. Otherwise
 * fetchEpisodePage queues a request for page 1 and hides the spinner. The sort menu item reverses
 * the shared episodes list in place and refreshes episodeAdapter.
 */
package com.garvenix.orgss.Server_PO.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.Utils.CustomSpinner;

import episodes.BackClickListener;
import episodes.EpisodesRequest;
import episodes.ProgressToggle;

import errors.ErrorListener;

import com.bumptech.glide.request.RequestOptions;

import fc.EpisodeAdapter;

import androidx.appcompat.app.AppCompatActivity;

import network.RequestQueues;

import responses.EpisodeResponseListener;

import tasks.EpsUiTask;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import hc.SeasonItem;

import core.SpinnerEventsListener;

public class Episeod_Activity_PO extends AppCompatActivity implements SpinnerEventsListener {

    /**
     * These are filled from the Intent extras in onCreate, and fetchEpisodePage builds its request
     * URL from mainUrl and pathEps.
     */
    public String detailUrl, title, mainUrl, image, type, authPo,pathEps;
    public static final int DEFAULT_MODE = 0;
    /**
     * Shared list that the response listeners fill; the sort action reverses it in place.
     */
    public final ArrayList episodes = new ArrayList<>();
    /**
     * Created at field initialisation with the activity as its context.
     */
    public final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    public RecyclerView episodeList;
    public LottieAnimationView progressBar;
    /**
     * Flips on each sort tap; two taps restore the original order, because each tap reverses the
     * list.
     */
    public boolean sortDescending = false;
    public String playlistId, foundPo, checkImgPo;
    public ImageView backButton;
    public LinearLayout homeLayout;
    public ImageView retryImage;
    public EpisodeAdapter episodeAdapter;
    public Button retryButton;
    public TextView notFoundText, retryText;
    public CustomSpinner spinnerEps;

    /**
     * Swaps the spinner background while the dropdown is open, and onSpinnerClosed restores it.
     */
    @Override
    public final void onSpinnerOpened() {
        spinnerEps.setBackground(getResources().getDrawable(R.drawable.bg_spinner_fruit_up));
    }

    @Override
    public final void onSpinnerClosed() {
        spinnerEps.setBackground(getResources().getDrawable(R.drawable.bg_spinner_fruit));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episeod);

        title = getIntent().getStringExtra("title");

        RequestOptions options = (RequestOptions) ((RequestOptions) ((RequestOptions) w_2
                .g())
                .placeholder(R.drawable.loading_shape)).centerCrop();

        notFoundText = findViewById(R.id.text_not_eps);

        spinnerEps = findViewById(R.id.spinner_eps);
        spinnerEps.setSpinnerEventsListener(this);
        final Toolbar toolbar_episeod = (Toolbar) findViewById(R.id.toolbar_eps);

        setSupportActionBar(toolbar_episeod);
        getSupportActionBar().setTitle("");

        backButton = (ImageView) findViewById(R.id.back_eps);

        retryImage = findViewById(R.id.retry_image_eps);
        retryButton = findViewById(R.id.retry_button_eps);
        retryText = findViewById(R.id.retry_text_eps);

        homeLayout = (LinearLayout) findViewById(R.id.textView_home_eps);
        homeLayout.setVisibility(View.GONE);

        // BackClickListener mode 0 handles the toolbar back icon.
        backButton.setOnClickListener(new BackClickListener(this, DEFAULT_MODE));

        detailUrl = getIntent().getStringExtra("detailUrl");
        mainUrl = getIntent().getStringExtra("mainUrl");
        image = getIntent().getStringExtra("image");
        detailUrl = getIntent().getStringExtra("detailUrl");

        type = getIntent().getStringExtra("type");
        authPo = getIntent().getStringExtra("auth_po");
        pathEps = getIntent().getStringExtra("pathEps");
        playlistId = getIntent().getStringExtra("playlist_id");
        foundPo = getIntent().getStringExtra("found_po");
        checkImgPo = getIntent().getStringExtra("check_img_po");
        progressBar = findViewById(R.id.progressBar2);

        episodeList = (RecyclerView) findViewById(R.id.recyclerView_eps);

        // A type of null, "" or "1" reads the cached seasons. A type such as "2" or "12" fetches
        // page 1 over the network, using playlistId as the page token and image as the thumbnail.
        // The spinner is hidden in that case, because no season list is built.
        if (type == null || type.isEmpty() || !type.contains("2")) {
            loadCachedEpisodes();
        } else {
            fetchEpisodePage(this, 1, playlistId, image);
            spinnerEps.setVisibility(View.GONE);
        }

        // This runs after loading has started, and it replaces the content with no_internet when
        // no active network is connected.
        boolean isConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SetTextI18n")
    public final void loadCachedEpisodes() {
        // Lines are joined without newlines, which JSON parsing does not need. If the file is
        // missing, the IOException is logged, the buffer stays empty and the JSONArray parse below
        // fails, so the three lists stay empty.
        StringBuilder buffer = new StringBuilder();
        try {
            FileInputStream fis = openFileInput("cached_response_po.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            reader.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        final String json = buffer.toString();
        System.out.println("json : "+json);

        ArrayList<SeasonItem> seasons = new ArrayList<>();
        ArrayList<String> optionIds = new ArrayList<>();
        ArrayList<String> thumbUrls = new ArrayList<>();
        int initialPosition = 0;

        final SharedPreferences sharedPreferences = getSharedPreferences("SpinnerPrefs", Context.MODE_PRIVATE);
        // Keyed by detailUrl, so each title remembers its own selected season id; null means that
        // no choice has been saved.
        String savedId = sharedPreferences.getString(detailUrl, null);

        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject season = jsonArray.getJSONObject(i);
                // Missing keys default to "", so an entry without an id or thumb still takes a
                // slot in every list.
                String id = season.optString("id", "");
                // normalize season labels and turn ordinal words into numbers
                String fullOptionTitle = season.optString("title", "")
                        .replaceAll("\\bالجزء\\b", "الموسم")
                        .replaceAll("(?i)\\bseason\\b", "الموسم")
                        .replaceAll("(?i)\\bpart\\b", "بارت")
                        .replaceAll("(?i)\\bmovie\\b", "الأفلام")
                        .replaceAll("\\الأول\\b", "1")
                        .replaceAll("\\الاول\\b", "1")
                        .replaceAll("\\الثاني\\b", "2")
                        .replaceAll("\\الثالث\\b", "3")
                        .replaceAll("\\الرابع\\b", "4")
                        .replaceAll("\\الخامس\\b", "5");

                String cleanTitle;
                // A season whose normalised title equals the activity title (ignoring case and
                // surrounding spaces) gets the fixed first-season label instead.
                if (fullOptionTitle.trim().equalsIgnoreCase(title)) {
                    cleanTitle = "الموسم 1";
                } else {
                    cleanTitle = fullOptionTitle;
                }
                String thumb = season.optString("thumb", "");

                // The three lists stay index-aligned: position i in each one describes the same
                // season, and EpsUiTask relies on this.
                seasons.add(new SeasonItem(cleanTitle));
                optionIds.add(id);
                thumbUrls.add(thumb);

                // Selects the saved season: with saved id "b" and ids ["a","b"], initialPosition
                // becomes 1. With no match it stays 0, and when ids repeat the last match wins.
                if (savedId != null && savedId.equals(id)) {
                    initialPosition = i;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final ArrayList<String> finalOptionIds = optionIds;
        final ArrayList<String> finalThumbUrls = thumbUrls;
        final SharedPreferences finalSharedPreferences = sharedPreferences;
        final int finalInitialPosition = initialPosition;

        // Hands the parsed seasons, the start index and the prefs to EpsUiTask mode 2 so that it
        // can build the spinner on the UI thread.
        runOnUiThread(new EpsUiTask(
                this,
                seasons,
                finalInitialPosition,
                finalOptionIds,
                finalThumbUrls,
                finalSharedPreferences,
                2
        ));

        // Posted after the spinner task, so ProgressToggle mode 0 runs once the seasons are handed
        // over.
        runOnUiThread(new ProgressToggle(this, 0));
    }

    public final void fetchEpisodePage(Activity activity, int id, String pageTokenId, String thumbnail) {
        runOnUiThread(new ProgressToggle(this, 1));

        String urlPage = mainUrl + pathEps + "page=" + id;
        // The page number, thumbnail and token go to EpisodeResponseListener; failures go to
        // ErrorListener mode 7.
        EpisodesRequest episodesRequest = new EpisodesRequest(this, urlPage,
                new EpisodeResponseListener(id, this, thumbnail, pageTokenId),
                new ErrorListener(this, 7), pageTokenId
        );

        RequestQueues.getQueue(activity).add(episodesRequest);
    }

    public void back_info(View view) {
        finish();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.eps_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_Sort) {
            this.sortDescending = !this.sortDescending;
            // The list is reversed in place, so the order switches on each tap without refetching,
            // and the whole adapter is refreshed, because every position changes.
            Collections.reverse(episodes);
            if (episodeAdapter != null) {
                episodeAdapter.notifyDataSetChanged(); // تحديث القائمة
            }
        }

        // The result from the superclass is returned even after the sort item has been handled.
        return super.onOptionsItemSelected(item);
    }


}
