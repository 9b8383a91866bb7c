/*
 * Shows a vertical episode list for one title and starts loading it off the main thread as soon as
 * the screen is created. onCreate reads the title, poster and detail URL extras, hides the spinner
 * and home layout, wires the back button, then gives this activity and a main-looper Handler to
 * EpisodeLoader on a single-thread executor. The sort menu item works on the public episodes list,
 * reversing it in place and refreshing adapter once one has been set. A connectivity check at the
 * end of onCreate swaps in the no_internet layout when no network is connected.
 */
package com.garvenix.orgss.Server_SA.Activity;

import loaders.EpisodeLoader;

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

import j1.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import fc.EpisodeAdapter;

import window.WindowUtils;

public class Episeod_Activity_SA extends AppCompatActivity {


    /**
     * Final, so the same list instance is kept for the activity's life; sorting reorders its
     * contents instead of replacing it.
     */
    public final ArrayList episodes = new ArrayList<>();
    /**
     * Orientation 1 is LinearLayoutManager.VERTICAL and false keeps items in normal order; it is
     * built at field initialisation, before onCreate runs.
     */
    public final LinearLayoutManager layoutManager = new LinearLayoutManager(null, 1, false);
    public EpisodeAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * Flipped on every Sort tap, so true means the list has been reversed an odd number of times
     * since it was filled.
     */
    public boolean sortReversed = false;
    public LottieAnimationView progressLoader;
    public String title, detailLink, posterUrl, detailUrl;

    public TextView emptyText;
    public ImageView backButton;
    public static final int constantZero = 0x000000;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episeod);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.setupEdgeToEdge(this.getWindow());
            ViewUtils.applyInsets(11, this.findViewById(android.R.id.content));
        }

        title = getIntent().getStringExtra("title");
        RequestOptions options = w_2.g()
                .placeholder(R.drawable.loading_shape).centerCrop();

        emptyText = findViewById(R.id.text_not_eps);


        CustomSpinner spinner = findViewById(R.id.spinner_eps);
        spinner.setVisibility(View.GONE);

        Toolbar toolbar = findViewById(R.id.toolbar_eps);
        setSupportActionBar(toolbar);
        this.getSupportActionBar().setTitle("");
        backButton = findViewById(R.id.back_eps);
        ImageView retryImage = findViewById(R.id.retry_image_eps);
        Button retryButton = findViewById(R.id.retry_button_eps);
        TextView retryText = findViewById(R.id.retry_text_eps);
        LinearLayout homeLayout = findViewById(R.id.textView_home_eps);
        homeLayout.setVisibility(View.GONE);

        backButton.setOnClickListener(new ClickAction(this,0));

        // detailLink and detailUrl both read the "detailUrl" extra, so they hold the same string.
        detailLink = getIntent().getStringExtra("detailUrl");
        getIntent().getStringExtra("mainUrl");
        posterUrl = getIntent().getStringExtra("image");
        detailUrl = getIntent().getStringExtra("detailUrl");

        progressLoader = findViewById(R.id.progressBar2);
        recyclerView = findViewById(R.id.recyclerView_eps);

        // Each onCreate creates its own single-thread executor for the loader.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Runnables posted to a Handler on the main Looper run on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new EpisodeLoader(this,16, handler));
        // shutdown stops new submissions but lets the loader already queued run to the end; the
        // worker thread then exits.
        executor.shutdown();

        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A null active network counts as disconnected, the same as a network that is present
            // but not connected.
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();
            if (!isConnected){
                setContentView(R.layout.no_internet);
            }
        }catch (Exception e) {
            // Any exception from the check, such as a SecurityException without network-state
            // permission, is printed and the current layout is kept.
            e.printStackTrace();
        }
    }

    /**
     * Public with a single View parameter, the signature an XML onClick attribute requires; it
     * just closes the screen.
     */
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
        if (item.getItemId() == R.id.action_Sort) {
            sortReversed =! sortReversed;
            // Two taps return the list to its first order; while adapter is null the list still
            // changes but nothing is redrawn.
            Collections.reverse(episodes);

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        // Passes every item, including Sort, on to the superclass and returns its result.
        return super.onOptionsItemSelected(item);
    }
}
