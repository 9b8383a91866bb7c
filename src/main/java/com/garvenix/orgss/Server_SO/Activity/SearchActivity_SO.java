/*
 * Sets up a search screen on top of BaseActivity. onCreate finds the result views, reads the
 * mainUrl, codePath and filter extras, and sizes a GridLayoutManager. onCreateOptionsMenu opens
 * the search field at once and sends query text to InfoFetchCallback. getLayoutResId supplies the
 * layout, and showNoInternet replaces the loading progress with a message.
 */
package com.garvenix.orgss.Server_SO.Activity;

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
import androidx.recyclerview.widget.GridLayoutManager;

import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;

import fc.GridSpanHandler;

import core.BaseActivity;

import j1.ViewUtils;

import java.util.ArrayList;

import expand.SearchCollapseListener;

import dc.InfoFetchCallback;

import window.WindowUtils;

public class SearchActivity_SO extends BaseActivity {

    public String mainUrl ,codePath,genre,nameRemove;
    /**
     * Created empty in onCreate and null before that.
     */
    public ArrayList items;
    public GridLayoutManager gridLayoutManager;
    public GridSpanHandler adapter;
    public TextView messageText;
    

    public String searchText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This class never calls setContentView, so the findViewById calls below depend on
        // super.onCreate having already set the content view; getLayoutResId supplies
        // activity_search.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // انسيابي تام + Inset للنظامين
            WindowUtils.configureWindow(getWindow());
            ViewUtils
                    .applyInsets(19, findViewById(android.R.id.content));
        }

        // recyclerView, progressBar and paginationProgress are inherited from BaseActivity.
        recyclerView = findViewById(R.id.recyclerview_search);
        messageText = findViewById(R.id.text_oprea);
        items = new ArrayList<>();
        progressBar = findViewById(R.id.prog_search);

        paginationProgress = findViewById(R.id.prog_search_pagin);


        getSharedPreferences("star", MODE_PRIVATE);

        mainUrl = getIntent().getStringExtra("mainUrl");
        codePath = getIntent().getStringExtra("codePath");
        genre = getIntent().getStringExtra("genreSo");
        nameRemove = getIntent().getStringExtra("name_remove_so");
        Toolbar toolbar = findViewById(R.id.topAppBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = w_2.c(display);

        // Uses the same column rule as the category list: the x value divided by 110dp in pixels,
        // rounded down.
        int width = (size.x) / (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, this.getResources().getDisplayMetrics());

        gridLayoutManager = new GridLayoutManager(this, width);
    }

    @Override
    public final void showNoInternet() {
        messageText.setText(getResources().getString(R.string.internet));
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
        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        // Expanding the item at creation opens the SearchView at once; expand and collapse events
        // go to SearchCollapseListener with 16.
        searchItem.expandActionView();
        // Integer.MAX_VALUE lets the field use the full toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.requestFocus();
        searchItem.setOnActionExpandListener(new SearchCollapseListener(this,16));
        searchView.setQueryHint(getResources().getString(R.string.search1));
        // Query submissions and text changes go to InfoFetchCallback with 25.
        searchView.setOnQueryTextListener(new InfoFetchCallback(this,25));

        // Returning true makes the menu show.
        return true;
    }

}
