/*
 * Lists the episodes of one title. onCreate reads the title, poster, detail URL, the
 * "mainInfoFiresStore" string and the type from the Intent. When the type names a film it loads
 * episodes directly; otherwise it requests seasons first. loadSeasons sends detailUrl +
 * "/seasons/" to a SeasonCallback, together with a shared try counter, the client and the request.
 * loadEpisodes builds an episodes URL and enqueues it with CallbackHandler. The sort menu reverses
 * episodeItems in place, and CustomSpinner open and close events swap the spinner background.
 */
package com.garvenix.orgss.Server_BO.Activity;

import android.annotation.SuppressLint;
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

import androidx.activity.d_2;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.Utils.CustomSpinner;

import com.bumptech.glide.request.RequestOptions;

import fc.EpisodeAdapter;

import androidx.appcompat.app.AppCompatActivity;

import hb.CallbackHandler;
import hb.SeasonCallback;

import ic.ClickHandler;

import java.util.ArrayList;
import java.util.Collections;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import core.SpinnerEventsListener;

public class Episeod_Activity_BO extends AppCompatActivity implements SpinnerEventsListener {

    public final ArrayList episodeItems = new ArrayList();
    /**
     * Built with a null context, orientation 1 (vertical) and no reversed layout.
     */
    public final LinearLayoutManager layoutManager = new LinearLayoutManager(null, 1, false);
    public RecyclerView episodeList;
    public EpisodeAdapter episodeAdapter;
    public LottieAnimationView progressBar;




    /**
     * Flips on every sort selection, so it records whether an odd number of reversals has been
     * applied to episodeItems.
     */
    public boolean sortReversed = false;

    public ImageView backButton;

    public CustomSpinner epsSpinner;
    public TextView notEpsText;
    public ImageView retryImage;

    public String detailLink;
    /**
     * Used only by loadEpisodes, which puts it in front of the season URL for titles that are not
     * films.
     */
    public String mainInfoJson;

    public String posterUrl;

    public String detailUrl;

    public String title;

    public String movieType;
    public Button retryButton;

    public LinearLayout homeLayout;
    public TextView retryText;


    @SuppressLint({"MissingInflatedId", "Range"})
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episeod);

        title = getIntent().getStringExtra("title");
        RequestOptions requestOptions = w_2.g().placeholder(R.drawable.loading_shape).centerCrop();

        notEpsText = (TextView) findViewById(R.id.text_not_eps);
        epsSpinner  = (CustomSpinner) findViewById(R.id.spinner_eps);
        epsSpinner.setSpinnerEventsListener(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_eps);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        backButton = (ImageView) findViewById(R.id.back_eps);

        retryImage = (ImageView) findViewById(R.id.retry_image_eps);
        retryButton = findViewById(R.id.retry_button_eps);
        retryText = findViewById(R.id.retry_text_eps);
        homeLayout = findViewById(R.id.textView_home_eps);
        // The retry panel stays hidden until showRetry makes it visible.
        homeLayout.setVisibility(View.GONE);

        backButton.setOnClickListener(new ClickHandler(this,0));
        // detailLink and detailUrl are both read from the same "detailUrl" extra.
        this.detailLink = getIntent().getStringExtra("detailUrl");
        posterUrl = getIntent().getStringExtra("image");
        this.detailUrl = getIntent().getStringExtra("detailUrl");
        this.mainInfoJson = getIntent().getStringExtra("mainInfoFiresStore");
        getIntent().getStringExtra("cover");
        this.movieType = getIntent().getStringExtra("movieType");

        progressBar = (LottieAnimationView) findViewById(R.id.progressBar2);
        episodeList = (RecyclerView) findViewById(R.id.recyclerView_eps);

        // The type counts as a film if it contains the Arabic word for film, or "movie", which
        // also covers "movies". In that case the season spinner is hidden and episodes load
        // straight from detailUrl; a null type always takes the season path.
        if (movieType != null && (movieType.contains("فيلم") || movieType.contains("movie") || movieType.contains("movies"))) {
            // إخفاء الـ Spinner وعرض قائمة الحلقات
            epsSpinner.setVisibility(View.GONE);
            loadEpisodes(detailUrl);
        } else {
            loadSeasons();
        }

        // Runs after the network request has been enqueued. With no connected network it replaces
        // the layout with no_internet, and the request is not cancelled.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();
            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public final void loadSeasons() {
        OkHttpClient httpClient = new OkHttpClient();
        Request.Builder httpRequest = new Request.Builder();
        httpRequest.url(detailUrl + "/seasons/");
        Request response = httpRequest.build();

        // The counter starts at 0 and is held in a one-element array, so any code holding the same
        // array can update one shared value across calls.
        final int[] tryCount = {0};


        httpClient.newCall(response).enqueue(new SeasonCallback(this,tryCount,httpClient,response,12));
    }

    /**
     * Builds the URL from the same film test as onCreate. For a film, seasonUrl "X" gives
     * "X/episodes/". For a series, it gives mainInfoJson + "X/episodes/".
     */
    public final void loadEpisodes(String seasonUrl) {
        StringBuilder sb;

        if (this.movieType != null && (this.movieType.contains("فيلم") || this.movieType.contains("movie") || this.movieType.contains("movies")))  {
            sb = new StringBuilder();
        } else {
            sb = new StringBuilder();
            sb.append(this.mainInfoJson);
        }
        sb.append(seasonUrl);
        sb.append("/episodes/");
        String url = sb.toString();

        runOnUiThread(new d_2(this,29));

        OkHttpClient httpClient = new OkHttpClient();
        // A new OkHttpClient is created for each call, and the asynchronous response goes to
        // CallbackHandler with code 13.
        httpClient.newCall(new Request.Builder().url(url).build()).enqueue(new CallbackHandler(this,13));
    }

    @Override
    public final void onSpinnerOpened() {
        // The opened background and the closed background are swapped as a pair, so the spinner
        // always shows the one that matches its state.
        epsSpinner.setBackground(getResources().getDrawable(R.drawable.bg_spinner_fruit_up));
    }

    @Override
    public final void onSpinnerClosed() {
        epsSpinner.setBackground(getResources().getDrawable(R.drawable.bg_spinner_fruit));
    }

    public void back_info(View view) {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.eps_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Reverses the list in place and refreshes the adapter only once one has been set; the
        // flag toggles even when the list is empty.
        if (menuItem.getItemId() == R.id.action_Sort) {
            boolean z = this.sortReversed ? false : true;
            Collections.reverse(this.episodeItems);
            this.sortReversed = z;
            EpisodeAdapter episodeAdapter = this.episodeAdapter;
            if (episodeAdapter != null) {
                episodeAdapter.notifyDataSetChanged();
            }
        }
        // Every item, including the sort item, also reaches the superclass handler.
        return super.onOptionsItemSelected(menuItem);


    }

    /**
     * Shows the retry panel and binds its button to ClickHandler with code 1.
     */
    public static void showRetry(Episeod_Activity_BO activity){
        activity.homeLayout.setVisibility(View.VISIBLE);
        activity.retryButton.setOnClickListener(new ClickHandler(activity,1));
    }
}
