/*
 * Search screen that reads page URLs and proxy credentials from the launching intent, builds a
 * toolbar with an already-expanded search field, and sizes a result grid by screen width. Query
 * text and collapse events go to listener objects that are handed this activity. loadSearchResults
 * sends one GET through an authenticated HTTP proxy and passes the response to a callback.
 * normalizeUrl reduces absolute links to their path and query. onCreate has to run before
 * loadSearchResults, because the proxy host and port it uses are only stored there.
 */
package com.garvenix.orgss.Server_SM.Activity;

import android.content.Context;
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

import cd.ProxyCallback;

import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;

import expand.SearchCollapseListener;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kd.SearchQueryListener;

import la.LaunchHelper;

import fc.GridSpanHandler;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import pe.ProxyHeaderInterceptor;

import core.BaseActivity;

public class SearchActivity_SM extends BaseActivity {

    public static final int initialValue = 0;

    public TextView textempty;
    public ArrayList searchResults;

    public GridSpanHandler searchAdapter;
    public String mainUrl;

    public String detailUrl;

    public String pathSearchSeries;

    public GridLayoutManager gridLayoutManager;

    public final int step = 2;
    public final AtomicInteger start = new AtomicInteger(initialValue);
    public String pendingQuery;
    public String ip;
    public String port;
    public String username;
    public String password;

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_search;
    }

    @Override
    public final void showNoInternet() {
        textempty.setText(getResources().getString(R.string.internet));
        textempty.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recyclerView = findViewById(R.id.recyclerview_search);
        textempty = findViewById(R.id.text_oprea);
        searchResults = new ArrayList<>();
        progressBar = findViewById(R.id.prog_search);
        paginationProgress = findViewById(R.id.prog_search_pagin);

        getSharedPreferences("star", 0);

        Toolbar toolbar;


        mainUrl = getIntent().getStringExtra("mainUrl");

        detailUrl = getIntent().getStringExtra("detailUrl");

        pathSearchSeries = getIntent().getStringExtra("pathsearchseries_sm");

        ip = getIntent().getStringExtra("ip");
        port = getIntent().getStringExtra("port");
        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");


        toolbar = findViewById(R.id.topAppBar);


        setSupportActionBar(toolbar);


        getSupportActionBar().setTitle("");


        // Number of grid columns: screen width divided by 110dp
        int x1 = w_2.c(((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).x;
        int dp3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());
        // Integer division drops the remainder. On a 1080 px wide screen at density 3, 110 dp is
        // 330 px, so 1080 / 330 gives 3 columns. A screen narrower than 110 dp gives 0, which
        // GridLayoutManager rejects with an IllegalArgumentException.
        int size1 = x1 / dp3;
        gridLayoutManager = new GridLayoutManager(this, size1);


    }


    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);

        MenuItem searchItem = menu.findItem(R.id.app_bar_search);

        SearchView searchView = (SearchView) searchItem.getActionView();

        // Expanding the item at once opens the search field as soon as the menu is built, and the
        // unlimited max width lets it fill the toolbar instead of keeping its default width.
        searchItem.expandActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.requestFocus();

        searchItem.setOnActionExpandListener(new SearchCollapseListener(this,15));


        searchView.setQueryHint(getResources().getString(R.string.search1));

        searchView.setOnQueryTextListener(new SearchQueryListener(this,23));


        return true;
    }

    public final void loadSearchResults(String query) {
        // Hides any earlier empty or no-internet message before the new request starts.
        textempty.setVisibility(View.GONE);
        String proxyIp = ip;
        // Integer.parseInt throws NumberFormatException when the port extra is missing or not
        // numeric, so a launch without a valid port fails here before any request is made.
        int proxyPort = Integer.parseInt(port);
        OkHttpClient.Builder clientBuilder = w_2.p(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyIp, proxyPort)));
        clientBuilder.proxyAuthenticator(new LaunchHelper(this,1));
        clientBuilder.addInterceptor(new ProxyHeaderInterceptor(1));
        OkHttpClient client = clientBuilder.build();
        // enqueue returns at once; OkHttp runs the call on its own thread and delivers the
        // response or failure to the callback there, not on the UI thread.
        client.newCall(new Request.Builder().url(query).build())
                .enqueue(new ProxyCallback(this,29));
    }

    // Strips scheme and host from absolute URLs, keeping path and query
    public final String normalizeUrl(String url) {
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                URL parsedUrl = new URL(url);
                String path = parsedUrl.getPath();
                String query = parsedUrl.getQuery();

                if (path == null) {
                    path = "";
                }

                if (query != null) {
                    return path + "?" + query;
                }

                return path;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }


}
