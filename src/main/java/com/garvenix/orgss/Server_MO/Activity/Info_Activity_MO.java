/*
 * Prepares the detail screen for one title. It reads title, image and detailUrl from the intent,
 * loads the poster with Glide, sets the favorite icon from preferences, and wires the menu and
 * favorite images to InfoClickListener. It then hides all content views, shows the loading
 * animation, and passes the application's timeMovies value to HomeDataTask together with this
 * activity. The menu item opens a MenuDialog carrying the same title, image and detailUrl. Many
 * public String fields, such as story, rating and genre, are not assigned in this class.
 */
package com.garvenix.orgss.Server_MO.Activity;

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
import com.bumptech.glide.Glide;
import com.google.android.material.datepicker.w_2;
import com.google.android.material.imageview.ShapeableImageView;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import com.bumptech.glide.request.RequestOptions;

import androidx.appcompat.app.AppCompatActivity;

import ec.InfoClickListener;
import f8.HomeDataTask;

import dialogs.MenuDialog;

import core.AppData;

public class Info_Activity_MO extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {
    public ImageView backImage;
    public TextView episodesButton;
    public ImageView favoriteImage;
    public ImageView menuImage;
    public ShapeableImageView posterImage;
    public ConstraintLayout episodesLayout;
    public CardView storyCard;
    public SharedPreferences favoritePrefs;
    public String category;
    public TextView categoryText;
    public ImageView retryImage;
    public Button retryButton;
    public TextView retryText;
    public TextView movieDateText;
    public TextView movieTimeText;
    public TextView movieRateText;
    public TextView movieNameText;
    public TextView storyText;
    public TextView nameStoryText;
    public TextView notStoryText;
    public String nameStory, story, rating;
    public String title;
    public String detailUrl;
    public String image;
    public String quality;
    public String country;
    public String episode;
    public String season;
    public String year;
    public String language;
    public String duration;
    public String dateText, timeText;
    public LinearLayout homeLayout;
    public String subtitle;
    public String director;
    public String cast;
    public String genre;
    public LottieAnimationView loadingAnimation;
    public static final int DEFAULT_VALUE = 0;
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        storyCard = findViewById(R.id.card_story);
        storyText = findViewById(R.id.story);
        posterImage = findViewById(R.id.posterNormalImg);
        movieNameText = findViewById(R.id.movieNameTxt);
        movieRateText = findViewById(R.id.movieRateTxt);
        backImage = findViewById(R.id.backImg);
        loadingAnimation = findViewById(R.id.prg_info);
        movieDateText = findViewById(R.id.movieDateTxt);
        movieTimeText = findViewById(R.id.movieTimeTxt);
        favoriteImage = findViewById(R.id.favImg);
        categoryText = findViewById(R.id.cattxt);
        notStoryText = findViewById(R.id.not_story);
        episodesButton = findViewById(R.id.eps_btn);
        episodesLayout = findViewById(R.id.constrain_Eps);
        nameStoryText = findViewById(R.id.name_story);
        menuImage = findViewById(R.id.list_menu);
        homeLayout = findViewById(R.id.textView_home_info);
        title = getIntent().getStringExtra("title");
        image = getIntent().getStringExtra("image");
        detailUrl = getIntent().getStringExtra("detailUrl");
        retryImage = findViewById(R.id.retry_image_info);
        retryButton = findViewById(R.id.retry_button_info);
        retryText = findViewById(R.id.retry_text_info);
        homeLayout.setVisibility(View.GONE);
        // Favorites are stored in the go2 file under key detailUrl with value "1"; any other
        // value, or no entry, means not a favorite.
        favoritePrefs = getSharedPreferences("go2", MODE_PRIVATE);
        // Placeholder drawable shown while Glide fetches the image URL taken from the intent.
        RequestOptions options = w_2.g().placeholder(R.drawable.loading_shape);
        Glide.with(this).load(image).apply(options).into(posterImage);
        movieNameText.setText(title);
        menuImage.setOnClickListener(new InfoClickListener(this, 0));

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (!isConnected) {
                // This replaces the whole content view when offline, while the statements below
                // still act on the views taken from activity_info. Exceptions from the check are
                // only printed.
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: a stored "1" under this detailUrl shows the filled heart, while the default ""
        // shows the outline.
        if (favoritePrefs.getString(detailUrl, "").equals("1")) {
            favoriteImage.setImageResource(R.drawable.ic_round_favorite_24);
        } else {
            favoriteImage.setImageResource(R.drawable.baseline_favorite_border_24);
        }
        favoriteImage.setOnClickListener(new InfoClickListener(this, 1));
        // Every content view starts hidden and only the loading animation shows, so the screen
        // stays in its loading state until other code changes these views.
        storyCard.setVisibility(View.GONE);
        posterImage.setVisibility(View.GONE);
        movieNameText.setVisibility(View.GONE);
        categoryText.setVisibility(View.GONE);
        movieRateText.setVisibility(View.GONE);
        movieDateText.setVisibility(View.GONE);
        movieTimeText.setVisibility(View.GONE);
        episodesButton.setVisibility(View.GONE);
        storyText.setVisibility(View.GONE);
        nameStoryText.setVisibility(View.GONE);
        episodesLayout.setVisibility(View.GONE);
        loadingAnimation.setVisibility(View.VISIBLE);
        backImage.setVisibility(View.GONE);
        favoriteImage.setVisibility(View.GONE);
        menuImage.setVisibility(View.GONE);
        // Runs last, after the favorite icon and hidden views are set.
        loadTimeInfo();
    }
    public final void loadTimeInfo() {
        // timeTracker is a field on the application object; when it is null nothing is posted and
        // the loading animation stays visible.
        AppData appData = ((MyApplication) getApplication()).timeTracker;
        if (appData != null) {
            String timeValue = appData.timeMovies;
            String logMessage = String.valueOf(timeValue);
            Log.d("timemovies_home", logMessage);
            // This is called from onCreate on the main thread, so runOnUiThread runs HomeDataTask
            // at once instead of queueing it.
            runOnUiThread(new HomeDataTask(this, timeValue, 1));
        }
    }
    public void back_info(View v) {
        finish();
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // Any other item is left unhandled by returning false.
        if (item.getItemId() != R.id.menu_list) {
            return false;
        }
        MenuDialog dialog = MenuDialog.newInstance(
                title, image, detailUrl, "timemovies");
        // getTag() is read before the dialog is added, so it returns null and the dialog is shown
        // without a tag.
        dialog.show(getSupportFragmentManager(), dialog.getTag());
        return true;
    }

}
