/*
 * Builds a details screen for one title. It reads the title, image and detail URL from intent
 * extras, loads the poster with Glide, and sets the favourite icon from SharedPreferences. It then
 * hides every content view and leaves only the progress animation visible. Loading continues only
 * when the application holds an AppData instance: its weyak value is handed to a HomeDataTask run
 * on the UI thread. The menu icon and favourite icon use InfoClickListener with this activity, and
 * the popup menu item opens a MenuDialog for this title.
 */
package com.garvenix.orgss.Server_YO.Activity;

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

import ec.InfoClickListener;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.google.android.material.imageview.ShapeableImageView;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import com.bumptech.glide.request.RequestOptions;

import androidx.appcompat.app.AppCompatActivity;

import dialogs.MenuDialog;

import core.AppData;

import f8.HomeDataTask;

public class Info_Activity_YO extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {
    public static final int INITIAL_STATE = 0;
    public ConstraintLayout episodesLayout;
    public LottieAnimationView progressAnimation;
    public ImageView backImage, favoriteImage, menuImage, retryImage;
    public ShapeableImageView posterImage;
    public Button retryButton;
    public CardView storyCard;
    /**
     * Favourites are stored per detail URL. The value "1" means favourited.
     */
    public SharedPreferences favoritesPrefs;
    public LinearLayout homeLayout;
    public String title, secondaryTitle, imageUrl, detailUrl, spareText1, secondaryImage, extraText, spareText2,
            spareText3, spareText4;
    public TextView categoryText, storyText, notStoryText, epsButtonText, nameStoryText,
            movieRateText, movieDateText, movieNameText, retryText, movieTimeText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        storyCard = findViewById(R.id.card_story);
        storyText = findViewById(R.id.story);
        posterImage = findViewById(R.id.posterNormalImg);
        movieNameText = findViewById(R.id.movieNameTxt);
        movieRateText = findViewById(R.id.movieRateTxt);
        backImage = findViewById(R.id.backImg);
        progressAnimation = findViewById(R.id.prg_info);
        movieDateText = findViewById(R.id.movieDateTxt);
        movieTimeText = findViewById(R.id.movieTimeTxt);
        favoriteImage = findViewById(R.id.favImg);
        categoryText = findViewById(R.id.cattxt);
        notStoryText = findViewById(R.id.not_story);
        epsButtonText = findViewById(R.id.eps_btn);
        episodesLayout = findViewById(R.id.constrain_Eps);
        nameStoryText = findViewById(R.id.name_story);
        menuImage = findViewById(R.id.list_menu);
        homeLayout = findViewById(R.id.textView_home_info);
        title = getIntent().getStringExtra("title");
        imageUrl = getIntent().getStringExtra("image");
        detailUrl = getIntent().getStringExtra("detailUrl");
        retryImage = findViewById(R.id.retry_image_info);
        retryButton = findViewById(R.id.retry_button_info);
        retryText = findViewById(R.id.retry_text_info);
        homeLayout.setVisibility(View.GONE);
        // Mode 0 is MODE_PRIVATE, so the "go2" file is readable only by this app.
        favoritesPrefs = getSharedPreferences("go2", 0);
        RequestOptions placeholderOptions = w_2.g().placeholder(R.drawable.loading_shape).centerCrop();
        // The loading shape is shown until the image arrives, and the image is center-cropped into
        // the poster view.
        com.bumptech.glide.Glide.with(this).load(imageUrl).apply(placeholderOptions).into(posterImage);
        movieNameText.setText(title);
        ((ImageView) findViewById(R.id.list_menu)).setOnClickListener(new InfoClickListener(this, 0));
        // Falls back to the offline layout when no network is active.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // This is checked before the content views are hidden below. On the offline layout,
            // those later calls still act on the views found from activity_info.
            if (!(activeNetworkInfo != null && activeNetworkInfo.isConnected())) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An absent key defaults to "", so a title never saved shows the outline icon. Only the
        // exact string "1" shows the filled heart.
        if (favoritesPrefs.getString(detailUrl, "").equals("1")) {
            favoriteImage.setImageResource(R.drawable.ic_round_favorite_24);
        } else {
            favoriteImage.setImageResource(R.drawable.baseline_favorite_border_24);
        }
        favoriteImage.setOnClickListener(new InfoClickListener(this, 1));
        // Everything shown later is hidden first, so nothing partial appears before data arrives.
        // The progress animation stays visible as the loading state.
        storyCard.setVisibility(View.GONE);
        posterImage.setVisibility(View.GONE);
        movieNameText.setVisibility(View.GONE);
        categoryText.setVisibility(View.GONE);
        movieRateText.setVisibility(View.GONE);
        movieDateText.setVisibility(View.GONE);
        movieTimeText.setVisibility(View.GONE);
        epsButtonText.setVisibility(View.GONE);
        storyText.setVisibility(View.GONE);
        nameStoryText.setVisibility(View.GONE);
        episodesLayout.setVisibility(View.GONE);
        progressAnimation.setVisibility(View.VISIBLE);
        backImage.setVisibility(View.GONE);
        favoriteImage.setVisibility(View.GONE);
        menuImage.setVisibility(View.GONE);
        // When the application has no AppData, no task runs. The screen then stays with only the
        // progress animation visible.
        AppData timeTracker = ((MyApplication) getApplication()).timeTracker;
        if (timeTracker != null) {
            String removeValue = timeTracker.weyak;
            Log.d("weyak_remove", removeValue);
            // Since this runs on the main thread, runOnUiThread executes the task immediately
            // within onCreate.
            runOnUiThread(new HomeDataTask(this, removeValue, 23));
        }
    }

    /**
     * This handler only finishes the activity.
     */
    public void back_info(View view) {
        finish();
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // Returning false for other items leaves them to other handlers.
        if (item.getItemId() != R.id.menu_list) {
            return false;
        }
        // The dialog gets the title, image and detail URL plus the fixed source tag "weyak".
        MenuDialog dialog = MenuDialog.newInstance(title, imageUrl, detailUrl, "weyak");
        dialog.show(getSupportFragmentManager(), dialog.getTag());
        // Returning true marks the click as consumed.
        return true;
    }
}
