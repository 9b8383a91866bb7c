/*
 * Shows a paged grid of series. It reads a base URL, three path pieces and client credentials from
 * the launching intent, sizes a grid by screen width, and enqueues the first page over OkHttp with
 * PageCallback handling the response. loadPage reads the page counter dnsLayout each time it runs,
 * so a caller that raises dnsLayout and calls it again gets the next offset.
 * PaginationScrollListener gets this activity and the grid manager.
 */
package com.garvenix.orgss.Server_DS.Activity;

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

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;

import com.garvenix.orgss.R;

import fc.GridSpanHandler;

import androidx.appcompat.app.AppCompatActivity;

import callbacks.PageCallback;

import j1.ViewUtils;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import ic.PaginationScrollListener;

import window.WindowUtils;

import tgio.rncryptor.RNCryptorNative;

public class List_Activity_DS extends AppCompatActivity {
    public static final int DEFAULT_VALUE = 0;
    public final ArrayList backButton = new ArrayList();
    public final ArrayList episodeNumber = new ArrayList();
    public final RNCryptorNative cryptor = new RNCryptorNative();
    public String password;
    public String pathSeries1, pathSeries2, pathSeries3, clientSecret, clientId;
    public TextView titleText;
    public String videoList;
    public ProgressBar episodeName;
    public LottieAnimationView detailUrl;
    public GridSpanHandler progressView;
    public RecyclerView loadedItems;
    /**
     * 1-based page number read by loadPage. Page 1 gives offset 0 and page 2 gives offset 21.
     */
    public int dnsLayout = 1;
    public GridLayoutManager dnsButton;
    public int retryImage = 1;
    public final int retryText = 6000;
    public ImageView retryIcon;
    public Button retryAction;
    public TextView retryLabel;
    public LinearLayout checkContainer;
    public boolean retryButton = false;
    public boolean checkLayout = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // Edge-to-edge drawing and inset handling apply only on API 35 and above. Older versions
        // keep the default window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.enableEdgeToEdge(getWindow());
            ViewUtils.applyInsets(2, findViewById(android.R.id.content));
        }
        titleText = findViewById(R.id.text_name_cat);
        final String title = getIntent().getStringExtra("title");
        titleText.setText(title);

        // Each request URL is concatenated from these extras. A missing extra comes back null and
        // appears in the URL as the text "null".
        videoList = getIntent().getStringExtra("mainUrl");
        password = getIntent().getStringExtra("password");
        pathSeries1 = getIntent().getStringExtra("pathseries1_ds");
        pathSeries2 = getIntent().getStringExtra("pathseries2_ds");
        pathSeries3 = getIntent().getStringExtra("pathseries3_ds");
        clientSecret = getIntent().getStringExtra("clientsecret");
        clientId = getIntent().getStringExtra("clientid");

        final Toolbar toolbar = findViewById(R.id.toolbar_cat);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setTitle(null);

        episodeName = findViewById(R.id.progressBar);
        detailUrl = findViewById(R.id.progressBar2);

        this.loadedItems = findViewById(R.id.recyclerView);
        // Tells RecyclerView that item changes do not change the list's own size, so it can skip a
        // full relayout.
        this.loadedItems.setHasFixedSize(true);
        retryIcon = findViewById(R.id.retry_image_list);
        retryAction = findViewById(R.id.retry_button_list);
        retryLabel = findViewById(R.id.retry_text_list);
        checkContainer = findViewById(R.id.linear_check_list);
        // The retry views stay hidden until something makes this container visible.
        checkContainer.setVisibility(View.GONE);

        // one grid column per 110dp of screen width
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final Point point = w_2.c(display);
        final int width = point.x;
        // For example, a 1080px-wide screen at density 2.625 gives 110dp = 288.75, truncated to
        // 288, so 1080 / 288 = 3 columns. The screen must be at least 110dp wide for the count to
        // reach one.
        final int heightDivider = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());
        final int noOfColumns = width / heightDivider;
        this.dnsButton = new GridLayoutManager(this, noOfColumns);

        // The first request is enqueued before the connectivity check. It is therefore sent even
        // when the check then swaps in the offline layout.
        loadPage();

        this.loadedItems.addOnScrollListener(new PaginationScrollListener(this, this.dnsButton, 4));

        try {
            final ConnectivityManager connectivityManager = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // A null NetworkInfo means there is no active network and counts as offline.
            final boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            if (!isConnected) {
                // Replacing the content view takes the list, toolbar and retry views off the
                // screen. The fields still reference those detached views.
                setContentView(R.layout.no_internet);
            }


        } catch (Exception e) {
            // Any exception here is printed and ignored, and the list layout stays in place.
            e.printStackTrace();
        }


    }


    /**
     * Both handlers close the activity. The single View parameter is the form that layout onClick
     * attributes require.
     */
    public void back_cat(View view) {
        finish();
    }

    public void back_info(View view) {
        finish();
    }

    /**
     * Builds the page URL from the intent extras and the offset for dnsLayout, then enqueues it
     * asynchronously. The method returns before any response arrives.
     */
    public final void loadPage() {
        // A new client is built on every call, so pages do not share a connection pool.
        final OkHttpClient httpClient = new OkHttpClient.Builder().build();
        // 21 items per page
        int offset = DEFAULT_VALUE + (dnsLayout - 1) * 21;
        // The offset is written twice: once after pathSeries1 and once after pathSeries2.
        final String url = videoList + pathSeries1 + offset + pathSeries2 + offset + pathSeries3;
        System.out.println("page_url : " + url);
        Request.Builder request = new Request.Builder();
        request.url(url);

        // addHeader appends rather than replaces, so the request carries three separate Accept
        // lines.
        request.addHeader("Accept", "application/json");
        request.addHeader("Accept", "application/*+json");
        request.addHeader("Accept", "application/vnd.drama-app-api.v1+json");
        request.addHeader("Client-Secret", clientSecret);
        final Request call = request.addHeader("Client-Id", clientId).build();
        // One-element array gives the callback a mutable counter starting at zero. Each loadPage
        // call starts a fresh counter.
        final int[] retryAttempt = {DEFAULT_VALUE};
        // The callback runs on an OkHttp worker thread, not the main thread, and receives this
        // activity, the counter, the client and the request.
        httpClient.newCall(call).enqueue(new PageCallback(this, retryAttempt, httpClient, call, 18));
    }


}
