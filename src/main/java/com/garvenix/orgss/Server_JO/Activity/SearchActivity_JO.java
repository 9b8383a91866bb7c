/*
 * Search screen that shows its results in a grid. It extends BaseActivity: it supplies the layout
 * through getLayoutResId and the offline message through showNoInternet, and in onCreate it fills
 * the inherited recyclerView, progressBar and paginationProgress fields and reads the main URL,
 * app key, app id and search body from the intent. onCreate also builds a GridLayoutManager using
 * the same 110dp column rule as the category list. Searching starts in onCreateOptionsMenu, which
 * expands the search view at once, passes query text events to a ProxyCallback and passes collapse
 * events to a SearchCollapseListener.
 */
package com.garvenix.orgss.Server_JO.Activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import handlers.ProxyCallback;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;

import expand.SearchCollapseListener;

import fc.GridSpanHandler;

import j1.ViewUtils;

import java.util.ArrayList;

import window.WindowUtils;

import core.BaseActivity;

public class SearchActivity_JO extends BaseActivity {
    public GridSpanHandler adapter;
    /**
     * A fresh empty list is created on each onCreate.
     */
    public ArrayList results;
    public GridLayoutManager gridLayoutManager;
    public String searchBody;
    public String mainUrl;
    public String appKey;
    public String appId;
    public TextView messageText;
    public String searchQuery;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.e(getWindow());
            ViewUtils.v(23, findViewById(android.R.id.content));
        }
        // The views are looked up right after super.onCreate, so the layout from getLayoutResId
        // must already be set by then.
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_search);
        messageText = findViewById(R.id.text_oprea);
        results = new ArrayList<>();
        progressBar = (LottieAnimationView) findViewById(R.id.prog_search);
        paginationProgress = (ProgressBar) findViewById(R.id.prog_search_pagin);
        getSharedPreferences("star", MODE_PRIVATE);
        mainUrl = getIntent().getStringExtra("mainUrl");
        appKey = getIntent().getStringExtra("appkey_jo");
        appId = getIntent().getStringExtra("appid_jo");

        searchBody = getIntent().getStringExtra("bodysearch_jo");
        Toolbar toolbar = (Toolbar) findViewById(R.id.topAppBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int width = w_2.c(display).x;

        int desiredColumnWidth = 110;
        int columnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, desiredColumnWidth, getResources().getDisplayMetrics());

        // Calculate the new number of columns based on the display width and column width
        int newColumns = width / columnWidth;
        gridLayoutManager = new GridLayoutManager(this, newColumns);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_search;
    }

    @Override
    public final void showNoInternet() {
        // The offline message replaces the progress animation in the same spot, using the internet
        // string resource.
        messageText.setText(getResources().getString(R.string.internet));
        messageText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);
        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The search view opens expanded as soon as the menu is built, and the collapse listener
        // is attached afterwards, so this first expansion does not reach it.
        searchItem.expandActionView();
        // Integer.MAX_VALUE removes SearchView's default width cap so it can fill the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.requestFocus();
        searchItem.setOnActionExpandListener(new SearchCollapseListener(this,8));
        searchView.setQueryHint(getResources().getString(R.string.search1));
        // Query text events go to ProxyCallback with code 6, and collapse events go to
        // SearchCollapseListener with code 8.
        searchView.setOnQueryTextListener(new ProxyCallback(
                this,
                6
        ));
        return true;
    }
}
