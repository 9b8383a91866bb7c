/*
 * Shows the details of one title. The poster and name come from intent extras at once, while every
 * detail view stays hidden behind a loading animation until data arrives. loadInfo uses the home
 * string cached on the application's timeTracker when it is present, and otherwise starts a
 * RetryFetcher. applyConfig stores the per-field values and posts a UI update. showContentViews
 * reveals the views and showRetryLayout shows the retry panel. Favourite status is kept in the
 * "go2" preferences, keyed by the title's detailUrl.
 */
package com.garvenix.orgss.Server_CM.Activity;

import android.content.Context;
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

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.google.android.material.imageview.ShapeableImageView;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import androidx.activity.h_2;

import com.bumptech.glide.request.RequestOptions;

import androidx.appcompat.app.AppCompatActivity;

import ec.HomeFetchCallback;

import f8.HomeDataTask;

import ec.InfoClickListener;

import dialogs.MenuDialog;

import core.AppConfig;
import core.AppData;

import loader.RetryFetcher;

public class Info_Activity_CM extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener{
    public static final int DEFAULT_VALUE = 0;
    public TextView cattxt, movieNameTxt, nameStory, movieRateTxt, movieDateTxt, movieTimeTxt,eps_btn ,storyTxt 
            ,notStory;
    public ShapeableImageView posterNormalImg;
    public ImageView backImg, listMenu, favImg;
    public LottieAnimationView prgInfo;
    public String title, imageUrl, detailUrl, infoYear, infoCountry, infoDuration, infoQuality, infoLanguage,infoRating, infoExtra;
    public ConstraintLayout constrainEps;
    /**
     * Favourites store: the key is a detailUrl and the value "1" marks that title as a favourite.
     */
    public SharedPreferences s_favourite;
    public String domin;
    public TextView retryText;
    public Button retryButton;
    public ImageView retryImage;
    public LinearLayout homeLinearLayout;
    public CardView cardStora;
    public String key, value, label, content, caption, summary;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        cardStora = findViewById(R.id.card_story);
        storyTxt = findViewById(R.id.story);
        posterNormalImg = findViewById(R.id.posterNormalImg);
        movieNameTxt = findViewById(R.id.movieNameTxt);
        movieRateTxt = findViewById(R.id.movieRateTxt);
        backImg = findViewById(R.id.backImg);
        prgInfo = findViewById(R.id.prg_info);
        movieDateTxt = findViewById(R.id.movieDateTxt);
        movieTimeTxt = findViewById(R.id.movieTimeTxt);
        favImg = findViewById(R.id.favImg);
        cattxt = findViewById(R.id.cattxt);
        notStory = findViewById(R.id.not_story);
        eps_btn = findViewById(R.id.eps_btn);
        constrainEps = findViewById(R.id.constrain_Eps);
        nameStory = findViewById(R.id.name_story);

        listMenu = findViewById(R.id.list_menu);
        homeLinearLayout = findViewById(R.id.textView_home_info);

        title = getIntent().getStringExtra("title");
        imageUrl = getIntent().getStringExtra("image");
        detailUrl = getIntent().getStringExtra("detailUrl");

        retryImage = findViewById(R.id.retry_image_info);
        retryButton = findViewById(R.id.retry_button_info);
        retryText = findViewById(R.id.retry_text_info);
        homeLinearLayout.setVisibility(View.GONE);

        // DEFAULT_VALUE is 0, the same value as Context.MODE_PRIVATE.
        s_favourite = getSharedPreferences("go2", DEFAULT_VALUE);
        RequestOptions imageRequestOptions = w_2.g().placeholder(R.drawable.loading_shape).centerCrop();
        com.bumptech.glide.Glide.with(this).load(imageUrl).apply(imageRequestOptions).into(posterNormalImg);
        movieNameTxt.setText(title);

        // One listener class serves the menu button, the favourite icon and the retry button,
        // which are told apart by the integer passed to it.
        listMenu.setOnClickListener(new InfoClickListener(this,DEFAULT_VALUE));

        // Loading still starts below whether or not the device is connected.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean connected = activeNetwork != null && activeNetwork.isConnected();
            if (!connected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A title never marked gets the default "" back, so it shows the outline icon.
        if(s_favourite.getString(detailUrl, "").equals("1")){
            favImg.setImageResource(R.drawable.ic_round_favorite_24);
        } else{
            favImg.setImageResource(R.drawable.baseline_favorite_border_24);
        }

        favImg.setOnClickListener(new InfoClickListener(this,1));
        
        // Every view that showContentViews later reveals is hidden here, so only the loading
        // animation is visible until data is applied.
        cardStora.setVisibility(View.GONE);
        posterNormalImg.setVisibility(View.GONE);
        movieNameTxt.setVisibility(View.GONE);
        cattxt.setVisibility(View.GONE);
        movieRateTxt.setVisibility(View.GONE);
        movieDateTxt.setVisibility(View.GONE);
        movieTimeTxt.setVisibility(View.GONE);
        eps_btn.setVisibility(View.GONE);
        storyTxt.setVisibility(View.GONE);
        nameStory.setVisibility(View.GONE);
        constrainEps.setVisibility(View.GONE);
        prgInfo.setVisibility(View.VISIBLE);
        
        backImg.setVisibility(View.GONE);
        favImg.setVisibility(View.GONE);
        listMenu.setVisibility(View.GONE);
        
        loadInfo();
    }




    /**
     * View updates are posted with runOnUiThread, so this method can be called from a thread other
     * than the UI thread.
     */
    public final void applyConfig(AppConfig appConfig) {
        domin = appConfig.domain;
        infoYear = appConfig.infoYear;
        infoCountry = appConfig.infoCountry;
        infoDuration = appConfig.infoDuration;
        infoQuality  = appConfig.infoQuality;
        infoLanguage = appConfig.infoLanguage;
        infoRating = appConfig.infoRating;
        infoExtra = appConfig.infoExtra;
        Log.d("coolcima_domin", domin);
        runOnUiThread(new h_2(this,21));
    }

    /**
     * The cached application data is preferred, and a network fetch is made only when timeTracker
     * is still null.
     */
    public final void loadInfo() {
        MyApplication myApplication = ((MyApplication)getApplication());
        AppData tV = myApplication.timeTracker;
        if (tV != null){
            String home = tV.coolCima;
            Log.d("coolcima_home", home);
            // Called from onCreate on the main thread, where runOnUiThread runs the task at once
            // instead of queuing it.
            runOnUiThread(new HomeDataTask(this,home,20));
        } else {

            RetryFetcher retryV = new RetryFetcher(26);
            retryV.fetch(new HomeFetchCallback(this,17));
        }
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        // Only menu_list is consumed with true; any other id returns false so other handlers can
        // process it.
        if (menuItem.getItemId() == R.id.menu_list){
            MenuDialog listFragment = MenuDialog.newInstance(title, imageUrl, detailUrl, "coolcima");
            listFragment.show(getSupportFragmentManager(), listFragment
                    .getTag());
            return true;
        }
        return false;
    }

    /**
     * Static so listener and callback objects holding the activity can call it; it also hides the
     * loading animation so the panel is not drawn under it.
     */
    public static void showRetryLayout(Info_Activity_CM activity) {
        activity.homeLinearLayout.setVisibility(View.VISIBLE);
        activity.prgInfo.setVisibility(View.GONE);
        activity.retryButton.setOnClickListener(new InfoClickListener(activity,2));
    }

    /**
     * Shows the same fourteen views hidden in onCreate; notStory is in neither list, so its
     * visibility is left to other code.
     */
    public static void showContentViews(Info_Activity_CM activity) {
        activity.prgInfo.setVisibility(View.GONE);

        activity.cardStora.setVisibility(View.VISIBLE);
        activity.constrainEps.setVisibility(View.VISIBLE);
        activity.posterNormalImg.setVisibility(View.VISIBLE);
        activity.movieNameTxt.setVisibility(View.VISIBLE);
        activity.nameStory.setVisibility(View.VISIBLE);
        activity.eps_btn.setVisibility(View.VISIBLE);
        activity.movieRateTxt.setVisibility(View.VISIBLE);
        activity.movieDateTxt.setVisibility(View.VISIBLE);
        activity.movieTimeTxt.setVisibility(View.VISIBLE);
        activity.backImg.setVisibility(View.VISIBLE);
        activity.favImg.setVisibility(View.VISIBLE);
        activity.storyTxt.setVisibility(View.VISIBLE);
        activity.cattxt.setVisibility(View.VISIBLE);
        activity.listMenu.setVisibility(View.VISIBLE);
    }


    /**
     * Takes a View parameter so it can be bound from a layout's android:onClick attribute.
     */
    public void back_info(View v) {
        Info_Activity_CM.this.finish();
    }
}
