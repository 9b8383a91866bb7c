/*
 * Runs a paged search shown in a grid of results. getLayoutResId names the layout, and
 * recyclerView, progressBar and paginationProgress are inherited fields from BaseActivity.
 * onCreate reads mainUrl and the server flag, sizes the grid from the screen width, and attaches a
 * PaginationScrollListener for server "1" or "2". onCreateOptionsMenu creates the search view and
 * sends its query text to an InfoFetchCallback. The two static loaders hide the empty-state text,
 * then request mainUrl + "/page/" + pageNumber + detailUrl extra + pageSuffix with a
 * ResponseCallback that differs only in its code.
 */
package com.garvenix.orgss.Server_FH.Activity;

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
import okhttp3.Request;
import androidx.recyclerview.widget.GridLayoutManager;

import com.garvenix.orgss.R;

import expand.SearchCollapseListener;

import fc.GridSpanHandler;

import hb.ResponseCallback;
import dc.InfoFetchCallback;

import j1.ViewUtils;

import java.util.ArrayList;


import okhttp3.OkHttpClient;

import window.WindowUtils;

import core.BaseActivity;

import ic.PaginationScrollListener;

public class SearchActivity_FH extends BaseActivity {
    public static final int DEFAULT_STATE = 0;
    public final ArrayList results = new ArrayList();
    public final int itemWidthDp = 600;
    public String mainUrl, pageSuffix, serverCheck;
    public int pageNumber = 1, currentPage = 1;
    public TextView emptyText;
    public ArrayList episodes;
    public GridSpanHandler resultAdapter;
    public GridLayoutManager gridLayoutManager;
    public boolean loading = false, hasMore = false;

    /**
     * The page number goes before the detailUrl extra, and pageSuffix is appended last. For
     * example, pageNumber 2, extra "/?s=" and pageSuffix "cat" give mainUrl + "/page/2/?s=cat". No
     * User-Agent header is set, unlike the list screen.
     */
    public static void loadSearchFirstServer(SearchActivity_FH activity) {
        activity.emptyText.setVisibility(View.GONE);

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        OkHttpClient httpClient = clientBuilder.build();
        String url = activity.getIntent().getStringExtra("detailUrl");
        Request.Builder newRequest = new Request.Builder().url(activity.mainUrl + "/page/" + activity.pageNumber + url + activity.pageSuffix);
        Request newCall = newRequest.build();
        int[] ck = {0};
        httpClient.newCall(newCall).enqueue(new ResponseCallback(activity, ck, httpClient, newCall, 22));
    }

    /**
     * Builds the same request as loadSearchFirstServer; only the code 24 given to ResponseCallback
     * differs.
     */
    public static void loadSearchSecondServer(SearchActivity_FH activity) {
        activity.emptyText.setVisibility(View.GONE);

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        OkHttpClient httpClient = clientBuilder.build();
        String url = activity.getIntent().getStringExtra("detailUrl");
        Request.Builder newRequest = new Request.Builder().url(activity.mainUrl + "/page/" + activity.pageNumber + url + activity.pageSuffix);
        Request newCall = newRequest.build();
        int[] ck = {0};
        httpClient.newCall(newCall).enqueue(new ResponseCallback(activity, ck, httpClient, newCall, 24));
    }

    /**
     * Layout resource reported to BaseActivity; onCreate looks views up only after super.onCreate
     * returns.
     */
    @Override
    public final int getLayoutResId() {
        return R.layout.activity_search;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge and inset handling apply only on API 35 and later.
        if (Build.VERSION.SDK_INT >= 35) {
            WindowUtils.applyEdgeToEdge(getWindow());
            ViewUtils.applyInsets(8, findViewById(android.R.id.content));
        }

        recyclerView = findViewById(R.id.recyclerview_search);
        emptyText = findViewById(R.id.text_oprea);
        episodes = new ArrayList<>();
        progressBar = findViewById(R.id.prog_search);
        paginationProgress = findViewById(R.id.prog_search_pagin);

        getSharedPreferences("star", MODE_PRIVATE);

        mainUrl = getIntent().getStringExtra("mainUrl");
        serverCheck = getIntent().getStringExtra("check_server_fh");

        Toolbar toolbar = findViewById(R.id.topAppBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        // One grid column per 110dp of screen width
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Same sizing as the list screen: one column per 110dp of screen width, truncated.
        int width = com.google.android.material.datepicker.w_2.c(display).x;
        int noOfColumns =
                width
                        / ((int)
                        TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                110.0F,
                                getResources().getDisplayMetrics()));
        gridLayoutManager = new GridLayoutManager(this, noOfColumns);

        // No request is made at creation; only a scroll listener is attached, and only when the
        // flag contains "1" or "2", with "1" taking precedence.
        if (serverCheck.contains("1")) {
            recyclerView.addOnScrollListener(new PaginationScrollListener(this, gridLayoutManager, 0));
        } else if (serverCheck.contains("2")) {
            recyclerView.addOnScrollListener(new PaginationScrollListener(this, gridLayoutManager, 1));
        }
    }

    /**
     * Replaces the empty-state text with the internet message and hides the main progress bar.
     */
    @Override
    public final void showNoInternet() {
        emptyText.setText(getResources().getString(R.string.internet));
        emptyText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);
        MenuItem searchIcon = menu.findItem(R.id.app_bar_search);
        SearchView searchView = (SearchView) searchIcon.getActionView();
        // Expands the search action at once and requests focus, so the screen opens ready for
        // typing; the maximum width lets the field fill the toolbar.
        searchIcon.expandActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.requestFocus();

        // Expand and collapse events of the search item go to a SearchCollapseListener bound to
        // this activity.
        searchIcon.setOnActionExpandListener(new SearchCollapseListener(this, 4));

        searchView.setQueryHint(getResources().getString(R.string.search1));
        // Query text events go to an InfoFetchCallback bound to this activity; returning true lets
        // the menu be shown.
        searchView.setOnQueryTextListener(new InfoFetchCallback(this, 24));
        return true;
    }
}
