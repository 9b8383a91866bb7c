/*
 * Lists the episodes of one drama. onCreate copies the API base URL, episode path, id key and
 * client credentials from the intent, then calls loadEpisodes. loadEpisodes POSTs a form field
 * "json" holding a one-entry JSON object and hands the reply to InfoFetchCallback with mode 10.
 * This class never fills episodeItems or assigns episodeAdapter itself; the sort menu action
 * reverses episodeItems in place, flips sortReversed and refreshes the adapter if one is set.
 */
package com.garvenix.orgss.Server_DS.Activity;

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

import callbacks.InfoFetchCallback;

import com.bumptech.glide.request.RequestOptions;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;

import okhttp3.FormBody;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import window.WindowUtils;

import j1.ViewUtils;

import fc.EpisodeAdapter;

import tgio.rncryptor.RNCryptorNative;

public class Episeod_Activity_DS extends AppCompatActivity {
    /**
     * Passed as the first argument of ViewUtils.applyInsets on newer platforms.
     */
    public static final int DEFAULT_FLAG = 0;
    public ImageView backButton;
    public TextView emptyText;
    public RecyclerView episodeList;
    public EpisodeAdapter episodeAdapter;
    public final ArrayList<Object> episodeItems = new ArrayList<>();
    public final LinearLayoutManager layoutManager = new LinearLayoutManager(null, LinearLayoutManager.VERTICAL, false);
    public String mainUrl;
    public String detailUrl;
    public String dramaTitle;
    /**
     * True while the list is in the opposite order to how it was loaded. Each sort press flips it.
     */
    public boolean sortReversed = false;
    public String posterUrl;
    public String detailPageUrl;
    public ImageView retryImage;
    public Button retryButton;
    public TextView retryText;
    public LinearLayout homeLayout;
    public LottieAnimationView progressAnimation;

    public String episodePath;
    public String dramaIdKey;
    public String clientSecret;
    public String clientId;
    public String accessPassword;

    public final RNCryptorNative cryptor = new RNCryptorNative();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episeod);

        // Edge-to-edge layout and inset handling apply only from API level 35 (VANILLA_ICE_CREAM)
        // upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.enableEdgeToEdge(getWindow());
            ViewUtils.applyInsets(DEFAULT_FLAG, findViewById(android.R.id.content));
        }

        dramaTitle = getIntent().getStringExtra("title");

        RequestOptions requestOptions = w_2.g()
                .placeholder(R.drawable.loading_shape).centerCrop();

        emptyText = findViewById(R.id.text_not_eps);
        CustomSpinner spinnerEps = findViewById(R.id.spinner_eps);
        spinnerEps.setVisibility(View.GONE);

        Toolbar toolbar = findViewById(R.id.toolbar_eps);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        backButton = findViewById(R.id.back_eps);

        retryImage = findViewById(R.id.retry_image_eps);
        retryButton = findViewById(R.id.retry_button_eps);
        retryText = findViewById(R.id.retry_text_eps);
        homeLayout = findViewById(R.id.textView_home_eps);
        homeLayout.setVisibility(View.GONE);

        backButton.setOnClickListener(v -> finish());

        // detailPageUrl and detailUrl both hold the same "detailUrl" extra, which loadEpisodes
        // reads again as the drama's id.
        detailPageUrl = getIntent().getStringExtra("detailUrl");
        mainUrl = getIntent().getStringExtra("mainUrl");
        posterUrl = getIntent().getStringExtra("image");
        detailUrl = getIntent().getStringExtra("detailUrl");
        episodePath = getIntent().getStringExtra("pathEps");
        dramaIdKey = getIntent().getStringExtra("bodydrama_id_ds");
        clientSecret = getIntent().getStringExtra("clientsecret");
        clientId = getIntent().getStringExtra("clientid");
        accessPassword = getIntent().getStringExtra("password");

        progressAnimation = findViewById(R.id.progressBar2);
        episodeList = findViewById(R.id.recyclerView_eps);

        // Runs before the connectivity check, so the request is already queued even if the screen
        // is then replaced by no_internet.
        loadEpisodes();

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the target as mainUrl + episodePath. The body is a single form field named "json".
     * For example, a key "drama_id" and an extra "42" give {"drama_id":"42"}, which the form body
     * then URL-encodes.
     */
    public final void loadEpisodes() {
        OkHttpClient client = new OkHttpClient();
        String videoId = getIntent().getStringExtra("detailUrl");

        String url = mainUrl + episodePath;
        String json = "{\"" + dramaIdKey + "\":\"" + videoId + "\"}";

        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        FormBody body = new FormBody.Builder().add("json", json).build();
        Request.Builder request = new Request.Builder();

        request.url(url);

        // addHeader appends rather than replaces, so the request carries three separate Accept
        // lines.
        request.addHeader("Accept", "application/json");
        request.addHeader("Accept", "application/*+json");
        request.addHeader("Accept", "application/vnd.drama-app-api.v1+json");
        request.addHeader("Client-Secret", clientSecret);
        request.addHeader("Client-Id", clientId);

        request.method("POST", body);

        // Mode 10 is what this screen passes to InfoFetchCallback; the info screen uses 11.
        client.newCall(request.build()).enqueue(new InfoFetchCallback(this, 10));
    }

    public void back_info(View view) {
        finish();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.eps_menu, menu);
        return true;
    }

    /**
     * A sort press reverses episodeItems in place and refreshes the whole adapter, since every
     * position changes. For example, [1,2,3] becomes [3,2,1] and sortReversed goes from false to
     * true; a second press restores the order. The null check lets the item be pressed before an
     * adapter exists. Every item, sort included, falls through to the superclass result.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == (R.id.action_Sort)) {
            boolean wasReversed = this.sortReversed;
            Collections.reverse(episodeItems);
            this.sortReversed = !wasReversed;
            RecyclerView.Adapter<?> adapter = this.episodeAdapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
