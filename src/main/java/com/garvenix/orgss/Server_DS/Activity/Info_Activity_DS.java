/*
 * Shows a drama's detail screen. The title and poster come from the intent; the remaining details
 * are requested from an API. onCreate hides the content views, shows the progress animation and
 * calls loadDramaHome. That method either uses the domain held in the application's AppData or
 * fetches it with RetryFetcher. applyDetails stores the API settings from an AppConfig and POSTs
 * the drama id. loadEpisodes sends the same request from the stored fields, and showContent
 * reveals the home/retry panel. The favourite flag lives in the private "go2" SharedPreferences
 * under the detailUrl key.
 */
package com.garvenix.orgss.Server_DS.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import okhttp3.Request;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.imageview.ShapeableImageView;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import callbacks.InfoFetchCallback;

import com.bumptech.glide.request.RequestOptions;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import retry.RetryCallback;

import okhttp3.FormBody;

import okhttp3.OkHttpClient;

import window.WindowUtils;

import j1.ViewUtils;

import tasks.DomainRunnable;

import ec.InfoClickListener;

import dialogs.MenuDialog;

import core.AppConfig;
import core.AppData;

import loader.RetryFetcher;

import tgio.rncryptor.RNCryptorNative;

public class Info_Activity_DS extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {
    /**
     * Starting value of the try counter handed to RetryCallback.
     */
    public static final int DEFAULT_STATE = 0;
    public TextView storyView;
    public ImageView backButton;
    public TextView movieNameView;
    public TextView movieRateView;
    public TextView movieDateView;
    public TextView movieTimeView;
    public ImageView favoriteButton;
    public TextView categoryView;
    public ShapeableImageView posterImage;
    public ConstraintLayout episodesLayout;
    public CardView storyCard;
    public TextView notStoryView;
    public TextView episodeButton;
    public TextView nameStoryView;
    public ImageView menuButton;
    public String movieTitle;
    public String posterUrl;
    public String detailUrl;
    public SharedPreferences preferences;

    /**
     * These settings are null until applyDetails copies them from AppConfig. loadEpisodes depends
     * on them being set.
     */
    public String apiBaseUrl;
    public String episodesPath;
    public String apiPath;
    public String clientSecret;
    public String clientId;
    public String endpointPath;
    public String dramaIdKey;
    public String optionalKey;
    public final RNCryptorNative cryptor = new RNCryptorNative();
    public LinearLayout homeLayout;
    public Button retryButton;
    public ImageView retryImage;
    public TextView retryText;
    public LottieAnimationView progressAnimation;

    public String cachedTitle;
    public String cachedUrl;
    public String cachedImage;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.enableEdgeToEdge(getWindow());
            // Runs only on API level 35 and above, with 1 as the first argument where the episode
            // screen passes 0.
            ViewUtils.applyInsets(1, findViewById(android.R.id.content));
        }

        storyCard = findViewById(R.id.card_story);
        storyView = findViewById(R.id.story);
        posterImage = findViewById(R.id.posterNormalImg);
        movieNameView = findViewById(R.id.movieNameTxt);
        movieRateView = findViewById(R.id.movieRateTxt);
        backButton = findViewById(R.id.backImg);
        progressAnimation = findViewById(R.id.prg_info);
        movieDateView = findViewById(R.id.movieDateTxt);
        movieTimeView = findViewById(R.id.movieTimeTxt);
        favoriteButton = findViewById(R.id.favImg);
        categoryView = findViewById(R.id.cattxt);
        notStoryView = findViewById(R.id.not_story);
        episodeButton = findViewById(R.id.eps_btn);
        episodesLayout = findViewById(R.id.constrain_Eps);
        nameStoryView = findViewById(R.id.name_story);
        menuButton = findViewById(R.id.list_menu);
        homeLayout = findViewById(R.id.textView_home_info);

        movieTitle = getIntent().getStringExtra("title");
        posterUrl = getIntent().getStringExtra("image");
        detailUrl = getIntent().getStringExtra("detailUrl");

        retryImage = findViewById(R.id.retry_image_info);
        retryButton = findViewById(R.id.retry_button_info);
        retryText = findViewById(R.id.retry_text_info);
        homeLayout.setVisibility(View.GONE);

        // Keys in this file are detail URLs, and a stored "1" marks the drama as a favourite.
        preferences = getSharedPreferences("go2", MODE_PRIVATE);

        // Shows the loading_shape drawable while Glide fetches the poster, and centre-crops the
        // result.
        RequestOptions requestOptions = com.google.android.material.datepicker.w_2.g()
                .placeholder(R.drawable.loading_shape).centerCrop();

        com.bumptech.glide.Glide.with(this).load(posterUrl).apply(requestOptions).into(posterImage);
        movieNameView.setText(movieTitle);

        // Each button gets its own InfoClickListener number: 0 for the menu, 1 for favourite and 2
        // for retry.
        menuButton.setOnClickListener(new InfoClickListener(this, 0));

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            // Replaces the whole layout, so the views found above are no longer on screen,
            // although loadDramaHome still runs below.
            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The "" default means a drama with no stored entry shows the empty-heart icon.
        if (preferences.getString(detailUrl, "").equals("1")) {
            favoriteButton.setImageResource(R.drawable.ic_round_favorite_24);
        } else {
            favoriteButton.setImageResource(R.drawable.baseline_favorite_border_24);
        }

        favoriteButton.setOnClickListener(new InfoClickListener(this, 1));

        // Show loading
        storyCard.setVisibility(View.GONE);
        // The back, favourite and menu buttons are hidden too, so until content arrives only the
        // progress animation is visible.
        posterImage.setVisibility(View.GONE);
        movieNameView.setVisibility(View.GONE);
        categoryView.setVisibility(View.GONE);
        movieRateView.setVisibility(View.GONE);
        movieDateView.setVisibility(View.GONE);
        movieTimeView.setVisibility(View.GONE);
        episodeButton.setVisibility(View.GONE);
        storyView.setVisibility(View.GONE);
        nameStoryView.setVisibility(View.GONE);
        episodesLayout.setVisibility(View.GONE);
        progressAnimation.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);
        favoriteButton.setVisibility(View.GONE);
        menuButton.setVisibility(View.GONE);

        loadDramaHome();
    }

    /**
     * Copies seven settings from the config and logs the base URL. It then builds the request
     * inside runOnUiThread, posting to apiBaseUrl + endpointPath with a "json" field such as
     * {"drama_id":"42"} for key "drama_id" and id "42". The reply goes to RetryCallback with mode
     * 20 and a counter starting at DEFAULT_STATE.
     */
    public final void applyDetails(AppConfig config) {
        apiBaseUrl = config.dsApiBaseUrl;
        episodesPath = config.dsEpisodesPath;
        apiPath = config.dsApiPath;
        clientSecret = config.dsClientSecret;
        clientId = config.dsClientId;
        endpointPath = config.dsEndpointPath;
        dramaIdKey = config.dsDramaIdKey;

        Log.d("dramaslayer_domin", apiBaseUrl);

        runOnUiThread(() -> {
            OkHttpClient client = new OkHttpClient();
            String videoId = getIntent().getStringExtra("detailUrl");
            String finalUrl = apiBaseUrl + endpointPath;
            String json = "{\"" + dramaIdKey + "\":\"" + videoId + "\"}";

            ArrayList<String> names = new ArrayList<>();
            ArrayList<String> values = new ArrayList<>();
            FormBody body = new FormBody.Builder().add("json", json).build();
            Request.Builder request = new Request.Builder();

            request.url(finalUrl);

            request.addHeader("Accept", "application/json");
            request.addHeader("Accept", "application/*+json");
            request.addHeader("Accept", "application/vnd.drama-app-api.v1+json");
            request.addHeader("Client-Secret", clientSecret);
            request.addHeader("Client-Id", clientId);
            request.method("POST", body);

            Request requestBuilder = request.build();
            int[] tryCount = {DEFAULT_STATE};
            client.newCall(requestBuilder).enqueue(new RetryCallback(this, tryCount, client, requestBuilder, 20));
        });
    }

    /**
     * Rebuilds the same POST as applyDetails from the fields it stored, so applyDetails must have
     * run first. It passes the same mode 20, so RetryCallback gets the same arguments as on the
     * first attempt. It touches no views and needs no runOnUiThread.
     */
    public static void loadEpisodes(Info_Activity_DS activity) {
        OkHttpClient client = new OkHttpClient();
        String videoId = activity.getIntent().getStringExtra("detailUrl");
        String finalUrl = activity.apiBaseUrl + activity.endpointPath;

        String json = "{\"" + activity.dramaIdKey + "\":\"" + videoId + "\"}";

        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        FormBody body = new FormBody.Builder().add("json", json).build();

        Request.Builder request = new Request.Builder();

        request.url(finalUrl);

        request.addHeader("Accept", "application/json");
        request.addHeader("Accept", "application/*+json");
        request.addHeader("Accept", "application/vnd.drama-app-api.v1+json");
        request.addHeader("Client-Secret", activity.clientSecret);
        request.addHeader("Client-Id", activity.clientId);

        request.method("POST", body);

        Request requestBuilder = request.build();
        int[] tryCount = {DEFAULT_STATE};
        client.newCall(requestBuilder).enqueue(new RetryCallback(activity, tryCount, client, requestBuilder, 20));
    }

    /**
     * Makes homeLayout visible and stops the progress animation. It also sets the retry button to
     * InfoClickListener mode 2, replacing any earlier listener.
     */
    public static void showContent(Info_Activity_DS activity) {
        activity.homeLayout.setVisibility(View.VISIBLE);
        activity.progressAnimation.setVisibility(View.GONE);
        activity.retryButton.setOnClickListener(new InfoClickListener(activity, 2));
    }

    /**
     * If the application already holds AppData, its domain is logged and a DomainRunnable with
     * mode 7 is posted to the main thread. Otherwise RetryFetcher with 26 fetches the data and
     * hands it to InfoFetchCallback with mode 11.
     */
    public final void loadDramaHome() {
        MyApplication app = (MyApplication) getApplication();
        AppData dramaSite = app.timeTracker;

        if (dramaSite != null) {
            String mainDomin = dramaSite.dramaSlayer;
            Log.d("dramaslayera_home", mainDomin);
            runOnUiThread(new DomainRunnable(this, mainDomin, 7));
        } else {
            new RetryFetcher(26).fetch(new InfoFetchCallback(this, 11));
        }
    }

    public void back_info(View view) {
        finish();
    }

    /**
     * Returning false for other items tells PopupMenu that the click was not handled here.
     * menu_list opens a MenuDialog with the title, poster, detail URL and a fixed source string.
     */
    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() != R.id.menu_list) {
            return false;
        }
        MenuDialog dialog = MenuDialog.newInstance(movieTitle, posterUrl, detailUrl, "dramaslayer");
        dialog.show(getSupportFragmentManager(), dialog.getTag());
        return true;
    }

}
