/*
 * Grid screen for one category that loads items page by page over OkHttp. onCreate reads the URL,
 * cookie parts and proxy settings from the Intent and works out a column count from screen width.
 * It then calls fetchList for the first page and adds a PaginationScrollListener. fetchList builds
 * a direct or proxied client, requests mainUrl plus the detailUrl extra with the current page
 * number and a joined Cookie header, and sends the response to ResponseCallback.
 */
package com.garvenix.orgss.Server_MP.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import fc.GridSpanHandler;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import callbacks.ClientInterceptor;
import callbacks.ProxyCallback;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;

import hb.ResponseCallback;

import ic.PaginationScrollListener;

public class List_Activity_MP extends AppCompatActivity {

    /**
     * items and slider_items are final lists that keep one instance for the activity's lifetime.
     */
    public final ArrayList items = new ArrayList<>();
    public final ArrayList slider_items = new ArrayList<>();
    public final int timeoutMillis = 6000;
    public String mainUrl;
    public RecyclerView recyclerView;
    public GridSpanHandler adapter;
    public ProgressBar progressBar;
    public GridLayoutManager layoutManager;
    public LottieAnimationView lottieAnimationView;
    public int pagestep = 1;
    public boolean isLoading = false;
    public boolean isLastPage = false;
    /**
     * Sent as the page query parameter by fetchList. It starts at 1, so the first request asks for
     * page=1.
     */
    public int pageCounter = 1;
    public String cookiesString;
    /**
     * Filled from the extras "cokpos2" and "kocpos3" and added after cookiesString in the Cookie
     * header.
     */
    public String cookiesPos1;
    public String cookiesPos2;
    public String proxyIp;
    public String proxyPort;
    public String proxyUser;
    public String proxyPass;
    /**
     * When this value contains "check", fetchList goes direct. Otherwise it uses the proxy fields.
     */
    public String checkProxy;
    public TextView retryText;
    public LinearLayout checkLinear;
    public ImageView retryImage;
    public Button retryButton;
    public TextView cateory_name;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        this.cateory_name = this.findViewById(R.id.text_name_cat);
        Intent myIntent = getIntent();
        String title = myIntent.getStringExtra("title");
        cateory_name.setText(title);
        mainUrl = getIntent().getStringExtra("mainUrl");
        cookiesPos1 = getIntent().getStringExtra("cokpos2");
        cookiesPos2 = getIntent().getStringExtra("kocpos3");
        proxyIp = getIntent().getStringExtra("ip");
        proxyPort = getIntent().getStringExtra("port");
        proxyUser = getIntent().getStringExtra("username");
        proxyPass = getIntent().getStringExtra("password");
        checkProxy = getIntent().getStringExtra("checkproxy_mp");
        cookiesString = getIntent().getStringExtra("cookies_mp");
        Toolbar toolbar = findViewById(R.id.toolbar_cat);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        progressBar = findViewById(R.id.progressBar);
        lottieAnimationView = findViewById(R.id.progressBar2);
        recyclerView = findViewById(R.id.recyclerView);
        this.recyclerView.setHasFixedSize(true);

        this.retryImage = (ImageView) findViewById(R.id.retry_image_list);
        this.retryButton = findViewById(R.id.retry_button_list);
        this.retryText = findViewById(R.id.retry_text_list);
        this.checkLinear = findViewById(R.id.linear_check_list);
        checkLinear.setVisibility(View.GONE);

        // One grid column per 110dp of screen width.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point outSize = w_2.c(display);
        int screenWidth = outSize.x;
        // The width is floored by integer division. At density 2.625, 110dp is 288px, so a
        // 1080px-wide screen gets 1080 / 288 = 3 columns.
        int posterWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());
        int columnCount = screenWidth / posterWidth;

        layoutManager = new GridLayoutManager(this, columnCount);
        // The first page is requested before the scroll listener is added and before the
        // connectivity check runs.
        fetchList();

        // The listener gets this activity, the grid's layout manager and code 19.
        recyclerView.addOnScrollListener(new PaginationScrollListener(this, layoutManager, 19));


        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);


            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            // If no connected network is active, the screen is replaced by no_internet, but the
            // request already sent in fetchList is not cancelled.
            if (!isConnected)

                setContentView(R.layout.no_internet);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * back_cat and back_info both take a View, fitting the android:onClick signature, and both
     * close the activity.
     */
    public void back_cat(View view) {
        finish();
    }


    public void back_info(View view) {
        finish();
    }

    public final void fetchList() {
        OkHttpClient httpClient;
        // A value containing "check" gives a plain client with no proxy.
        if (checkProxy.contains("check")){
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            httpClient = clientBuilder.build();
        }else {
            // Otherwise requests go through an HTTP proxy at proxyIp:proxyPort. Integer.parseInt
            // throws NumberFormatException if the port is not a whole number. Proxy authentication
            // goes to ProxyCallback, and ClientInterceptor code 8 is added to every request.
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyIp,Integer.parseInt(proxyPort))));
            clientBuilder.proxyAuthenticator(new ProxyCallback(this,8));

             ClientInterceptor clientOkHttp = new ClientInterceptor(this, 8);
             httpClient = clientBuilder.addInterceptor(clientOkHttp).build();

        }
        Intent myIntent = getIntent();
        String sdfdsd = myIntent.getStringExtra("detailUrl");
        // The URL is plain concatenation: mainUrl "A", detailUrl "B" and pageCounter 2 give
        // "AB?page=2". A null extra becomes the text "null".
        Request.Builder request = new Request.Builder().url(mainUrl + sdfdsd+"?page="+pageCounter);
        // The three cookie strings are joined with no separator between them, so each part must
        // carry its own delimiters.
        Request requestt = request.addHeader("Cookie", new StringBuilder().append(cookiesString).append(cookiesPos1) + cookiesPos2).build();
        // The client, request and a one-element int array starting at 0 go to ResponseCallback.
        // The array is a holder the callback can change. enqueue runs the call on an OkHttp worker
        // thread, so fetchList returns at once.
        final int[] zz = {0};
        httpClient.newCall(requestt).enqueue(new ResponseCallback(this,zz,httpClient,requestt,9));


    }

}
