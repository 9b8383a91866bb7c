/*
 * Provides search over a paginated grid, built on BaseActivity. The base class supplies the layout
 * through getLayoutResId and the recyclerView, progressBar and paginationProgress fields, which
 * are used right after super.onCreate. The options menu opens the search field at once and passes
 * query text to an InfoFetchCallback. performSearch builds the request from mainUrl, the
 * "detailUrl" extra, searchQuery and pageNumber. showNoInternet overrides the base hook to show a
 * message in place of results.
 */
package com.garvenix.orgss.Server_CM.Activity;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import okhttp3.Request;
import androidx.recyclerview.widget.GridLayoutManager;

import com.garvenix.orgss.R;

import dc.InfoFetchCallback;

import expand.SearchCollapseListener;

import fc.GridSpanHandler;

import java.util.ArrayList;

import hb.ResponseCallback;

import okhttp3.OkHttpClient;

import core.BaseActivity;

import ic.PaginationScrollListener;

public class SearchActivity_CM extends BaseActivity {
    /**
     * resultItems and resultList are two separate raw lists; resultList is replaced by a new one
     * in onCreate.
     */
    public final ArrayList resultItems = new ArrayList<>();
    public GridLayoutManager gridLayoutManager;
    public String mainUrl;
    public String searchQuery;
    public GridSpanHandler searchAdapter;
    public TextView messageText;
    /**
     * performSearch reads pageNumber, not searchPage, for the page parameter.
     */
    public int searchPage = 1;
    public boolean loading = false;
    public final int loadThreshold = 600;
    public boolean lastPage = false;
    public int pageNumber = 1;
    public ArrayList resultList;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recyclerView = findViewById(R.id.recyclerview_search);
        messageText = findViewById(R.id.text_oprea);
        resultList = new ArrayList();
        progressBar = findViewById(R.id.prog_search);

        paginationProgress = findViewById(R.id.prog_search_pagin);

        getSharedPreferences("star", Context.MODE_PRIVATE);

        // Get the mainUrl from the intent
        mainUrl = getIntent().getStringExtra("mainUrl");

        setSupportActionBar(findViewById(R.id.topAppBar));
        getSupportActionBar().setTitle("");

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = com.google.android.material.datepicker.w_2.c(windowManager.getDefaultDisplay()).x;
        // Same column rule as the category grid: the width in pixels divided by 110dp in pixels,
        // with both values truncated to int.
        int columnCount = screenWidth / ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics()));
        gridLayoutManager = new GridLayoutManager(this, columnCount);
        // The listener is built with this layout manager and the integer 2, which tells it apart
        // from the category screen's 1.
        recyclerView.addOnScrollListener(new PaginationScrollListener(this, gridLayoutManager, 2));
    }

    /**
     * Static and taking the activity so listeners can trigger a search; searchQuery must be set
     * first, because a null query is concatenated as "null". Example: query "abc" on page 2 ends
     * the URL with "abc&page=2".
     */
    public static void performSearch(SearchActivity_CM activity) {
        activity.messageText.setVisibility(View.GONE);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient client = builder.build();
        String realUrl = activity.getIntent().getStringExtra("detailUrl");
        Request.Builder requestBuilder = new Request.Builder().url(activity.mainUrl + realUrl + activity.searchQuery + "&page=" + activity.pageNumber);
        Request request = requestBuilder.build();
        // A one-element array gives the callback a count it can change after this method returns.
        int[] count = {0};
        client.newCall(request).enqueue(new ResponseCallback(activity,count, client, request,17));
    }


    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);
        MenuItem search = menu.findItem(R.id.app_bar_search);
        SearchView search_view = (SearchView) search.getActionView();
        // Expanding at creation opens the search field immediately, and requestFocus puts input
        // into it.
        search.expandActionView();
        // An unbounded max width lets the search field fill the toolbar.
        search_view.setMaxWidth(Integer.MAX_VALUE);
        search_view.requestFocus();
        search.setOnActionExpandListener(new SearchCollapseListener(SearchActivity_CM.this, 2));
        search_view.setQueryHint(this.getResources().getString(R.string.search1));
        search_view.setOnQueryTextListener(new InfoFetchCallback(this,9));
        return true;
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_search;
    }

    @Override
    public final void showNoInternet() {
        messageText.setText(getResources().getString(R.string.internet));
        messageText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }
}
