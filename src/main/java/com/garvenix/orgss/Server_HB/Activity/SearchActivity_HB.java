/*
 * Provides a search screen on top of BaseActivity, which holds the recyclerView, progressBar and
 * paginationProgress fields assigned here. onCreate binds the views, reads the flex item and base
 * URL from the intent, and builds a width-based grid manager. When the options menu is created,
 * the search item is expanded right away. Query text goes to an InfoFetchCallback (code 3), and
 * collapsing goes to a SearchCollapseListener (code 7).
 */
package com.garvenix.orgss.Server_HB.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;

import dc.InfoFetchCallback;

import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;

import expand.SearchCollapseListener;

import fc.GridSpanHandler;

import java.util.ArrayList;

import core.BaseActivity;

public class SearchActivity_HB extends BaseActivity{
    public TextView statusText;
    public ArrayList results;
    public GridLayoutManager gridManager;
    public GridSpanHandler adapter;
    public String flexItem;
    public String mainUrl;
    public String searchQuery;



    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The findViewById calls below rely on the layout reported by getLayoutResId, because this
        // class never sets its content view itself.
        super.onCreate(savedInstanceState);

        recyclerView = findViewById(R.id.recyclerview_search);
        statusText = findViewById(R.id.text_oprea);
        results = new ArrayList<>();
        progressBar = findViewById(R.id.prog_search);
        paginationProgress = findViewById(R.id.prog_search_pagin);

        final String PREF_NAME = "star";
        getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        Intent intent = getIntent();
        flexItem = intent.getStringExtra("flex_item");
        mainUrl = intent.getStringExtra("mainUrl");
        // Toolbar setup
        Toolbar toolbar = findViewById(R.id.topAppBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        // Initialize Screen and Layout
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int deviceWidth = w_2.c(wm.getDefaultDisplay()).x;
        int spanWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, displayMetrics);
        // Uses the same sizing as the list screen: 110dp columns, with the count rounded down by
        // integer division.
        int spanCount = deviceWidth / spanWidthPx;

        gridManager = new GridLayoutManager(this, spanCount);

    }



    @Override
    public final void showNoInternet() {
        // Shows the no-internet message and hides the main progress bar; the pagination progress
        // bar is left as it is.
        statusText.setText(getResources().getString(R.string.internet));
        statusText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_search;
    }

    @Override

    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);

        MenuItem searchMenu = menu.findItem(R.id.app_bar_search);
        SearchView searchView = (SearchView) searchMenu.getActionView();
        // The item is expanded before the expand listener is attached, so this first expansion is
        // not reported to SearchCollapseListener.
        searchMenu.expandActionView();
        // Integer.MAX_VALUE lifts the SearchView's default width cap, so the field can span the
        // toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.requestFocus();

        searchMenu.setOnActionExpandListener(new SearchCollapseListener(this, 7));

        searchView.setQueryHint(getResources().getString(R.string.search1));

        searchView.setOnQueryTextListener(new InfoFetchCallback(this, 3));

        // Returning true lets the menu be shown.
        return true;
    }
}
