/*
 * Shows a paged grid of titles for one category. The column count comes from the screen width, and
 * a scroll listener drives further page loads. Each page request is built from the main URL, the
 * "detailUrl" extra, the current `offset` and the code path, and is fetched asynchronously with
 * OkHttp. The result goes to a ResponseCallback holding the activity, a retry counter, the client
 * and the request. The `loading`, `hasMore`, `offset` and `pageNumber` fields are public state for
 * those collaborators to read and change between loads.
 */
package com.garvenix.orgss.Server_RO.Activity;

import android.content.Context;
import android.graphics.Point;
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;

import fc.GridSpanHandler;

import androidx.appcompat.app.AppCompatActivity;

import hb.ResponseCallback;

import j1.ViewUtils;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import ic.PaginationScrollListener;

import window.WindowUtils;

public class List_Activity_RO extends AppCompatActivity {

    public final int timeoutMillis = 6000;
    public String mainUrl;
    public RecyclerView recyclerView;
    public final ArrayList items = new ArrayList<>();
    public final ArrayList pendingItems = new ArrayList<>();
    public GridSpanHandler adapter;
    public GridLayoutManager gridLayoutManager;
    public boolean loading = false;
    public boolean hasMore = false;
    public ProgressBar progressBar;
    public TextView categoryText;
    /**
     * Starts at 1, while `offset` starts at 0. Only `offset` goes into the request URL.
     */
    public int pageNumber = 1;
    public String codePath;
    public int offset = 0;
    public String genreSo;

    public LottieAnimationView progressAnimation;
    public ImageView retryImage;
    public Button retryButton;
    public TextView retryText;
    public LinearLayout checkLayout;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_list);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.prepareWindow(getWindow());
            ViewUtils.applyInsets(8, findViewById(android.R.id.content));
        }
        categoryText = findViewById(R.id.text_name_cat);
        final String title= this.getIntent().getStringExtra("title");
        categoryText.setText(title);
        mainUrl = this.getIntent().getStringExtra("mainUrl");
        codePath = this.getIntent().getStringExtra("codePath");
        genreSo = this.getIntent().getStringExtra("genreSo");
        setSupportActionBar(this.findViewById(R.id.toolbar_cat));
        getSupportActionBar().setTitle(null);
        progressBar = findViewById(R.id.progressBar);
        progressAnimation = findViewById(R.id.progressBar2);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        retryImage = findViewById(R.id.retry_image_list);
        retryButton = findViewById(R.id.retry_button_list);
        retryText = findViewById(R.id.retry_text_list);
        checkLayout = findViewById(R.id.linear_check_list);
        checkLayout.setVisibility(View.GONE);
        // Number of columns that fit the screen width at 110dp each
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final Point outSize = w_2.c(display);
        final int dpWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());
        int spanCount = outSize.x / dpWidth;
        gridLayoutManager = new GridLayoutManager(this, spanCount);
        // The first page is requested before the scroll listener is attached, so scrolling cannot
        // start a second load first.
        loadPage();
        // The listener gets the grid layout manager so it can check scroll position against the
        // item count.
        recyclerView.addOnScrollListener(new PaginationScrollListener(this, gridLayoutManager, 26));
        try {
            final ConnectivityManager cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
            final NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null || !netInfo.isConnected()) {
                // The layout is replaced after the first request has been started, so that request
                // still runs.
                this.setContentView(R.layout.no_internet);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
    public void loadPage() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient client = builder.build();
        // The extra is read again on every call, so each page uses the same base path with only
        // `offset` changing.
        String detailUrl = getIntent().getStringExtra("detailUrl");
        // For example, "A" + "/cat/" + 0 + "?x" gives "A/cat/0?x". A null extra becomes "null" in
        // the URL.
        Request.Builder request = new Request.Builder().url(mainUrl + detailUrl + offset + codePath);
        Request requestBuilder = request.build();
        // A fresh counter starting at 0 is made for each page, so retry counts never carry over
        // between pages.
        int[] attempt = {0};
        client.newCall(requestBuilder).enqueue(new ResponseCallback(this, attempt, client, requestBuilder,16));

    }

    /**
     * Both back handlers just finish the activity.
     */
    public void back_cat(View view) {
        finish();
    }

    public void back_info(View view) {
        finish();
    }
}
