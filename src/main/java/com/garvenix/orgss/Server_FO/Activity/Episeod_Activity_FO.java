/*
 * Shows the episode list for one title passed in through the launching intent. onCreate reads the
 * intent extras, binds the views and then takes one of two paths. A URL containing "movie" becomes
 * a single list entry that is posted straight to the UI thread. Any other URL is fetched
 * asynchronously with OkHttp by loadEpisodes and handed to ResponseCallback. The episodes list is
 * shared state: those paths fill it, the sort menu action reverses it in place and then notifies
 * episodeAdapter if one has been set.
 */
package com.garvenix.orgss.Server_FO.Activity;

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

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hc.EpisodeItem;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.Server_MO.Utils.CustomSpinner;

import com.bumptech.glide.request.RequestOptions;

import androidx.appcompat.app.AppCompatActivity;

import hb.ResponseCallback;

import j1.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import o7.WindowUtils;

import androidx.activity.h_2;

import g.b_2;

import fc.EpisodeAdapter;

public class Episeod_Activity_FO extends AppCompatActivity {

    /**
     * Backing list for the episode rows; the sort action reorders this same instance rather than
     * building a new one.
     */
    public final ArrayList episodes = new ArrayList<>();
    public EpisodeAdapter episodeAdapter;
    public final LinearLayoutManager layoutManager = new LinearLayoutManager(null, LinearLayoutManager.VERTICAL, false);
    /**
     * Records whether the list is currently in reversed order; each sort tap flips it.
     */
    public boolean sortReversed = false;

    public String title;
    public String imageUrl;
    public String episodeDetailUrl;
    public String detailUrl;
    public String coverUrl;
    public String episodeSize;
    public static final int defaultValue = 0;
    public ImageView backView;
    public LottieAnimationView loadingAnimation;
    public RecyclerView episodeList;
    public ImageView retryImage;
    public Button retryButton;
    public TextView retryText;
    public LinearLayout homeLayout;
    public TextView notFoundText;
    public CustomSpinner episodeSpinner;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.garvenix.orgss.R.layout.activity_episeod);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.enableEdgeToEdge(   getWindow());
            ViewUtils.applyInsets(10, this.findViewById((android.R.id.content)));
        }

        title = getIntent().getStringExtra("title");
        RequestOptions defaultOptions = w_2.g().placeholder(com.garvenix.orgss.R.drawable.loading_shape).centerCrop();
        notFoundText = (TextView)this.findViewById(com.garvenix.orgss.R.id.text_not_eps);
        episodeSpinner = (CustomSpinner)this.findViewById(com.garvenix.orgss.R.id.spinner_eps);
        // 8 is View.GONE, so the spinner and, further down, the retry layout start hidden.
        this.episodeSpinner.setVisibility(8);
        Toolbar toolbar = (Toolbar)this.findViewById(com.garvenix.orgss.R.id.toolbar_eps);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setTitle("");
        this.backView = (ImageView)this.findViewById(com.garvenix.orgss.R.id.back_eps);
        this.retryImage = (ImageView)this.findViewById(com.garvenix.orgss.R.id.retry_image_eps);
        this.retryButton = (Button)this.findViewById(com.garvenix.orgss.R.id.retry_button_eps);
        this.retryText = (TextView)this.findViewById(com.garvenix.orgss.R.id.retry_text_eps);
        this.homeLayout = (LinearLayout)this.findViewById(com.garvenix.orgss.R.id.textView_home_eps);
        this.homeLayout.setVisibility(8);
        this.backView.setOnClickListener(new b_2(this,0));
        // episodeDetailUrl and detailUrl are both read from the "detailUrl" extra, so they hold
        // the same string.
        this.episodeDetailUrl = this.getIntent().getStringExtra("detailUrl");
        this.getIntent().getStringExtra("mainUrl");
        this.imageUrl = this.getIntent().getStringExtra("image");
        this.detailUrl = this.getIntent().getStringExtra("detailUrl");
        this.coverUrl = this.getIntent().getStringExtra("cover");
        this.episodeSize = this.getIntent().getStringExtra("size_eps");
        this.loadingAnimation = (LottieAnimationView)this.findViewById(com.garvenix.orgss.R.id.progressBar2);
        this.episodeList = (RecyclerView)this.findViewById(com.garvenix.orgss.R.id.recyclerView_eps);
        // A movie is shown as a single entry; series load their episode list
        if ((this.detailUrl != null && !this.detailUrl.isEmpty() && this.detailUrl.contains("movies")) || this.detailUrl.contains("movie")) {
            // Any detailUrl containing "movie" lands here, because the second test alone is
            // enough. A URL with "/movies/" passes both tests, one with "/movie/" passes only the
            // second, and one with "/series/" passes neither and goes to loadEpisodes. The single
            // item reuses imageUrl for both of its image slots.
            this.episodes.add(new EpisodeItem("الفيلم", this.detailUrl, this.title, this.imageUrl, this.episodeDetailUrl, this.imageUrl));
            // onCreate runs on the main thread, so runOnUiThread runs this task at once rather
            // than queueing it.
            this.runOnUiThread(new h_2(this,3));
        } else {
            this.loadEpisodes();
        }

        // This check runs after the load has already been started, so an offline device gets the
        // no_internet layout while the request is still queued.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)this.getSystemService("connectivity");
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            boolean connected = false;
            if (networkInfo != null && networkInfo.isConnected()) {
                connected = true;
            }

            if (!connected) {
                this.setContentView(com.garvenix.orgss.R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void loadEpisodes() {
        OkHttpClient client = new OkHttpClient();
        Request.Builder request = new Request.Builder();
        String url = this.detailUrl;
        request.url(url);
        Request call = request.build();
        // One-element array starting at 0, so the count it holds is shared with the callback and
        // can be changed through it.
        final int[] attempts = new int[]{0};
        // enqueue returns immediately; OkHttp runs the request on its own thread and reports to
        // the callback, whose last argument is 23.
        client.newCall(call).enqueue(new ResponseCallback(this, attempts, client, call,23));
    }

    /**
     * Closes the screen; it is public and takes a single View parameter, so it can serve as a
     * layout click handler.
     */
    public void back_info(View view) {
        this.finish();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(com.garvenix.orgss.R.menu.eps_menu, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == com.garvenix.orgss.R.id.action_Sort) {
                boolean reversed = this.sortReversed;
                // The reversal is in place: [1, 2, 3] becomes [3, 2, 1], and a second tap restores
                // [1, 2, 3], while sortReversed goes false, true, false.
                Collections.reverse(this.episodes);
                this.sortReversed = !reversed;
            // episodeAdapter is never assigned in this class, so it may still be null here; in
            // that case only the list and the flag change.
            if (this.episodeAdapter != null) {
                this.episodeAdapter.notifyDataSetChanged();
            }
        }

        // The superclass result is returned even when the sort item was handled.
        return super.onOptionsItemSelected(item);
    }
}
