/*
 * Shows the details of one title. It reads the title, image and detail URL from the intent, draws
 * the poster with Glide and sets the favorite icon from stored preferences. It then starts in a
 * loading state with every content view hidden and only the progress animation shown. loadInfo
 * posts HomeDataTask with the source string from the application's AppData when that exists, and
 * otherwise fetches it through RetryFetcher and HomeFetchCallback. The list menu opens a
 * MenuDialog for this title, and showRetryLayout switches to the retry panel.
 */
package com.garvenix.orgss.Server_HB.Activity;

import f8.HomeDataTask;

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

import core.AppData;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.google.android.material.imageview.ShapeableImageView;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import ec.HomeFetchCallback;

import com.bumptech.glide.request.RequestOptions;

import androidx.appcompat.app.AppCompatActivity;

import ec.InfoClickListener;

import dialogs.MenuDialog;

public class Info_Activity_HB extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    public ImageView backImage;
    public String mainUrl;
    public ConstraintLayout epsLayout;
    public ImageView menuImage;
    public TextView epsButton;
    public String detailUrl;
    public String imageUrl;
    public String storedTitle;
    public LinearLayout homeLayout;
    public String title;
    public String storedImage;
    public TextView storyText;
    public CardView storyCard;
    public TextView categoryText;
    public TextView movieDate;
    public TextView notStoryText;
    public ShapeableImageView posterImage;
    public TextView movieName;
    public TextView movieTime;
    public LottieAnimationView progressView;
    /**
     * Preferences file go2 maps a detail URL to "1" when that title is a favorite.
     */
    public SharedPreferences prefs;
    public TextView movieRate;
    public TextView retryText;
    public ImageView retryImage;
    public ImageView favoriteImage;
    public TextView nameStoryText;
    public Button retryButton;
    public String altUrl;
    public static final int DEFAULT_INDEX = 0;

    /**
     * Shows the retry panel (0 is VISIBLE), hides the progress animation (8 is GONE) and binds the
     * retry button to InfoClickListener mode 2.
     */
    public static void showRetryLayout(Info_Activity_HB info_Activity_HB) {
        info_Activity_HB.homeLayout.setVisibility(0);
        info_Activity_HB.progressView.setVisibility(8);
        info_Activity_HB.retryButton.setOnClickListener(new InfoClickListener(info_Activity_HB, 2));
    }
    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        // Any other item is reported as not handled.
        if (menuItem.getItemId() != R.id.menu_list) {
            return false;
        }
        // The dialog gets the title, image and detail URL taken from the intent, plus the fixed
        // source tag "animhq".
        MenuDialog newInstance = MenuDialog.newInstance(title, imageUrl, detailUrl, "animhq");
        newInstance.show(getSupportFragmentManager(), newInstance.getTag());
        return true;
    }
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_info);
        storyCard = findViewById(R.id.card_story);
        storyText = findViewById(R.id.story);
        posterImage = findViewById(R.id.posterNormalImg);
        movieName = findViewById(R.id.movieNameTxt);
        movieRate = findViewById(R.id.movieRateTxt);
        backImage = findViewById(R.id.backImg);
        progressView = findViewById(R.id.prg_info);
        movieDate = findViewById(R.id.movieDateTxt);
        movieTime = findViewById(R.id.movieTimeTxt);
        favoriteImage = findViewById(R.id.favImg);
        categoryText = findViewById(R.id.cattxt);
        notStoryText = findViewById(R.id.not_story);
        epsButton = findViewById(R.id.eps_btn);
        epsLayout = findViewById(R.id.constrain_Eps);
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
        prefs = getSharedPreferences("go2", 0);
        RequestOptions apply = w_2.g().placeholder(R.drawable.loading_shape).centerCrop();
        // Glide keeps loading into the poster while it is hidden further down.
        com.bumptech.glide.Glide.with(this).load(imageUrl).apply(apply).into(posterImage);
        movieName.setText(title);
        // Menu and favorite clicks go to InfoClickListener modes 0 and 1; the retry button uses
        // mode 2.
        menuImage.setOnClickListener(new InfoClickListener(this, 0));

        try {
            // A null NetworkInfo counts as offline and swaps in the no_internet layout; exceptions
            // are only logged.
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            boolean z = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            if (!z) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageView imageView = this.favoriteImage;
        // Only the exact value "1" counts as a favorite. A missing key falls back to "" and shows
        // the empty heart.
        if (this.prefs.getString(detailUrl, "").equals("1")) {
            imageView.setImageResource(R.drawable.ic_round_favorite_24);
        } else {
            imageView.setImageResource(R.drawable.baseline_favorite_border_24);
        }
        favoriteImage.setOnClickListener(new InfoClickListener(this, 1));

        storyCard.setVisibility(View.GONE);
        posterImage.setVisibility(View.GONE);
        movieName.setVisibility(View.GONE);
        categoryText.setVisibility(View.GONE);
        movieRate.setVisibility(View.GONE);
        movieDate.setVisibility(View.GONE);
        movieTime.setVisibility(View.GONE);
        epsButton.setVisibility(View.GONE);
        storyText.setVisibility(View.GONE);
        nameStoryText.setVisibility(View.GONE);
        epsLayout.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        backImage.setVisibility(View.GONE);
        favoriteImage.setVisibility(View.GONE);
        menuImage.setVisibility(View.GONE);
        // Runs last, after every view is bound and hidden, because the cached path can run
        // HomeDataTask synchronously inside onCreate.
        loadInfo();
    }

    /**
     * Uses the animeHq string from the application's AppData, without a network call, when AppData
     * exists. runOnUiThread then runs HomeDataTask at once, since onCreate is on the UI thread.
     * Otherwise RetryFetcher(26) fetches the data and HomeFetchCallback mode 24 receives it.
     */
    public final void loadInfo() {
        AppData timeTracker = ((MyApplication) getApplication()).timeTracker;
        if (timeTracker != null) {
            String str = timeTracker.animeHq;
            Log.d("animhq_home", str);
            runOnUiThread(new HomeDataTask(this, str, 24));
            return;
        }
        new loader.RetryFetcher(26).fetch(new HomeFetchCallback(this, 24));
    }


    public void back_info(View view) {
        finish();
    }
}
