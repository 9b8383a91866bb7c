/*
 * Shows the episode list for one title. onCreate reads the title's URLs and metadata from the
 * launching Intent. It then either builds a single entry locally, when the type contains "movie",
 * or calls loadEpisodes to fetch the list over the network. The episodes list and the sortReversed
 * flag are shared state: the options menu's sort action reverses that list in place and refreshes
 * adapter when one exists. The spinner callbacks only swap the spinner's background between its
 * open and closed drawables.
 */
package com.garvenix.orgss.Server_SO.Activity;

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
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.Utils.CustomSpinner;

import androidx.appcompat.app.AppCompatActivity;

import hb.ResponseCallback;

import core.SpinnerEventsListener;

import fc.EpisodeAdapter;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import j1.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;

import model.EpisodeItem;

import androidx.activity.h_2;

import window.WindowUtils;

public class Episeod_Activity_SO extends AppCompatActivity implements SpinnerEventsListener {
    public ImageView backButton,retryImage;
    public Button retryButton;
    public TextView retryText,notEpsText;
    public LinearLayout homeLayout;
    public LottieAnimationView loadingAnimation;
    public CustomSpinner episodeSpinner;
    /**
     * Lives as long as the activity. The movie branch adds one item here and the sort action
     * reverses it in place, so any adapter showing it must be notified after each change.
     */
    public final ArrayList<EpisodeItem> episodes = new ArrayList<>();
    public final LinearLayoutManager layoutManager = new LinearLayoutManager(null, LinearLayoutManager.VERTICAL, false);
    public RecyclerView recyclerView;
    public EpisodeAdapter adapter;
    public String detailUrl, title,detailUrlSecondary ,imageUrl,description,episodeCount,type,year,genres,jsonSource,mainUrl,episodePath,codePath,coverUrl;
    /**
     * False at start and flipped on each sort tap, so it tells whether episodes is currently
     * reversed relative to the order it was filled in.
     */
    public boolean sortReversed = false;


    /**
     * Called through SpinnerEventsListener, which onCreate registers on episodeSpinner; the "up"
     * background marks the open state and onSpinnerClosed restores the plain one.
     */
    @Override
    public final void onSpinnerOpened() {
        episodeSpinner.setBackground(getResources().getDrawable(R.drawable.bg_spinner_fruit_up));
    }

    @Override
    public final void onSpinnerClosed() {

        episodeSpinner.setBackground(getResources().getDrawable(R.drawable.bg_spinner_fruit));
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episeod);
        // Window and inset setup runs only on API level 35 and above, with the number 16; older
        // devices keep the default window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // انسيابي تام + Inset للنظامين
            WindowUtils.configureWindow(getWindow());
            ViewUtils
                    .applyInsets(16, findViewById(android.R.id.content));
        }



        RequestOptions myOptions = ((RequestOptions) w_2.g()).placeholder(R.drawable.loading_shape).centerCrop();
        title = getIntent().getStringExtra("title");

        notEpsText = findViewById(R.id.text_not_eps);
        episodeSpinner = findViewById(R.id.spinner_eps);
        episodeSpinner.setSpinnerEventsListener(this);
        // Using findViewById, we get a reference to our Toolbar from xml
        Toolbar toolbar = findViewById(R.id.toolbar_eps);

        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        backButton = findViewById(R.id.back_eps);
        retryImage = findViewById(R.id.retry_image_eps);
        retryButton = findViewById(R.id.retry_button_eps);
        retryText = findViewById(R.id.retry_text_eps);

        homeLayout = findViewById(R.id.textView_home_eps);
        homeLayout.setVisibility(View.GONE);
        backButton.setOnClickListener(v -> {
            finish();
        });
        // detailUrlSecondary and detailUrl both read the same "detailUrl" extra, so they start
        // with equal values.
        detailUrlSecondary = getIntent().getStringExtra("detailUrl");
        mainUrl  = getIntent().getStringExtra("mainUrl");
        episodePath  = getIntent().getStringExtra("pathepisode_so");
        codePath = getIntent().getStringExtra("pathcode_so");
        coverUrl = getIntent().getStringExtra("cover_so");
        imageUrl = getIntent().getStringExtra("image");
        detailUrl =  getIntent().getStringExtra("detailUrl");

        description = getIntent().getStringExtra("description");
        episodeCount = getIntent().getStringExtra("count_eps");
        type = getIntent().getStringExtra("type");
        year = getIntent().getStringExtra("year");
        genres = getIntent().getStringExtra("genres");

        jsonSource = getIntent().getStringExtra("JsonSource");


        System.out.println("type : " + type);
        System.out.println("JsonSourceEps : " + jsonSource);



        loadingAnimation = findViewById(R.id.progressBar2);
        recyclerView = findViewById(R.id.recyclerView_eps);

        // This is a case-sensitive substring test: "movie" or "tvmovie" takes this branch, while
        // "Movie" falls through to loadEpisodes.
        if (type != null && !type.isEmpty() && type.contains("movie")) {
            // A movie gets one locally built entry that reuses detailUrlSecondary and imageUrl
            // twice each, and no network request is made for the list.
            episodes.add(new EpisodeItem("الفيلم", detailUrlSecondary, title, imageUrl,detailUrlSecondary,imageUrl,genres, year, episodeCount, type, description,jsonSource));
            runOnUiThread(new h_2(this,5));

        } else {
            loadEpisodes();



        }

        // This check runs after the list load has already been started. With no active network the
        // whole screen is replaced by the no_internet layout, and any exception while querying is
        // only printed.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            boolean connected = netInfo != null && netInfo.isConnected();
            if (!connected) {
                setContentView(R.layout.no_internet);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.eps_menu, menu);

        return true;
    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        // Example: episodes [E1, E2, E3] becomes [E3, E2, E1] and sortReversed goes from false to
        // true; a second tap restores both.
        if (item.getItemId() == R.id.action_Sort) {
            boolean inv = sortReversed;          // ← نقرأ الحالة قبل التغيير
            Collections.reverse(episodes);
            sortReversed = !inv;                 // ← ثم نعكس

            // The list is reversed even when no adapter exists yet; the null check only skips the
            // refresh.
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        return super.onOptionsItemSelected(item);
    }

    public final void loadEpisodes() {
        // This is plain string concatenation: mainUrl "A", episodePath "B", detailUrlSecondary "C"
        // and codePath "D" give "ABCD", and a missing extra is inserted as the text "null".
        // OkHttp's url() throws IllegalArgumentException if the result is not an HTTP or HTTPS
        // URL.
        String seriesUrl = mainUrl + episodePath + detailUrlSecondary+codePath;

        OkHttpClient client = new OkHttpClient();
        Request.Builder req   = new Request.Builder().url(seriesUrl);
        Request request = req.build();
        // A one-element array, starting at zero, gives the callback a counter it can change in
        // place.
        int[] attempts = {0};

        // enqueue returns at once and runs the call on OkHttp's own threads. The response or
        // failure goes to ResponseCallback together with this activity, the counter, the same
        // client and request, and the number 22.
        client.newCall(request)
        .enqueue(new ResponseCallback(this, attempts, client, request, 22));


    }

    /**
     * Only finishes the activity; its public View-taking signature is the form that
     * android:onClick handlers need.
     */
    public void back_info(View view) {
        this.finish();
    }
}
