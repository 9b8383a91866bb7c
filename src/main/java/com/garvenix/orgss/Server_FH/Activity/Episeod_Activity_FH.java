/*
 * Shows an episode list screen built from intent extras. onCreate reads the title, image and link
 * extras and seeds the episodes list with one EpisodeItem made from them. It then posts a
 * UiRunnable to the UI thread, and finally swaps to a no-internet layout if no connected network
 * is found. The spinner callbacks swap the spinner's background drawable as it opens and closes.
 * The sort menu item reverses the shared episodes list in place and refreshes the adapter when one
 * has been attached.
 */
package com.garvenix.orgss.Server_FH.Activity;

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

import com.bumptech.glide.request.RequestOptions;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;

import window.WindowUtils;

import ec.UiRunnable;

import core.SpinnerEventsListener;

import fc.EpisodeAdapter;

import models.EpisodeItem;

import j1.ViewUtils;

/**
 * Implements SpinnerEventsListener so the spinner can report its open and close state back here;
 * onCreate does the registration.
 */
public class Episeod_Activity_FH extends AppCompatActivity implements SpinnerEventsListener {
    public static final int DEFAULT_STATE = 0;
    /**
     * Backing list for the episode views; the sort action reverses it in place, so an adapter
     * bound to this same list sees the new order after notifyDataSetChanged.
     */
    public final ArrayList<EpisodeItem> episodes = new ArrayList<EpisodeItem>();
    public final LinearLayoutManager layoutManager = new LinearLayoutManager(null, 1, false);
    public RecyclerView recyclerView;
    /**
     * Records whether the list is currently reversed from its starting order; each sort tap flips
     * it.
     */
    public boolean sortReversed = false;
    public CustomSpinner episodeSpinner;
    public EpisodeAdapter episodeAdapter;
    public String title, imageUrl, detailUrl, watchLink, detailLink;
    public ImageView backButton;
    public TextView notEpsText;
    public LottieAnimationView loadingAnimation;

    public void back_info(View view) {
        finish();
    }

    /**
     * Restores the closed-state background; paired with onSpinnerOpened, which sets the "up"
     * variant of the same drawable.
     */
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
        // Edge-to-edge drawing and inset padding are applied only on API 35 and later; older
        // versions keep the default window.
        if (Build.VERSION.SDK_INT >= 35) {
            WindowUtils.applyEdgeToEdge(getWindow());
            ViewUtils.applyInsets(5, findViewById(android.R.id.content));
        }

        title = getIntent().getStringExtra("title");

        RequestOptions options = w_2.g()
                .placeholder(R.drawable.loading_shape);
        notEpsText = findViewById(R.id.text_not_eps);
        episodeSpinner = findViewById(R.id.spinner_eps);
        // Registered during creation so that the open and close callbacks can restyle the spinner
        // from its first use.
        episodeSpinner.setSpinnerEventsListener(this);

        Toolbar toolbar = findViewById(R.id.toolbar_eps);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        backButton = findViewById(R.id.back_eps);
        ImageView retryImg = findViewById(R.id.retry_image_eps);
        Button retryBtn = findViewById(R.id.retry_button_eps);
        TextView retryTxt = findViewById(R.id.retry_text_eps);
        LinearLayout layout_home = findViewById(R.id.textView_home_eps);
        layout_home.setVisibility(View.GONE);
        backButton.setOnClickListener(v -> onBackPressed());

        detailLink = getIntent().getStringExtra("detailUrl");
        getIntent().getStringExtra("mainUrl");

        imageUrl = getIntent().getStringExtra("image");
        detailUrl = getIntent().getStringExtra("detailUrl");
        watchLink = getIntent().getStringExtra("watch_link");

        loadingAnimation = findViewById(R.id.progressBar2);
        recyclerView = findViewById(R.id.recyclerView_eps);
        // Seeds the list with exactly one item. detailUrl and detailLink both come from the
        // "detailUrl" extra, and imageUrl is passed in two positions.
        episodes.add(
                new EpisodeItem(detailUrl, title, imageUrl, detailLink, imageUrl, watchLink));
        // Posted after the list is seeded, so the runnable runs with the one item already in
        // episodes.
        runOnUiThread(new UiRunnable(this, 15));

        // The connectivity check runs last. With no connected network, the whole layout set up
        // above is replaced by no_internet, and any exception from the check is only printed.
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.eps_menu, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Reversing twice restores the original order. For example, [A, B, C] becomes [C, B, A]
        // with sortReversed true, then [A, B, C] again with it false.
        if (item.getItemId() == R.id.action_Sort) {
            boolean backup = sortReversed;
            Collections.reverse(episodes);
            sortReversed = !backup;
            // The adapter may still be null; the check skips the refresh in that case instead of
            // failing after the list is already reversed.
            if (episodeAdapter != null) {
                episodeAdapter.notifyDataSetChanged();
            }
        }

        // Every item, including the sort item, ends in the superclass handling, and its result is
        // what gets returned.
        return super.onOptionsItemSelected(item);
    }
}
