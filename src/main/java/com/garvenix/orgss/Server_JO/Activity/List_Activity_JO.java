/*
 * Shows one category as a grid of titles. onCreate reads endpoints, keys and JSON request bodies
 * from the intent, computes a column count from the display and builds a GridLayoutManager. It
 * then picks one loader based on the title. Titles containing a fixed Arabic word use loadAlgolia,
 * which sends a GET carrying Algolia application-id and API-key headers and is handled by
 * InfoFetchCallback. Every other title uses loadPostJson, which sends a JSON POST handled by
 * ProxyCallback, and also gets a ScrollListener on the RecyclerView. loadPostJson picks the
 * first-page body or the paginated body from the page and nextPageKey fields.
 */
package com.garvenix.orgss.Server_JO.Activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import handlers.ProxyCallback;
import handlers.RetryClickListener;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;

import callbacks.InfoFetchCallback;

import fc.GridSpanHandler;

import androidx.appcompat.app.AppCompatActivity;

import j1.ViewUtils;

import okhttp3.MediaType;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import window.WindowUtils;

import okhttp3.RequestBody;

import scroll.ScrollListener;

public class List_Activity_JO extends AppCompatActivity {
    public ProgressBar progressBar;
    public TextView categoryNameText;
    public LottieAnimationView loadingAnimation;
    public Button retryButton;
    public LinearLayout checkLayout;
    public TextView retryText;
    public ImageView retryImage;
    public String cartoonPath;
    public String appKey;
    public String appId;
    public String firestoreWitcher;
    public String firestoreRun;

    public String categoryBody;
    public String mainUrl;
    public GridSpanHandler adapter;
    public GridLayoutManager gridLayoutManager;
    public RecyclerView recyclerView;
    public String firstBodyJson;
    /**
     * Starts at 1, so the first loadPostJson call always sends firstBodyJson.
     */
    public int page = 1;
    public boolean isLoading = false;
    public boolean hasMore = false;
    /**
     * Holds the body of the most recent POST; it is rebuilt on every loadPostJson call.
     */
    public String requestBody;
    public String title;
    /**
     * Cursor for the next page; while it is null, every request falls back to the first-page body.
     */
    public String nextPageKey = null;
    public String paginBody;

    // Shows the retry layout and sets up the retry button click listener
    public static void showRetry(List_Activity_JO activity) {
        // Each call reveals the check layout and replaces the retry button's listener with a new
        // RetryClickListener using code 9.
        activity.checkLayout.setVisibility(View.VISIBLE);
        activity.retryButton.setOnClickListener(new RetryClickListener(activity, 9));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.e(getWindow());
            ViewUtils.v(22, findViewById(android.R.id.content));
        }
        categoryNameText = findViewById(R.id.text_name_cat);

        title = getIntent().getStringExtra("title");
        mainUrl = getIntent().getStringExtra("mainUrl");
        cartoonPath = getIntent().getStringExtra("pathcartoon_jo");
        categoryNameText.setText(title);

        firestoreWitcher = getIntent().getStringExtra("firestorewitcher");
        firestoreRun = getIntent().getStringExtra("firestorerun");
        appKey = getIntent().getStringExtra("appkey_jo");
        appId = getIntent().getStringExtra("appid_jo");

        firstBodyJson = getIntent().getStringExtra("bodyjsonfirst");
        categoryBody = getIntent().getStringExtra("bodycategory_jo");
        paginBody = getIntent().getStringExtra("bodypagin_jo");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_cat);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        loadingAnimation = findViewById(R.id.progressBar2);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        retryImage = findViewById(R.id.retry_image_list);
        retryButton = findViewById(R.id.retry_button_list);
        retryText = findViewById(R.id.retry_text_list);
        checkLayout = findViewById(R.id.linear_check_list);
        // The retry block stays hidden until showRetry reveals it.
        checkLayout.setVisibility(View.GONE);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // The x value obtained from the display, in pixels, is used as the available width.
        int width = w_2.c(display).x;

        int desiredColumnWidth = 110;
        // Converts 110dp to pixels at the current density and truncates the result; at density
        // 2.75 it is 302.5, which becomes 302.
        int columnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, desiredColumnWidth, getResources().getDisplayMetrics());

        // Calculate the new number of columns based on the display width and column width
        int newColumns = width / columnWidth;
        gridLayoutManager = new GridLayoutManager(this, newColumns);

        // The loader is chosen by matching a fixed Arabic word inside the title; title must be
        // non-null for contains to run.
        if (title.contains("الأنيميشن")) {
            loadAlgolia();
        } else {
            loadPostJson();
            // The scroll listener is only added on the POST path, so the Algolia path has no
            // scroll-driven loading.
            recyclerView.addOnScrollListener(new ScrollListener(this, gridLayoutManager,15));
        }
        // The connectivity check runs after the request is already queued.
        try {
            // Create a ConnectivityManager object
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = networkInfo != null && networkInfo.isConnected();
            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadPostJson() {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        OkHttpClient httpClient = httpClientBuilder.build();
        // The endpoint is the two intent strings joined directly, with no separator added.
        String endpoint = firestoreWitcher + firestoreRun;

        // Example: categoryBody "X", nextPageKey "K7" and paginBody "Y" give the body "XK7Y"; on
        // page 1, or with no key, firstBodyJson is used instead.
        if (page > 1 && nextPageKey != null) {
            requestBody = categoryBody + nextPageKey + paginBody;
        } else {
            requestBody = firstBodyJson;
        }

        // The full request body is printed to standard output before sending.
        System.out.println("json : " + requestBody);
        // The body is sent as JSON with an explicit UTF-8 charset.
        RequestBody postBody = RequestBody.create(requestBody, MediaType.get("application/json; charset=utf-8"));

        Request.Builder request = new Request.Builder();
        request.url(endpoint);
        request.method("POST", postBody);

        // The call is asynchronous; ProxyCallback receives this activity and code 5 and runs on
        // OkHttp's worker thread.
        httpClient.newCall(request.build()).enqueue(new ProxyCallback(this, 5));
    }

    public final void loadAlgolia() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient httpClient = builder.build();
        // The URL is mainUrl and cartoonPath joined directly, with no separator added.
        String api = mainUrl + cartoonPath;
        Request.Builder api_request = new Request.Builder().url(api);
        // appKey and appId are sent as the Algolia API key and application id headers on this GET.
        api_request.addHeader("X-Algolia-API-Key", appKey);
        api_request.addHeader("X-Algolia-Application-Id", appId);
        httpClient.newCall(api_request.build()).enqueue(new InfoFetchCallback(this,29));
    }

    /**
     * Both handlers match the public void name(View) shape that android:onClick requires, and both
     * simply finish the activity.
     */
    public void back_cat(View view) {
        finish();
    }

    public void back_info(View view) {
        finish();
    }
}
