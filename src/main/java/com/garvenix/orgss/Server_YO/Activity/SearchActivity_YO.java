/*
 * Search screen built on BaseActivity. It inherits the recyclerView and progress fields, and
 * supplies its layout through getLayoutResId. onCreate looks up views, reads the base URL and
 * referer from intent extras, and sizes a grid by screen width. onCreateOptionsMenu opens the
 * search field at once and wires the query and collapse listeners, both of which receive this
 * activity. showNoInternet replaces the loading state with an offline message.
 */
package com.garvenix.orgss.Server_YO.Activity;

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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;

import expand.SearchCollapseListener;

import java.util.ArrayList;

import fc.GridSpanHandler;

import dc.InfoFetchCallback;

import core.BaseActivity;

public class SearchActivity_YO extends BaseActivity {
    public ArrayList searchResults;
    public String query;
    public GridSpanHandler searchAdapter;
    public TextView messageText;
    public String referer;
    public GridLayoutManager gridLayoutManager;
    public String mainUrl;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up directly after super.onCreate. This relies on the layout from
        // getLayoutResId already being in place by then.
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_search);
        messageText = (TextView) findViewById(R.id.text_oprea);
        searchResults = new ArrayList();
        progressBar = (LottieAnimationView) findViewById(R.id.prog_search);
        paginationProgress = (ProgressBar) findViewById(R.id.prog_search_pagin);
        getSharedPreferences("star", 0);
        this.mainUrl = getIntent().getStringExtra("mainUrl");
        this.referer = getIntent().getStringExtra("referer_weyak");
        setSupportActionBar((Toolbar) findViewById(R.id.topAppBar));
        getSupportActionBar().setTitle("");
        // One grid column per 110dp of screen width.
        gridLayoutManager = new GridLayoutManager(this, w_2.c(((WindowManager) getSystemService("window")).getDefaultDisplay()).x / (int) TypedValue.applyDimension(1, 110.0f, getResources().getDisplayMetrics()));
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

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);
        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Expanding on inflation opens the search field immediately without a tap on the icon.
        searchItem.expandActionView();
        // An unbounded max width lets the SearchView fill the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.requestFocus();
        searchItem.setOnActionExpandListener(new SearchCollapseListener(this, 18));
        searchView.setQueryHint(getResources().getString(R.string.search1));
        // Typed queries go to InfoFetchCallback with this activity.
        searchView.setOnQueryTextListener(new InfoFetchCallback(this, 10));
        return true;
    }
}
