/*
 * Shows a title's detail screen. onCreate takes the title, image and detail URL from the Intent,
 * and takes the remaining metadata either from one pipe-separated "info" extra or from separate
 * extras. It loads the poster with Glide and sets the favourite icon from the "go2" preferences.
 * It then hides every content view, shows the loading animation and calls loadHomeData, which
 * either posts a HomeDataTask using the URL held by the application's timeTracker or starts a
 * RetryFetcher when none is held. onDataLoaded stores server settings from an AppConfig and posts
 * another HomeDataTask, while showRetry swaps the loading animation for the retry area.
 */
package com.garvenix.orgss.Server_SO.Activity;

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

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.datepicker.w_2;
import com.google.android.material.imageview.ShapeableImageView;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import androidx.appcompat.app.AppCompatActivity;

import core.AppConfig;
import core.AppData;

import dialogs.MenuDialog;

import loader.RetryFetcher;

import j1.ViewUtils;

import ec.InfoClickListener;
import f8.HomeDataTask;


import ec.HomeFetchCallback;

import window.WindowUtils;

public class Info_Activity_SO extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    public ShapeableImageView posterImage;
    public ImageView  backImage, favoriteImage , listMenuImage ,retryImage;
    public TextView storyText,movieNameText,rateText,dateText,timeText,categoryText,notStoryText,episodesButton,nameStoryText,   retryText;
    public Button retryButton;
    public CardView storyCard;
    public ConstraintLayout  episodesLayout;
    public LinearLayout homeLayout;
    public LottieAnimationView loadingAnimation;
    /**
     * Opened as "go2" in onCreate; each key is a detailUrl, and the value "1" marks that title as
     * a favourite.
     */
    public SharedPreferences prefs;

    /**
     * streamUrl, posterPath, coverUrl and backdropUrl stay null until onDataLoaded copies them
     * from an AppConfig.
     */
    public String detailUrl , title , imageUrl,description,episodeCount,type,year,genres,jsonSource, streamUrl,posterPath,coverUrl,backdropUrl;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // This is the same API 35+ window and inset setup as the other screens, here with the
        // number 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // انسيابي تام + Inset للنظامين
            WindowUtils.configureWindow(getWindow());
            ViewUtils
                    .applyInsets(17, findViewById(android.R.id.content));
        }

        storyCard = findViewById(R.id.card_story);
        storyText = findViewById(R.id.story);
        posterImage = findViewById(R.id.posterNormalImg);
        movieNameText = findViewById(R.id.movieNameTxt);
        rateText = findViewById(R.id.movieRateTxt);
         backImage = findViewById(R.id.backImg);
        loadingAnimation = findViewById(R.id.prg_info);
        dateText = findViewById(R.id.movieDateTxt);
        timeText = findViewById(R.id.movieTimeTxt);
        favoriteImage = findViewById(R.id.favImg);
        categoryText = findViewById(R.id.cattxt);
        notStoryText = findViewById(R.id.not_story);
        episodesButton = findViewById(R.id.eps_btn);
        episodesLayout = findViewById(R.id.constrain_Eps);
        nameStoryText = findViewById(R.id.name_story);
        listMenuImage = findViewById(R.id.list_menu);
        homeLayout = findViewById(R.id.textView_home_info);


        title = getIntent().getStringExtra("title");
        imageUrl = getIntent().getStringExtra("image");
        detailUrl =  getIntent().getStringExtra("detailUrl");

        String combinedInfo = getIntent().getStringExtra("info");

        if (combinedInfo != null) {
            // split takes a regular expression, so the pipe is escaped to match literally. Java
            // also drops trailing empty fields, so "a|b|c|d|e|f|" yields six parts and fails the
            // check below.
            String[] parts = combinedInfo.split("\\|");

            // Seven parts are required although only the first six are read; the string built in
            // onMenuItemClick ends with a seventh "sampleapp" field. A description or genre
            // containing "|" shifts every later field, and with fewer than seven parts all six
            // fields stay null.
            if (parts.length >= 7) {
                type = parts[0];
                year = parts[1];
                episodeCount = parts[2];
                description = parts[3];
                genres = parts[4];
                jsonSource = parts[5];

                System.out.println("Type: " + type);
                System.out.println("Year: " + year);
                System.out.println("Episodes: " + episodeCount);
                System.out.println("Description: " + description);
                System.out.println("Genres: " + genres);
                System.out.println("JsonSource: " + jsonSource);
            }
        } else {
            // حالة بديلة من الـ Intent إذا لم يكن "combinedInfo" موجود
            description = getIntent().getStringExtra("description");
            episodeCount = getIntent().getStringExtra("count_eps");
            type = getIntent().getStringExtra("type");
            year = getIntent().getStringExtra("year");
            genres = getIntent().getStringExtra("genres");

            // In this branch the source comes from the "sourceUrl" extra rather than "JsonSource".
            jsonSource = getIntent().getStringExtra("sourceUrl");

            System.out.println("type2 : " + type);
            System.out.println("description2 : " + description);
            System.out.println("year2 : " + year);
            System.out.println("duration2 : " + episodeCount);
            System.out.println("genresText2 : " + genres);
            System.out.println("JsonSource2 : " + jsonSource);
        }


        retryImage = findViewById(R.id.retry_image_info);
        retryButton = findViewById(R.id.retry_button_info);
        retryText = findViewById(R.id.retry_text_info);






        homeLayout.setVisibility(View.GONE);

        prefs = getSharedPreferences("go2", MODE_PRIVATE);
        RequestOptions myOptions = ((RequestOptions) w_2.g()).placeholder(R.drawable.loading_shape).centerCrop();
        // The image loads into posterImage even though the poster is hidden further down until
        // data arrives.
        Glide.with(this).load(imageUrl).apply(myOptions).into(posterImage);
        movieNameText.setText(title);
        // This local shadows the listMenuImage field but finds the same view, so both refer to one
        // object.
        ImageView listMenuImage = findViewById(R.id.list_menu);
        listMenuImage.setOnClickListener(new InfoClickListener(this, 0));
        // With no active network the screen is replaced by no_internet, but the rest of onCreate
        // still runs against the views found earlier, including the call to loadHomeData.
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
        // A missing key returns the "" default, so only a stored "1" shows the filled heart.
        if (prefs.getString(detailUrl,"").equals("1"))
        {
            favoriteImage.setImageResource(R.drawable.ic_round_favorite_24);
        }else {
            favoriteImage.setImageResource(R.drawable.baseline_favorite_border_24);
        }

        favoriteImage.setOnClickListener(new InfoClickListener(this, 1));

        // Every content view starts hidden and only the loading animation shows, so nothing partly
        // filled appears before loadHomeData's result.
        storyCard.setVisibility(View.GONE);
        posterImage.setVisibility(View.GONE);
        movieNameText.setVisibility(View.GONE);
        categoryText.setVisibility(View.GONE);
        rateText.setVisibility(View.GONE);
        dateText.setVisibility(View.GONE);
        timeText.setVisibility(View.GONE);
        episodesButton.setVisibility(View.GONE);
        storyText.setVisibility(View.GONE);
        nameStoryText.setVisibility(View.GONE);

        episodesLayout.setVisibility(View.GONE);

        loadingAnimation.setVisibility(View.VISIBLE);
        backImage.setVisibility(View.GONE);
        favoriteImage.setVisibility(View.GONE);
        listMenuImage.setVisibility(View.GONE);
        loadHomeData();
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_list) {
            // Rebuilds the seven-field string that onCreate's "info" parsing expects, for example
            // "series|Y|12|text|G|S|sampleapp"; a null field is written as "null".
            MenuDialog dialog = MenuDialog.newInstance(title,imageUrl,detailUrl,type+"|"+year+"|"+episodeCount+"|"+description+"|"+genres+"|"+jsonSource+"|sampleapp");
            dialog.show(getSupportFragmentManager(), dialog.getTag());
            return true;
        } else {
            // Other items are not consumed, so PopupMenu handling carries on.
            return false;
        }
    }



    /**
     * Copies four values from config and posts HomeDataTask with 0 and null through runOnUiThread,
     * so a caller on a background thread still reaches the UI thread.
     */
    public final void onDataLoaded(AppConfig config) {
        streamUrl = config.serverUrl;
        posterPath = config.posterPath;
        coverUrl = config.coverUrl;
        backdropUrl = config.backdropUrl;
        Log.d("sampleapp_domin",streamUrl);
        runOnUiThread(new HomeDataTask(this,0,null));
    }

    /**
     * A static helper that takes the activity explicitly. It shows the retry layout, hides the
     * loader and wires the retry button to InfoClickListener with 2; it leaves the content views
     * hidden.
     */
    public static void showRetry(Info_Activity_SO activity) {
        activity.homeLayout.setVisibility(View.VISIBLE);
        activity.loadingAnimation.setVisibility(View.GONE);
        activity.retryButton.setOnClickListener(new InfoClickListener(activity, 2));
    }

    public final void loadHomeData() {
        // timeTracker is read from the application object. When present, its garvenix value is
        // used directly; otherwise RetryFetcher with 26 fetches through HomeFetchCallback.
        AppData timeTracker = ((MyApplication) getApplication()).timeTracker;
        if (timeTracker != null) {
            String url = timeTracker.garvenix;
            Log.d("sampleapp_home",url);
            // runOnUiThread runs the task immediately when the caller is already on the UI thread,
            // as onCreate is.
            runOnUiThread(new HomeDataTask(this,url,18));
        } else {
            new RetryFetcher(26).fetch(new HomeFetchCallback(this,2));
        }
    }


    public void back_info(View view) {
        this.finish();
    }
}
