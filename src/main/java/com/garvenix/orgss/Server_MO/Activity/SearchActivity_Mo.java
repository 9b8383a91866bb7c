/*
 * Runs a server search. InfoFetchCallback handles query text entered in the toolbar SearchView,
 * and loadSearchResults builds a URL from the base URL, the path extra, query and currentPage,
 * then enqueues it with ResponseCallback. onCreate reads the headers and base URL from extras and
 * sizes a grid from the screen width. recyclerView, progressBar and paginationProgress are
 * inherited from BaseActivity, which receives this screen's layout through getLayoutResId. Paging
 * state (currentPage, loading, endReached) lives in public fields on the instance handed to the
 * listeners.
 */
package com.garvenix.orgss.Server_MO.Activity;

import android.content.Context;
import android.graphics.Point;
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

import dc.InfoFetchCallback;

import com.garvenix.orgss.R;

import expand.SearchCollapseListener;

import fc.GridSpanHandler;

import hb.ResponseCallback;

import ic.PaginationScrollListener;

import java.util.ArrayList;

import okhttp3.OkHttpClient;

import core.BaseActivity;

public class SearchActivity_Mo extends BaseActivity {

    public String query;
    public int pageNumber = 1;
    public GridSpanHandler searchAdapter;
    public final ArrayList items =new  ArrayList<>();
    public boolean loading = false;
    public final int itemsPerRow = 600;
    public GridLayoutManager gridManager;
    public TextView infoText;

    public ArrayList results;

    public boolean endReached = false;

    public int currentPage = 0;
    public String aiKey, aiValue, xbKey, xbValue, xtKey, xtValue, baseUrl;

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_search;
    }

    @Override
    public final void showNoInternet() {
        // Shows the internet message in infoText and hides the main progress indicator.
        infoText.setText(getResources().getString(R.string.internet));
        infoText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // No setContentView call appears here, so the views looked up below must come from the
        // layout the base class applied in super.onCreate.
        super.onCreate(savedInstanceState);

        recyclerView = findViewById(R.id.recyclerview_search);
        infoText = findViewById(R.id.text_oprea);
        results = new ArrayList();
        progressBar = findViewById(R.id.prog_search);
        paginationProgress = findViewById(R.id.prog_search_pagin);

        getSharedPreferences("star", MODE_PRIVATE);

        this.aiKey = getIntent().getStringExtra("ai");
        this.aiValue = getIntent().getStringExtra("Value_Ai");
        this.xbKey = getIntent().getStringExtra("x_b");
        this.xbValue = getIntent().getStringExtra("Value_Xb");
        this.xtKey = getIntent().getStringExtra("x_t");
        this.xtValue = getIntent().getStringExtra("Value_Xt");
        this.baseUrl = getIntent().getStringExtra("mainUrl");

        Toolbar toolbar = findViewById(R.id.topAppBar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("");


        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = com.google.android.material.datepicker.w_2.c(display);
        int width = size.x;

        float itemDp = 110;
        float itemPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemDp,
                getResources().getDisplayMetrics());
        int imageWidth = (int) itemPx;
        // Same sizing as the list screen with 110dp tiles: 1440px wide at density 3.5 gives 385px
        // tiles, and 1440 / 385 = 3 columns.
        int columns = width / imageWidth;

        gridManager = new GridLayoutManager(this, columns);

        recyclerView.addOnScrollListener(new PaginationScrollListener(this, gridManager, 17));



    }

    /**
     * Static and given the activity explicitly. It reads query, currentPage, baseUrl and the
     * header fields from that activity, so they must be set before the call.
     */
    public static void loadSearchResults(SearchActivity_Mo searchActivityMo) {

        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient httpClient = builder.build();

        String detailUrl = searchActivityMo.getIntent().getStringExtra("detailUrl");

        // With query "star" and currentPage 2, "star&page=2" is appended to the path extra, and
        // baseUrl then goes in front of the whole string.
        detailUrl += searchActivityMo.query + "&page=" + searchActivityMo.currentPage;

        String modifiedUrl = searchActivityMo.baseUrl + detailUrl;

        Request.Builder request = new Request.Builder();

        request.addHeader(searchActivityMo.aiKey, searchActivityMo.aiValue);
        request.addHeader(searchActivityMo.xbKey, searchActivityMo.xbValue);
        request.addHeader(searchActivityMo.xtKey, searchActivityMo.xtValue);
        request.url(modifiedUrl);

        Request requestBuilder = request.build();
        // Each search request gets a fresh counter starting at 0, shared by reference with its
        // ResponseCallback.
        int[] retryCount = {0};
        httpClient.newCall(requestBuilder).enqueue(new ResponseCallback(searchActivityMo,
                retryCount, httpClient, requestBuilder, 5));

    }


    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);

        MenuItem searchViewItem = menu.findItem(R.id.app_bar_search);

        SearchView searchView = (SearchView) searchViewItem.getActionView();
        // Expanding the item right away opens the search field as soon as the menu is built,
        // without a tap.
        searchViewItem.expandActionView();

        // Integer.MAX_VALUE lifts the default width cap so the field can fill the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        searchView.requestFocus();

        // SearchCollapseListener receives the expand and collapse events of the search item.
        searchViewItem.setOnActionExpandListener(new SearchCollapseListener(
                this, 9));

        searchView.setQueryHint(getResources().getString(R.string.search1));

        searchView.setOnQueryTextListener(new InfoFetchCallback(this, 9));

        // Returning true makes the inflated menu visible.
        return true;
    }


}
