/*
 * Shows a titled grid of results that are fetched page by page over HTTP. onCreate reads the
 * title, base URL and flex item from the launching intent and binds the views. It then sizes a
 * grid whose column count depends on screen width, queues the first page, and attaches a
 * PaginationScrollListener that holds this activity and the grid manager. loadPage builds each
 * page URL from mainUrl, the intent's detailUrl extra and startPage, and passes the response to a
 * ResponseCallback in mode 0.
 */
package com.garvenix.orgss.Server_HB.Activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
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

import androidx.appcompat.app.AppCompatActivity;

import hb.ResponseCallback;

import ic.PaginationScrollListener;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class List_Activity_HB extends AppCompatActivity {

    /**
     * Both lists start empty and are public, like the views and adapter below; the scroll listener
     * and ResponseCallback are each handed this activity.
     */
    public final ArrayList items = new ArrayList<>();
    public final ArrayList pageItems = new ArrayList<>();
    public String mainUrl, flexItem;
    public TextView textTitle;
    public RecyclerView recyclerView;
    public ProgressBar progressLoading;
    public LottieAnimationView progressLottie;
    public GridSpanHandler adapter;
    public GridLayoutManager layoutManager;

    public int currentPage = 1;
    public boolean isLoading = false;
    public final int SPAN_WIDTH_DP = 600;
    public ImageView retryImage;
    public Button retryButton;
    public TextView retryText;
    public LinearLayout checkLayout;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        Intent intent = getIntent();
        flexItem = intent.getStringExtra("flex_item");

        textTitle = findViewById(R.id.text_name_cat);
        String valueTitle = intent.getStringExtra("title");
        textTitle.setText(valueTitle);
        mainUrl = intent.getStringExtra("mainUrl");

        Toolbar toolbar = findViewById(R.id.toolbar_cat);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle( null);

        progressLoading = findViewById(R.id.progressBar);
        progressLottie = findViewById(R.id.progressBar2);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        retryImage = findViewById(R.id.retry_image_list);
        retryButton = findViewById(R.id.retry_button_list);
        retryText = findViewById(R.id.retry_text_list);
        checkLayout = findViewById(R.id.linear_check_list);
        checkLayout.setVisibility(View.GONE);
        // Initialize Screen and Layout
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int deviceWidth = w_2.c(wm.getDefaultDisplay()).x;
        // Each column is 110dp wide; e.g. a 1080px-wide screen at density 2.625 gives 288px per
        // column, and 1080 / 288 = 3 columns, since integer division drops the remainder.
        int spanWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110.0F, displayMetrics);
        int spanCount = deviceWidth / spanWidthPx;

        layoutManager = new GridLayoutManager(this, spanCount);

        // The first page is queued before the scroll listener is attached, so the initial load
        // does not depend on any scrolling.
        loadPage(); // Load first page

        recyclerView.addOnScrollListener(new PaginationScrollListener(this, layoutManager, 14));
        // Any exception from the connectivity query is printed, and the list layout is kept.
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            if (!isConnected) {
                // This replaces the whole list layout, but the request already queued by loadPage
                // is not cancelled.
                setContentView(R.layout.no_internet);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public int startPage=1;

    public boolean finished=false;
    public final void loadPage() {
        // A one-element array lets ResponseCallback change this counter in place; it starts at
        // zero for each page request.
        int[] success = {0};

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient httpClient = builder.build();

        // With a detailUrl extra of "?cat=5" and startPage 1 this gives "?cat=5&page=1"; a missing
        // extra becomes the text "null" through string concatenation.
        String value = getIntent().getStringExtra("detailUrl") + "&page=" + startPage;

        Request.Builder request = new Request.Builder().url(("" + mainUrl + value));

        Request client = request.build();

        ResponseCallback onResultDetail = new ResponseCallback(this, success, httpClient, client, 0);
        // enqueue returns at once, and OkHttp calls the callback on its own worker thread.
        httpClient.newCall(client).enqueue(onResultDetail);
    }

    public void back_cat(View v) {
        finish();
    }

    public void back_info(View v) {
        finish();
    }
}
