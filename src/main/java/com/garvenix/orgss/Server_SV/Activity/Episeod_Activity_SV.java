/*
 * Shows the episode list of one title, opened with "title", "detailUrl", "image" and "mainUrl"
 * extras. It also has a spinner whose background flips while its popup is open and a menu action
 * that reverses the order. When the detail URL contains "movies", onCreate fills the episodes list
 * itself with one entry. Otherwise an EpisodeLoader runs on a background thread, given this
 * activity and a main-looper Handler. The episodes list, adapter and sortReversed flag are read by
 * onOptionsItemSelected, which reverses the list in place.
 */
package com.garvenix.orgss.Server_SV.Activity;

import hc.EpisodeItem;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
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

import ec.ClickAction;

import com.bumptech.glide.request.RequestOptions;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import window.WindowUtils;

import j1.ViewUtils;

import loaders.EpisodeLoader;

import androidx.activity.h_2;

import core.SpinnerEventsListener;

import fc.EpisodeAdapter;

public class Episeod_Activity_SV extends AppCompatActivity implements SpinnerEventsListener {

    /**
     * Backing list for the episodes; it is final, so the reference stays the same while its
     * contents are added to and reversed in place.
     */
    public final ArrayList<EpisodeItem> episodes = new ArrayList<>();
    public ImageView backButton;
    public String title;
    public String episodeUrl;
    public RecyclerView recyclerView;
    public LottieAnimationView progressView;
    public String imageUrl;
    public String detailUrl;
    public EpisodeAdapter adapter;
    public TextView emptyText;
    /**
     * Orientation 1 is vertical and the layout is not reversed; it is built with a null context
     * during field initialization.
     */
    public final LinearLayoutManager layoutManager = new LinearLayoutManager(null, 1, false);
    /**
     * Tracks whether the list is in reversed order; flipped each time the sort action runs.
     */
    public boolean sortReversed = false;
    public CustomSpinner adspaterSpinner;

    @Override
    public void onSpinnerOpened() {
        // Switches to the up-facing background while the popup is shown; onSpinnerClosed puts the
        // normal one back.
        adspaterSpinner.setBackground(getResources().getDrawable(R.drawable.bg_spinner_fruit_up));
    }

    // Method to handle the popup window when it is closed
    @Override
    public void onSpinnerClosed() {
        adspaterSpinner.setBackground(getResources().getDrawable(R.drawable.bg_spinner_fruit));
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_episeod);
        if (Build.VERSION.SDK_INT >= 35) {
            WindowUtils.applyEdgeToEdge(getWindow());
            final View findViewById2 = findViewById(android.R.id.content);
            ViewUtils.applyInsets(21, findViewById2);
        }
        this.title =getIntent().getStringExtra("title");
        RequestOptions transform =  w_2.g().placeholder(R.drawable.loading_shape);
        this.emptyText = (TextView) findViewById(R.id.text_not_eps);
        adspaterSpinner = (CustomSpinner) findViewById(R.id.spinner_eps);
        adspaterSpinner.setSpinnerEventsListener(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_eps));
        getSupportActionBar().setTitle("");
        this.backButton = (ImageView) findViewById(R.id.back_eps);
        ImageView image_retry = (ImageView) findViewById(R.id.retry_image_eps);
        Button bn_retry = (Button) findViewById(R.id.retry_button_eps);
        TextView text_retry = (TextView) findViewById(R.id.retry_text_eps);
        LinearLayout not_item = (LinearLayout) findViewById(R.id.textView_home_eps);

        not_item.setVisibility(View.GONE);

        this.backButton.setOnClickListener(new ClickAction(this, 0));
        // episodeUrl and detailUrl both come from the "detailUrl" extra, so they always hold the
        // same value.
        this.episodeUrl = getIntent().getStringExtra("detailUrl");
        String manUrl = getIntent().getStringExtra("mainUrl");
        this.imageUrl = getIntent().getStringExtra("image");
        this.detailUrl = getIntent().getStringExtra("detailUrl");

        this.progressView = (LottieAnimationView) findViewById(R.id.progressBar2);
        this.recyclerView = (RecyclerView) findViewById(R.id.recyclerView_eps);
        // A movie gets a single entry; otherwise the episodes are loaded in the background
          if (this.detailUrl != null && !this.detailUrl.isEmpty() && this.detailUrl.contains("movies")) {
            String epTitle = "الفيلم";
                // The single entry gets detailUrl, title, imageUrl, episodeUrl and imageUrl again,
                // in that order.
                episodes.add(new EpisodeItem(epTitle, this.detailUrl, this.title, this.imageUrl, this.episodeUrl, this.imageUrl));
                  // onCreate already runs on the main thread, so runOnUiThread runs this task at
                  // once, after the entry has been added.
                  runOnUiThread(new h_2(this,21));

        } else{
            // A single-thread executor keeps the loader off the main thread; shutdown right after
            // execute lets the queued task finish and then stops the thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new EpisodeLoader(this,12,mainHandler));
        executor.shutdown();
                      }
        // The check runs after loading has started; with no connected network the whole layout is
        // replaced by no_internet, and any exception is only printed.
        try {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            if (!isConnected) {
                setContentView(com.garvenix.orgss.R.layout.no_internet);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void back_info(View view) {
        finish();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.eps_menu, menu);
        return true;
    }

    /**
     * Reversing in place means two taps restore the first order; notifyDataSetChanged is skipped
     * while adapter is still null.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_Sort) {
            boolean z = this.sortReversed;
            Collections.reverse(this.episodes);
            this.sortReversed = !z;
            EpisodeAdapter currentAdapter = this.adapter;
            if (currentAdapter != null) {
                currentAdapter.notifyDataSetChanged();
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
