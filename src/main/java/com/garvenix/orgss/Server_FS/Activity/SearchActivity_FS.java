/*
 * Runs a title search: the toolbar SearchView is expanded as soon as the menu is created and sends
 * query events to an InfoFetchCallback. The base URL, path and proxy settings come from intent
 * extras. fetchSearchResults builds a direct or proxied OkHttp client and enqueues a GET for page
 * pageNumber with the URL-encoded searchQuery, and a ResponseCallback handles the result. A
 * PaginationScrollListener on the grid is bound to this activity.
 */
package com.garvenix.orgss.Server_FS.Activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;

import callbacks.ClientInterceptor;
import callbacks.ProxyCallback;

import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;

import expand.SearchCollapseListener;

import fc.GridSpanHandler;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;

import j1.ViewUtils;

import hb.ResponseCallback;

import dc.InfoFetchCallback;

import ic.PaginationScrollListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import core.BaseActivity;

/** @noinspection ALL*/
public class SearchActivity_FS extends BaseActivity {

    public String proxyIp,proxyPort,proxyUsername,proxyPassword,checkImage,mainUrl,checkProxy,searchQuery;
    public static final int DEFAULT_VALUE = 0;
    public GridLayoutManager gridLayoutManager;
    public ArrayList results;
    public GridSpanHandler adapter;
    public TextView messageText;
    public int page = 1;
    public boolean isLoading = false;
    public final int timeoutMillis = 6000;
    public final ArrayList movies = new ArrayList<>();
    public boolean hasMore = false;
    public int pageNumber = 1;

    /**
     * onCreate here never calls setContentView, so the views it looks up come from the layout
     * returned here.
     */
    @Override
    public final int getLayoutResId() {
        return R.layout.activity_search;
    }
    /**
     * recyclerView, progressBar and paginationProgress are inherited fields. They are assigned
     * here after super.onCreate, so the layout is already in place.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.WindowUtils.e(getWindow());
            ViewUtils.applyInsets(18, findViewById(android.R.id.content));
        }
        recyclerView = findViewById(R.id.recyclerview_search);
        messageText = findViewById(R.id.text_oprea);
        results = new ArrayList<>();
        progressBar = findViewById(R.id.prog_search);
        paginationProgress = findViewById(R.id.prog_search_pagin);
        getSharedPreferences("star", Context.MODE_PRIVATE);
        mainUrl = getIntent().getStringExtra("mainUrl");
        proxyIp = getIntent().getStringExtra("ip");
        proxyPort = getIntent().getStringExtra("port");
        proxyUsername = getIntent().getStringExtra("username");
        proxyPassword = getIntent().getStringExtra("password");
        checkImage = getIntent().getStringExtra("checkimage");
        checkProxy = getIntent().getStringExtra("checkproxy_fs");
        getIntent().getStringExtra("categoryfilter");

        setSupportActionBar((Toolbar) findViewById(R.id.topAppBar));
        getSupportActionBar().setTitle("");
        // Same column formula as the list screen: the x value divided by 110 dp in pixels,
        // truncated.
        int DEFAULT_VALUE = w_2.c(((WindowManager) getSystemService("window")).getDefaultDisplay()).x
                / ((int) TypedValue.applyDimension(1, 110.0f, getResources().getDisplayMetrics()));
        gridLayoutManager = new GridLayoutManager(this, DEFAULT_VALUE);
        recyclerView.addOnScrollListener(new PaginationScrollListener(this, gridLayoutManager, 12));
    }
    /**
     * Replaces the result area with the internet message and stops the progress indicator.
     */
    @Override
    public final void showNoInternet() {
        messageText.setText(getResources().getString(R.string.internet));
        messageText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }
    /**
     * The search item is expanded at once, widened to the full toolbar and focused, so typing can
     * start without a tap. Returning true shows the menu.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);
        final MenuItem item = menu.findItem(R.id.app_bar_search);
        final SearchView searchView = (SearchView) item.getActionView();
        item.expandActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.requestFocus();
        item.setOnActionExpandListener(new SearchCollapseListener(this,6));
        searchView.setQueryHint(getResources().getString(R.string.search1));
        searchView.setOnQueryTextListener(new InfoFetchCallback(this,1));
        return true;
    }
    /**
     * searchQuery must be set before this is called, because URLEncoder.encode rejects null.
     * checkProxy must be non-null, and in proxy mode proxyPort must be numeric.
     */
    public static void fetchSearchResults(SearchActivity_FS activity) {
        activity.messageText.setVisibility(View.GONE);
        OkHttpClient client;
        if (activity.checkProxy.contains("check")) {
            OkHttpClient.Builder b = new OkHttpClient.Builder();
            client = b.build();
        } else {
            OkHttpClient.Builder b = new OkHttpClient.Builder().proxy(new Proxy(Proxy.Type.HTTP,new InetSocketAddress(activity.proxyIp,Integer.parseInt(activity.proxyPort))));
            b.proxyAuthenticator(
                    new ProxyCallback(activity,3));
            ClientInterceptor interceptor = new ClientInterceptor(activity, 3);
            client = b.addInterceptor(interceptor).build();
        }
        String detailUrl = activity.getIntent().getStringExtra("detailUrl");
        String encodedQuery2 = null;
        try {
            // UTF-8 is a charset every Java platform must support, so the catch is not reached in
            // practice.
            encodedQuery2 = URLEncoder.encode(activity.searchQuery, "UTF-8");
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }
        // For example, pageNumber 1, detailUrl "/?s=" and the query "hello world" give mainUrl +
        // "/page/1/?s=hello+world", because URLEncoder turns a space into '+'.
        String page_url = activity.mainUrl + "/page/" + activity.pageNumber + detailUrl + encodedQuery2;
        System.out.println("page_url : " + page_url);
        Request.Builder request = new Request.Builder();
        request.url(page_url);
        Request request2 = request.build();
        // A one-element array gives the callback a mutable int starting at 0, alongside the client
        // and the request.
        final int[] zero = {0};
        client.newCall(request2).enqueue(
                new ResponseCallback(activity,zero,client,request2,29)
        );
    }
}
