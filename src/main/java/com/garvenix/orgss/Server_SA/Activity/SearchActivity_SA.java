/*
 * Runs a paged search against a remote JSON endpoint and shows the results in a grid. onCreate
 * reads the URL pieces and the client credentials from the launching intent. It then sizes the
 * grid to the screen width and attaches a PaginationScrollListener. onCreateOptionsMenu opens the
 * search field at once and passes this activity to its query and collapse listeners.
 * loadSearchPage builds the URL for the current page and sends the request asynchronously, and
 * ResponseCallback handles the reply.
 */
package com.garvenix.orgss.Server_SA.Activity;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import okhttp3.Request;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.garvenix.orgss.R;

import expand.SearchCollapseListener;

import fc.GridSpanHandler;

import hb.ResponseCallback;

import j1.ViewUtils;

import java.util.ArrayList;

import dc.InfoFetchCallback;

import okhttp3.OkHttpClient;

import window.WindowUtils;

import core.BaseActivity;

import ic.PaginationScrollListener;

public class SearchActivity_SA extends BaseActivity {

    /**
     * URL fragments and credentials from the intent extras; loadSearchPage joins them in the order
     * mainUrl, first, page offset, second, middle, third, and sends clientId and clientSecret as
     * request headers.
     */
    public String mainUrl, pathSearchFirst, pathSearchSecond, pathSearchMiddle, pathSearchThird, clientId, clientSecret;
    public TextView noInternetText;

    public ArrayList searchItems;
    public GridLayoutManager gridLayoutManager;
    public GridSpanHandler searchAdapter;
    public static final int DEFAULT_PAGE_FLAG = 0;
    public final ArrayList searchResults = new ArrayList();
    /**
     * One-based page number: page 1 gives offset 0, and page 3 gives (3 - 1) * 42 = 84.
     */
    public int currentPage = 1;
    public boolean isLoading = false;
    public final int requestTimeout = 6000;

    public boolean hasMorePages = false;


    public int pageStep = 1;


    /**
     * Static, so listeners that only hold the activity can trigger the next page. It hides the
     * no-internet text first and builds a new default OkHttpClient on each call. The request is
     * queued with enqueue, so this returns at once and the reply reaches ResponseCallback on an
     * OkHttp worker thread.
     */
    public static void loadSearchPage(SearchActivity_SA activity) {
        activity.noInternetText.setVisibility(View.GONE);

        // Build page URL
        int start = (activity.currentPage - 1) * 42;
        String page_url = activity.mainUrl + activity.pathSearchFirst + start + activity.pathSearchSecond + activity.pathSearchMiddle + activity.pathSearchThird;

        System.out.println("page_url : " + page_url);

        // HTTP client
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        OkHttpClient client = clientBuilder.build();

        // Request headers
        Request.Builder request = new Request.Builder();
        request.url(page_url);
        // addHeader appends rather than replaces, so the request carries both Accept values.
        request.addHeader("Accept", "application/json");
        request.addHeader("Accept", "application/*+json");

        request.addHeader("Client-Secret", activity.clientSecret);
        Request builtRequest = request.addHeader("Client-Id", activity.clientId).build();

        // Shared counter for the response callback
        int[] attempts = {0};

        // Execute request
        client.newCall(builtRequest).enqueue(new ResponseCallback(activity, attempts, client, builtRequest, 21));
    }


    /**
     * Shows the no-internet message and hides the progressBar field inherited from BaseActivity,
     * leaving only the message visible.
     */
    @Override
    public final void showNoInternet() {
        noInternetText.setText(getResources().getString(R.string.internet));
        noInternetText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_search;
    }

    /**
     * The search item is expanded and focused as soon as the menu is built, so the user lands
     * straight in the query field; setMaxWidth(Integer.MAX_VALUE) lets the field span the toolbar.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);
        MenuItem item = menu.findItem(R.id.app_bar_search);
        SearchView searchView = (SearchView) item.getActionView();
        item.expandActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.requestFocus();
        item.setOnActionExpandListener(new SearchCollapseListener(SearchActivity_SA.this, 14));
        searchView.setQueryHint(getResources().getString(R.string.search1));
        searchView.setOnQueryTextListener(new InfoFetchCallback(this, 18));
        return true;
    }



    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // On API 35 and above, the window setup and insets handling adjust the root content view.
        if (Build.VERSION.SDK_INT >= 35) { // Android 15+
            WindowUtils.setupWindow(getWindow());

            View content_view = findViewById(android.R.id.content);
            ViewUtils.applyInsets(14, content_view);
        }

        // No setContentView call appears here, so the layout from getLayoutResId must already be
        // in place once super.onCreate returns, or these lookups would find nothing.
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_search);
        noInternetText = (TextView) findViewById(R.id.text_oprea);
        searchItems = new ArrayList();
        progressBar = (LottieAnimationView) findViewById(R.id.prog_search);
        paginationProgress = (ProgressBar) findViewById(R.id.prog_search_pagin);

        getSharedPreferences("star", 0);
        mainUrl = getIntent().getStringExtra("mainUrl");
        pathSearchFirst = getIntent().getStringExtra("pathsearch1_sa");
        pathSearchSecond =getIntent().getStringExtra("pathsearch2_sa");
        pathSearchThird = getIntent().getStringExtra("pathsearch3_sa");
        clientSecret =getIntent().getStringExtra("clientsecret");
        clientId = getIntent().getStringExtra("clientid");

        setSupportActionBar((Toolbar) findViewById(R.id.topAppBar));
        getSupportActionBar().setTitle("");
        // Unit 1 is dp, so this converts 110 dp to pixels; for example, at density 2.0 it gives
        // 220 px.
        int widthDp = (int) TypedValue.applyDimension(1, 110.0f, getResources().getDisplayMetrics());
        Point screenSize = com.google.android.material.datepicker.w_2.c(((WindowManager) getSystemService("window")).getDefaultDisplay());
        // The column count is the x of the returned Point divided by the cell width, truncated;
        // for example, 1080 / 220 gives 4 columns.
        gridLayoutManager = new GridLayoutManager(this, screenSize.x / widthDp);
        // The scroll listener gets both this activity and the grid manager, so it can read the
        // visible position and ask for further pages.
        recyclerView.addOnScrollListener(new PaginationScrollListener(this, gridLayoutManager, 0));
    }
}
