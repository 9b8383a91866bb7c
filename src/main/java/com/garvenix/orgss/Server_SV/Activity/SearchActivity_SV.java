/*
 * Shows a paginated grid of search results fetched from a site page through an authenticated HTTP
 * proxy. onCreate reads the base URL and proxy settings from the launching intent, binds the
 * views, and builds a grid layout manager sized to the screen width. It then attaches a scroll
 * listener that drives later pages. The toolbar search view opens expanded, and its query and
 * collapse events go to separate listener objects. fetchResults builds the request from mainUrl,
 * the intent's detailUrl, urlSuffix and pageIndex, so those must be set before it runs.
 */
package com.garvenix.orgss.Server_SV.Activity;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;

import core.BaseActivity;

import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;

import searchapi.SearchApi;

import expand.SearchCollapseListener;

import callbacks.ClientInterceptor;
import callbacks.ProxyCallback;

import dc.InfoFetchCallback;

import hb.ResponseCallback;

import ic.PaginationScrollListener;

import j1.ViewUtils;

import window.WindowUtils;

public class SearchActivity_SV extends BaseActivity {

    public SearchApi searchApi;
    public String urlSuffix;
    public ArrayList results;
    public final ArrayList items = new ArrayList();
    public int currentPage = 1;

    public GridLayoutManager layoutManager;
    public boolean isLoading = false;
    public final int maxWidth = 600;
    public boolean isSearching = false;
    public String mainUrl;
    /**
     * Proxy values arrive as intent strings; proxyPort must hold a decimal number, because
     * fetchResults parses it with Integer.parseInt and would throw NumberFormatException
     * otherwise.
     */
    public String proxyIp, proxyPort, proxyUsername, proxyPassword;
    /**
     * Page number that fetchResults puts in the URL, starting at 1; currentPage is not read by the
     * code here.
     */
    public int pageIndex = 1;
    public static final int START_PAGE = 0;
    public TextView statusText;
    @Override
    public final int getLayoutResId() {
        return R.layout.activity_search;
    }

    @Override
    public final void showNoInternet() {
        // Swaps any previous status for the no-internet message and hides the inherited progress
        // bar so the screen does not keep spinning.
        statusText.setText(getResources().getString(R.string.internet));
        statusText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window and inset setup runs only on API 35 and above; older devices keep the default
        // window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.setupWindow(this.getWindow());
            ViewUtils.applyInsets(24, this.findViewById(android.R.id.content));
        }
        recyclerView = findViewById(R.id.recyclerview_search);
        statusText = findViewById(R.id.text_oprea);
        results = new ArrayList();
        progressBar = findViewById(R.id.prog_search);
        paginationProgress = findViewById(R.id.prog_search_pagin);
        getSharedPreferences("star", MODE_PRIVATE);
        mainUrl = getIntent().getStringExtra("mainUrl");
        proxyIp = getIntent().getStringExtra("ip");
        proxyPort = getIntent().getStringExtra("port");
        proxyUsername = getIntent().getStringExtra("username");
        proxyPassword = getIntent().getStringExtra("password");
        Toolbar toolbar = findViewById(R.id.topAppBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        {
            // One grid column per 110dp of screen width
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point size = w_2.c(display);
            int width = size.x;
            // Integer division truncates: a 1080px wide screen at density 3 has 330px per 110dp,
            // giving 1080 / 330 = 3 columns.
            int colCount = width / (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());

            layoutManager = new GridLayoutManager(this, colCount);

        }
        // The listener gets this activity and the grid manager, so it has to be added after
        // layoutManager is assigned above.
        recyclerView.addOnScrollListener(new PaginationScrollListener(this, layoutManager, 5));

    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);
        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Expanded right away so the screen opens with the search field active, and the unlimited
        // max width lets it fill the toolbar.
        searchItem.expandActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.requestFocus();

        searchItem.setOnActionExpandListener(new SearchCollapseListener(this, 17));
        searchView.setQueryHint(getResources().getString(R.string.search1));
        searchView.setOnQueryTextListener(new InfoFetchCallback(this, 27));

        return true;
    }
    // Requests the current results page through the configured proxy
    public static void fetchResults(SearchActivity_SV activity) {

        activity.statusText.setVisibility(View.GONE);
        // A new client is built for every call, routed through the HTTP proxy taken from the
        // intent.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().proxy(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress(activity.proxyIp, Integer.parseInt(activity.proxyPort)))
        );
        // OkHttp calls the proxy authenticator when the proxy answers 407, letting the credentials
        // be supplied.
        builder.proxyAuthenticator(new ProxyCallback(activity, 22));
        ClientInterceptor handler = new ClientInterceptor(activity, 22);
        OkHttpClient client = builder.addInterceptor(handler).build();

        String detailUrl = activity.getIntent().getStringExtra("detailUrl");

        String url = activity.mainUrl + detailUrl + activity.urlSuffix + "/page/" + activity.pageIndex + "/";

        Request.Builder request = new Request.Builder().url(url);

        Request requestSpec = request.build();

        // The one-element array gives the callback a mutable index starting at 0, shared with the
        // client and request it also receives.
        final int[] currentStrategyIndex = {0};
        ResponseCallback callback = new ResponseCallback(activity, currentStrategyIndex, client, requestSpec, 29);
        // enqueue returns at once; the callback runs later on an OkHttp worker thread, not the UI
        // thread.
        client.newCall(requestSpec).enqueue(callback);
    }

}
