/*
 * Runs a search and shows the results in a grid sized by screen width. onCreateOptionsMenu opens
 * the search view straight away, sends query events to an InfoFetchCallback and sends collapse
 * events to a SearchCollapseListener. search builds the request URL from mainUrl, the detailUrl
 * extra, the current query and pageNumber, then enqueues it with a ResponseCallback, while a
 * PaginationScrollListener on the grid drives later pages. showNoInternet swaps the spinner for a
 * message in statusTxt.
 */
package com.garvenix.orgss.Server_PO.Activity;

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
import okhttp3.Request;
import androidx.recyclerview.widget.GridLayoutManager;

import com.garvenix.orgss.R;

import expand.SearchCollapseListener;

import fc.GridSpanHandler;

import dc.InfoFetchCallback;

import hb.ResponseCallback;

import ic.PaginationScrollListener;

import java.util.ArrayList;

import okhttp3.OkHttpClient;

import core.BaseActivity;

/**
 * Search results grid. The layout comes from getLayoutResId, and recyclerView, progressBar and
 * paginationProgress are inherited fields.
 */
public class SearchActivity_PO extends BaseActivity {

    public ArrayList results;
    public boolean loading = false;
    public GridLayoutManager layoutManager;
    public final ArrayList items = new ArrayList<>();
    public GridSpanHandler adapter;
    public String mainUrl;
    public TextView statusTxt;
    public String query;
    public int pageNumber = 1;
    public boolean reachedEnd = false;
    public final int timeout = 6000;
    public int page = 1;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = findViewById(R.id.recyclerview_search);
        statusTxt = findViewById(R.id.text_oprea);
        results = new ArrayList<>();
        progressBar = findViewById(R.id.prog_search);
        paginationProgress = findViewById(R.id.prog_search_pagin);
        getSharedPreferences("star", Context.MODE_PRIVATE);
        mainUrl = getIntent().getStringExtra("mainUrl");
        Toolbar toolbar = findViewById(R.id.topAppBar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setTitle("");
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = com.google.android.material.datepicker.w_2.c(display).x;
        float cardWidthDp = 110;
        float cardWidthPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                cardWidthDp,
                getResources().getDisplayMetrics());
        // Uses the same sizing as the list screen: the width in pixels over a 110dp card, rounded
        // down. For example, 720 px at density 2.0 gives 720 / 220 = 3 columns.
        int spanCount = width / (int) cardWidthPx;
        layoutManager = new GridLayoutManager(this, spanCount);
        recyclerView.addOnScrollListener(new PaginationScrollListener(this, layoutManager, 24));

    }

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_search;
    }


    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);
        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Expanded at once so the search field is open as soon as the menu is created.
        searchItem.expandActionView();
        // Integer.MAX_VALUE removes the width cap so the field can fill the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.requestFocus();
        searchItem.setOnActionExpandListener(new SearchCollapseListener(this, 12));
        searchView.setQueryHint(getResources().getString(R.string.search1));
        searchView.setOnQueryTextListener(new InfoFetchCallback(this, 20));
        return true;
    }

    /**
     * The query is inserted as given, with no encoding here, right after detailUrl. With detailUrl
     * "/search?q=", query "one" and pageNumber 1, the path is "/search?q=one&page=1"; an unset
     * query inserts the text "null".
     */
    public static void search(SearchActivity_PO activity) {
        // The status message is hidden before each request.
        activity.statusTxt.setVisibility(View.GONE);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient client = builder.build();
        String detailUrl = activity.getIntent().getStringExtra("detailUrl");
        Request.Builder request = new Request.Builder().url(activity.mainUrl + detailUrl + activity.query + "&page=" + activity.pageNumber);
        Request requestBuilder = request.build();

        final int[] attemptCount = {0};

        client.newCall(requestBuilder)
                .enqueue(new ResponseCallback(activity, attemptCount, client, requestBuilder, 14));
    }

    @Override
    public final void showNoInternet() {
        statusTxt.setText(getResources().getString(R.string.internet));
        statusTxt.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }
}
