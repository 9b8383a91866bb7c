/*
 * Shows the episode list for one title, built from intent extras. When the getstate extra marks a
 * film, a single entry is made locally; otherwise the check_eps_cm extra picks one of three
 * loaders: a background task on a single-thread executor, an OkHttp GET of the watch URL, or a GET
 * of the detail URL plus "/watch/". Each loader hands its result to a callback object built with
 * this activity. The sort menu item reverses the shared episodes list in place. A connectivity
 * check at the end of onCreate can swap in a no-internet layout after loading has already begun.
 */
package com.garvenix.orgss.Server_CM.Activity;

import android.content.Context;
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

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.Utils.CustomSpinner;

import androidx.activity.h_2;

import com.bumptech.glide.request.RequestOptions;

import fc.EpisodeAdapter;

import androidx.appcompat.app.AppCompatActivity;

import hb.ResultListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import g.b_2;

import hc.EpisodeItem;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import hb.ResponseCallback;

import vb.BackgroundTask;

public class Episeod_Activity_CM extends AppCompatActivity {
    public ImageView backButton;
    public RecyclerView episodeList;
    public TextView notFoundText;
    public EpisodeAdapter episodeAdapter;
    public LottieAnimationView loadingAnimation;
    /**
     * Shared by the loaders and the sort action; sorting only reverses it in place, so the
     * displayed order is always either the order items were added or its reverse.
     */
    public final ArrayList<EpisodeItem> episodes = new ArrayList<>();
    public final LinearLayoutManager layoutManager = new LinearLayoutManager(null, LinearLayoutManager.VERTICAL, false);
    public String title, imageUrl, watchUrl, detailUrl, episodeDetailUrl;
    public String getState, checkState, episodeData;
    public CustomSpinner episodeSpinner;
    public TextView retryText;
    public Button retryButton;
    public ImageView retryImage;
    public LinearLayout homeLinearLayout;
    public static final int DEFAULT_VALUE = 0;
    /**
     * Flipped on every sort tap, so it is true after an odd number of taps.
     */
    public boolean sortReversed = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episeod);

        title = getIntent().getStringExtra("title");
        RequestOptions imageRequestOptions = w_2.g().placeholder(R.drawable.loading_shape).centerCrop();

        notFoundText = findViewById(R.id.text_not_eps);
        episodeSpinner = findViewById(R.id.spinner_eps);
        episodeSpinner.setVisibility(View.GONE);

        Toolbar toolbar = findViewById(R.id.toolbar_eps);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        backButton = findViewById(R.id.back_eps);

        retryImage = findViewById(R.id.retry_image_eps);
        retryButton = findViewById(R.id.retry_button_eps);
        retryText = findViewById(R.id.retry_text_eps);
        homeLinearLayout = findViewById(R.id.textView_home_eps);
        // Hidden until showRetry makes the retry panel visible.
        homeLinearLayout.setVisibility(View.GONE);

        backButton.setOnClickListener(new b_2(this, 0));

        // episodeDetailUrl and detailUrl both read the same "detailUrl" extra, so they always hold
        // equal values.
        episodeDetailUrl = getIntent().getStringExtra("detailUrl");
        getIntent().getStringExtra("mainUrl");
        imageUrl = getIntent().getStringExtra("image");
        detailUrl = getIntent().getStringExtra("detailUrl");
        getState = getIntent().getStringExtra("getstate");
        watchUrl = getIntent().getStringExtra("url_watch");
        episodeData = getIntent().getStringExtra("data_eps_cm");
        checkState = getIntent().getStringExtra("check_eps_cm");

        loadingAnimation = findViewById(R.id.progressBar2);
        episodeList = findViewById(R.id.recyclerView_eps);

        // A missing getstate extra fails the null check and falls to the loader branch; a value
        // containing the Arabic word for film gives a one-item list that uses watchUrl as its link
        // and passes imageUrl twice.
        if (getState != null && getState.contains("فيلم")) {
            episodes.add(new EpisodeItem("الفيلم", watchUrl, title, imageUrl, episodeDetailUrl, imageUrl));
            runOnUiThread(new h_2(this, 19));

        } else {
            // The checks run in the order 1, 2, 3 using contains, so a value such as "12" takes
            // the first branch, and a value matching none starts no load; checkState must be
            // present in the intent whenever this branch is reached.
            if (checkState.contains("1")) {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                // Bound to the main looper so the background task can post its results back to the
                // UI thread.
                Handler handler = new Handler(Looper.getMainLooper());

                executor.execute(new BackgroundTask(this, 18,handler));
                // shutdown lets the task already submitted finish but accepts no new ones, so the
                // thread ends once the task completes.
                executor.shutdown();

            }else if (checkState.contains("2")){
                loadEpisodesFromUrl(watchUrl);
            } else if (checkState.contains("3")){
                loadEpisodesFromDetail();
            }

        }
        // The check runs after the request has been started, so a response may still arrive after
        // the layout has been replaced.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean connected = activeNetwork != null && activeNetwork.isConnected();
            if (!connected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new client on each call; enqueue runs the GET off the main thread and delivers the
     * outcome to the ResultListener.
     */
    public final void loadEpisodesFromUrl(String url) {
        OkHttpClient client = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder().url(url);
        client.newCall(requestBuilder.build()).enqueue(new ResultListener(this,16));
    }

    public final void loadEpisodesFromDetail() {
        OkHttpClient client = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(detailUrl + "/watch/");
        Request request = requestBuilder.build();

        // A one-element array gives the callback a count it can change after this method returns.
        int[] count = {0};

        client.newCall(request).enqueue(new ResponseCallback(this,count, client, request,15));
    }

    public void back_info(View v) {
        Episeod_Activity_CM.this.finish();
    }

    /**
     * Static and taking the activity as a parameter so callback objects can call it; each call
     * replaces the retry button's previous click listener.
     */
    public static void showRetry(Episeod_Activity_CM activity){
        activity.homeLinearLayout.setVisibility(View.VISIBLE);
        activity.retryButton.setOnClickListener(new b_2(activity,1));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.eps_menu, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if(id == R.id.action_Sort){
            boolean wasReversed = sortReversed;
            // Example: episodes [A, B, C] becomes [C, B, A] with sortReversed true, and a second
            // tap restores [A, B, C].
            Collections.reverse(episodes);
            sortReversed = !wasReversed;
            // Before any adapter exists the list is still reversed, so an adapter created later
            // shows the reversed order.
            if (episodeAdapter != null) {
                episodeAdapter.notifyDataSetChanged();
            }
        }

        // The sort item also falls through to the superclass, so its result is returned instead of
        // true.
        return super.onOptionsItemSelected(item);
    }
}
