/*
 * Shows the detail screen for one title, keeping its content views hidden behind a loader until
 * data arrives. onCreate binds views, loads the poster with Glide, reads this title's favourite
 * flag from the go2 preferences, hides the content views and then calls loadHomeData. loadHomeData
 * uses the home data string held by the Application's timeTracker when it is set, and otherwise
 * starts a RetryFetcher with a HomeFetchCallback bound to this activity. applyDetails copies
 * domain, rating, genre and status from an AppConfig before posting UI work, and showContent
 * reveals listinfoLayout and arms the retry button. The list menu item opens a MenuDialog for this
 * title.
 */
package com.garvenix.orgss.Server_SA.Activity;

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

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import core.AppData;
import core.AppConfig;

import ec.HomeFetchCallback;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.google.android.material.imageview.ShapeableImageView;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import com.bumptech.glide.request.RequestOptions;

import androidx.appcompat.app.AppCompatActivity;

import j1.ViewUtils;

import androidx.activity.h_2;
import f8.HomeDataTask;

import ec.InfoClickListener;

import window.WindowUtils;

import dialogs.MenuDialog;

import loader.RetryFetcher;

/**
 * Implementing PopupMenu.OnMenuItemClickListener lets this activity itself be given to a PopupMenu
 * as its click handler.
 */
public class Info_Activity_SA extends AppCompatActivity  implements PopupMenu.OnMenuItemClickListener{

    /**
     * Opened on the "go2" file in onCreate; entries are keyed by detailUrl.
     */
    public SharedPreferences sp;

    /**
     * domain, rating, genre and status are written by applyDetails; title, image and detailUrl
     * come from intent extras.
     */
    public String title, domain, rating, genre, status, image, imdbId, detailUrl, source_animes_anime1,
            country;
    public TextView titleTxt,
            timeTxt, dateTxt, ratText,   eps, storyTxt,
            catText, notStory, storyTxt1;
    public ShapeableImageView poster;
    public CardView cardStory;
    public ImageView backButton, starButton, listButton;
    public LinearLayout listinfoLayout;
    public ConstraintLayout listEps;
    public String mainUrl;


    public LottieAnimationView loader;
    public static final int constantZero = 0x000000;

    public Button retry;
    public ImageView imageView;
    public TextView textView;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // Edge-to-edge and insets apply only on API 35 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.setupEdgeToEdge(this.getWindow());
            ViewUtils.applyInsets(12, this.findViewById(android.R.id.content));
        }
        // ================= Views =================
         cardStory = findViewById(R.id.card_story);
         storyTxt = findViewById(R.id.story);
         poster = findViewById(R.id.posterNormalImg);
         titleTxt = findViewById(R.id. movieNameTxt);
        ratText = findViewById(R.id. movieRateTxt);
        backButton = findViewById(R.id. backImg);
        loader = findViewById(R.id.prg_info);
         dateTxt = findViewById(R.id.movieDateTxt);
         timeTxt = findViewById(R.id.movieTimeTxt);
        starButton = findViewById(R.id.favImg);
        catText = findViewById(R.id.cattxt);
        notStory = findViewById(R.id.not_story);
        eps = findViewById(R.id.eps_btn);
        listEps = findViewById(R.id.constrain_Eps);
        storyTxt1 = findViewById(R.id.name_story);
        listButton = findViewById(R.id.list_menu);
        listinfoLayout = findViewById(R.id.textView_home_info);

        // ================= Extras =================

        title = getIntent().getStringExtra("title");
        image = getIntent().getStringExtra("image");
        detailUrl = getIntent().getStringExtra("detailUrl");

        // no internet go home
        imageView = findViewById(R.id.retry_image_info);
        retry = findViewById(R.id.retry_button_info);
        textView = findViewById(R.id.retry_text_info);

        // listinfoLayout starts hidden; in this class only showContent makes it visible again.
        listinfoLayout.setVisibility(View.GONE);

        // ================= SharedPreferences =================
        sp = getSharedPreferences("go2",MODE_PRIVATE);

        // ================= Image Loading =================
        RequestOptions options = w_2.g()
                .placeholder(R.drawable.loading_shape).centerCrop();

        // Glide shows loading_shape while the poster URL loads, then center-crops the image into
        // the poster view.
        com.bumptech.glide.Glide.with(this).load(image).apply(options).into(poster);

        titleTxt.setText(title);

        // listButton, starButton and the retry button each get InfoClickListener with a different
        // second argument (0, 1 and 2).
        listButton.setOnClickListener(new InfoClickListener(this,0));

        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();
            // With no connected network the layout is replaced, but onCreate goes on using the
            // views it already found.
            if (!isConnected){
                setContentView(R.layout.no_internet);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        // The empty default means only an exact "1" selects the filled heart: stored "1" shows
        // ic_round_favorite_24, while an absent key or any other value shows the outline icon.
        String sou = sp.getString(detailUrl, "");
        if (sou.equals("1")) {
            starButton.setImageResource(R.drawable.ic_round_favorite_24);
        } else {
            starButton.setImageResource(R.drawable.baseline_favorite_border_24);
        }

        // ================= Star Button Logic =================
        starButton.setOnClickListener(new InfoClickListener(this,1));

        // All content views and the back, star and list buttons are hidden and the loader shown
        // before loadHomeData runs, because runOnUiThread executes at once on the main thread, so
        // a cached result is applied after this hidden state rather than being overwritten by it.
        cardStory.setVisibility(View.GONE);
        poster.setVisibility(View.GONE);
        titleTxt.setVisibility(View.GONE);
        catText.setVisibility(View.GONE);
        ratText.setVisibility(View.GONE);
        dateTxt.setVisibility(View.GONE);
        timeTxt.setVisibility(View.GONE);
        eps.setVisibility(View.GONE);
        storyTxt.setVisibility(View.GONE);
        storyTxt1.setVisibility(View.GONE);
        listEps.setVisibility(View.GONE);
        loader.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);
        starButton.setVisibility(View.GONE);
        listButton.setVisibility(View.GONE);


        loadHomeData();
    }


    /**
     * Static helper that takes the activity explicitly; it touches views, so it must run on the
     * main thread.
     */
    public static void showContent(Info_Activity_SA activity) {
        activity.listinfoLayout.setVisibility(View.VISIBLE);
        activity.loader.setVisibility(View.GONE);
        activity.retry.setOnClickListener(new InfoClickListener(activity,2));
    }

    /**
     * The four fields are assigned before the runnable is handed to runOnUiThread, so that
     * runnable sees the new values.
     */
    public final void applyDetails(AppConfig config){
        domain = config.domain;
        rating= config.rating;
        genre= config.genre;
        status= config.status;
        Log.d("animeslayer_domin",domain);
        // runOnUiThread runs the task immediately when already on the main thread and posts it
        // otherwise, so applyDetails can be called from a background callback.
        runOnUiThread(new h_2(this,6));
    }

    public final void loadHomeData() {

        // 1️⃣ إذا كانت البيانات موجودة داخل Application
        AppData cached = ((MyApplication) getApplication()).timeTracker;

        if (cached != null) {
            String homeData = cached.animeSlayer;
            Log.d("animeslayer_home",homeData);
            // Called from onCreate, so this runs synchronously before loadHomeData returns.
            runOnUiThread(new HomeDataTask(this, homeData,9));
        } else {
            // 2️⃣ إذا لم توجد → نفذ الطلب
            new RetryFetcher(26).fetch(new HomeFetchCallback(this,26));
        }
    }

    /**
     * Matches the XML onClick signature and simply finishes the activity.
     */
    public void back_info(View view){
        finish();
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // Only menu_list is handled and consumed by returning true; any other item returns false
        // so it is not treated as handled here.
        if (item.getItemId() == R.id.menu_list) {
            // The dialog receives this title's name, poster URL, detail URL and the fixed source
            // string "animeslayer".
            MenuDialog menuDialog = MenuDialog.newInstance(title, image, detailUrl, "animeslayer");
            menuDialog.show(getSupportFragmentManager(), menuDialog.getTag());
            return true;
        }
        return false;
    }
}
