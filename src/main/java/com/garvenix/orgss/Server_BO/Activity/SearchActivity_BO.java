/*
 * Search screen built on BaseActivity. onCreate looks up the results grid, status text and
 * progress views, reads the endpoint and key extras from the intent, and sizes a grid layout
 * manager from the x value of w_2.c. The toolbar menu opens straight into an expanded SearchView.
 * Its query text goes to QueryTextHandler and its collapse events go to SearchCollapseListener.
 */
package com.garvenix.orgss.Server_BO.Activity;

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

import expand.SearchCollapseListener;

import fc.GridSpanHandler;

import handlers.QueryTextHandler;

import java.util.ArrayList;

import core.BaseActivity;

public class SearchActivity_BO extends BaseActivity {


    public TextView operationText;
    public GridLayoutManager gridLayoutManager;
    public GridSpanHandler gridSpanHandler;
    public ArrayList results;
    public String searchQuery;
    public String mainUrl ;
    public String appKey;
    public String appId;



    /**
     * Supplies the layout resource to BaseActivity. The ids looked up in onCreate belong to
     * activity_search.
     */
    @Override
    public final int getLayoutResId() {
        return R.layout.activity_search;
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recyclerView, progressBar and paginationProgress are not declared in this class, so they
        // come from BaseActivity.
        recyclerView = findViewById(R.id.recyclerview_search);
        operationText = findViewById(R.id.text_oprea);
        results = new ArrayList<>();
        progressBar = findViewById(R.id.prog_search);
        paginationProgress = findViewById(R.id.prog_search_pagin);

        SharedPreferences settings = getSharedPreferences("star", 0);

        mainUrl = getIntent().getStringExtra("mainUrl");
        appKey = getIntent().getStringExtra("appkey_bo");
        appId = getIntent().getStringExtra("appid_bo");


        Toolbar toolbar = findViewById(R.id.topAppBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = w_2.c(display);
        float dpWidth = 110;
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpWidth, getResources().getDisplayMetrics());
        // Same column count as the list screen: the width is divided by the 110dp item width in
        // whole pixels, and any remainder is dropped.
        int columns = (size.x / (int) px);
        gridLayoutManager = new GridLayoutManager(this, columns);



    }

    @Override
    public final void showNoInternet() {
        operationText.setText(getResources().getString(R.string.internet));
        operationText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }



    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);
        MenuItem item = menu.findItem(R.id.app_bar_search);
        SearchView searchView = (SearchView) item.getActionView();
        // The item is expanded before the expand listener is attached, so this first expansion is
        // not reported to SearchCollapseListener. The search field then opens at full toolbar
        // width with focus.
        item.expandActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.requestFocus();
        item.setOnActionExpandListener(new SearchCollapseListener(this, 1));

        searchView.setQueryHint(getResources().getString(R.string.search1));
        searchView.setOnQueryTextListener(new QueryTextHandler(this, 15));
        // Returning true lets the inflated menu be shown.
        return true;
    }

}
