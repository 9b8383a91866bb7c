/*
 * Shows a search screen whose results go into a grid sized from the display width and are fetched
 * page by page over HTTP. onCreate binds views inherited from BaseActivity, reads the base URL,
 * code path and genre source from the intent, and attaches a pagination scroll listener. The
 * toolbar menu opens a SearchView that is expanded at creation, and its text and collapse events
 * go to separate listener objects. The static fetchResults reads the activity's fields to build
 * the request URL and hands the call to ResponseCallback. Paging state and result lists are public
 * fields, reachable from the helper objects that receive this activity.
 */
package com.garvenix.orgss.Server_RO.Activity;

import android.content.Context;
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
import okhttp3.Request;
import androidx.recyclerview.widget.GridLayoutManager;

import dc.InfoFetchCallback;

import com.garvenix.orgss.R;

import expand.SearchCollapseListener;

import fc.GridSpanHandler;

import hb.ResponseCallback;

import j1.ViewUtils;

import java.util.ArrayList;

import okhttp3.OkHttpClient;

import window.WindowUtils;

import ic.PaginationScrollListener;

import core.BaseActivity;

public class SearchActivity_RO extends BaseActivity {

    public String detailPath;
    public String codePath;
    public String mainUrl;
    public String genreSource;
    public GridSpanHandler adapter;
    /**
     * pageIndex starts at 0 and goes straight into the URL path in fetchResults, while page starts
     * at 1; the two counters are kept separately.
     */
    public int pageIndex = 0;
    public boolean hasMore = false;
    public final int timeoutMs = 6000;
    public ArrayList items;
    public final ArrayList results = new ArrayList<>();
    public int page = 1;
    public boolean loading = false;
    public GridLayoutManager layoutManager;
    public TextView errorText;
    public static final int initialState  = 0x000000;

    @Override
      public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge drawing and insets are applied only from API 35 (VANILLA_ICE_CREAM) upward;
        // older devices keep the default window layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.setupEdgeToEdge(this.getWindow());
            ViewUtils.applyInsets(9, this.findViewById(android.R.id.content));
        }
        getSharedPreferences("star", MODE_PRIVATE);

        // recyclerView, progressBar and paginationProgress are not declared in this class, so they
        // are fields of BaseActivity that are assigned here.
        recyclerView = findViewById(R.id.recyclerview_search);
        errorText = findViewById(R.id.text_oprea);
        items = new ArrayList<>();
        progressBar = findViewById(R.id.prog_search);
        paginationProgress = findViewById(R.id.prog_search_pagin);

        mainUrl = getIntent().getStringExtra("mainUrl");
        codePath = getIntent().getStringExtra("codePath");


        genreSource = getIntent().getStringExtra("genreSo");

        Toolbar toolbar = findViewById(R.id.topAppBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = com.google.android.material.datepicker.w_2.c(display);
        // Only the x component of the returned Point is used, as the available width for columns.
        int width = size.x;

        float cardDp = 110f;
        int cardPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cardDp,
                getResources().getDisplayMetrics());

        // Integer division truncates: with width 1080 and density 2.625, cardPx is (int) 288.75 =
        // 288, and 1080 / 288 gives 3 columns, with the leftover width unused.
        int columns = width / cardPx;
        // Calculate required number of columns based on card size
        layoutManager = new GridLayoutManager(this, columns);
        // The listener receives this same layoutManager instance, so its position checks refer to
        // the grid built just above.
        recyclerView.addOnScrollListener(new PaginationScrollListener(this,layoutManager, 27));

    }

    /**
     * Static, so the activity is passed in explicitly; it hides the error text first so a new
     * attempt starts without a stale message.
     */
    public static void fetchResults(SearchActivity_RO activity) {
        activity.errorText.setVisibility(View.GONE);

        // 创建 OkHttpClient
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A new OkHttpClient with default settings is built on each call.
        OkHttpClient client = builder.build();

        String query = activity.getIntent().getStringExtra("detailUrl");
        // Plain concatenation: mainUrl "A", query "q", detailPath "D", pageIndex 2 and codePath
        // "C" give "AqD/2C"; a null part becomes the text "null".
        String url = activity.mainUrl + query + activity.detailPath + "/" + activity.pageIndex + activity.codePath;

        // 创建请求
        Request.Builder request = new Request.Builder().url(url);
        Request call = request.build();

        // A one-element array gives the callback a counter it can change and share by reference.
        int[] retryCount = {0};

        // 发送异步请求
        client.newCall(call).enqueue(new ResponseCallback( activity, retryCount, client, call,18));

    }



    @Override
    public final int getLayoutResId() {
        return R.layout.activity_search ;
    }



    @Override
    public final void showNoInternet() {
        // Runs through BaseActivity's hook; it shows the internet message and hides the main
        // progress bar, leaving the pagination progress untouched.
        errorText.setText(getResources().getString(R.string.internet));
        errorText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);
        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The action view is expanded before the expand listener is set, so SearchCollapseListener
        // does not see this first expansion.
        searchItem.expandActionView();
        // Integer.MAX_VALUE removes SearchView's default width cap so the field can span the
        // toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.requestFocus();

        searchItem.setOnActionExpandListener(new SearchCollapseListener(this,13));

        searchView.setQueryHint(getResources().getString(R.string.search1));
        searchView.setOnQueryTextListener(new InfoFetchCallback(this,22));

        // Returning true is what makes the inflated menu appear.
        return true;
    }
}
