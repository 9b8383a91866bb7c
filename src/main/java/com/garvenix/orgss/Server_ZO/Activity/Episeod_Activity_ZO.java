/*
 * Shows the episode screen for one title. onCreate reads the title, image and detail URL from the
 * launching intent, wraps them in a single EpisodeItem added to the episodes list, and posts a
 * task to the UI thread. A sort action in the toolbar menu reverses that list in place and
 * refreshes the adapter if one is set, while the spinner callbacks swap the spinner's background
 * as its dropdown opens and closes. With no connected network, the whole screen is replaced by the
 * no-internet layout.
 */
package com.garvenix.orgss.Server_ZO.Activity;

import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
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

import g.b_2;

import com.bumptech.glide.request.RequestOptions;

import androidx.appcompat.app.AppCompatActivity;

import hc.EpisodeItem;

import java.util.ArrayList;
import java.util.Collections;

import o7.WindowUtils;

import core.SpinnerEventsListener;

import androidx.activity.h_2;

import fc.EpisodeAdapter;

import j1.ViewUtils;

public class Episeod_Activity_ZO extends AppCompatActivity implements SpinnerEventsListener {

    public String pageUrl,imageUrl,title, detailUrl;
    public RecyclerView recyclerView;
    public LottieAnimationView progressAnimation;
    /**
     * Backing list for the episode adapter; the sort action reverses it in place, so the adapter
     * must hold this same list for the new order to show.
     */
    public final ArrayList<EpisodeItem> episodes = new ArrayList<>();
    public EpisodeAdapter adapter;
    /**
     * Orientation 1 is vertical, and the layout is not reversed.
     */
    public final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(null, 1, false);
    public ImageView backButton;
    public CustomSpinner episodeSpinner;
    /**
     * Only records whether the list is currently flipped; nothing re-sorts by content.
     */
    public boolean sortReversed = false;


    public void back_info(View view) {
        finish();
    }

    @Override
    public final void onSpinnerOpened() {
        // While the dropdown is open the spinner uses the _up background; onSpinnerClosed restores
        // the plain one.
        Drawable raw = getResources().getDrawable(R.drawable.bg_spinner_fruit_up);
        episodeSpinner.setBackground(raw);
    }

    @Override
    public final void onSpinnerClosed() {
        Drawable raw = getResources().getDrawable(R.drawable.bg_spinner_fruit);
        episodeSpinner.setBackground(raw);

    }
  public TextView notEpsText;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episeod);
        // Edge-to-edge setup only runs on API level 35 and above; older levels keep the default
        // window layout.
        if (Build.VERSION.SDK_INT >= 35) {
            WindowUtils.enableEdgeToEdge(getWindow());
            ViewUtils.applyInsets(26, findViewById(android.R.id.content));
        }
        title = getIntent().getStringExtra("title");
        RequestOptions requestOptions = w_2.g().placeholder(R.drawable.loading_shape).centerCrop();

        notEpsText=findViewById(R.id.text_not_eps);

        // Initialising the spinner
        episodeSpinner = findViewById(R.id.spinner_eps);
        episodeSpinner.setSpinnerEventsListener(this);

        Toolbar toolbar = findViewById(R.id.toolbar_eps);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        backButton = findViewById(R.id.back_eps);
        ImageView retryImage = findViewById(R.id.retry_image_eps);
        Button retryButton = findViewById(R.id.retry_button_eps);
        TextView retryText = findViewById(R.id.retry_text_eps);
        LinearLayout homeLayout = findViewById(R.id.textView_home_eps);
        homeLayout.setVisibility(View.GONE);

        backButton.setOnClickListener(new b_2(this, 26));

        pageUrl = getIntent().getStringExtra("detailUrl");

        getIntent().getStringExtra("mainUrl");
        imageUrl = getIntent().getStringExtra("image");
        detailUrl = getIntent().getStringExtra("detailUrl");
        progressAnimation = findViewById(R.id.progressBar2);
        recyclerView = findViewById(R.id.recyclerView_eps);
        // pageUrl and detailUrl hold the same extra and imageUrl is passed twice, so the one item
        // carries the page link and the image in two slots each.
        EpisodeItem episodeItem = new EpisodeItem(detailUrl, title, imageUrl, pageUrl, imageUrl);

        episodes.add(episodeItem);
        runOnUiThread(new h_2(this, 18));

        // Runs after the views are bound: when offline, setContentView swaps in the no-internet
        // layout and the view fields found above are no longer on screen.
        try {
                NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo();
                boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
                if (!isConnected) {
                    setContentView(R.layout.no_internet);
                }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.eps_menu, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // Flag and list flip together, so they stay in step: items A,B,C with sortReversed false
        // become C,B,A with true, and a second tap gives A,B,C with false again.
        if (menuItem.getItemId() == R.id.action_Sort) {
            boolean wasReversed = this.sortReversed;
            Collections.reverse(this.episodes);
            sortReversed = !wasReversed;
            EpisodeAdapter episodeAdapter = this.adapter;
            // With no adapter yet, the list is still reversed and appears in its new order once an
            // adapter reads it.
            if (episodeAdapter != null) {
                episodeAdapter.notifyDataSetChanged();
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
