/*
 * Shows a paged grid of titles for one category. onCreate reads the title, base URL and proxy
 * settings from the intent, then sizes the grid at one column per 110 dp of screen width. It
 * requests the first page and attaches a PaginationScrollListener that receives the activity and
 * the grid manager. loadListPage builds a proxied OkHttp client and enqueues a request for
 * currentPage, picking the query parameter name from the category title. The ResponseCallback
 * receives the activity, a one-element index array, the client and the request. toRelativePath
 * turns absolute http or https URLs into path plus query and returns anything else unchanged.
 */
package com.garvenix.orgss.Server_SM.Activity;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callbacks.ClientInterceptor;
import callbacks.ProxyCallback;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;

import lists.ListClickListener;

import androidx.appcompat.app.AppCompatActivity;

import hb.ResponseCallback;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;

import ic.PaginationScrollListener;

import fc.GridSpanHandler;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class List_Activity_SM extends AppCompatActivity {
    public TextView titleText;
    public String title, mainUrl, ip, port, username, password;
    public GridSpanHandler adapter;
    public final ArrayList items = new ArrayList<>();
    public final ArrayList pendingItems = new ArrayList<>();
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public LottieAnimationView loadingAnimation;
    public GridLayoutManager gridLayoutManager;
    public int startPage = 1;
    public boolean loading = false;
    public boolean isLastPage = false;
    /**
     * Inserted into each page URL; it starts at 1, so the first request asks for page 1.
     */
    public int currentPage = 1;
    public final int delayMillis = 6000;
    public LinearLayout checkLayout;
    public ImageView retryImage;
    public Button retryButton;
    public TextView retryText;

    /**
     * The retry listener is attached only when this runs, so the button is inactive until the
     * panel is first shown.
     */
    public static void showRetry(List_Activity_SM activity) {
        activity.checkLayout.setVisibility(View.VISIBLE);
        activity.retryButton.setOnClickListener(new ListClickListener(activity, 12));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        titleText = findViewById(R.id.text_name_cat);
        title = getIntent().getStringExtra("title");
        titleText.setText(title);
        mainUrl = getIntent().getStringExtra("mainUrl");
        ip = getIntent().getStringExtra("ip");
        port = getIntent().getStringExtra("port");
        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        setSupportActionBar(findViewById(R.id.toolbar_cat));
        getSupportActionBar().setTitle(null);

        progressBar = findViewById(R.id.progressBar);
        loadingAnimation = findViewById(R.id.progressBar2);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        retryImage = findViewById(R.id.retry_image_list);
        retryButton = findViewById(R.id.retry_button_list);
        retryText = findViewById(R.id.retry_text_list);
        checkLayout = findViewById(R.id.linear_check_list);
        checkLayout.setVisibility(View.GONE);

        // Example: a 1080 px wide screen at density 3 gives 110 dp = 330 px and 1080 / 330 = 3
        // columns, because integer division drops the rest. The screen must be at least 110 dp
        // wide, since GridLayoutManager rejects a span count below 1.
        int screenWidth = w_2.c(((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay()).x;
        int itemWidthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());
        int columns = screenWidth / itemWidthInPixels;
        gridLayoutManager = new GridLayoutManager(this, columns);
        // The first page is requested before the scroll listener is attached, so scrolling cannot
        // start a second request ahead of it.
        loadListPage();
        recyclerView.addOnScrollListener(new PaginationScrollListener(this, gridLayoutManager, 2));

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (!isConnected) setContentView(R.layout.no_internet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Loads the current page of the category through the proxy.
    public final void loadListPage() {
        // Integer.parseInt throws NumberFormatException when the port extra is null or not a
        // decimal number, so no request is made in that case.
        OkHttpClient.Builder clientBuilder = w_2.p(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ip, Integer.parseInt(port)))
        );
        clientBuilder.proxyAuthenticator(new ProxyCallback(this, 19));
        ClientInterceptor interceptor = new ClientInterceptor(this, 19);
        OkHttpClient client = clientBuilder.addInterceptor(interceptor).build();

        // The title extra must be present, since contains is called on it. Titles containing that
        // word use "page_number" and all others use "page_no"; e.g. currentPage 3 appends
        // "?page_number=3".
        String url = title.contains("المسلسلات")
                ? getIntent().getStringExtra("detailUrl") + "?page_number=" + currentPage
                : getIntent().getStringExtra("detailUrl") + "?page_no=" + currentPage;

        // The full address is the base URL followed by the detailUrl extra and the page query.
        Request.Builder request = new Request.Builder().url(("" + mainUrl + url));
        Request requestBuilder = request.build();
        // A one-element array lets whatever receives it change the value in place, which a plain
        // int argument would not allow.
        int[] lastIndex = {0};

        client.newCall(requestBuilder).enqueue(new ResponseCallback(this, lastIndex, client, requestBuilder, 23));
    }

    /**
     * Example: an absolute URL with path "/a/b" and query "x=1" becomes "/a/b?x=1", and without a
     * query just "/a/b"; any fragment is dropped. fullUrl must not be null.
     */
    public final String toRelativePath(final String fullUrl) {
        try {
            // Basic check if it's a valid HTTP/S URL
            if (fullUrl.startsWith("http://") || fullUrl.startsWith("https://")) {
                URL url = new URL(fullUrl);
                String path = url.getPath();
                String query = url.getQuery();

                // Handle the root path case
                if (path == null) {
                    path = "";
                }

                return query != null ? path + "?" + query : path;
            } else {
                // If it's not an absolute URL, assume it's already relative
                return fullUrl;
            }
        } catch (MalformedURLException e) {
            // A string that starts like an http URL but cannot be parsed is returned unchanged.
            e.printStackTrace();
            return fullUrl; // Return original on error
        }
    }

    /**
     * Both back handlers take a View and return void, the signature a layout's android:onClick
     * attribute requires; each one just closes this screen.
     */
    public void back_cat(View view) {
        finish();
    }

    public void back_info(View view) {
        finish();
    }
}
