/*
 * Shows one paginated category in a grid. onCreate reads the title, base URL and HTTP proxy
 * settings from the intent, sizes the grid from the screen width, calls loadItems and attaches a
 * PaginationScrollListener to the RecyclerView. loadItems builds an OkHttp client that goes
 * through that proxy with a ProxyCallback authenticator and a ClientInterceptor. It enqueues a GET
 * for the page given by pageNumber, and a ResponseCallback receives this activity, the client and
 * the request.
 */
package com.garvenix.orgss.Server_SV.Activity;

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

import androidx.appcompat.app.AppCompatActivity;

import j1.ViewUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;

import fc.GridSpanHandler;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import window.WindowUtils;


import hb.ResponseCallback;

import ic.PaginationScrollListener;

public class List_Activity_SV extends AppCompatActivity {

    public RecyclerView recyclerView;
    public LottieAnimationView loadingAnimation;
    public ProgressBar progressBar;
    public String proxyIp;
    public String proxyPort;
    public String proxyUsername;
    public String proxyPassword;
    public final ArrayList items = new ArrayList();
    public TextView titleText;
    public final ArrayList pageItems = new ArrayList();
    public int currentPage = 1;
    public String baseUrl;
    public GridLayoutManager gridLayoutManager;
    public boolean isLoading = false;
    public final int itemWidth = 600;
    public boolean isLastPage = false;
    public int pageNumber = 1;
    public GridSpanHandler listAdapter;
    public ImageView retryImage;
    public Button retryButton;
    public TextView retryText;
    public LinearLayout checkLayout;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_list);

        if (Build.VERSION.SDK_INT >= 35) {
            WindowUtils.applyEdgeToEdge(getWindow());
            final View findViewById2 = findViewById(android.R.id.content);
            ViewUtils.applyInsets(23, findViewById2);
        }
        this.titleText = findViewById(R.id.text_name_cat);
        String name = getIntent().getStringExtra("title");
        this.titleText.setText(name);
        baseUrl = getIntent().getStringExtra("mainUrl");
        proxyIp = getIntent().getStringExtra("ip");
        proxyPort = getIntent().getStringExtra("port");
        proxyUsername = getIntent().getStringExtra("username");
        proxyPassword = getIntent().getStringExtra("password");
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_cat));
        getSupportActionBar().setTitle(null);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.loadingAnimation = (LottieAnimationView) findViewById(R.id.progressBar2);
        this.recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        this.recyclerView.setHasFixedSize(true);
        this.retryImage = (ImageView) findViewById(R.id.retry_image_list);
        this.retryButton = (Button) findViewById(R.id.retry_button_list);
        this.retryText = (TextView) findViewById(R.id.retry_text_list);
        this.checkLayout = (LinearLayout) findViewById(R.id.linear_check_list);

        this.checkLayout.setVisibility(View.GONE);
        // Columns are the screen x in pixels divided by 110dp in pixels (unit 1 is dip), with both
        // values truncated to int. For example, 1080 px at density 2.75 gives 110dp = 302.5, cast
        // to 302, and 1080 / 302 = 3 columns. A screen narrower than 110dp gives 0, which
        // GridLayoutManager rejects with an exception.
        int width = w_2.c(((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).x / ((int) TypedValue.applyDimension(1, 110.0f, getResources().getDisplayMetrics()));
        this.gridLayoutManager = new GridLayoutManager(this, width);
       // The first page is requested before the scroll listener is attached; the listener gets the
       // same grid manager.
       loadItems();
        this.recyclerView.addOnScrollListener(new PaginationScrollListener(this,gridLayoutManager,4));
        // Checked after the first request is already enqueued; with no connected network the whole
        // layout becomes no_internet.
        try {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            if (!isConnected) {
                setContentView(com.garvenix.orgss.R.layout.no_internet);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
  public final void loadItems() {
        // Integer.parseInt throws when the "port" extra is missing or not a number, and a null
        // "ip" is rejected by InetSocketAddress, so both extras must be present.
        Proxy proxy = new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(this.proxyIp, Integer.parseInt(this.proxyPort)));
        // A new client is built on every call, so each page request gets its own connection pool
        // and proxy setup.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().proxy(proxy);
        builder.proxyAuthenticator(new ProxyCallback(this,21));
        ClientInterceptor proxyInterceptor = new ClientInterceptor(this,21);
        OkHttpClient client = builder.addInterceptor(proxyInterceptor).build();
        // The endpoint is read from the intent again on each call, so every page uses the same
        // "detailUrl" path.
        String endPoint = getIntent().getStringExtra("detailUrl");
        // The URL is baseUrl, then the "detailUrl" extra, then "page/", with pageNumber and "/"
        // appended. A missing extra is appended as the text "null".
        Request.Builder request = new Request.Builder().url(
                new StringBuilder().append(baseUrl).append(endPoint).append("page/").append(pageNumber).append("/").toString());
        Request callBuilder = request.build();
        // One-element array that gives the callback a mutable int starting at 0.
        int[] statusHolder = new int[1];
        // enqueue returns at once and runs the call on OkHttp's dispatcher threads; the callback
        // also gets the client and request it was built with.
        client.newCall(callBuilder).
                enqueue(new ResponseCallback(this,statusHolder, client,callBuilder,25));
 }

    /**
     * back_cat and back_info both just finish the activity.
     */
    public void back_cat(View view) {
        finish();
    }
    public void back_info(View view) {
        finish();
    }

}
