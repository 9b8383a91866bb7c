/*
 * Loads and shows the episode list for one title. onCreate reads the base URL, path pieces and
 * three header name/value pairs from the launching intent. loadEpisodes then builds a GET request
 * from them and enqueues it with OkHttp, which hands the response to ResponseCallback off the main
 * thread. The sort menu action flips the shared layoutManager between normal and reversed order,
 * and the custom spinner swaps its background as it opens and closes.
 */
package com.garvenix.orgss.Server_MO.Activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import com.bumptech.glide.request.RequestOptions;

import fc.EpisodeAdapter;

import androidx.appcompat.app.AppCompatActivity;

import hb.ResponseCallback;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import ec.ClickAction;

import core.SpinnerEventsListener;

public class Episeod_Activity_MO extends AppCompatActivity   implements SpinnerEventsListener  {
    public RecyclerView episodeList;
    public EpisodeAdapter adapter;
    /**
     * Raw list with no fixed element type; nothing in this class adds to it.
     */
    public final ArrayList items = new ArrayList();
    /**
     * Orientation 1 is LinearLayoutManager.VERTICAL, and reverseLayout starts false; the sort
     * action changes this same instance.
     */
    public final LinearLayoutManager layoutManager = new LinearLayoutManager(this, 1, false);
    /**
     * Holds the current sort direction so each tap can invert it; false means normal order.
     */
    public boolean sortDescending = false;
    public LottieAnimationView loadingAnimation;
    public String title, detailUrl, mainUrl, image,cover;
    public String detailPath, infoPath;
    public String xbKey, xbValue;
    public CustomSpinner episodeSpinner;
    public String xtKey, xtValue;
    public String aiKey, aiValue;
    public TextView retryText;
    public LinearLayout homeLayout;
    public ImageView retryImage;
    public Button retryButton;
    public ImageView backButton;
    public TextView noEpsText;
    public String checkMo;
    public String seasonCount;
    public String checkArabic;
    @Override
    public final void onSpinnerOpened() {
        // Uses the "up" background while the dropdown is open; onSpinnerClosed puts the plain one
        // back.
        Drawable bgUp = getResources().getDrawable(R.drawable.bg_spinner_fruit_up);
        episodeSpinner.setBackground(bgUp);
    }

    @Override
    public final void onSpinnerClosed() {
        Drawable bgDown = getResources().getDrawable(R.drawable.bg_spinner_fruit);
        episodeSpinner.setBackground(bgDown);
    }

    @Override
    public final void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_episeod);
        title = getIntent().getStringExtra("title");
        RequestOptions loadingOptions = w_2.g().placeholder(R.drawable.loading_shape);
        noEpsText = findViewById(R.id.text_not_eps);

        episodeSpinner = findViewById(R.id.spinner_eps);
        episodeSpinner.setSpinnerEventsListener(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_eps);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        backButton = findViewById(R.id.back_eps);
        retryImage = findViewById(R.id.retry_image_eps);
        retryButton = findViewById(R.id.retry_button_eps);
        retryText = findViewById(R.id.retry_text_eps);
        homeLayout = findViewById(R.id.textView_home_eps);
        // Hidden from the start; nothing in onCreate shows it again.
        homeLayout.setVisibility(View.GONE);
        backButton.setOnClickListener(new ClickAction(this, 0));
        detailUrl = getIntent().getStringExtra("detailUrl");
        mainUrl = getIntent().getStringExtra("mainUrl");
        image = getIntent().getStringExtra("image");
        // detailPath comes from the same "detailUrl" extra as detailUrl, so the two always start
        // equal.
        detailPath = getIntent().getStringExtra("detailUrl");
        infoPath = getIntent().getStringExtra("InfoPath");
        aiKey = getIntent().getStringExtra("ai");
        aiValue = getIntent().getStringExtra("Value_Ai");
        xbKey = getIntent().getStringExtra("x_b");
        xbValue = getIntent().getStringExtra("Value_Xb");
        xtKey = getIntent().getStringExtra("x_t");
        xtValue = getIntent().getStringExtra("Value_Xt");
        cover = getIntent().getStringExtra("cover");
       checkMo = getIntent().getStringExtra("check_mo");
        seasonCount = getIntent().getStringExtra("season_count");
        checkArabic = getIntent().getStringExtra("check_arabic");
        loadingAnimation = findViewById(R.id.progressBar2);

        episodeList = findViewById(R.id.recyclerView_eps);
        // loadEpisodes runs before the connectivity check below, so the request is enqueued even
        // when the device is offline.
        loadEpisodes();

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            if (!isConnected) {
                // This replaces the whole content view, and the views found above belong to the
                // replaced layout. Any exception from the check is only printed.
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.eps_menu, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_Sort) {
            // flip the list order on each tap
            boolean z = !sortDescending;
            // Stack-from-end and reverse layout are set together. The first tap (false to true)
            // puts the last item at the top and anchors the view at the end; a second tap restores
            // the original order.
            LinearLayoutManager linearLayoutManager = layoutManager;
            linearLayoutManager.setStackFromEnd(z);
            linearLayoutManager.setReverseLayout(z);
            sortDescending = z;
        }
        // Every item, including the sort item, falls through to the superclass, so the sort tap is
        // not reported as consumed here.
        return super.onOptionsItemSelected(menuItem);
    }
    public final void loadEpisodes() {
        // Plain concatenation: mainUrl "a/", infoPath "b/" and detailUrl "c" give "a/b/c". A
        // missing extra is inserted as the text "null".
        String fullUrl = mainUrl + infoPath + detailUrl;
        OkHttpClient client = new OkHttpClient();
        Request.Builder request = new Request.Builder();

        // OkHttp rejects null header names and values, so all six header extras must be in the
        // intent or building the request fails here.
        request.addHeader(aiKey, aiValue);
        request.addHeader(xbKey, xbValue);
        request.addHeader(xtKey, xtValue);

        request.url(fullUrl);
        Request builder = request.build();

        // A one-element array starting at 0 lets the callback change the counter in place.
        final int[] pageCounter = {0};

        // enqueue returns at once. ResponseCallback gets the same client and built request along
        // with the counter, and OkHttp calls it on a worker thread, not the main thread.
        client.newCall(builder)
                .enqueue(new ResponseCallback(this, pageCounter, client, builder,3));
    }

    public void back_info(View v) {
        finish();
    }

  }
