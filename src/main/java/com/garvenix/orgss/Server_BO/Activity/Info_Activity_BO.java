/*
 * Shows the detail page of one title. onCreate binds the views, loads the poster with Glide, sets
 * the title from the Intent and hides every content view behind the progress animation.
 * loadSiteConfig posts a SiteRunnable with the JSON held in the application's AppData, or starts a
 * RetryFetcher when no AppData is loaded. applySiteConfig copies five site texts and the base URL
 * into fields before posting an ApplyRunnable. The favourite key episodesUrl is the incoming
 * detail URL with the base URL removed; it selects the heart icon and is passed to MenuDialog from
 * the popup menu.
 */
package com.garvenix.orgss.Server_BO.Activity;

import android.annotation.SuppressLint;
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

import ec.ApplyRunnable;

import com.bumptech.glide.request.RequestOptions;

import f8.SiteRunnable;

import androidx.appcompat.app.AppCompatActivity;

import hb.CallbackHandler;

import ic.MenuClickHandler;

import java.util.regex.Pattern;

import dialogs.MenuDialog;

import core.AppConfig;
import core.AppData;

import loader.RetryFetcher;

public class Info_Activity_BO extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    public static final int DEFAULT_MODE = Context.MODE_PRIVATE;

    public String siteTextTwo;

    public String siteTextFive;
    public String siteTextFour;
    public String siteTextSix;
    public String siteTextThree;

    public String siteUrlOne;
    public String siteUrlTwo;
    public String siteUrlThree;
    public String siteUrlFour;
    public String siteUrlFive;
    public String siteUrlSix;
    public String siteTextOne;

    public TextView movieDateText;


    public String imageUrl;
    public TextView movieRateText;


    public ImageView backImg;
    public TextView storyText;
    public TextView notStoryText;
    public TextView epsButtonText;
    public ShapeableImageView posterImage;


    public TextView movieNameText;


    public TextView movieTimeText;


    public TextView categoryText;
    public CardView storyCard;



    public Button retryButton;

    public TextView retryText;

    public LottieAnimationView progressBar;

    public ImageView retryImage;

    public ImageView listMenuButton;

    public TextView nameStoryText;

    public ConstraintLayout episodesLayout;

    public LinearLayout homeLayout;

    public ImageView favButton;

    /**
     * Private "go2" preferences, read with episodesUrl as the key. A stored value of "1" shows the
     * filled favourite icon.
     */
    public SharedPreferences favPrefs;

    /**
     * Key into favPrefs and the third argument to MenuDialog; it is set only in onCreate.
     */
    public String episodesUrl;
    public String title;


    @SuppressLint({"MissingInflatedId", "Range"})
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        storyCard = findViewById(R.id.card_story);
        storyText = (TextView)findViewById(R.id.story);
        posterImage = (ShapeableImageView)findViewById(R.id.posterNormalImg);
        movieNameText = (TextView)findViewById(R.id.movieNameTxt);
        movieRateText = (TextView)findViewById(R.id.movieRateTxt);
        backImg = (ImageView)findViewById(R.id.backImg);
        progressBar = (LottieAnimationView)findViewById(R.id.prg_info);
        movieDateText = (TextView)findViewById(R.id.movieDateTxt);
        movieTimeText = (TextView)findViewById(R.id.movieTimeTxt);
        favButton = findViewById(R.id.favImg);
        categoryText = (TextView)findViewById(R.id.cattxt);
        notStoryText = (TextView)findViewById(R.id.not_story);
        epsButtonText = (TextView)findViewById(R.id.eps_btn);
        episodesLayout = (ConstraintLayout)findViewById(R.id.constrain_Eps);
        nameStoryText = (TextView)findViewById(R.id.name_story);
        listMenuButton = (ImageView)findViewById(R.id.list_menu);
        homeLayout = findViewById(R.id.textView_home_info);

        this.title = getIntent().getStringExtra("title");
        this.imageUrl = getIntent().getStringExtra("image");


        retryImage = (ImageView) findViewById(R.id.retry_image_info);
        retryButton = findViewById(R.id.retry_button_info);
        retryText = findViewById(R.id.retry_text_info);

        homeLayout.setVisibility(View.GONE);



        this.favPrefs = getSharedPreferences("go2", DEFAULT_MODE);

        // Shows loading_shape until the poster arrives and centre-crops the image into
        // posterImage.
        RequestOptions requestOptions = w_2.g().placeholder(R.drawable.loading_shape).centerCrop();

        Glide.with(this).load(this.imageUrl).apply(requestOptions).into(posterImage);

        movieNameText.setText(this.title);

        ((ImageView) findViewById(R.id.list_menu)).setOnClickListener(new MenuClickHandler(this,0));

        // With no connected network, the layout is replaced by no_internet before loadSiteConfig
        // runs; any exception from the lookup is only printed.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();
            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must run before the base-URL check below. episodesUrl is set only if siteUrlSix is
        // already non-null when that check runs.
        loadSiteConfig();

        if (siteUrlSix != null) {
            // Pattern.quote makes the base URL match literally, so dots and question marks in it
            // are not treated as regex. Base "X" and detail URL "Xshow/1" give "show/1". Only the
            // first occurrence is removed.
            String detailUrl = getIntent().getStringExtra("detailUrl").replaceFirst(Pattern.quote(siteUrlSix), "");
            this.episodesUrl = detailUrl;
        }
        // A missing key returns "", so a title never marked shows the outline icon.
        if (this.favPrefs.getString(this.episodesUrl, "").equals("1")) {
            this.favButton.setImageResource(R.drawable.ic_round_favorite_24);
        } else {
            this.favButton.setImageResource(R.drawable.baseline_favorite_border_24);
        }
        this.favButton.setOnClickListener(new MenuClickHandler(this,1));

        // Every content view starts hidden, including the poster just requested and the name just
        // set, and only the progress animation shows.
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
        progressBar.setVisibility(View.VISIBLE);
        backImg.setVisibility(View.GONE);
        favButton.setVisibility(View.GONE);
        listMenuButton.setVisibility(View.GONE);

    }

    /**
     * The base URL goes into siteUrlSix, the field that onCreate strips from the detail URL. The
     * texts are stored before ApplyRunnable with code 7 is posted.
     */
    public final void applySiteConfig(AppConfig appConfig) {
        this.siteTextOne = appConfig.serverBoSiteTextOne;
        this.siteTextTwo = appConfig.serverBoSiteTextTwo;
        this.siteTextThree = appConfig.serverBoSiteTextThree;
        this.siteTextFour = appConfig.serverBoSiteTextFour;
        this.siteTextFive = appConfig.serverBoSiteTextFive;
        this.siteUrlSix = appConfig.serverBoBaseUrl;
        runOnUiThread(new ApplyRunnable(this,7));

    }

    /**
     * When AppData is loaded, its witcher JSON is logged and handed to SiteRunnable with code 26.
     * Otherwise RetryFetcher(26) fetches and reports to CallbackHandler with code 14.
     */
    public final void loadSiteConfig(){
        MyApplication application = (MyApplication) getApplication();
        AppData appData = application.timeTracker;

        if (appData != null){
            String jsonData = appData.witcher;
            Log.d("site_moviewitcher", jsonData);
            runOnUiThread(new SiteRunnable(this,26,jsonData));
        }else {
            new RetryFetcher(26).fetch(new CallbackHandler(this,14));
        }
    }

    /**
     * Shows the retry panel, stops the progress display and binds the retry button to
     * MenuClickHandler with code 2.
     */
    public static void showRetry(Info_Activity_BO activity) {
        activity.homeLayout.setVisibility(View.VISIBLE);
        activity.progressBar.setVisibility(View.GONE);
        activity.retryButton.setOnClickListener(new MenuClickHandler(activity,2));
    }

    public void back_info(View view) {
        finish();
    }

    /**
     * Handles only menu_list and returns false for any other item. The dialog receives the title,
     * image URL, episodesUrl and the fixed "witcher" value.
     */
    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.menu_list) {
            return false;
        }
        MenuDialog dialog = MenuDialog.newInstance(this.title, this.imageUrl, this.episodesUrl, "witcher");
         dialog.show(getSupportFragmentManager(), dialog.getTag());
        return true;
    }
}
