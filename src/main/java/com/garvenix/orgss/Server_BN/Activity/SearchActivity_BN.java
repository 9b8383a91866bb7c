/*
 * Search screen built on BaseActivity. This class assigns the inherited recyclerView, progressBar
 * and paginationProgress fields and supplies the layout id through getLayoutResId. onCreate binds
 * the views and sizes a grid at one column per 110dp of width. onCreateOptionsMenu opens the
 * search view at once, sends query text to InfoFetchCallback with code 2, and sends expand and
 * collapse events to SearchCollapseListener with code 0. showNoInternet writes the internet
 * message into messageView.
 */
package com.garvenix.orgss.Server_BN.Activity;

import android.content.Context;
import android.content.SharedPreferences;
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
import androidx.recyclerview.widget.GridLayoutManager;

import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;

import dc.InfoFetchCallback;

import expand.SearchCollapseListener;

import fc.GridSpanHandler;

import java.util.ArrayList;

import core.BaseActivity;

public class SearchActivity_BN extends BaseActivity {

    public TextView messageView;
    public ArrayList results;
    public GridLayoutManager gridLayoutManager;
    public GridSpanHandler adapter;
    public String query, mainUrl;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setContentView is never called here, so these lookups expect the layout from
        // getLayoutResId to be in place once super.onCreate returns.
        recyclerView = findViewById(R.id.recyclerview_search);
        messageView = findViewById(R.id.text_oprea);
        results = new ArrayList<>();
        progressBar = findViewById(R.id.prog_search);
        paginationProgress = findViewById(R.id.prog_search_pagin);

        SharedPreferences shared = getSharedPreferences("star", Context.MODE_PRIVATE);
        mainUrl = getIntent().getStringExtra("mainUrl");

        Toolbar topAppBar = findViewById(R.id.topAppBar);
        setSupportActionBar(topAppBar);
        getSupportActionBar().setTitle("");

        // One grid column per 110dp of screen width
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point outSize = w_2.c(display);
        int cardWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());
        int spanCount = outSize.x / cardWidth;
        gridLayoutManager = new GridLayoutManager(this, spanCount);
    }

    @Override
    public final void showNoInternet() {
        messageView.setText(getResources().getString(R.string.internet));
        messageView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_search;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);
        MenuItem item = menu.findItem(R.id.app_bar_search);

        SearchView myActionMenuItem = (SearchView) item.getActionView();
        // Expanding during menu creation opens the search field as soon as the toolbar is built,
        // and the maximum width lets it span the whole toolbar.
        item.expandActionView();
        myActionMenuItem.setMaxWidth(Integer.MAX_VALUE);
        myActionMenuItem.requestFocus();
        item.setOnActionExpandListener(new SearchCollapseListener(this, 0));
        myActionMenuItem.setQueryHint(getResources().getString(R.string.search1));
        // Each query submission or text change reaches InfoFetchCallback with code 2.
        myActionMenuItem.setOnQueryTextListener(new InfoFetchCallback(this, 2));

        return true;
    }
}
