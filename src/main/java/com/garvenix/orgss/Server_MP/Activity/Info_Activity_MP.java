/*
 * Detail screen for one title that also runs favourites and a context menu. onCreate binds the
 * views and shows poster and name from the Intent. It sets the favourite icon from
 * SharedPreferences and hides all content behind a progress animation before calling loadData.
 * loadData feeds cached application data to HomeDataTask, or fetches it through RetryFetcher when
 * there is no cache. applyDetails copies the mp fields of a fetched AppConfig and starts a second
 * HomeDataTask. ShowRetryOnnError swaps the progress view for a retry panel.
 */
package com.garvenix.orgss.Server_MP.Activity;

import android.content.Context;
import android.content.Intent;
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

import androidx.appcompat.app.AppCompatActivity;

import ec.HomeFetchCallback;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.google.android.material.imageview.ShapeableImageView;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import loader.RetryFetcher;

import com.bumptech.glide.request.RequestOptions;

import ec.InfoClickListener;

import core.AppConfig;
import core.AppData;

import f8.HomeDataTask;
import dialogs.MenuDialog;

public class Info_Activity_MP extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    public static final int defaultValue = 0;
    /**
     * detailText4 to detailText18 are filled only by applyDetails, so they stay null until it has
     * run.
     */
    public String detailText18;
    public String detailText17;
    /**
     * Preference file "go2", keyed by detailUrl. A stored "1" marks the title as a favourite.
     */
    public SharedPreferences preferences;
    public String detailText16;
    public String detailText15;
    public String detailText14;
    public String detailText13;
    public String detailText12;
    public String detailText11;
    public String detailText10;
    public String detailText9;
    public String detailText8;
    public String detailText7;
    public String detailText6;
    public String detailText5;
    public String detailText4;
    public String detailText3;
    public String detailText2;
    public String detailText1;
    public String title;
    public String image;
    public String detailUrl;
    public String domain;
    public TextView not_story;
    public ImageView favImage;
    public String go2;
    public LottieAnimationView progressAnimation;
    public ConstraintLayout constrain_Eps;
    public ShapeableImageView posterNormalImg;
    public TextView epsButton;
    public TextView cattxt;
    public TextView storyText;
    public TextView story_name;
    public TextView movieNameTxt;
    public TextView movieRateTxt;
    public TextView movieDateTxt;
    public TextView movieTimeTxt;
    public ImageView backImage;
    public TextView retryText;
    public LinearLayout homeLayout;
    public ImageView retryImage;
    public Button retryButton;
    public ImageView listMenu;
    public CardView card_story;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        this.card_story = this.findViewById(R.id.card_story);
        this.storyText = this.findViewById(R.id.story);
        this.posterNormalImg = this.findViewById(R.id.posterNormalImg);
        this.movieNameTxt = this.findViewById(R.id.movieNameTxt);
        this.movieRateTxt = this.findViewById(R.id.movieRateTxt);
        this.backImage = this.findViewById(R.id.backImg);
        this.progressAnimation = this.findViewById(R.id.prg_info);
        this.movieDateTxt = this.findViewById(R.id.movieDateTxt);
        this.movieTimeTxt = this.findViewById(R.id.movieTimeTxt);
        this.favImage = this.findViewById(R.id.favImg);
        this.cattxt = this.findViewById(R.id.cattxt);
        this.not_story = this.findViewById(R.id.not_story);
        this.epsButton = this.findViewById(R.id.eps_btn);
        this.constrain_Eps = this.findViewById(R.id.constrain_Eps);
        this.story_name = this.findViewById(R.id.name_story);
        this.listMenu = this.findViewById(R.id.list_menu);
        this.homeLayout = this.findViewById(R.id.textView_home_info);
        Intent myIntent = getIntent();
        title = myIntent.getStringExtra("title");
        image = myIntent.getStringExtra("image");
        detailUrl = myIntent.getStringExtra("detailUrl");
        retryImage = (ImageView) findViewById(R.id.retry_image_info);
        retryButton = findViewById(R.id.retry_button_info);
        retryText = findViewById(R.id.retry_text_info);
        homeLayout.setVisibility(View.GONE);
        // Opened before the favourite check below, which needs it.
        this.preferences = getSharedPreferences("go2", Context.MODE_PRIVATE);
        RequestOptions options = w_2.g().placeholder(R.drawable.loading_shape).centerCrop();
        com.bumptech.glide.Glide.with(this).load(image).apply(options).into(posterNormalImg);
        movieNameTxt.setText(title);

        // One InfoClickListener type serves three controls by code: 0 for the list menu, 1 for the
        // favourite icon and 2 for the retry button.
        listMenu.setOnClickListener(new InfoClickListener(this, 0));

        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);


            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            if (!isConnected)

                setContentView(R.layout.no_internet);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // getString falls back to "" for an unknown key, so a title never saved shows the empty
        // border icon.
        if (this.preferences.getString(detailUrl, "").equals("1")) {

            favImage.setImageResource(R.drawable.ic_round_favorite_24);

        } else {

            favImage.setImageResource(R.drawable.baseline_favorite_border_24);
        }

        favImage.setOnClickListener(new InfoClickListener(this, 1));

        // All content is hidden and only the progress animation shows, so nothing half-loaded
        // appears until the loaded data is handled.
        card_story.setVisibility(View.GONE);
        posterNormalImg.setVisibility(View.GONE);
        movieNameTxt.setVisibility(View.GONE);
        cattxt.setVisibility(View.GONE);
        movieRateTxt.setVisibility(View.GONE);
        movieDateTxt.setVisibility(View.GONE);
        movieTimeTxt.setVisibility(View.GONE);
        epsButton.setVisibility(View.GONE);
        storyText.setVisibility(View.GONE);
        story_name.setVisibility(View.GONE);
        constrain_Eps.setVisibility(View.GONE);
        progressAnimation.setVisibility(View.VISIBLE);
        backImage.setVisibility(View.GONE);
        favImage.setVisibility(View.GONE);
        listMenu.setVisibility(View.GONE);
        loadData();


    }


    /**
     * Ignores any id other than menu_list, so a call with another id shows nothing.
     */
    private void openMenuDialog(int i) {
        if (i != R.id.menu_list) return;
        // The dialog gets the title, image, detail URL and a fixed source key, and is shown under
        // its own tag.
        MenuDialog menuDialog = MenuDialog.newInstance(title, image, detailUrl, "anime3rb");
        menuDialog.show(getSupportFragmentManager(), menuDialog.getTag());
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();

        // Returning true marks menu_list as handled. Other items return false so the menu can
        // process them.
        if (itemId == R.id.menu_list) {
            openMenuDialog(itemId);
            return true;
        }

        return false;
    }

    /**
     * Copies the domain and mpText4 to mpText18 into the matching fields, logs the domain and then
     * runs HomeDataTask with code 16 and the domain on the UI thread.
     */
    public final void applyDetails(AppConfig jsonData) {

        domain = jsonData.mpDomain;
        detailText4 = jsonData.mpText4;
        detailText5 = jsonData.mpText5;
        detailText6 = jsonData.mpText6;
        detailText7 = jsonData.mpText7;
        detailText8 = jsonData.mpText8;
        detailText9 = jsonData.mpText9;
        detailText10 = jsonData.mpText10;
        detailText11 = jsonData.mpText11;
        detailText12 = jsonData.mpText12;
        detailText13 = jsonData.mpText13;
        detailText14 = jsonData.mpText14;
        detailText15 = jsonData.mpText15;
        detailText16 = jsonData.mpText16;
        detailText17 = jsonData.mpText17;
        detailText18 = jsonData.mpText18;

        Log.d("anime3rb_domin",domain);

        runOnUiThread(new HomeDataTask(this, 16, domain));
    }




    /**
     * Static, so a callback holding only the activity can call it. It shows the retry panel, hides
     * the progress animation and wires the retry button to InfoClickListener code 2.
     */
    public static void ShowRetryOnnError(Info_Activity_MP activity) {
        activity.homeLayout.setVisibility(View.VISIBLE);
        activity.progressAnimation.setVisibility(View.GONE);
        activity.retryButton.setOnClickListener(new InfoClickListener(activity, 2));
    }

    public final void loadData() {
        // The timeTracker field of MyApplication holds AppData left by an earlier load. When it is
        // set, no network fetch is made.
        AppData data = ((MyApplication) Info_Activity_MP.this.getApplication()).timeTracker;

        if (data!= null){

            String jsonData =  data.anime3rb;

            Log.d("anime3rb_home", jsonData);

            // Called from onCreate on the main thread, so runOnUiThread runs HomeDataTask code 1
            // at once, before loadData returns.
            runOnUiThread(new HomeDataTask(this, 1, jsonData));
            return;
        }

        // With no cache, RetryFetcher built with 26 fetches the data and hands the result to
        // HomeFetchCallback code 13.
        RetryFetcher fetcher = new RetryFetcher(26);
        fetcher.fetch(new HomeFetchCallback(this, 13));


    }



    /**
     * Takes a View so it fits the android:onClick method signature, and closes the activity.
     */
    public void back_info(View view) {
        finish();
    }
}
