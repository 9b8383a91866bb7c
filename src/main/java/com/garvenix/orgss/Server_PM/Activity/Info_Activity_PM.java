/*
 * Shows the detail page for one title. onCreate binds the views, fills the poster and name from
 * the intent, and hides every content view behind the loading animation. It then calls loadHome.
 * loadHome uses the topCinema URL from the application's AppData when that object exists;
 * otherwise it fetches through RetryFetcher with a HomeFetchCallback bound to this activity.
 * applyDomainInfo stores an AppConfig's domain and links and posts a HomeDataTask. Favourite state
 * lives in the go2 preferences keyed by detailUrl and is toggled by the heart icon, while
 * showRetry swaps the loading animation for a retry panel.
 */
package com.garvenix.orgss.Server_PM.Activity;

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
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.appcompat.app.AppCompatActivity;

import ec.InfoClickListener;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.imageview.ShapeableImageView;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import f8.HomeDataTask;
import dialogs.MenuDialog;

import core.AppConfig;
import core.AppData;

import loader.RetryFetcher;


import java.lang.reflect.Field;
import java.lang.reflect.Method;

import ec.HomeFetchCallback;

import j1.ViewUtils;

import o7.WindowUtils;

public class Info_Activity_PM extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {


    public ImageView favImg, listMenu, backImg;
    public TextView nameTxt, categories, dateTxt, timeTxt;
    public ShapeableImageView img;
    public TextView rateTxt, StoryTxt, storyNoTxt, episodesTxt;
    public TextView  nameTxt_story;
    /**
     * applyDomainInfo sets only domain and firstLink through fourthLink among these fields.
     */
    public String title, imageUrl, detailUrl, domain, domainSecondary, domainTertiary, firstLink, secondLink, thirdLink, fourthLink;
    public String fifthLink, sixthLink, seventhLink, eighthLink, ninthLink, tenthLink, eleventhLink, twelfthLink,
            thirteenthLink, fourteenthLink, fifteenthLink, sixteenthLink;
    public CardView storyCard;
    public LottieAnimationView loadingAnimation;
    /**
     * Stores "1" for a favourite and "0" after removal, keyed by detailUrl; an absent key counts
     * as not a favourite.
     */
    public SharedPreferences favoritesPrefs;
    public LinearLayout retryMain;
    public Button retry;
    public TextView retryTxt;
    public ImageView image;
    public ConstraintLayout btnEpisode;

    public static final int SORT_NONE = 0;

    /**
     * Takes the activity as a parameter instead of using this. It shows the retry panel, hides the
     * loading animation and hooks the retry button to InfoClickListener.
     */
    public static void showRetry(Info_Activity_PM pm) {
        pm.retryMain.setVisibility(View.VISIBLE);
        pm.loadingAnimation.setVisibility(View.GONE);
        pm.retry.setOnClickListener(new InfoClickListener(pm, 2));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_info);

        // Edge-to-edge drawing and insets apply only on API 35 and above.
        if (android.os.Build.VERSION.SDK_INT >= 35) {

            WindowUtils.enableEdgeToEdge(getWindow());
            ViewUtils.applyInsets(2, findViewById(android.R.id.content));
        }

        storyCard = findViewById(R.id.card_story);
        StoryTxt = findViewById(R.id.story);
        img = findViewById(R.id.posterNormalImg);
        nameTxt = findViewById(R.id.movieNameTxt);
        rateTxt = findViewById(R.id.movieRateTxt);
        backImg = findViewById(R.id.backImg);
        loadingAnimation = findViewById(R.id.prg_info);
        dateTxt = findViewById(R.id.movieDateTxt);
        timeTxt = findViewById(R.id.movieTimeTxt);
        favImg = findViewById(R.id.favImg);
        categories = findViewById(R.id.cattxt);
        btnEpisode = findViewById(R.id.constrain_Eps);
        storyNoTxt = findViewById(R.id.not_story);
        episodesTxt = findViewById(R.id.eps_btn);
        nameTxt_story = findViewById(R.id.name_story);
        listMenu = findViewById(R.id.list_menu);

        retryMain = findViewById(R.id.textView_home_info);
        title = getIntent().getStringExtra("title");

        imageUrl = getIntent().getStringExtra("image");
        detailUrl = getIntent().getStringExtra("detailUrl");

        image = findViewById(R.id.retry_image_info);
        retry = findViewById(R.id.retry_button_info);
        retryTxt = findViewById(R.id.retry_text_info);
        retryMain.setVisibility(View.GONE);


        favoritesPrefs = getSharedPreferences("go2", MODE_PRIVATE);

        // The poster and name are filled at once from the intent extras, but both views are hidden
        // again below along with the rest of the content.
        com.bumptech.glide.Glide.with(this).load(imageUrl).into(img);
        nameTxt.setText(title);


        listMenu.setOnClickListener(v -> {
            // A fresh PopupMenu is built on every tap.
            PopupMenu popup = new PopupMenu(Info_Activity_PM.this, listMenu);
            try {
                // PopupMenu keeps its helper in the private field mPopup. Reflection finds that
                // field and calls setForceShowIcon(true) so item icons are drawn. If the field or
                // method is absent, the exception is printed and the menu opens without forced
                // icons.
                Field[] fields = popup.getClass().getDeclaredFields();
                for (Field field : fields) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popup);
                        Class<?> classPopupHelper = Class
                                .forName(menuPopupHelper.getClass().getName());
                        Method setForceIcons = classPopupHelper.getMethod(
                                "setForceShowIcon", boolean.class);
                        setForceIcons.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // Item clicks go to onMenuItemClick on this activity.
            popup.setOnMenuItemClickListener(
                    Info_Activity_PM.this
            );
            popup.inflate(R.menu.list_menu);
            popup.show();
        });

        // With no active network the layout is replaced by no_internet, yet the code below still
        // runs against the old views and loadHome is still called.
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = networkInfo != null && networkInfo.isConnected();

            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // The "" default covers a title never marked, so the outline icon shows unless the stored
        // value is exactly "1".
        String saved = favoritesPrefs.getString(detailUrl, "");

        if (saved.equals("1")) {
            favImg.setImageResource(R.drawable.ic_round_favorite_24);
        } else {
            favImg.setImageResource(R.drawable.baseline_favorite_border_24);
        }


        favImg.setOnClickListener(v -> {


            // The state is read from preferences on every tap rather than from a field, so each
            // toggle starts from whatever was last stored.
            String current = favoritesPrefs.getString(detailUrl, "");
            if (current.equals("1")) {
                // apply() writes to disk in the background but updates the in-memory value at
                // once, so an immediate second tap already sees the new state.
                favoritesPrefs.edit().putString(detailUrl, "0").apply();
                favImg.setImageResource(R.drawable.baseline_favorite_border_24);
                Toast.makeText(Info_Activity_PM.this, getResources().getString(R.string.Removed_from_favourites),
                        Toast.LENGTH_SHORT).show();

            } else {
                favoritesPrefs.edit().putString(detailUrl, "1").apply();

                favImg.setImageResource(R.drawable.ic_round_favorite_24);

                Toast.makeText(Info_Activity_PM.this, getResources().getString(R.string.Added_to_favourites),
                        Toast.LENGTH_SHORT).show();
            }

            // This runs after either branch, with a null second argument, once the preference has
            // been updated.
            MenuDialog.favourite(Info_Activity_PM.this, null);
        });

        // Every content view is hidden and only the loading animation is shown before loadHome
        // starts the load.
        storyCard.setVisibility(View.GONE);
        img.setVisibility(View.GONE);
        nameTxt.setVisibility(View.GONE);
        categories.setVisibility(View.GONE);
        rateTxt.setVisibility(View.GONE);
        dateTxt.setVisibility(View.GONE);
        timeTxt.setVisibility(View.GONE);
        episodesTxt.setVisibility(View.GONE);
        StoryTxt.setVisibility(View.GONE);
        nameTxt_story.setVisibility(View.GONE);
        btnEpisode.setVisibility(View.GONE);
        loadingAnimation.setVisibility(View.VISIBLE);
        backImg.setVisibility(View.GONE);
        favImg.setVisibility(View.GONE);
        listMenu.setVisibility(View.GONE);



        loadHome();

    }


    /**
     * Copies the domain and the first four links from config, logs the domain, and posts a
     * HomeDataTask carrying the domain. runOnUiThread lets this be called from a background
     * thread.
     */
    public final void applyDomainInfo(AppConfig config) {
        domain = config.domain;
        firstLink = config.firstLink;
        secondLink = config.secondLink;
        thirdLink = config.thirdLink;
        fourthLink = config.fourthLink;
        Log.d("topcinema_domin", domain);

        runOnUiThread(new HomeDataTask(this, 23, domain));
    }
    public final void loadHome() {

        // When timeTracker already holds AppData, its topCinema URL is used directly and no fetch
        // is made.
        AppData appData = ((MyApplication) getApplication()).timeTracker;

        if (appData != null) {

            String url = appData.topCinema;
            Log.d("topcinema_home", String.valueOf(url));
            runOnUiThread(new HomeDataTask(this, 17, url));

        } else {
            // Without AppData, the data is requested through RetryFetcher with a callback tied to
            // this activity.
            HomeFetchCallback proxyCallback = new HomeFetchCallback(this, 15);
            new RetryFetcher(26).fetch(proxyCallback);

        }
    }


    public void back_info(View view) {
        finish();
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {


        if (item.getItemId() == R.id.menu_list) {
            MenuDialog menuDialog = MenuDialog.newInstance(title, imageUrl, detailUrl, "topcinema");
            menuDialog.show(getSupportFragmentManager(), menuDialog.getTag());
            return true;
        }

        return false;
    }
}
