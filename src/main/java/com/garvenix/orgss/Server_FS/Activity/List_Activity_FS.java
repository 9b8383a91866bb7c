/*
 * Shows a grid of titles for one category, with the base URL, path, category filter and proxy
 * settings all read from intent extras in onCreate. fetchMovies builds an OkHttp client, either
 * direct or through an authenticated HTTP proxy, and enqueues a request for page pageNumber, whose
 * result goes to a ResponseCallback. A PaginationScrollListener is attached to the grid and bound
 * to this activity. The connectivity check runs only after the first request has been enqueued.
 */
package com.garvenix.orgss.Server_FS.Activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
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

import callbacks.ClientInterceptor;
import callbacks.ProxyCallback;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;

import fc.GridSpanHandler;

import androidx.appcompat.app.AppCompatActivity;

import hb.ResponseCallback;

import ic.PaginationScrollListener;

import j1.ViewUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.FormBody;

public class List_Activity_FS extends AppCompatActivity {
    public static final int DEFAULT_VALUE = 0;
    public TextView categoryNameText;
    /**
     * Raw intent strings: checkProxy selects proxy use, and proxyIp and proxyPort are read only
     * when it lacks "check".
     */
    public String checkProxy,mainUrl,proxyUsername,proxyPassword,checkImage,proxyIp,proxyPort,categoryFilter;
    public ProgressBar progressBar;
    public LottieAnimationView progressAnimation;
    public String title;
    public GridLayoutManager gridLayoutManager;
    public GridSpanHandler adapter;
    public final ArrayList movies = new ArrayList<>();
    public final ArrayList pendingMovies = new ArrayList();
    public RecyclerView recyclerView;
    public ImageView retryImage;
    public LinearLayout checkLayout;
    public Button retryButton;
    public TextView retryText;
    public int page = 1;
    public boolean isLoading = false;
    public final int timeoutMillis = 6000;
    public boolean hasMore = false;
    /**
     * Page number placed in each request; fetchMovies reads it but does not change it.
     */
    public int pageNumber = 1;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.WindowUtils.e(getWindow());
            ViewUtils.applyInsets(17, findViewById(android.R.id.content));
        }
        this.categoryNameText = (TextView) findViewById(R.id.text_name_cat);
        String title2 = getIntent().getStringExtra("title");
        this.title = title2;
        this.categoryNameText.setText(title2);
        this.mainUrl = getIntent().getStringExtra("mainUrl");
        this.checkImage = getIntent().getStringExtra("checkimage");
        this.categoryFilter = getIntent().getStringExtra("categoryfilter");
        this.checkProxy = getIntent().getStringExtra("checkproxy_fs");
        this.proxyIp = getIntent().getStringExtra("ip");
        this.proxyPort = getIntent().getStringExtra("port");
        this.proxyUsername = getIntent().getStringExtra("username");
        this.proxyPassword = getIntent().getStringExtra("password");

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_cat));
        getSupportActionBar().setTitle(null);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.progressAnimation = (LottieAnimationView) findViewById(R.id.progressBar2);
        this.recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        this.recyclerView.setHasFixedSize(true);
        this.retryImage = findViewById(R.id.retry_image_list);
        this.retryButton = findViewById(R.id.retry_button_list);
        this.retryText = findViewById(R.id.retry_text_list);
        this.checkLayout = findViewById(R.id.linear_check_list);
        this.checkLayout.setVisibility(View.GONE);
        // Columns are the x value taken from the default display divided by 110 dp in pixels,
        // truncated. For example, 1080 / 330 at density 3 gives 3. This local shadows the static
        // field, which stays 0.
        int DEFAULT_VALUE = w_2.c(((WindowManager) getSystemService("window")).getDefaultDisplay()).x / ((int) TypedValue.applyDimension(1, 110.0f, getResources().getDisplayMetrics()));
        this.gridLayoutManager = new GridLayoutManager(this, DEFAULT_VALUE);
        // The first request is enqueued before the scroll listener is attached and before the
        // no_internet layout can replace the screen.
        fetchMovies();
        this.recyclerView.addOnScrollListener(new PaginationScrollListener(this, gridLayoutManager, 11));
        // تحقق من الاتصال بالإنترنت
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // إذا لم يكن الجهاز متصلاً بالإنترنت، عرض صفحة "لا يوجد اتصال"
            if (!(activeNetworkInfo != null && activeNetworkInfo.isConnected())) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public final void fetchMovies() {

        OkHttpClient client;
        // checkProxy must be non-null. In proxy mode, proxyPort must parse as an int or
        // Integer.parseInt throws NumberFormatException.
        if (checkProxy.contains("check")) {
            OkHttpClient.Builder b = new OkHttpClient.Builder();
            client = b.build();
        } else {
            OkHttpClient.Builder b = new OkHttpClient.Builder().proxy(new Proxy(Proxy.Type.HTTP,new InetSocketAddress(proxyIp,Integer.parseInt(proxyPort))));
            b.proxyAuthenticator(
            new ProxyCallback(this,2));
            ClientInterceptor interceptor = new ClientInterceptor(this, 2);
            client = b.addInterceptor(interceptor).build();
        }
        Request request;
        // A title containing this fixed Arabic string gets a POST form with action, categoryfilter
        // and pagenum sent to mainUrl plus detailUrl. Every other title uses a GET with the page
        // number appended.
        if (this.title.contains("الأنيميشن")) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("action", "fillter_all_movies");
            formBuilder.add("categoryfilter", categoryFilter);
            formBuilder.add("pagenum", String.valueOf(pageNumber));
            FormBody build = formBuilder.build();
            String stringExtra2 = getIntent().getStringExtra("detailUrl");
            String page = mainUrl + stringExtra2;
            Request.Builder request2 = new Request.Builder();
            request2.url(page);
            request2.method("POST",build);
            request = request2.build();
        } else {
            // For example, detailUrl "/category/page/" with pageNumber 2 requests mainUrl +
            // "/category/page/2".
            String page_url2 = mainUrl + getIntent().getStringExtra("detailUrl") + pageNumber;
            Request.Builder request2 = new Request.Builder().url(page_url2);
            request = request2.build();
        }
        // A one-element array gives the callback a mutable int starting at 0, handed over together
        // with the client and the request.
        final int[] zero = {0};
        client.newCall(request).enqueue(
                new ResponseCallback(this,zero,client,request,28)
        );
    }
    /**
     * Both back handlers only finish the activity.
     */
    public void back_cat(View view) {
        finish();
    }

    public void back_info(View view) {
        finish();
    }
}
