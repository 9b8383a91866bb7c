/*
 * Shows the detail screen for one title passed in through intent extras, then loads its data in
 * the background. onCreate binds the views, loads the poster with Glide, sets the favorite icon
 * from the "go2" preferences keyed by detailUrl, hides the content behind the progress animation
 * and ends by calling loadHome. loadHome uses the app-wide AppData if it is already set, and
 * otherwise hands off to a RetryFetcher. applyConfig stores the endpoint and credential fields
 * that addFavorite later reads, so it must run before addFavorite. showContent swaps the progress
 * animation for the info layout.
 */
package com.garvenix.orgss.Server_PO.Activity;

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

import okhttp3.Request;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.imageview.ShapeableImageView;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import ec.InfoClickListener;

import com.bumptech.glide.request.RequestOptions;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import ec.HomeFetchCallback;

import encoding.UrlEncoder;

import http.FormBody;
import okhttp3.OkHttpClient;

import dialogs.MenuDialog;

import core.AppConfig;
import core.AppData;

import loader.RetryFetcher;

import hb.ResponseCallback;

import tasks.ActivityTask;
import f8.HomeDataTask;

public class Info_Activity_PO extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {
    public TextView movieNameTxt, movieRateTxt, movieDateTxt, movieTimeTxt, catTxt, storyTxt;
    public TextView notStoryTxt, epsBtn, nameStoryTxt;
    public ShapeableImageView posterImg;
    public ConstraintLayout constrainEps;
    public CardView cardStory;
    /**
     * These three server URLs, along with domain, authToken, apiKey and apiPath, stay null until
     * applyConfig copies them from an AppConfig.
     */
    public String primaryServerUrl;
    public String secondaryServerUrl;
    public String tertiaryServerUrl;
    public String domain, authToken, apiKey, apiPath;
    public String extraInfo, extraValue, extraData;
    public ImageView listMenu;
    public SharedPreferences prefs;
    public LottieAnimationView progressAnim;
    public ImageView backImg, favImg, retryImage;
    public Button retryButton;
    public LinearLayout infoLayout;
    public String title;
    public String image;
    public String detailUrl;
    public TextView retryText;
    public String type;
    /**
     * Starting value of the attempt counter that addFavorite hands to its response callback.
     */
    public static final int DEFAULT_FLAG = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        cardStory = findViewById(R.id.card_story);
        storyTxt = findViewById(R.id.story);
        posterImg = findViewById(R.id.posterNormalImg);
        movieNameTxt = findViewById(R.id.movieNameTxt);
        movieRateTxt = findViewById(R.id.movieRateTxt);
        backImg = findViewById(R.id.backImg);
        progressAnim = findViewById(R.id.prg_info);
        movieDateTxt = findViewById(R.id.movieDateTxt);
        movieTimeTxt = findViewById(R.id.movieTimeTxt);
        favImg = findViewById(R.id.favImg);
        catTxt = findViewById(R.id.cattxt);
        notStoryTxt = findViewById(R.id.not_story);
        epsBtn = findViewById(R.id.eps_btn);
        constrainEps = findViewById(R.id.constrain_Eps);
        nameStoryTxt = findViewById(R.id.name_story);
        listMenu = findViewById(R.id.list_menu);
        infoLayout = findViewById(R.id.textView_home_info);

        title = getIntent().getStringExtra("title");
        image = getIntent().getStringExtra("image");
        detailUrl = getIntent().getStringExtra("detailUrl");
        String info = getIntent().getStringExtra("info");
        // The info extra takes priority over the type extra, and its first pipe-separated part
        // becomes the type, so "series|2020" gives "series". For info "|" the split drops the
        // trailing empty strings and returns an empty array, so the length check leaves type null.
        if (info != null) {
            String[] parts = info.split("\\|");
            if (parts.length >= 1) {
                type = parts[0];
                System.out.println("Type: " + type);
            }
        } else {
            // Reached only when the info extra is absent; type is still null if neither extra was
            // sent.
            type = getIntent().getStringExtra("type");
            System.out.println("cartoonType : " + type);
        }

        retryImage = findViewById(R.id.retry_image_info);
        retryButton = findViewById(R.id.retry_button_info);
        retryText = findViewById(R.id.retry_text_info);
        // Stays hidden until showContent makes it visible.
        infoLayout.setVisibility(View.GONE);
        // Private preferences file in which favorite flags are stored under each title's
        // detailUrl, read a few lines below.
        prefs = getSharedPreferences("go2", Context.MODE_PRIVATE);
        RequestOptions newOptions = com.google.android.material.datepicker.w_2.g()
                .placeholder(R.drawable.loading_shape).centerCrop();
        com.bumptech.glide.Glide.with(this).load(image).apply(newOptions).into(posterImg);
        movieNameTxt.setText(title);
        ImageView listMenu = findViewById(R.id.list_menu);
        listMenu.setOnClickListener(new InfoClickListener(this, 0));
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active, so both checks are
            // needed before the device counts as online.
            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            if (!isConnected) {
                // Only the content view changes here; onCreate keeps going and still calls
                // loadHome at the end.
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        final String favoriteFlag = prefs.getString(detailUrl, ""); // Favorite flag stored under the detail URL
        if (favoriteFlag.equals("1")) { // Check if it's considered a favorite
            favImg.setImageResource(R.drawable.ic_round_favorite_24); // Set favorite icon
        } else {
            favImg.setImageResource(R.drawable.baseline_favorite_border_24); // Set non-favorite icon
        }

        favImg.setOnClickListener(new InfoClickListener(this, 1));

        // Everything except the progress animation starts hidden while data loads, including the
        // poster and title that were set above.
        cardStory.setVisibility(View.GONE);
        posterImg.setVisibility(View.GONE);
        movieNameTxt.setVisibility(View.GONE);
        catTxt.setVisibility(View.GONE);
        movieRateTxt.setVisibility(View.GONE);
        movieDateTxt.setVisibility(View.GONE);
        movieTimeTxt.setVisibility(View.GONE);
        epsBtn.setVisibility(View.GONE);
        storyTxt.setVisibility(View.GONE);
        nameStoryTxt.setVisibility(View.GONE);
        constrainEps.setVisibility(View.GONE);
        progressAnim.setVisibility(View.VISIBLE);
        backImg.setVisibility(View.GONE);
        favImg.setVisibility(View.GONE);
        listMenu.setVisibility(View.GONE);

        loadHome();
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        // The dialog receives the type with "|appsanime" appended, so "movie" becomes
        // "movie|appsanime"; a null type is concatenated as "null|appsanime".
        if (item.getItemId() == R.id.menu_list) {
            MenuDialog menuDialog = MenuDialog.newInstance(title, image, detailUrl, type + "|appsanime");
            menuDialog.show(getSupportFragmentManager(), menuDialog.getTag());
            return true;
        }
        return false;
    }

    /**
     * Takes a View so it can be bound as a click handler, and simply closes the activity.
     */
    public void back_info(View view) {
        finish();
    }

    /**
     * The fields are copied before the ActivityTask is posted to the UI thread, so that task sees
     * the new values.
     */
    public final void applyConfig(AppConfig config) {
        domain = config.domain;
        authToken = config.authToken;
        apiKey = config.apiKey;
        apiPath = config.apiPath;
        primaryServerUrl = config.primaryServerUrl;
        secondaryServerUrl = config.secondaryServerUrl;
        tertiaryServerUrl = config.tertiaryServerUrl;

        Log.d("appsanime_domin", domain);
        runOnUiThread(new ActivityTask(this, 6));
    }

    /**
     * Reads the AppData cached on the application object. When it is present, its appsAnime URL
     * goes to a HomeDataTask on the UI thread; otherwise a RetryFetcher fetches it and reports to
     * a HomeFetchCallback bound to this activity.
     */
    public final void loadHome() {
        MyApplication app = (MyApplication) getApplication();
        AppData appData = app.timeTracker;
        if (appData != null) {
            String homeUrl = appData.appsAnime;
            Log.d("appsanime_home", homeUrl);
            runOnUiThread(new HomeDataTask(this, homeUrl, 5));
        } else {
            new RetryFetcher(26).fetch(new HomeFetchCallback(this, 12));

        }
    }

    public static void addFavorite(Info_Activity_PO activity) {
        OkHttpClient client = new OkHttpClient();
        // Read again from the intent rather than from the detailUrl field, which onCreate filled
        // from the same extra.
        String detailUrl = activity.getIntent().getStringExtra("detailUrl");
        String url = activity.domain + activity.apiPath;

        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();

        // Keys and values are form-encoded before the body is built
        keys.add(UrlEncoder.encode("cartoon_id", 0, 0, " !\"#$&'()+,/:;<=>?@[\\]^`{|}~", false, false, false, false, null, 91));
        values.add(UrlEncoder.encode(detailUrl, 0, 0, " !\"#$&'()+,/:;<=>?@[\\]^`{|}~", false, false, false, false, null, 91));

        FormBody body = new FormBody(keys, values);
        Request.Builder request = new Request.Builder().url(url);

        request.addHeader("Authorization", activity.authToken);
        request.method("POST", body);

        Request builder = request.build();
        // A one-element array lets the callback update the count in place; it starts at
        // DEFAULT_FLAG, which is 0.
        int[] attemptCount = {DEFAULT_FLAG};

        // enqueue returns at once and runs the call on OkHttp's dispatcher threads. The callback
        // also receives the client and the built request.
        client.newCall(builder)
                .enqueue(new ResponseCallback(activity, attemptCount, client, builder, 13));
    }

    /**
     * Reveals the info layout, hides the progress animation, and only at this point wires the
     * retry button's click listener.
     */
    public static void showContent(Info_Activity_PO activity) {
        activity.infoLayout.setVisibility(View.VISIBLE);
        activity.progressAnim.setVisibility(View.GONE);
        activity.retryButton.setOnClickListener(new InfoClickListener(activity, 2));
    }
}
