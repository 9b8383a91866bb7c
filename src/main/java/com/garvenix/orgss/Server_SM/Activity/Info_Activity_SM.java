/*
 * Builds the detail screen for one title. The poster and name come straight from intent extras,
 * and then every content view is hidden behind a loading animation while loadConfig obtains
 * settings. When the application object already holds AppData, its home URL goes to an
 * InfoLoadTask on the UI thread; otherwise a RetryFetcher is started with a ProxyCallback.
 * applyDetails copies the domain, proxy address, credentials and ajax path from an AppConfig into
 * fields, then queues an InfoUiTask. The favorite icon reflects a "1" stored under the detail URL,
 * and the popup menu's list item opens a MenuDialog for the title.
 */
package com.garvenix.orgss.Server_SM.Activity;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import callbacks.ProxyCallback;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.google.android.material.imageview.ShapeableImageView;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import com.bumptech.glide.request.RequestOptions;

import androidx.appcompat.app.AppCompatActivity;

import details.InfoLoadTask;
import details.InfoUiTask;

import ec.InfoClickListener;

import dialogs.MenuDialog;

import core.AppConfig;
import core.AppData;

import loader.RetryFetcher;

public class Info_Activity_SM extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {
    public ConstraintLayout episodesLayout;
    public TextView storyText, movieNameText, rateText, dateText, storyNameText, timeText, categoryText, noStoryText, episodesButton;
    public ShapeableImageView posterImage;
    /**
     * domain, ip, port, username, password and ajaxPath stay null until applyDetails fills them.
     */
    public String imageUrl, title, detailUrl, secondaryUrl, extraUrl, mainUrl, ip, port, username, password, domain, ajaxPath;
    public LottieAnimationView loadingAnimation;
    public ImageView backImage, favoriteButton, menuButton, retryImage;
    public CardView storyCard;
    public Button retryButton;
    public LinearLayout homeLayout;
    /**
     * Maps a detail URL to "1" when that title is marked favorite; onCreate reads it to pick the
     * icon.
     */
    public SharedPreferences favoritePrefs;
    public static final int initialIndex = 0;
    public TextView retryText;

    /**
     * Besides revealing the retry panel, this stops the loading animation; the retry listener
     * exists only after this call.
     */
    public static void showRetry(Info_Activity_SM activity) {
        activity.homeLayout.setVisibility(View.VISIBLE);
        activity.loadingAnimation.setVisibility(View.GONE);
        activity.retryButton.setOnClickListener(new InfoClickListener(activity, 2));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        storyCard = findViewById(R.id.card_story);
        storyText = findViewById(R.id.story);
        posterImage = findViewById(R.id.posterNormalImg);
        movieNameText = findViewById(R.id.movieNameTxt);
        rateText = findViewById(R.id.movieRateTxt);
        backImage = findViewById(R.id.backImg);
        loadingAnimation = findViewById(R.id.prg_info);
        dateText = findViewById(R.id.movieDateTxt);
        timeText = findViewById(R.id.movieTimeTxt);
        favoriteButton = findViewById(R.id.favImg);
        categoryText = findViewById(R.id.cattxt);
        noStoryText = findViewById(R.id.not_story);
        episodesButton = findViewById(R.id.eps_btn);
        episodesLayout = findViewById(R.id.constrain_Eps);
        storyNameText = findViewById(R.id.name_story);
        menuButton = findViewById(R.id.list_menu);
        homeLayout = findViewById(R.id.textView_home_info);

        title = getIntent().getStringExtra("title");
        imageUrl = getIntent().getStringExtra("image");
        detailUrl = getIntent().getStringExtra("detailUrl");

        retryImage = findViewById(R.id.retry_image_info);
        retryButton = findViewById(R.id.retry_button_info);
        retryText = findViewById(R.id.retry_text_info);
        homeLayout.setVisibility(View.GONE);

        // Mode 0 is Context.MODE_PRIVATE, so the file is private to this app.
        favoritePrefs = getSharedPreferences("go2", 0);

        RequestOptions options = w_2.g().placeholder(R.drawable.loading_shape);
        // Glide loads asynchronously and shows the placeholder until the image arrives. The poster
        // is hidden a few lines below, but Glide still loads into it, so the image is ready if the
        // view is shown later.
        com.bumptech.glide.Glide.with(this).load(imageUrl).apply(options).into(posterImage);
        movieNameText.setText(title);

        ((ImageView) findViewById(R.id.list_menu)).setOnClickListener(new InfoClickListener(this, 0));

        try {
            // With no active network, getActiveNetworkInfo returns null and the no-internet layout
            // replaces the screen; the code after this still runs.
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (!isConnected) setContentView(R.layout.no_internet);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The default "" makes a missing key compare false, so only an exact stored "1" shows the
        // filled icon.
        if (favoritePrefs.getString(detailUrl, "").equals("1")) {
            favoriteButton.setImageResource(R.drawable.ic_round_favorite_24);
        } else {
            favoriteButton.setImageResource(R.drawable.baseline_favorite_border_24);
        }
        favoriteButton.setOnClickListener(new InfoClickListener(this, 1));

        // All content views start hidden, and only the loading animation shows until the details
        // arrive; menuButton is the same list_menu view that received a click listener above.
        storyCard.setVisibility(View.GONE);
        posterImage.setVisibility(View.GONE);
        movieNameText.setVisibility(View.GONE);
        categoryText.setVisibility(View.GONE);
        rateText.setVisibility(View.GONE);
        dateText.setVisibility(View.GONE);
        timeText.setVisibility(View.GONE);
        episodesButton.setVisibility(View.GONE);
        storyText.setVisibility(View.GONE);
        storyNameText.setVisibility(View.GONE);
        episodesLayout.setVisibility(View.GONE);
        loadingAnimation.setVisibility(View.VISIBLE);
        backImage.setVisibility(View.GONE);
        favoriteButton.setVisibility(View.GONE);
        menuButton.setVisibility(View.GONE);
        // Called last, after every view it may update has been found and set up.
        loadConfig();
    }

    public final void applyDetails(AppConfig detailsModel) {
        domain = detailsModel.domain;
        ip = detailsModel.ip;
        port = detailsModel.port;
        username = detailsModel.username;
        password = detailsModel.password;
        ajaxPath = detailsModel.ajaxPath;
        // Both values are logged straight from the AppConfig just copied.
        Log.d("wecima_domin", domain);
        Log.d("ajaxpath_sm", ajaxPath);
        runOnUiThread(new InfoUiTask(this, 22));
    }

    // Uses the already loaded app data when present, otherwise fetches the settings.
    public final void loadConfig() {
        // The timeTracker field of the application holds the shared AppData; null means it has not
        // been loaded yet, and the settings are fetched instead.
        AppData responseData = ((MyApplication) getApplication()).timeTracker;
        if (responseData != null) {
            String homeUrl = responseData.wecima;
            Log.d("wecima_home", homeUrl);
            runOnUiThread(new InfoLoadTask(this, homeUrl, 26));
        } else {
            RetryFetcher wecimaSettings = new RetryFetcher(26);
            wecimaSettings.fetch(new ProxyCallback(this, 28));
        }
    }

    public void back_info(View view) {
        finish();
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // Only menu_list is handled here; any other item returns false, so the click is reported
        // as not consumed.
        if (item.getItemId() == R.id.menu_list) {
            MenuDialog popupDialog = MenuDialog.newInstance(title, imageUrl, detailUrl, "wecima");
            popupDialog.show(getSupportFragmentManager(), popupDialog.getTag());
            return true;
        }
        return false;
    }
}
