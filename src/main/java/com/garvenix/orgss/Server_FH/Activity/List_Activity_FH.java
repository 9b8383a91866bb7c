/*
 * Shows a paged grid of items for one category. onCreate reads the title, mainUrl and server flag
 * extras and sizes a GridLayoutManager to the screen width. Depending on whether the flag contains
 * "1" or "2", it fires the first page request and attaches a PaginationScrollListener for that
 * server. Each load method builds a fresh OkHttpClient, requests mainUrl plus the detailUrl extra
 * plus the current pageNumber, and enqueues a ResponseCallback holding this activity. The two load
 * methods differ only in the code passed to that callback, and showRetry exposes the retry panel.
 */
package com.garvenix.orgss.Server_FH.Activity;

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

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;

import fc.GridSpanHandler;

import base.ActivityClickListener;
import androidx.appcompat.app.AppCompatActivity;

import hb.ResponseCallback;

import j1.ViewUtils;

import java.util.ArrayList;


import okhttp3.OkHttpClient;
import okhttp3.Request;

import window.WindowUtils;

import ic.PaginationScrollListener;

public class List_Activity_FH extends AppCompatActivity {
    public static final int DEFAULT_STATE = 0;
    public final ArrayList items = new ArrayList();
    public final ArrayList pendingItems = new ArrayList();
    public final int itemWidthDp = 600;
    public RecyclerView recyclerView;
    public String mainUrl, serverCheck;
    /**
     * pageNumber is appended to the request path; starting at 1 means the first request asks for
     * page 1.
     */
    public int startPage = 1, pageNumber = 1;
    public ProgressBar progressBar;
    public GridSpanHandler gridAdapter;
    public GridLayoutManager gridLayoutManager;
    public LinearLayout checkLayout;
    public Button retryButton;
    public TextView titleText, retryText;
    public LottieAnimationView progressAnimation;
    public ImageView retryImage;
    public boolean loadingMore = false, hasMore = false;

    /**
     * Makes the retry panel visible and gives its button an ActivityClickListener; no other view
     * is hidden or shown here.
     */
    public static void showRetry(List_Activity_FH activity) {
        activity.checkLayout.setVisibility(View.VISIBLE);
        activity.retryButton.setOnClickListener(new ActivityClickListener(activity, 24));
    }

    public void back_cat(View view) {
        finish();
    }

    public void back_info(View view) {
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // Edge-to-edge and inset handling apply only on API 35 and later.
        if (Build.VERSION.SDK_INT >= 35) {
            WindowUtils.applyEdgeToEdge(getWindow());
            ViewUtils.applyInsets(7, findViewById(android.R.id.content));
        }

        titleText = findViewById(R.id.text_name_cat);
        String title = getIntent().getStringExtra("title");
        titleText.setText(title);

        mainUrl = getIntent().getStringExtra("mainUrl");
        serverCheck = getIntent().getStringExtra("check_server_fh");

        Toolbar toolbar = findViewById(R.id.toolbar_cat);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        progressBar = findViewById(R.id.progressBar);
        progressAnimation = findViewById(R.id.progressBar2);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        retryImage = (ImageView) findViewById(R.id.retry_image_list);
        retryButton = (Button) findViewById(R.id.retry_button_list);
        retryText = (TextView) findViewById(R.id.retry_text_list);
        checkLayout = findViewById(R.id.linear_check_list);
        checkLayout.setVisibility(View.GONE);

        // One grid column per 110dp of screen width
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Column count is the screen width in pixels divided by 110dp converted to pixels, both
        // truncated. For example, 1080px at density 2.75 gives 110dp = 302px (302.5 cast to int),
        // so 1080 / 302 = 3 columns.
        int width = w_2.c(display).x;
        int noOfColumns =
                width
                        / ((int)
                        TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                110.0F,
                                getResources().getDisplayMetrics()));
        gridLayoutManager = new GridLayoutManager(this, noOfColumns);

        // "1" is checked first, so a flag containing both digits uses the first server. A flag
        // with neither digit starts no request and attaches no scroll listener.
        if (serverCheck.contains("1")) {
            loadFirstServer();
            // The first load is started before the scroll listener is attached; both share the
            // same gridLayoutManager.
            recyclerView.addOnScrollListener(new PaginationScrollListener(this, gridLayoutManager, 0));
        } else if (serverCheck.contains("2")) {
            loadSecondServer();
            recyclerView.addOnScrollListener(new PaginationScrollListener(this, gridLayoutManager, 1));
        }

        // This runs after the first request is enqueued, so that request is already in flight even
        // if no_internet replaces the layout.
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The URL is plain concatenation: mainUrl, then the detailUrl extra, then pageNumber. For
     * example, an extra of "/list/page/" with pageNumber 3 gives mainUrl followed by
     * "/list/page/3". A desktop browser User-Agent header is sent, and a one-element int array
     * starting at 0 is handed to the callback along with the client and request.
     */
    public final void loadFirstServer() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        OkHttpClient httpClient = clientBuilder.build();
        String url = getIntent().getStringExtra("detailUrl") + pageNumber;
        Request.Builder newRequest = new Request.Builder().url(mainUrl + url).addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/135.0.0.0 Safari/537.36");
        Request newCall = newRequest.build();
        int[] ck = {0};
        httpClient.newCall(newCall).enqueue(new ResponseCallback(this, ck, httpClient, newCall, 21));
    }

    /**
     * Builds the same request as loadFirstServer, with the same header; only the code 23 passed to
     * ResponseCallback differs.
     */
    public final void loadSecondServer() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        OkHttpClient httpClient = clientBuilder.build();
        String url = getIntent().getStringExtra("detailUrl") + pageNumber;
        Request.Builder newRequest = new Request.Builder().url(mainUrl + url).addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/135.0.0.0 Safari/537.36");
        Request newCall = newRequest.build();
        int[] ck = {0};
        httpClient.newCall(newCall).enqueue(new ResponseCallback(this, ck, httpClient, newCall, 23));
    }
}
