/*
 * Detail screen for a single title, built from the title, image and detailUrl extras of the
 * launching intent. onCreate binds every view and loads the poster with Glide. It then sets the
 * favourite icon from the "go2" preferences keyed by detailUrl, hides the content, shows the
 * loading animation and calls loadInfo. loadInfo uses the aflaam string cached on the
 * application's AppData when it exists, and otherwise fetches through RetryFetcher. showRetry
 * swaps the loading animation for the retry layout, and onMenuItemClick opens MenuDialog for the
 * menu_list item.
 */
package com.garvenix.orgss.Server_FO.Activity;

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
import com.garvenix.orgss.Server_MO.MyApplication;

import com.bumptech.glide.request.RequestOptions;

import androidx.appcompat.app.AppCompatActivity;

import ec.HomeFetchCallback;

import j1.ViewUtils;

import o7.WindowUtils;

import dialogs.MenuDialog;

import f8.HomeDataTask;

import ec.InfoClickListener;

import core.AppData;

import loader.RetryFetcher;

/**
 * Implements the popup listener so that the activity itself receives popup item clicks.
 */
public class Info_Activity_FO extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {
    public String title;
    public String imageUrl;
    public String detailUrl;
    public String extraInfo;
    public static final int defaultValue = 0;
    /**
     * Private "go2" store, used as a map from detailUrl to a string flag in which "1" marks a
     * favourite.
     */
    public SharedPreferences prefs;
    public CardView storyCard;
    public TextView storyText;
    public ShapeableImageView posterImage;
    public TextView movieNameText;
    public TextView movieRateText;
    public ImageView backImage;
    public LottieAnimationView loadingAnimation;
    public TextView movieDateText;
    public TextView movieTimeText;
    public ImageView favoriteImage;
    public String extraText;
    public TextView categoryText;
    public TextView notStoryText;
    public TextView episodesButtonText;
    public ConstraintLayout episodesLayout;
    public TextView nameStoryText;
    public ImageView listMenuImage;
    public LinearLayout homeLayout;
    public String year;
    public String duration;
    public String rating;
    public String subtitle;
    public String genre;
    public ImageView retryImage;
    public Button retryButton;
    public TextView retryText;

    /**
     * Takes the activity as a parameter rather than using this. It shows the retry layout (0 is
     * View.VISIBLE), hides the animation (8 is View.GONE) and attaches a new retry click handler
     * each time it runs.
     */
    public static void showRetry(Info_Activity_FO activity) {
        activity.homeLayout.setVisibility(0);
        activity.loadingAnimation.setVisibility(8);
        activity.retryButton.setOnClickListener(new InfoClickListener(activity, 2));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.garvenix.orgss.R.layout.activity_info);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.enableEdgeToEdge(   getWindow());
            ViewUtils.applyInsets(11, this.findViewById((android.R.id.content)));
        }
        storyCard = (CardView)this.findViewById(com.garvenix.orgss.R.id.card_story);
        storyText = (TextView)this.findViewById(com.garvenix.orgss.R.id.story);
        posterImage = (ShapeableImageView)this.findViewById(com.garvenix.orgss.R.id.posterNormalImg);
        movieNameText = (TextView)this.findViewById(com.garvenix.orgss.R.id.movieNameTxt);
        movieRateText = (TextView)this.findViewById( com.garvenix.orgss.R.id.movieRateTxt);
        backImage = (ImageView)this.findViewById(com.garvenix.orgss.R.id.backImg);
        loadingAnimation = (LottieAnimationView)this.findViewById(com.garvenix.orgss.R.id.prg_info);
        movieDateText = (TextView)this.findViewById(com.garvenix.orgss.R.id.movieDateTxt);
        movieTimeText = (TextView)this.findViewById(com.garvenix.orgss.R.id.movieTimeTxt);
        favoriteImage = (ImageView)this.findViewById(com.garvenix.orgss.R.id.favImg);
        categoryText = (TextView)this.findViewById(com.garvenix.orgss.R.id.cattxt);
        notStoryText = (TextView)this.findViewById( com.garvenix.orgss.R.id.not_story);
        episodesButtonText = (TextView)this.findViewById( com.garvenix.orgss.R.id.eps_btn);
        episodesLayout = (ConstraintLayout)this.findViewById(com.garvenix.orgss.R.id.constrain_Eps);
        nameStoryText = (TextView)this.findViewById( com.garvenix.orgss.R.id.name_story);
        this.listMenuImage = (ImageView)this.findViewById( com.garvenix.orgss.R.id.list_menu);
        this.homeLayout = (LinearLayout)this.findViewById( com.garvenix.orgss.R.id.textView_home_info);
        this.title = this.getIntent().getStringExtra("title");
        this.imageUrl = this.getIntent().getStringExtra("image");
        this.detailUrl = this.getIntent().getStringExtra("detailUrl");

        this.retryImage = (ImageView)this.findViewById(com.garvenix.orgss.R.id.retry_image_info);
        this.retryButton = (Button)this.findViewById(com.garvenix.orgss.R.id.retry_button_info);
        this.retryText = (TextView)this.findViewById(com.garvenix.orgss.R.id.retry_text_info);
        this.homeLayout.setVisibility(8);
        // Mode 0 is MODE_PRIVATE.
        this.prefs = this.getSharedPreferences("go2", 0);
        // A placeholder is shown while the poster loads, and the image is then center-cropped into
        // the view.
        RequestOptions options = w_2.g().placeholder(com.garvenix.orgss.R.drawable.loading_shape).centerCrop();
        // The poster is requested before the view is hidden further down, so the image can arrive
        // while loading runs.
        com.bumptech.glide.Glide.with(this).load(imageUrl).apply(options).into(posterImage);
        movieNameText.setText(title);
        ((ImageView)this.findViewById( com.garvenix.orgss.R.id.list_menu)).setOnClickListener(new InfoClickListener(this,0));

        // A missing active network, or one that is not connected, counts as offline and swaps in
        // the no_internet layout.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)this.getSystemService("connectivity");
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            boolean connected = false;
            if (networkInfo != null && networkInfo.isConnected()) {
                connected = true;
            }

            if (!connected) {
                this.setContentView(com.garvenix.orgss.R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // "1" marks the title as a favourite
        if (this.prefs.getString(this.detailUrl, "").equals("1")) {
            // A missing key returns the "" default, so a title that was never saved shows the
            // border icon.
            this.favoriteImage.setImageResource(com.garvenix.orgss.R.drawable.ic_round_favorite_24);
        } else {
            this.favoriteImage.setImageResource(com.garvenix.orgss.R.drawable.baseline_favorite_border_24);
        }

        // The same listener class serves the list icon, the favourite icon and the retry button,
        // which are told apart by 0, 1 and 2.
        this.favoriteImage.setOnClickListener(new InfoClickListener(this,1));
        // Every content view starts hidden, and only the loading animation is shown when loadInfo
        // is called.
        this.storyCard.setVisibility(8);
        this.posterImage.setVisibility(8);
        this.movieNameText.setVisibility(8);
        this.categoryText.setVisibility(8);
        this.movieRateText.setVisibility(8);
        this.movieDateText.setVisibility(8);
        this.movieTimeText.setVisibility(8);
        this.episodesButtonText.setVisibility(8);
        this.storyText.setVisibility(8);
        this.nameStoryText.setVisibility(8);
        this.episodesLayout.setVisibility(8);
        this.loadingAnimation.setVisibility(0);
        this.backImage.setVisibility(8);
        this.favoriteImage.setVisibility(8);
        this.listMenuImage.setVisibility(8);
        this.loadInfo();

    }

    /**
     * Prefers data already held by the application over making a new request.
     */
    public final void loadInfo() {
        MyApplication ap1 = (MyApplication)this.getApplication();
        AppData get9 = ap1.timeTracker;
        // When timeTracker is null the cached branch cannot be used, so the fetch branch runs
        // instead.
        if (get9 != null) {
            String plashInf = get9.aflaam;
            Log.d("aflaam_home", plashInf);
            // The cached aflaam string is handed to HomeDataTask with code 25 and run on the UI
            // thread.
            this.runOnUiThread(new HomeDataTask(this,plashInf,25));
        }else {
            // RetryFetcher is created with 26 and reports to HomeFetchCallback, which is given 28.
            new RetryFetcher(26).fetch(new HomeFetchCallback(this, 28));
        }
    }

    /**
     * Closes the screen; the single View parameter lets it be bound as a layout click handler.
     */
    public void back_info(View view) {
        this.finish();
    }

    /**
     * Returns true only for menu_list, telling the popup that the click was consumed; every other
     * item returns false.
     */
    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == com.garvenix.orgss.R.id.menu_list) {
            // Passes the title, the poster URL, detailUrl and the fixed string "aflaam".
            MenuDialog dialog = MenuDialog.newInstance(title, imageUrl, detailUrl, "aflaam");
            dialog.show(this.getSupportFragmentManager(), dialog.getTag());
            return true;
        } else {
            return false;
        }
    }
}
