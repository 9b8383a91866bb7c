/*
 * Shows a detail screen for one title and reads its metadata from intent extras. The metadata
 * comes either from one pipe-separated "info" string or from separate extras. The poster is loaded
 * with Glide, and the favourite icon is set from a SharedPreferences flag keyed by the detail URL.
 * All content then starts hidden behind a progress animation before loadInfo runs. loadInfo either
 * uses the application's cached AppData URL through a HomeDataTask on the UI thread, or falls back
 * to a RetryFetcher with a HomeFetchCallback. showRetry is the error path, and the list menu
 * rebuilds the pipe string in the same field order that onCreate parses.
 */
package com.garvenix.orgss.Server_RO.Activity;

import android.annotation.SuppressLint;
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

import com.bumptech.glide.request.RequestOptions;

import androidx.appcompat.app.AppCompatActivity;

import ec.InfoClickListener;

import j1.ViewUtils;

import ec.HomeFetchCallback;

import window.WindowUtils;

import dialogs.MenuDialog;

import core.AppData;

import loader.RetryFetcher;

import f8.HomeDataTask;

public class Info_Activity_RO extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {
    public String title;
    public String image;
    public String detailUrl;
    public String extra1;
    public String extra2;
    public String extra3;
    public String type;
    public String description;
    public String genres;
    public String episodeCount;
    /**
     * Holds favourite flags keyed by detail URL, where the value "1" means the title is a
     * favourite.
     */
    public SharedPreferences preferences;
    public String info;
    public String year;

    public ShapeableImageView posterImage;
    public ImageView backImage;
    public CardView storyCard;
    public TextView movieNameText;
    public TextView movieRateText;
    public TextView movieDateText;
    public TextView movieTimeText;
    public TextView storyText;
    public TextView noStoryText;
    public ImageView favoriteImage;
    public TextView categoryText;
    public ImageView listMenuImage;
    public TextView nameStoryText;
    public ConstraintLayout episodesLayout;
    public TextView episodesButtonText;
    public LottieAnimationView progressAnimation;
    public ImageView retryImage;
    public Button retryButton;
    public TextView retryText;
    public LinearLayout homeLayout;

    /**
     * This is static and takes the activity, so it needs the views that onCreate assigns. It shows
     * the retry layout, stops the progress animation and connects the retry button to an
     * InfoClickListener.
     */
    public static void showRetry(Info_Activity_RO activity) {
        activity.homeLayout.setVisibility(View.VISIBLE);
        activity.progressAnimation.setVisibility(View.GONE);
        activity.retryButton.setOnClickListener(new InfoClickListener(activity, 3));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_info);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.prepareWindow(getWindow());
            ViewUtils.applyInsets(7, findViewById(android.R.id.content));
        }
        storyCard = this.findViewById(R.id.card_story);
        storyText = this.findViewById(R.id.story);
        posterImage = this.findViewById(R.id.posterNormalImg);
        movieNameText = this.findViewById(R.id.movieNameTxt);
        movieRateText = this.findViewById(R.id.movieRateTxt);
        backImage = this.findViewById(R.id.backImg);
        progressAnimation = findViewById(R.id.prg_info);
        movieDateText = findViewById(R.id.movieDateTxt);
        movieTimeText = findViewById(R.id.movieTimeTxt);
        favoriteImage = findViewById(R.id.favImg);
        categoryText = findViewById(R.id.cattxt);
        noStoryText = findViewById(R.id.not_story);
        episodesButtonText = findViewById(R.id.eps_btn);
        episodesLayout = findViewById(R.id.constrain_Eps);
        nameStoryText = findViewById(R.id.name_story);
        listMenuImage = findViewById(R.id.list_menu);
        homeLayout = findViewById(R.id.textView_home_info);

        title = getIntent().getStringExtra("title");
        image = getIntent().getStringExtra("image");
        detailUrl = getIntent().getStringExtra("detailUrl");
        info = getIntent().getStringExtra("info");
        System.out.println("detailUrl: " + detailUrl);
        // A non-null "info" extra wins, and the separate extras in the else branch are then
        // ignored.
        if (info != null) {
            // Pipe-separated: type|year|episodes|description|genres|...
            String[] extras = info.split("\\|");
            // At least six fields are required, though only five are read. String.split drops
            // trailing empty strings, so "a|b|c|d|e|" yields five parts and is rejected. When
            // rejected, all five fields stay null. A "|" inside the description would shift every
            // later field.
            if (extras.length >= 6) {
                type = extras[0];
                year = extras[1];
                episodeCount = extras[2];
                description = extras[3];
                genres = extras[4];
                System.out.println("Type: " + type);
                System.out.println("Year: " + year);
                System.out.println("Episodes: " + episodeCount);
                System.out.println("Description: " + description);
                System.out.println("Genres: " + genres);

            }
        } else {
            description = getIntent().getStringExtra("description");
            episodeCount = getIntent().getStringExtra("count_eps");
            type = getIntent().getStringExtra("type");
            year = getIntent().getStringExtra("year");
            genres = getIntent().getStringExtra("genres");
            System.out.println("type2 : " + type);
            System.out.println("description2 : " + description);
            System.out.println("year2 : " + year);
            System.out.println("duration2 : " + episodeCount);
            System.out.println("genresText2 : " + genres);
        }
        retryImage = findViewById(R.id.retry_image_info);
        retryButton = findViewById(R.id.retry_button_info);
        retryText = findViewById(R.id.retry_text_info);
        homeLayout.setVisibility(View.GONE);

        // Mode 0 is Context.MODE_PRIVATE.
        preferences = this.getSharedPreferences("go2", 0);
        // A loading shape is shown until the image arrives, and the result is centre-cropped into
        // the poster view.
        final RequestOptions options = w_2.g()
                .placeholder(R.drawable.loading_shape).centerCrop();
        com.bumptech.glide.Glide.with(this)
                .load(this.image).apply(options).into(this.posterImage);
        movieNameText.setText(title);
        final ImageView listMenu = findViewById(R.id.list_menu);
        listMenu.setOnClickListener(new InfoClickListener(this, 0));
        try {
            final ConnectivityManager cm =
                    (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // A null NetworkInfo means no active network. Either case replaces the whole layout,
            // while setup below still runs against the old views.
            if (netInfo == null || !netInfo.isConnected()) {
                this.setContentView(R.layout.no_internet);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }


        // The default is "", so a title with no stored flag gets the outline icon.
        if (preferences.getString(detailUrl, "").equals("1")) {
            favoriteImage.setImageResource(R.drawable.ic_round_favorite_24);
        } else {
            favoriteImage.setImageResource(R.drawable.baseline_favorite_border_24);
        }

        this.favoriteImage.setOnClickListener(new InfoClickListener(this, 1));
        // Everything except the progress animation starts hidden, so the screen shows only loading
        // until loadInfo's work brings the content back.
        storyCard.setVisibility(View.GONE);
        posterImage.setVisibility(View.GONE);
        movieNameText.setVisibility(View.GONE);
        categoryText.setVisibility(View.GONE);
        movieRateText.setVisibility(View.GONE);
        movieDateText.setVisibility(View.GONE);
        movieTimeText.setVisibility(View.GONE);
        episodesButtonText.setVisibility(View.GONE);
        storyText.setVisibility(View.GONE);
        nameStoryText.setVisibility(View.GONE);
        episodesLayout.setVisibility(View.GONE);
        progressAnimation.setVisibility(View.VISIBLE);

        backImage.setVisibility(View.GONE);
        favoriteImage.setVisibility(View.GONE);
        listMenu.setVisibility(View.GONE);

        // This is called last, after the views are assigned and hidden, so later results and
        // showRetry find them ready.
        loadInfo();
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_list) {
            final String query = title;
            final String imageUrl = image;
            final String detailUrl2 = detailUrl;
            // The fields are in the same order onCreate parses, with a sixth field added so the
            // result passes the length check of at least six. Null fields become the text "null".
            final String no_img = type + "|" + year + "|" + episodeCount
                    + "|" + description + "|" + genres + "|" + "dramaworld";
            final MenuDialog dialog =
                    MenuDialog.newInstance(query, imageUrl, detailUrl2, no_img);
            dialog.show(this.getSupportFragmentManager(), dialog.getTag());
            return true;
        }
        // Returning false leaves other menu items unhandled here.
        return false;
    }

    @SuppressLint("CheckResult")
    public void loadInfo() {
        // The application's `timeTracker` field holds the cached AppData. When it is null, the URL
        // is fetched again instead of read.
        AppData dataModel = ((MyApplication) getApplication()).timeTracker;
        if (dataModel != null) {
            String dataUrl = dataModel.dramaWorld;
            Log.d("dramaworld_home", dataUrl);
            // The cached URL goes straight to a HomeDataTask posted on the UI thread.
            runOnUiThread(new HomeDataTask(this, dataUrl, 18));
        } else {
            // When there is no cached data, a RetryFetcher fetches it and hands the result to a
            // HomeFetchCallback bound to this activity.
            new RetryFetcher(26).fetch(new HomeFetchCallback(this, 16));
        }
    }

    public void back_info(View view) {
        finish();
    }
}
