/*
 * Search screen that turns a typed query into paged HTTP requests. onCreate reads the server
 * address, proxy settings and cookie parts from the launching Intent and sizes a grid from the
 * display. onCreateOptionsMenu opens the search field and routes query text to InfoFetchCallback.
 * loadDetailPage builds the address from the stored base URL, the Intent's detailUrl, query and
 * pageNum, and hands the response to ResponseCallback. Because query and pageNum are read only
 * when a request is built, they must be set before each call.
 */
package com.garvenix.orgss.Server_MP.Activity;

import android.content.Context;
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

import callbacks.ClientInterceptor;
import callbacks.ProxyCallback;

import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;

import expand.SearchCollapseListener;

import fc.GridSpanHandler;

import hb.ResponseCallback;

import ic.PaginationScrollListener;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;

import dc.InfoFetchCallback;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import core.BaseActivity;

public class SearchActivity_MP extends BaseActivity {
    public final int TIMEOUT = 6000;
    public final ArrayList gridViewList = new ArrayList<>();
    public int completeOnScroll = 1;
    public GridSpanHandler gridSpanHandler;
    public ArrayList mediaList;
    public String url;
    public String query;
    public int pageNum = 1;
    public boolean isScrolling = false;
    public boolean isLoading = false;
    public TextView textOprea;
    public String ip, port, user, pass, proxyNeeded, cookies, cokpos2, cokpos3;
    public GridLayoutManager layoutManager;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_search;
    }

    @Override
    public void showNoInternet() {
        // Reuses the status text view for the no-internet message and hides the main loading
        // spinner.
        textOprea.setText(getResources().getString(R.string.internet));
        textOprea.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views must be looked up after super.onCreate, which is where BaseActivity is expected to
        // set getLayoutResId() as the content view.
        recyclerView = findViewById(R.id.recyclerview_search);
        textOprea = findViewById(R.id.text_oprea);
        mediaList = new ArrayList<>();
        progressBar = findViewById(R.id.prog_search);
        paginationProgress = findViewById(R.id.prog_search_pagin);
        getSharedPreferences("star", Context.MODE_PRIVATE);

        url = getIntent().getStringExtra("mainUrl");
        ip = getIntent().getStringExtra("ip");
        port = getIntent().getStringExtra("port");
        user = getIntent().getStringExtra("username");
        pass = getIntent().getStringExtra("password");
        proxyNeeded = getIntent().getStringExtra("checkproxy_mp");
        cookies = getIntent().getStringExtra("cookies_mp");
        cokpos2 = getIntent().getStringExtra("cokpos2");
        // Read under the key kocpos3, spelled differently from cokpos2. If the sender uses another
        // spelling, this stays null and the Cookie header then carries the text null.
        cokpos3 = getIntent().getStringExtra("kocpos3");

        Toolbar toolbar = findViewById(R.id.topAppBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        // one grid column for every 110dp of screen width
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = w_2.c(display).x;
        // Example: a width of 1080 px at density 3.0 makes 110dp equal 330 px, and 1080 / 330
        // truncates to 3 columns. A width under 110dp gives 0, which GridLayoutManager rejects, so
        // this needs a display at least that wide.
        int columns = width / (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110.0F, getResources().getDisplayMetrics());
        layoutManager = new GridLayoutManager(this, columns);
        recyclerView.addOnScrollListener(new PaginationScrollListener(this, layoutManager, 20));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);

        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        // Expanding the action view during menu creation opens the search field at once, and
        // requestFocus places the cursor in it. Integer.MAX_VALUE lets it span the toolbar.
        searchItem.expandActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.requestFocus();
        searchItem.setOnActionExpandListener(new SearchCollapseListener(this, 10));
        searchView.setQueryHint(getResources().getString(R.string.search1));
        searchView.setOnQueryTextListener(new InfoFetchCallback(this, 7));

        return true;
    }

    public static void loadDetailPage(SearchActivity_MP activity) {
        activity.textOprea.setVisibility(View.GONE);
        OkHttpClient client;
        // A proxyNeeded value containing "check" selects a direct client, and anything else routes
        // through an HTTP proxy at ip:port. A null proxyNeeded throws here, and a null or
        // non-numeric port throws NumberFormatException below.
        if (activity.proxyNeeded.contains("check")) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            client = builder.build();
        } else {
            final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(activity.ip, Integer.parseInt(activity.port)));

            OkHttpClient.Builder builder = new OkHttpClient.Builder().proxy(proxy);
            builder.proxyAuthenticator(new ProxyCallback(activity, 9));

            final ClientInterceptor interceptor = new ClientInterceptor(activity, 9);

            client = builder.addInterceptor(interceptor).build();
        }
        String postUrl = activity.getIntent().getStringExtra("detailUrl");
        String url = activity.url + postUrl + activity.query + "&page=" + activity.pageNum;
        final Request.Builder request = new Request.Builder();
        // The three cookie parts are joined with no separator, so any semicolons must already be
        // inside the stored strings.
        request.addHeader("Cookie", activity.cookies + activity.cokpos2 + activity.cokpos3);
        request.url(url);
        Request builtRequest = request.build();
        // A one-element array lets ResponseCallback change the count in place. It is passed
        // together with the same client and request.
        int[] retryCount = {0};
        client.newCall(builtRequest).enqueue(new ResponseCallback(activity, retryCount, client, builtRequest, 9));
    }
}
