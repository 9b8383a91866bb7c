/*
 * Shows the detail screen for one entry: the poster through Glide, the title, the favourite heart
 * and a popup menu. All content views start hidden while the progress animation shows.
 * loadHomeData uses the application's AppData when it exists and posts a HomeDataTask with code
 * 10. Otherwise it fetches through RetryFetcher(26) with a HomeFetchCallback. applyConfig copies
 * server settings into fields, then posts h_2 with code 27. Favourite state lives in the "go2"
 * SharedPreferences, keyed by the detail URL.
 */
package com.garvenix.orgss.Server_BN.Activity;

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

import androidx.activity.h_2;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.imageview.ShapeableImageView;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import ec.HomeFetchCallback;
import ec.InfoClickListener;

import f8.HomeDataTask;

import androidx.appcompat.app.AppCompatActivity;

import dialogs.MenuDialog;

import core.AppConfig;
import core.AppData;

import loader.RetryFetcher;

public class Info_Activity_BN extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {
    public ConstraintLayout constrain;
    public CardView story_card;
    public TextView story, nameTxt, rateTxt, dateTxt, timeTxt, catTxt, notTxt, btn_eps, name_story;
    public String title, img, urlpost, murl, type, yurlpost;
    public String domin, home, home1, host_img, api;
    public ShapeableImageView imagePost;
    public ImageView back, fav, list_menu, retryImage;
    public LinearLayout textHome;
    public SharedPreferences shared;

    public LottieAnimationView progressAnimationView;

    public Button retryButton;
    public TextView retryText;

    /**
     * Whatever its name says, this makes textHome visible (onCreate hides it), hides the progress
     * animation and gives retryButton an InfoClickListener with code 2. It needs onCreate to have
     * assigned all three fields first, or it throws NullPointerException.
     */
    public static void showContent(Info_Activity_BN info) {
        info.textHome.setVisibility(View.VISIBLE);
        info.progressAnimationView.setVisibility(View.GONE);
        info.retryButton.setOnClickListener(new InfoClickListener(info, 2));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        story_card = findViewById(R.id.card_story);
        story = findViewById(R.id.story);
        imagePost = findViewById(R.id.posterNormalImg);
        nameTxt = findViewById(R.id.movieNameTxt);
        back = findViewById(R.id.backImg);
        progressAnimationView = findViewById(R.id.prg_info);
        dateTxt = findViewById(R.id.movieDateTxt);
        timeTxt = findViewById(R.id.movieTimeTxt);
        fav = findViewById(R.id.favImg);
        catTxt = findViewById(R.id.cattxt);
        notTxt = findViewById(R.id.not_story);
        btn_eps = findViewById(R.id.eps_btn);

        rateTxt = findViewById(R.id.movieRateTxt);
        constrain = findViewById(R.id.constrain_Eps);
        name_story = findViewById(R.id.name_story);
        list_menu = findViewById(R.id.list_menu);

        textHome = findViewById(R.id.textView_home_info);

        title = getIntent().getStringExtra("title");
        img = getIntent().getStringExtra("image");
        urlpost = getIntent().getStringExtra("detailUrl");
        String queryString = getIntent().getStringExtra("info");

        // "info" carries the type as its first "|"-separated part
        if (queryString != null) {
            // split takes a regex, so the pipe is escaped; an unescaped "|" would split between
            // every character. For example "3|x" gives type "3".
            String[] queryParts = queryString.split("\\|");
            if (queryParts.length >= 1) {
                type = queryParts[0];
                System.out.println("Type22: " + type);
            }
        } else {
            // The "type" extra is read only when "info" is absent.
            type = getIntent().getStringExtra("type");
            System.out.println("type : " + type);
        }

        retryImage = findViewById(R.id.retry_image_info);
        retryButton = findViewById(R.id.retry_button_info);
        retryText = findViewById(R.id.retry_text_info);

        textHome.setVisibility(View.GONE);

        // Under "go2", a detail URL maps to "1" when it is a favourite.
        shared = getSharedPreferences("go2", Context.MODE_PRIVATE);
        RequestOptions options = new RequestOptions().placeholder(R.drawable.loading_shape).centerCrop();
        Glide.with(this).load(img).apply(options).into(imagePost);

        nameTxt.setText(title);

        findViewById(R.id.list_menu).setOnClickListener(new InfoClickListener(this, 0));

        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (!isConnected) {
                // The fields above still point at views of the old layout, and the code below
                // keeps running against them.
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The default "" means a URL never stored shows the empty heart; only an exact "1" counts
        // as a favourite.
        String favor = shared.getString(urlpost, "");
        if (favor.equals("1")) {
            fav.setImageResource(R.drawable.ic_round_favorite_24);
        } else {
            fav.setImageResource(R.drawable.baseline_favorite_border_24);
        }

        fav.setOnClickListener(new InfoClickListener(this, 1));

        // Every content view is hidden and only the progress animation is shown until other code
        // reveals them.
        story_card.setVisibility(View.GONE);
        imagePost.setVisibility(View.GONE);
        nameTxt.setVisibility(View.GONE);
        catTxt.setVisibility(View.GONE);
        rateTxt.setVisibility(View.GONE);
        dateTxt.setVisibility(View.GONE);
        timeTxt.setVisibility(View.GONE);
        btn_eps.setVisibility(View.GONE);
        story.setVisibility(View.GONE);
        name_story.setVisibility(View.GONE);
        constrain.setVisibility(View.GONE);
        progressAnimationView.setVisibility(View.VISIBLE);
        back.setVisibility(View.GONE);
        fav.setVisibility(View.GONE);
        list_menu.setVisibility(View.GONE);

        // Called even after the no-internet layout has been swapped in.
        loadHomeData();
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_list) {
            // Appending "|arabictoons" rebuilds the pipe format read from "info", with type first.
            // For example type "2" becomes "2|arabictoons".
            MenuDialog menuDialog = MenuDialog.newInstance(title, img, urlpost, type + "|arabictoons");
            menuDialog.show(getSupportFragmentManager(), menuDialog.getTag());
            return true;
        }
        return false;
    }

    public final void applyConfig(AppConfig config) {
        domin = config.domin;
        home = config.home;
        home1 = config.home1;
        api = config.api;
        host_img = config.host_img;

        Log.d("arabictoons_domin", domin);
        // runOnUiThread runs h_2 at once when already on the main thread; otherwise it queues it
        // on the main looper.
        runOnUiThread(new h_2(this, 27));
    }

    public final void loadHomeData() {
        // The timeTracker field holds the cached AppData. When it is null, the network fetch below
        // is used instead.
        AppData appData = ((MyApplication) getApplication()).timeTracker;
        if (appData != null) {
            String homeData = appData.arabicToons;
            Log.d("arabictoons_home", homeData);
            runOnUiThread(new HomeDataTask(this, 10, homeData));
        } else {
            new RetryFetcher(26).fetch(new HomeFetchCallback(this, 1));
        }
    }

    public void back_info(View view) {
        finish();
    }
}
