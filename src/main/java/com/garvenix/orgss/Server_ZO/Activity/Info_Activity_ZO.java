/*
 * Shows the detail page for one title. onCreate binds the views, loads the poster with Glide, sets
 * the favourite icon from the "go2" preferences, hides every content view behind a progress
 * animation and then calls loadDetails. loadDetails either hands cached home data from the
 * application object to a task posted on the UI thread or starts a network fetch. The static
 * showContent and showRetryView helpers take an activity instance and switch it into the loaded or
 * the failed state, and the list menu opens a MenuDialog with the title's data.
 */
package com.garvenix.orgss.Server_ZO.Activity;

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
import com.google.android.material.datepicker.w_2;
import com.google.android.material.imageview.ShapeableImageView;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import com.bumptech.glide.request.RequestOptions;

import ec.InfoClickListener;

import androidx.appcompat.app.AppCompatActivity;

import j1.ViewUtils;

import o7.WindowUtils;

import dialogs.MenuDialog;

import ec.HomeFetchCallback;

import f8.HomeDataTask;

import loader.RetryFetcher;

import core.AppData;

public class Info_Activity_ZO extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    public ImageView favImg,backImg,menuButton;
    public ShapeableImageView posterImage;
    public TextView movieName,storyName,
            movieRate,movieDate,movieTime,
            category,  notStoryText, episodesButton,story;
    public ConstraintLayout epsLayout;
    public SharedPreferences prefs;
    public Button retryButton;
    public LinearLayout homeLayout;
    public ImageView retryImage;
    public TextView retryText;
    public LottieAnimationView progressAnimation;
    /**
     * title, image and detailUrl come from the launching intent and are passed on to the menu
     * dialog; detailUrl is also the preferences key for the favourite state.
     */
    public String title, image, detailUrl,placeholderText1,pendingText1,placeholderText2,pendingText2;
    public CardView storyCard;






    /**
     * Failure state: shows the retry layout, stops the progress animation and wires the retry
     * button to an InfoClickListener built with 2; the content views are left hidden.
     */
    public static void showRetryView(Info_Activity_ZO activity) {
        activity.homeLayout.setVisibility(View.VISIBLE);
        activity.progressAnimation.setVisibility(View.GONE);
        activity.retryButton.setOnClickListener(new InfoClickListener(activity, 2));
    }

    /**
     * Undoes, view for view, the hiding done at the end of onCreate and hides the progress
     * animation; a view added to that hidden set must be added here too or it never appears.
     */
    public static void showContent(Info_Activity_ZO activity) {
        activity.progressAnimation.setVisibility(View.GONE);
        activity.storyCard.setVisibility(View.VISIBLE);
        activity.epsLayout.setVisibility(View.VISIBLE);
        activity.posterImage.setVisibility(View.VISIBLE);
        activity.movieName.setVisibility(View.VISIBLE);
        activity.storyName.setVisibility(View.VISIBLE);
        activity.episodesButton.setVisibility(View.VISIBLE);
        activity.movieRate.setVisibility(View.VISIBLE);
        activity.movieDate.setVisibility(View.VISIBLE);
        activity.movieTime.setVisibility(View.VISIBLE);
        activity.backImg.setVisibility(View.VISIBLE);
        activity.favImg.setVisibility(View.VISIBLE);
        activity.story.setVisibility(View.VISIBLE);
        activity.category.setVisibility(View.VISIBLE);
        activity.menuButton.setVisibility(View.VISIBLE);

    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        // Same API level 35 edge-to-edge step as the other screens, with its own value passed to
        // applyInsets.
        if (Build.VERSION.SDK_INT >= 35) {
            WindowUtils.enableEdgeToEdge(getWindow());
            ViewUtils.applyInsets(27, findViewById(android.R.id.content));
        }




        storyCard = findViewById(R.id.card_story);
        story = findViewById(R.id.story);
        posterImage = findViewById(R.id.posterNormalImg);
        movieName = findViewById(R.id.movieNameTxt);
        movieRate = findViewById(R.id.movieRateTxt);
        backImg = findViewById(R.id.backImg);
        progressAnimation = findViewById(R.id.prg_info);
        movieDate = findViewById(R.id.movieDateTxt);
        movieTime = findViewById(R.id.movieTimeTxt);
        favImg = findViewById(R.id.favImg);
        category = findViewById(R.id.cattxt);
        notStoryText = findViewById(R.id.not_story);
        episodesButton = findViewById(R.id.eps_btn);
        epsLayout = findViewById(R.id.constrain_Eps);
        storyName = findViewById(R.id.name_story);
        menuButton = findViewById(R.id.list_menu);

        homeLayout = findViewById(R.id.textView_home_info);
        title = getIntent().getStringExtra("title");
        image = getIntent().getStringExtra("image");

        detailUrl = getIntent().getStringExtra("detailUrl");

        retryImage = findViewById(R.id.retry_image_info);
        retryButton = findViewById(R.id.retry_button_info);
        retryText = findViewById(R.id.retry_text_info);
        // The retry layout starts hidden; showRetryView is what makes it visible.
        homeLayout.setVisibility(View.GONE);





        // Mode 0 is private to the app; entries are keyed by detail URL, and a value of "1" marks
        // a favourite.
        prefs = getSharedPreferences("go2", 0);


        RequestOptions requestOptions = w_2.g().placeholder(R.drawable.loading_shape).centerCrop();
        // The poster loads now even though the hiding below keeps it off screen until showContent.
        com.bumptech.glide.Glide.with(this).load(this.image).apply(requestOptions).into(posterImage);
        movieName.setText(title);
        ((ImageView) findViewById(R.id.list_menu)).setOnClickListener(new InfoClickListener(this, 0));
        // When offline, the no-internet layout replaces the screen, yet the code below still runs
        // against the views bound earlier.
        try {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing key reads as the empty default, so a title never marked shows the outline
        // heart.
        if (prefs.getString(detailUrl, "").equals("1")) {
            favImg.setImageResource(R.drawable.ic_round_favorite_24);
        } else {
            favImg.setImageResource(R.drawable.baseline_favorite_border_24);
        }
        favImg.setOnClickListener(new InfoClickListener(this, 1));




        // Everything starts hidden with only the progress animation showing; showContent and
        // showRetryView are the two helpers that leave this state.
        storyCard.setVisibility(View.GONE);
        posterImage.setVisibility(View.GONE);
        movieName.setVisibility(View.GONE);
        category.setVisibility(View.GONE);
        movieRate.setVisibility(View.GONE);
        movieDate.setVisibility(View.GONE);
        movieTime.setVisibility(View.GONE);
        episodesButton.setVisibility(View.GONE);
        story.setVisibility(View.GONE);
        storyName.setVisibility(View.GONE);
        epsLayout.setVisibility(View.GONE);
        progressAnimation.setVisibility(View.VISIBLE);
        backImg.setVisibility(View.GONE);
        favImg.setVisibility(View.GONE);
        menuButton.setVisibility(View.GONE);
        loadDetails();
    }
    /**
     * Uses the application's cached homeData when timeTracker is set. Otherwise it starts a fetch
     * whose result goes to a HomeFetchCallback.
     */
    public final void loadDetails() {
        AppData timeTracker = ((MyApplication) getApplication()).timeTracker;
        if (timeTracker != null) {
            String str = timeTracker.movizHome;
            Log.d("movizhome_home", str);
            runOnUiThread(new HomeDataTask(this, 6, str));
            return;
        }
        new RetryFetcher(26).fetch(new HomeFetchCallback(this, 12));
    }




//    This button method used to close the info  activity.

    public void back_info(View view) {
        finish();
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        // Returning false leaves any other item id unhandled here; only menu_list opens the
        // dialog.
        if (menuItem.getItemId() != R.id.menu_list) {
            return false;
        }
//        Passing the item data to the list menu dialog.
        MenuDialog menuDialog = MenuDialog.newInstance(this.title, this.image, this.detailUrl, "movizhome");
        menuDialog.show(getSupportFragmentManager(), menuDialog.getTag());
        return true;
    }

}
