/*
 * Runs a paged search shown as a grid of results. BaseActivity supplies the layout through
 * getLayoutResId and the recyclerView and progress fields; onCreate looks up the views and builds
 * a grid of 110dp columns with a PaginationScrollListener. The toolbar search view opens expanded
 * and focused and passes query text to an InfoFetchCallback. The static fetchResults builds the
 * request URL from the activity's base URL, query and page number and enqueues it with OkHttp,
 * while showNoInternet puts a no-internet message in place of results.
 */
package com.garvenix.orgss.Server_ZO.Activity;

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
import okhttp3.Request;
import androidx.recyclerview.widget.GridLayoutManager;

import com.garvenix.orgss.R;

import expand.SearchCollapseListener;

import hb.ResponseCallback;
import dc.InfoFetchCallback;

import j1.ViewUtils;

import java.util.ArrayList;

import fc.GridSpanHandler;

import okhttp3.OkHttpClient;

import o7.WindowUtils;

import core.BaseActivity;

import ic.PaginationScrollListener;

public class SearchActivity_ZO extends BaseActivity {

    public GridSpanHandler adapter;
    public final ArrayList items = new ArrayList<>();
    public int currentPage = 1;
    public boolean isLoading = false;
    public final int maxWidth = 600;
    public GridLayoutManager gridLayoutManager;
    public ArrayList results;
    public String  baseUrl;
    public int pageNumber = 1;
    public boolean hasMorePages = false;
    public TextView messageText;
    public String queryParam;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 35) {
            WindowUtils.enableEdgeToEdge(getWindow());
            ViewUtils.applyInsets(29, findViewById(android.R.id.content));
        }
        // recyclerView, progressBar and paginationProgress are inherited fields; these lookups
        // need the content view set already, and this class only supplies its id through
        // getLayoutResId.
        recyclerView = findViewById(R.id.recyclerview_search);
        messageText = findViewById(R.id.text_oprea);
        results = new ArrayList();
        progressBar = findViewById(R.id.prog_search);
        paginationProgress = findViewById(R.id.prog_search_pagin);
        getSharedPreferences("star", 0);

        baseUrl = getIntent().getStringExtra("mainUrl");
        Toolbar toolbar = findViewById(R.id.topAppBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        // Same column count as the category grid: screen width in pixels divided by 110dp in
        // pixels, which must come out at least 1.
        int i = com.google.android.material.datepicker.w_2.c(((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay()).x / ((int) TypedValue.applyDimension(1, 110.0f, getResources().getDisplayMetrics()));
        gridLayoutManager = new GridLayoutManager(this, i);
        recyclerView.addOnScrollListener(new PaginationScrollListener(this, gridLayoutManager, 8));
    }
    /**
     * Reads all its inputs from the given activity, so baseUrl and queryParam must be set before
     * the call; a null one is joined into the URL as the text null.
     */
    public static void fetchResults(SearchActivity_ZO activity) {
        activity.messageText.setVisibility(View.GONE);
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        OkHttpClient httpClient = httpClientBuilder.build();
        String detailUrl = activity.getIntent().getStringExtra("detailUrl");
        String baseUrl = activity.baseUrl;
        String queryParam = activity.queryParam;
        // With pageNumber 2 the URL ends in the query followed by &page=2; pageNumber is not
        // advanced here.
        String pageParam = "&page=" + activity.pageNumber;
        String fullUrl = baseUrl + detailUrl + queryParam + pageParam;
        // Unlike the category list, no User-Agent header is added.
        Request.Builder request = new Request.Builder().url(fullUrl);
        Request requestBuilder = request.build();
        // Single-element array so the callback gets a changeable counter starting at 0.
        int[] pageCounter = {0};
        httpClient.newCall(requestBuilder)
                .enqueue(new ResponseCallback(activity, pageCounter, httpClient, requestBuilder, 0));
    }
    @Override
    public final void showNoInternet() {
        TextView text = messageText;
        text.setText(getResources().getString(R.string.internet));
        messageText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_search;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);
        MenuItem menuItem = menu.findItem(R.id.app_bar_search);
        SearchView searchView = (SearchView) menuItem.getActionView();
        // The search field opens already expanded and focused with no width cap, so typing can
        // start at once; collapsing it goes to SearchCollapseListener.
        menuItem.expandActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.requestFocus();
        menuItem.setOnActionExpandListener(new SearchCollapseListener(this, 19));
        searchView.setQueryHint(getResources().getString(R.string.search1));
        searchView.setOnQueryTextListener(new InfoFetchCallback(this, 1));
        return true;
    }
}
