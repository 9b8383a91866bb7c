/*
 * Shows the episodes of one title. onCreate reads the title, URLs and header value from intent
 * extras, hides the spinner and home layout, and then takes one of two paths. If contentType
 * contains "movie", it runs a runnable on the UI thread. Otherwise it sends an OkHttp request
 * whose callback is given this activity. The episodes list, the adapter and the reversed flag are
 * shared with the sort menu item, which reverses the list in place and refreshes the adapter.
 */
package com.garvenix.orgss.Server_YO.Activity;

import android.content.Context;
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

import g.b_2;
import androidx.activity.h_2;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.Utils.CustomSpinner;

import com.bumptech.glide.request.RequestOptions;

import fc.EpisodeAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;

import hb.ResultListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;


public class Episeod_Activity_YO extends AppCompatActivity {
    public static final int INITIAL_STATE = 0;
    public RecyclerView recyclerView;
    public EpisodeAdapter adapter;
    /**
     * The list reference is final and stays fixed. The sort toggle reorders its contents in place
     * rather than replacing it.
     */
    public final ArrayList episodes = new ArrayList<>();
    /**
     * The manager is fixed to vertical and not reversed. Any order change comes from reversing the
     * episodes list itself.
     */
    public final LinearLayoutManager layoutManager = new LinearLayoutManager(null, LinearLayoutManager.VERTICAL, false);
    public LottieAnimationView progressAnimation;
    public ImageView backImage, retryImage;
    public Button retryButton;
    public LinearLayout homeLayout;
    public TextView emptyText, retryText;
    /**
     * True when the list is in the opposite of its loaded order. It flips on every sort tap.
     */
    public boolean reversed = false;
    public String title, contentType, detailLink, mainUrl, pathEps, imageUrl, referer, detailUrl, videoId, coverUrl;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episeod);
        title = getIntent().getStringExtra("title");
        RequestOptions placeholderOptions = w_2.g().placeholder(R.drawable.loading_shape).centerCrop();
        emptyText = findViewById(R.id.text_not_eps);
        ((CustomSpinner) findViewById(R.id.spinner_eps)).setVisibility(View.GONE);
        Toolbar toolbar = findViewById(R.id.toolbar_eps);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        backImage = findViewById(R.id.back_eps);
        retryImage = findViewById(R.id.retry_image_eps);
        retryButton = findViewById(R.id.retry_button_eps);
        retryText = findViewById(R.id.retry_text_eps);
        homeLayout = findViewById(R.id.textView_home_eps);
        homeLayout.setVisibility(View.GONE);

        backImage.setOnClickListener(new b_2(this, 0));

        // Both detailLink and detailUrl are read from the same "detailUrl" extra.
        detailLink = getIntent().getStringExtra("detailUrl");
        mainUrl = getIntent().getStringExtra("mainUrl");
        imageUrl = getIntent().getStringExtra("image");
        detailUrl = getIntent().getStringExtra("detailUrl");
        pathEps = getIntent().getStringExtra("pathEps");
        referer = getIntent().getStringExtra("referer_weyak");
        coverUrl = getIntent().getStringExtra("cover");
        videoId = getIntent().getStringExtra("video_id");
        contentType = getIntent().getStringExtra("contentType");

        progressAnimation = findViewById(R.id.progressBar2);
        recyclerView = findViewById(R.id.recyclerView_eps);

        // Checking for null first means a missing contentType takes the episode request path. For
        // example, "movie" or "series_movie" take the runnable path, while "series" or null call
        // loadEpisodes.
        if (contentType != null && contentType.contains("movie")) {
            // onCreate already runs on the main thread, so runOnUiThread executes this runnable
            // right away rather than posting it.
            runOnUiThread(new h_2(this, 0));
        } else {
            loadEpisodes();
        }
        // Falls back to the offline layout when no network is active.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // This check runs after loading has already started, so it does not cancel the
            // request. It only swaps the visible layout.
            if (!(activeNetworkInfo != null && activeNetworkInfo.isConnected())) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh client and sends an asynchronous GET. The result arrives on an OkHttp
     * background thread in ResultListener, which is given this activity.
     */
    public final void loadEpisodes() {
        OkHttpClient httpClient = new OkHttpClient();
        String detailUrlValue = getIntent().getStringExtra("detailUrl");
        Request.Builder request = new Request.Builder().url(new StringBuilder().append(mainUrl).append(pathEps).append(detailUrlValue).toString());
        // The same referer value goes into both Referer and Origin. OkHttp rejects a null header
        // value, so referer must be set before this is called.
        request.addHeader("Referer", referer);
        request.addHeader("Origin", referer);
        Request requestBuilder = request.build();
        httpClient.newCall(requestBuilder).enqueue(
                new ResultListener(this, 28)
        );
    }

    /**
     * The public method with a single View parameter has the signature a layout onClick attribute
     * needs. It simply closes the screen.
     */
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
        // Toggles the episode order.
        if (item.getItemId() == R.id.action_Sort) {
            // Reversing in place means two taps restore the loaded order. The flag is updated to
            // match each reversal.
            boolean wasReversed = reversed;
            Collections.reverse(episodes);
            reversed = !wasReversed;
            // The adapter may not exist yet if episodes have not loaded. In that case only the
            // list and flag change.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // The super result is returned so other items still get default handling.
        return super.onOptionsItemSelected(item);
    }
}
