/*
 * Shows the detail page for one title. onCreate binds the views, reads the title, image and
 * detailUrl extras, loads the poster with Glide and marks the favourite icon from
 * SharedPreferences. It then hides every content view behind a progress animation and calls
 * loadInfo. loadInfo either hands cached data from the application's AppData to a HomeDataTask on
 * the UI thread, or starts a RetryFetcher whose HomeFetchCallback is bound to this activity. The
 * static showContent and showRetry helpers move the screen out of the loading state, and the popup
 * menu item opens a MenuDialog for the same title.
 */
package com.garvenix.orgss.Server_FH.Activity;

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

import ec.HomeFetchCallback;


import androidx.appcompat.app.AppCompatActivity;

import j1.ViewUtils;

import window.WindowUtils;

import f8.HomeDataTask;

import dialogs.MenuDialog;

import core.AppData;

import ec.InfoClickListener;

import loader.RetryFetcher;

/**
 * Implements PopupMenu's listener so a popup menu can route its item clicks to onMenuItemClick.
 */
public class Info_Activity_FH extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {
    public static final int DEFAULT_STATE = 0;
    public TextView movieNameText, movieRateText, movieDateText, movieTimeText, categoryText, storyText, notStoryText, epsButtonText, nameStoryText;
    public CardView storyCard;
    public ShapeableImageView posterImage;
    public ImageView backImage, listMenuImage, favoriteImage;
    public ConstraintLayout epsContainer;
    public String title, imageUrl, detailUrl;
    public String extraValue, pendingTitle, pendingUrl, pendingImage;
    public LottieAnimationView progressAnimation;
    public SharedPreferences preferences;
    public LinearLayout homeLayout;
    public ImageView retryImage;
    public Button retryButton;
    public TextView retryText;

    /**
     * Makes the retry panel visible and stops the progress animation. The retry button's
     * InfoClickListener is attached here, so the button only gets a handler once this panel is
     * shown. The content views hidden in onCreate stay hidden.
     */
    public static void showRetry(Info_Activity_FH activity) {
        activity.homeLayout.setVisibility(View.VISIBLE);
        activity.progressAnimation.setVisibility(View.GONE);
        activity.retryButton.setOnClickListener(new InfoClickListener(activity, 2));
    }

    /**
     * Reverses the hiding done at the end of onCreate: the progress animation goes away and the
     * same content views become visible. notStoryText is changed by neither step.
     */
    public static void showContent(Info_Activity_FH activity) {
        activity.progressAnimation.setVisibility(View.GONE);
        activity.storyCard.setVisibility(View.VISIBLE);
        activity.epsContainer.setVisibility(View.VISIBLE);
        activity.posterImage.setVisibility(View.VISIBLE);
        activity.movieNameText.setVisibility(View.VISIBLE);
        activity.nameStoryText.setVisibility(View.VISIBLE);
        activity.epsButtonText.setVisibility(View.VISIBLE);
        activity.movieRateText.setVisibility(View.VISIBLE);
        activity.movieDateText.setVisibility(View.VISIBLE);
        activity.movieTimeText.setVisibility(View.VISIBLE);
        activity.backImage.setVisibility(View.VISIBLE);
        activity.favoriteImage.setVisibility(View.VISIBLE);
        activity.storyText.setVisibility(View.VISIBLE);
        activity.categoryText.setVisibility(View.VISIBLE);
        activity.listMenuImage.setVisibility(View.VISIBLE);
    }

    public void back_info(View view) {
        finish();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_info);
        // Edge-to-edge and inset handling apply only on API 35 and later.
        if (Build.VERSION.SDK_INT >= 35) {
            WindowUtils.applyEdgeToEdge(getWindow());
            ViewUtils.applyInsets(6, findViewById(android.R.id.content));
        }

        storyCard = (CardView) findViewById(R.id.card_story);
        storyText = (TextView) findViewById(R.id.story);
        posterImage = (ShapeableImageView) findViewById(R.id.posterNormalImg);
        movieNameText = (TextView) findViewById(R.id.movieNameTxt);
        movieRateText = (TextView) findViewById(R.id.movieRateTxt);
        backImage = (ImageView) findViewById(R.id.backImg);
        progressAnimation = (LottieAnimationView) findViewById(R.id.prg_info);
        movieDateText = (TextView) findViewById(R.id.movieDateTxt);
        movieTimeText = (TextView) findViewById(R.id.movieTimeTxt);
        favoriteImage = (ImageView) findViewById(R.id.favImg);
        categoryText = (TextView) findViewById(R.id.cattxt);
        notStoryText = (TextView) findViewById(R.id.not_story);
        epsButtonText = (TextView) findViewById(R.id.eps_btn);
        epsContainer = (ConstraintLayout) findViewById(R.id.constrain_Eps);
        nameStoryText = (TextView) findViewById(R.id.name_story);
        listMenuImage = (ImageView) findViewById(R.id.list_menu);
        homeLayout = findViewById(R.id.textView_home_info);

        title = getIntent().getStringExtra("title");
        imageUrl = getIntent().getStringExtra("image");
        detailUrl = getIntent().getStringExtra("detailUrl");

        retryImage = (ImageView) findViewById(R.id.retry_image_info);
        retryButton = (Button) findViewById(R.id.retry_button_info);
        retryText = (TextView) findViewById(R.id.retry_text_info);

        homeLayout.setVisibility(View.GONE);

        preferences = getSharedPreferences("go2", MODE_PRIVATE);
        RequestOptions options = w_2.g()
                .placeholder(R.drawable.loading_shape);

        // Glide loads the poster asynchronously, showing the placeholder from the options built
        // just above until the image arrives.
        Glide.with(this)
                .load(imageUrl)
                .apply(options)
                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                .into(posterImage);

        movieNameText.setText(title);

        // The list-menu and favourite clicks both go to InfoClickListener, told apart by the
        // second argument (0 here, 1 for the favourite icon).
        findViewById(R.id.list_menu).setOnClickListener(new InfoClickListener(this, 0));

        // With no connected network, the content is replaced by no_internet. The fields keep
        // pointing at the activity_info views, so later calls update views that are no longer
        // shown.
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Favourite state is kept in the "go2" preferences under the detail URL. A stored "1"
        // shows the filled icon; a missing key defaults to "" and shows the outline icon.
        if (preferences.getString(detailUrl, "").equals("1")) {
            favoriteImage.setImageResource(R.drawable.ic_round_favorite_24);
        } else {
            favoriteImage.setImageResource(R.drawable.baseline_favorite_border_24);
        }

        favoriteImage.setOnClickListener(new InfoClickListener(this, 1));

        // Loading state: every content view is hidden and only the progress animation shows, until
        // showContent or showRetry is called.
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
        epsContainer.setVisibility(View.GONE);
        progressAnimation.setVisibility(View.VISIBLE);
        backImage.setVisibility(View.GONE);
        favoriteImage.setVisibility(View.GONE);
        listMenuImage.setVisibility(View.GONE);

        // Called last, so every view field is assigned before any loading work starts.
        loadInfo();
    }

    /**
     * Prefers data the application already holds. If MyApplication's timeTracker is set, its
     * ifushaar string is logged and passed to a HomeDataTask run on the UI thread. Otherwise a
     * RetryFetcher fetches and reports through a HomeFetchCallback bound to this activity.
     */
    public final void loadInfo() {
        MyApplication app = (MyApplication) getApplication();
        AppData extracted = app.timeTracker;
        if (extracted != null) {
            String dataHistory = extracted.ifushaar;
            Log.d("ifushaar_home", dataHistory);
            runOnUiThread(new HomeDataTask(this, dataHistory, 27));
        } else {
            new RetryFetcher(26).fetch(new HomeFetchCallback(this, 15));
        }
    }

    /**
     * Handles only the menu_list item. It shows a MenuDialog for this title, image and detail URL
     * tagged "ifushaar" and consumes the click; every other item returns false.
     */
    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_list) {
            MenuDialog rateBottomSheet =
                    MenuDialog.newInstance(
                            title, imageUrl, detailUrl, "ifushaar");
            rateBottomSheet.show(getSupportFragmentManager(), rateBottomSheet.getTag());
            return true;
        }
        return false;
    }
}
