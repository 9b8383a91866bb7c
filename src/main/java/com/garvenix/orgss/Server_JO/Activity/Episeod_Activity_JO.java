/*
 * Shows one title's episode list. onCreate reads the title and several URLs from the launching
 * intent, binds the views, and calls loadEpisodes. loadEpisodes builds two URLs from finalPageUrl
 * and sends an asynchronous OkHttp GET; the response goes to a ResultCallback that is given this
 * activity. The episodes list, adapter and layoutManager are public fields; within this class
 * nothing adds to episodes, and the sort menu item only reverses that list in place and asks the
 * adapter to redraw. The retry layout starts hidden until showRetry reveals it, and the spinner
 * callbacks swap the spinner's background between an open drawable and a closed drawable.
 */
package com.garvenix.orgss.Server_JO.Activity;

import android.content.Context;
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

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.Utils.CustomSpinner;

import callbacks.ResultCallback;

import com.bumptech.glide.request.RequestOptions;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;

import listeners.LoadingRunnable;
import listeners.ViewClickListener;

import fc.EpisodeAdapter;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import window.WindowUtils;


import core.SpinnerEventsListener;

import j1.ViewUtils;

public class Episeod_Activity_JO extends AppCompatActivity implements SpinnerEventsListener {
    public String title;
    /**
     * Raw list whose order is what the adapter shows; the sort action reverses it in place rather
     * than building a copy.
     */
    public final ArrayList episodes = new ArrayList<>();
    /**
     * Orientation 1 is LinearLayoutManager.VERTICAL and false keeps the normal item order; it is
     * built with a null context because it is created as a field initializer, before the activity
     * exists.
     */
    public final LinearLayoutManager layoutManager = new LinearLayoutManager(null, 1, false);
    public EpisodeAdapter adapter;

    /**
     * Records whether episodes is currently flipped relative to the order it was loaded in; each
     * sort tap inverts it.
     */
    public boolean sortReversed = false;
    public String detailUrlAlt;
    public String imageUrl;
    public String detailUrl;
    public String episodesPath;
    public String finalPageUrl;
    public TextView retryText;
    public LottieAnimationView progressBar;
    public Button retryButton;
    public ImageView retryImage;
    public LinearLayout homeLayout;
    public CustomSpinner episodeSpinner;
    public ImageView backButton;
    public TextView notEpsText;
    public RecyclerView recyclerView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_episeod);
        // The two window and view calls run only on API level 35 and above; older devices skip
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.e(getWindow());
            ViewUtils.v(20, findViewById(android.R.id.content));
        }

        title = getIntent().getStringExtra("title");
        RequestOptions options = (RequestOptions) w_2.g();
        options = (RequestOptions) ((RequestOptions) options
                .placeholder(R.drawable.loading_shape)).centerCrop();
        notEpsText = findViewById(R.id.text_not_eps);
        episodeSpinner = (CustomSpinner) findViewById(R.id.spinner_eps);
        // Registering this activity is what makes onSpinnerOpened and onSpinnerClosed below get
        // called.
        episodeSpinner.setSpinnerEventsListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_eps);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        backButton = findViewById(R.id.back_eps);
        retryImage = findViewById(R.id.retry_image_eps);
        retryButton = findViewById(R.id.retry_button_eps);
        retryText = findViewById(R.id.retry_text_eps);
        homeLayout = findViewById(R.id.textView_home_eps);

        // The retry block stays hidden until showRetry makes it visible.
        homeLayout.setVisibility(View.GONE);

        backButton.setOnClickListener(v -> finish());

        detailUrlAlt = getIntent().getStringExtra("detailUrl");
        imageUrl = getIntent().getStringExtra("image");
        detailUrl = getIntent().getStringExtra("detailUrl");
        getIntent().getStringExtra("mainInfoFiresStore");
        getIntent().getStringExtra("movieType");
        episodesPath = getIntent().getStringExtra("episodes_summer_jo");
        finalPageUrl = getIntent().getStringExtra("finalPage_url");

        progressBar = findViewById(R.id.progressBar2);
        recyclerView = findViewById(R.id.recyclerView_eps);
        // The spinner starts hidden.
        episodeSpinner.setVisibility(View.GONE);
        // The request is queued before the connectivity check below, so it is sent whatever that
        // check finds.
        loadEpisodes(finalPageUrl);

        try {
            // Create a ConnectivityManager object
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = networkInfo != null && networkInfo.isConnected();
            // When offline, the whole content view is replaced with the no_internet layout, and
            // the view fields found above keep pointing at the old hierarchy that is no longer on
            // screen.
            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Shows the retry layout and sets up the retry button click listener
    public static void showRetry(Episeod_Activity_JO activity) {
        activity.homeLayout.setVisibility(View.VISIBLE);
        // Each call attaches a new ViewClickListener with code 1, replacing whatever listener the
        // button had before.
        activity.retryButton.setOnClickListener(new ViewClickListener(activity, 1));
    }

    /**
     * finalPageUrl must be non-null, because new StringBuilder(null) throws NullPointerException.
     */
    public final void loadEpisodes(String finalPageUrl) {
        // The path is appended as-is: finalPageUrl "P" and episodesPath "/list" give "P/list",
        // while the base URL below becomes "P/episodes/".
        String lastEpisodesUrl = new StringBuilder(finalPageUrl).append(episodesPath).toString();
        String episodesBaseUrl = finalPageUrl + "/episodes/";
        // The loading runnable runs on the main thread before the network call starts.
        runOnUiThread(new LoadingRunnable(this,0));
        OkHttpClient httpClient = new OkHttpClient();
        Request.Builder episodeRequest = new Request.Builder().url(lastEpisodesUrl);
        // enqueue returns at once, and OkHttp runs ResultCallback on its own worker thread,
        // passing it code 18, this activity, the episodes base URL and the page URL.
        httpClient.newCall(episodeRequest.build()).enqueue(new ResultCallback(18,this, episodesBaseUrl,finalPageUrl));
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
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_Sort) {
            // Toggle between descending and ascending order
            boolean wasReversed = sortReversed;
            // Example: [e1, e2, e3] becomes [e3, e2, e1] and sortReversed goes from false to true;
            // a second tap restores both.
            Collections.reverse(episodes);
            sortReversed = !wasReversed;
            // Update the adapter to reflect the change in order
            EpisodeAdapter listAdapter = adapter;
            // The adapter may still be null if no episodes were bound yet; in that case the list
            // is reversed with nothing to redraw.
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
        // Every item, including the sort action, is also passed on to the superclass.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public final void onSpinnerOpened() {
        // The open and closed drawables are swapped on each spinner event so the spinner's
        // background shows its state.
        episodeSpinner.setBackground(getResources().getDrawable(R.drawable.bg_spinner_fruit_up));
    }

    @Override
    public final void onSpinnerClosed() {
        episodeSpinner.setBackground(getResources().getDrawable(R.drawable.bg_spinner_fruit));
    }
}
