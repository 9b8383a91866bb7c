/*
 * Shows the detail page for one title. onCreate binds the views, loads the intent's image into the
 * poster with Glide and sets the name, then hides every content view so that only the progress
 * animation shows. loadDetails either uses the AppData the application already holds or fetches it
 * through RetryFetcher; applyDetails copies the resulting AppConfig URLs into fields and runs UI
 * work on the main thread. The favourite icon reflects a flag stored in the "go2" preferences
 * under favKey, which is derived from the intent's detail URL, and the overflow menu opens a
 * MenuDialog for the same title.
 */
package com.garvenix.orgss.Server_JO.Activity;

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

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.google.android.material.imageview.ShapeableImageView;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import callbacks.InfoFetchCallback;

import com.bumptech.glide.request.RequestOptions;

import androidx.appcompat.app.AppCompatActivity;

import runnables.DetailsRunnable;
import runnables.UiRunnable;

import j1.ViewUtils;

import java.util.regex.Pattern;

import ec.InfoClickListener;

import window.WindowUtils;

import dialogs.MenuDialog;

import core.AppConfig;
import core.AppData;

import loader.RetryFetcher;

public class Info_Activity_JO extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    public ShapeableImageView poster;
    public String title;
    public String imageUrl;
    public TextView nameText;
    public TextView rateText;
    public TextView dateText;
    public TextView timeText;
    public ImageView favoriteImage;
    public ImageView backImage;
    public TextView categoryText;
    public TextView storyText;
    public TextView noStoryText;
    public TextView episodesButton;
    public ConstraintLayout episodesLayout;
    /**
     * detailsUrlA, detailsUrlB, primaryUrl, secondaryUrl, baseUrl and extraUrl stay null until
     * applyDetails copies them from an AppConfig.
     */
    public String detailsUrlA;
    public String detailsUrlB;
    public String primaryUrl;
    public String secondaryUrl;
    public CardView storyCard;
    /**
     * Preference key for the favourite flag; it is null unless baseUrl was set when onCreate
     * reached the key step.
     */
    public String favKey;
    public ImageView menuImage;
    public TextView nameStoryText;
    public LottieAnimationView progressBar;
    public SharedPreferences prefs;
    public String baseUrl;
    public TextView retryText;
    public LinearLayout homeLayout;
    public String trailerUrl;
    public ImageView retryImage;
    public String subtitleUrl;
    public String genreText;
    public String coverUrl;
    public Button retryButton;

    public String shareUrl;
    public String shareLink;
    public String extraUrl;

    // Shows the retry layout, hides the loader and sets up the retry button
    public static void showRetry(Info_Activity_JO activity) {
        activity.homeLayout.setVisibility(View.VISIBLE);
        // Unlike the other screens' retry helpers, this one also hides the progress animation so
        // it does not play over the retry block.
        activity.progressBar.setVisibility(View.GONE);
        // Code 2 selects the retry behaviour of InfoClickListener; the menu icon uses 0 and the
        // favourite icon uses 1.
        activity.retryButton.setOnClickListener(new InfoClickListener(activity, 2));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.e(getWindow());
            ViewUtils.v(21, findViewById(android.R.id.content));
        }
        storyCard = (CardView) findViewById(R.id.card_story);
        storyText = (TextView) findViewById(R.id.story);

        poster = (ShapeableImageView) findViewById(R.id.posterNormalImg);

        nameText = (TextView) findViewById(R.id.movieNameTxt);
        rateText = (TextView) findViewById(R.id.movieRateTxt);

        backImage = (ImageView) findViewById(R.id.backImg);

        progressBar = findViewById(R.id.prg_info);

        dateText = (TextView) findViewById(R.id.movieDateTxt);
        timeText = (TextView) findViewById(R.id.movieTimeTxt);

        favoriteImage = (ImageView) findViewById(R.id.favImg);
        categoryText = (TextView) findViewById(R.id.cattxt);

        noStoryText = (TextView) findViewById(R.id.not_story);
        episodesButton = (TextView) findViewById(R.id.eps_btn);

        episodesLayout = findViewById(R.id.constrain_Eps);

        nameStoryText = (TextView) findViewById(R.id.name_story);
        menuImage = (ImageView) findViewById(R.id.list_menu);
        homeLayout = (LinearLayout) findViewById(R.id.textView_home_info);
        title = getIntent().getStringExtra("title");

        imageUrl = getIntent().getStringExtra("image");
        retryImage = findViewById(R.id.retry_image_info);
        retryButton = findViewById(R.id.retry_button_info);
        retryText = findViewById(R.id.retry_text_info);
        homeLayout.setVisibility(View.GONE);
        // Private preferences file shared by every detail page; each title's favourite flag is a
        // separate key in it.
        prefs = getSharedPreferences("go2", MODE_PRIVATE);
        // The placeholder drawable shows until the image arrives, and centerCrop fills the poster
        // bounds by cropping rather than letterboxing.
        RequestOptions options = (RequestOptions) ((RequestOptions) ((RequestOptions) w_2.g())
                .placeholder(R.drawable.loading_shape)).centerCrop();
        com.bumptech.glide.Glide.with(this).load(imageUrl).apply(options).into(poster);
        nameText.setText(title);
        ImageView doMenu = (ImageView) findViewById(R.id.list_menu);
        doMenu.setOnClickListener(new InfoClickListener(this, 0));

        try {
            // Create a ConnectivityManager object
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = networkInfo != null && networkInfo.isConnected();
            // When offline, the content view is swapped for no_internet, and the fields above keep
            // referring to views that are no longer shown.
            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // loadDetails runs after the connectivity check, whatever that check found.
        loadDetails();

        if (baseUrl != null) {
            // Pattern.quote makes baseUrl match literally, so characters such as '.' or '?' are
            // not treated as regex syntax, and replaceFirst removes only the first occurrence; for
            // example baseUrl "B" and detailUrl "B/show/7" give favKey "/show/7".
            favKey = getIntent().getStringExtra("detailUrl").replaceFirst(Pattern.quote(baseUrl), "");
        }
        String favVal = prefs.getString(favKey, "");
        // A stored value of "1" marks the title as a favourite; a missing key yields "" and shows
        // the outline icon.
        if (favVal.equals("1")) {
            favoriteImage.setImageResource(R.drawable.ic_round_favorite_24);
        } else {
            favoriteImage.setImageResource(R.drawable.baseline_favorite_border_24);
        }
        favoriteImage.setOnClickListener(new InfoClickListener(this,1));
        // All content views start hidden and only the progress animation is shown; nothing in this
        // method makes them visible again.
        storyCard.setVisibility(View.GONE);
        poster.setVisibility(View.GONE);
        nameText.setVisibility(View.GONE);
        categoryText.setVisibility(View.GONE);
        rateText.setVisibility(View.GONE);
        dateText.setVisibility(View.GONE);
        timeText.setVisibility(View.GONE);
        episodesButton.setVisibility(View.GONE);
        storyText.setVisibility(View.GONE);
        nameStoryText.setVisibility(View.GONE);
        episodesLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        backImage.setVisibility(View.GONE);
        favoriteImage.setVisibility(View.GONE);
        menuImage.setVisibility(View.GONE);
    }

    /**
     * Copies the six URL fields from details before posting UiRunnable code 7, so the runnable
     * sees the new values; runOnUiThread runs the work at once when already on the main thread and
     * posts it otherwise.
     */
    public final void applyDetails(AppConfig details) {
        primaryUrl = details.primaryUrl;
        secondaryUrl = details.secondaryUrl;
        detailsUrlA = details.detailsUrlA;
        detailsUrlB = details.detailsUrlB;
        baseUrl = details.baseUrl;
        extraUrl = details.extraUrl;
        runOnUiThread(new UiRunnable(this,7));
    }

    public final void loadDetails() {
        AppData appData = ((MyApplication) getApplication()).timeTracker;
        // A non-null AppData means the site data is already loaded, so no fetch is made.
        if (appData != null) {
            String site = appData.animeWitcher;
            Log.d("site_animewitcher", site);
            // DetailsRunnable receives this activity, the site value and code 9.
            runOnUiThread(new DetailsRunnable(this,site,9));
        } else {
            // No app data loaded yet, fetch it
            RetryFetcher retryFetcher = new RetryFetcher(26);
            retryFetcher.fetch(new InfoFetchCallback(this,28));
        }
    }

    public void back_info(View view) {
        finish();
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id != R.id.menu_list) {
            // Returning false leaves any item other than menu_list unhandled.
            return false;
        }
        // The dialog is given the title, image URL and favKey, plus the tag "serverjo".
        MenuDialog dailog = MenuDialog.newInstance(title, imageUrl, favKey,"serverjo");
        dailog.show(getSupportFragmentManager(), dailog.getTag());
        return true;
    }
}
