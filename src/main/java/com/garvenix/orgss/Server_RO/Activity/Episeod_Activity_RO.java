/*
 * Shows the episode list for one title, using details passed in through intent extras. If the type
 * contains "movie", the list gets one entry built from those extras and no request is made.
 * Otherwise a URL is built from four extras and fetched asynchronously with OkHttp, and a
 * ResponseCallback receives the activity, a retry counter, the client and the request. The
 * `episodes` list is shared with the adapter, and the sort menu reverses it in place. A
 * connectivity check runs last and can swap the whole layout for the no_internet screen.
 */
package com.garvenix.orgss.Server_RO.Activity;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.Utils.CustomSpinner;

import com.bumptech.glide.request.RequestOptions;

import androidx.appcompat.app.AppCompatActivity;

import hb.ResponseCallback;

import ec.ClickAction;

import fc.EpisodeAdapter;

import java.util.ArrayList;
import java.util.Collections;

import j1.ViewUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import model.EpisodeItem;

import androidx.activity.h_2;

import window.WindowUtils;

import core.SpinnerEventsListener;

public class Episeod_Activity_RO extends AppCompatActivity implements SpinnerEventsListener {
    public String episodeDetailUrl;
    public ImageView backButton;
    public TextView noEpisodesText;
    public String mainUrl;
    public String episodePath;
    public String codePath;
    public CustomSpinner episodeSpinner;
    public String title;
    public EpisodeAdapter adapter;
    /**
     * The same list object is changed in place (added to, reversed) and never replaced, so an
     * adapter holding it sees changes once notified.
     */
    public final ArrayList<EpisodeItem> episodes = new ArrayList<>();
    public final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(null, 1, false);
    public RecyclerView recyclerView;
    /**
     * Starts false and flips on each sort, so it only records how many times the list has been
     * reversed, odd or even.
     */
    public boolean sortedDescending = false;
    public String image;
    public String detailUrl;
    public String description;
    public String episodeCount;
    public String type;
    public String year;
    public String genres;
    public LottieAnimationView progressAnimation;
    public ImageView retryImage;
    public Button retryButton;
    public TextView retryText;
    public LinearLayout homeLayout;

    @Override
    public void onSpinnerOpened() {
        // The spinner background switches to the "up" drawable while the dropdown is open and back
        // when it closes.
        episodeSpinner.setBackground(getResources().getDrawable(R.drawable.bg_spinner_fruit_up));
    }

    @Override
    public void onSpinnerClosed() {
        episodeSpinner.setBackground(getResources().getDrawable(R.drawable.bg_spinner_fruit));

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_episeod);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.prepareWindow(this.getWindow());
            ViewUtils.applyInsets(6, this.findViewById(android.R.id.content));
        }
        // The title is read before the movie branch because the single movie entry needs it.
        title = this.getIntent().getStringExtra("title");
        final RequestOptions options = w_2.g()
                .placeholder(R.drawable.loading_shape).centerCrop();
        this.noEpisodesText = this.findViewById(R.id.text_not_eps);
        this.episodeSpinner = this.findViewById(R.id.spinner_eps);
        this.episodeSpinner.setSpinnerEventsListener(this);
        setSupportActionBar(this.findViewById(R.id.toolbar_eps));
        getSupportActionBar().setTitle("");
        this.backButton = this.findViewById(R.id.back_eps);
        retryImage = findViewById(R.id.retry_image_eps);
        retryButton = findViewById(R.id.retry_button_eps);
        retryText = findViewById(R.id.retry_text_eps);
        homeLayout = findViewById(R.id.textView_home_eps);
        homeLayout.setVisibility(View.GONE);
        this.backButton.setOnClickListener(new ClickAction(this, 0));
        // This reads the same "detailUrl" extra as `detailUrl` below, so the two fields hold the
        // same value.
        episodeDetailUrl = getIntent().getStringExtra("detailUrl");
        mainUrl = getIntent().getStringExtra("mainUrl");
        episodePath = getIntent().getStringExtra("pathepisode_so");
        codePath = getIntent().getStringExtra("pathcode_so");
        image = getIntent().getStringExtra("image");
        detailUrl = getIntent().getStringExtra("detailUrl");
        description = getIntent().getStringExtra("description");
        episodeCount = getIntent().getStringExtra("count_eps");
        type = getIntent().getStringExtra("type");
        year = getIntent().getStringExtra("year");
        genres = getIntent().getStringExtra("genres");
        progressAnimation = findViewById(R.id.progressBar2);
        recyclerView = findViewById(R.id.recyclerView_eps);
        // The check is a substring match, so any type containing "movie" takes this branch. A null
        // or empty type falls through to a network load.
        if (type != null && !type.isEmpty() && type.contains("movie")) {
            // A movie is shown as a single entry instead of loading an episode list
            episodes.add(new EpisodeItem("الفيلم",
                    episodeDetailUrl, title, image, episodeDetailUrl, image, genres, year, episodeCount, type, description));
            runOnUiThread(new h_2(this, 18));
        } else {
            loadEpisodes();
        }

        // This runs after the load has already started. If there is no active connected network,
        // the layout is replaced, and the views found above are no longer on screen. Any exception
        // is caught and only printed.
        try {
            final ConnectivityManager cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
            final NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null || !netInfo.isConnected()) {
                this.setContentView(R.layout.no_internet);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void loadEpisodes() {
        // The parts are joined with no separators. For example, "A" + "/e/" + "42" + "?c" gives
        // "A/e/42?c". A missing extra becomes the text "null" through string concatenation.
        String epsPage = mainUrl + episodePath + episodeDetailUrl + codePath;
        System.out.println("epsPage : " + epsPage);

        OkHttpClient client = new OkHttpClient();
        Request.Builder request = new Request.Builder().url(epsPage);
        Request requestBuilder = request.build();
        // The counter is a one-element array so it can be shared and changed in place after being
        // passed to the callback. It starts at 0.
        int[] attempt = {0};

        // enqueue returns at once, and OkHttp delivers the response or failure to the callback on
        // a background thread.
        client.newCall(requestBuilder).enqueue(new ResponseCallback(this, attempt, client, requestBuilder, 15));
    }

    /**
     * The View parameter fits the signature Android expects for onClick handlers set in layout
     * XML.
     */
    public void back_info(View view) {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.eps_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.action_Sort) {
            final boolean currentOrder = sortedDescending;
            // Sorting only reverses the current order and never re-fetches. For example, [1,2,3]
            // becomes [3,2,1] and `sortedDescending` goes from false to true. Pressing again
            // restores the order.
            Collections.reverse(episodes);
            sortedDescending = !currentOrder;

            // Before an adapter exists, only the list is reversed. The later adapter will see the
            // reversed order.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // The superclass result is returned even for the handled sort item.
        return super.onOptionsItemSelected(item);
    }
}
