package com.garvenix.orgss.Server_PM.Activity;

import fc.GridSpanHandler;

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
import androidx.recyclerview.widget.GridLayoutManager;

import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;

import core.BaseActivity;

import expand.SearchCollapseListener;

import java.util.ArrayList;

import dc.InfoFetchCallback;

import j1.ViewUtils;

import o7.WindowUtils;

/**
 * Search screen built on BaseActivity, with getLayoutResId reporting activity_search as its
 * layout. onCreate binds the list and progress views, reads the base URL and proxy settings from
 * the intent, and builds a grid layout manager sized to the screen. onCreateOptionsMenu opens the
 * search field at once and routes query events to InfoFetchCallback and collapse events to
 * SearchCollapseListener. showNoInternet replaces the progress bar with a status message.
 */
public class SearchActivity_PM extends BaseActivity {
    public TextView statusText;
    public String searchText;
    public String mainUrl;
    public String ip;
    public String port;
    public String username;
    public String password;

    public static final int SORT_NONE = 0;


    public ArrayList results;
    public GridLayoutManager layoutManager;

    public GridSpanHandler searchAdapter;

    public static String removeImageSize(String imageUrl) {
       
        String cleanedUrl = null;
       try {
           // Drops the -<width>x<height> size part, keeping the dot before the extension
           String regex = "-(\\d+)x(\\d+)(?:-\\d+)?\\."; // Capture 1: Width, Capture 2: Height
           // For example, cover-200x300.png becomes cover.png, and cover-200x300-1.png also
           // becomes cover.png. A null imageUrl throws inside the try, so null is returned.
           cleanedUrl = imageUrl.replaceAll(regex, ".");
           // Print the modified URL
           System.out.println("Modified URL: " + cleanedUrl);
       } catch (Exception e) {
           System.err.println("An error occurred: " + e.getMessage());
       }


        return cleanedUrl; // Return null if any error occurs
    }


    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Edge-to-edge drawing and insets apply only on API 35 and above.
        if (android.os.Build.VERSION.SDK_INT >= 35) {

            WindowUtils.enableEdgeToEdge(getWindow());
            ViewUtils.applyInsets(4, findViewById(android.R.id.content));
        }

        // recyclerView, progressBar and paginationProgress are not declared in this class; they
        // are inherited from BaseActivity.
        recyclerView = findViewById(R.id.recyclerview_search);
        statusText = findViewById(R.id.text_oprea);
        // results starts as a new empty list on each creation.
        results = new ArrayList<>();

        progressBar = findViewById(R.id.prog_search);
        paginationProgress = findViewById(R.id.prog_search_pagin);
        getSharedPreferences("star", MODE_PRIVATE);


        mainUrl = getIntent().getStringExtra("mainUrl");
        ip = getIntent().getStringExtra("ip");
        port = getIntent().getStringExtra("port");
        username = getIntent().getStringExtra("username");

        password = getIntent().getStringExtra("password");



        Toolbar toolbar = findViewById(R.id.topAppBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        // one grid column per 110dp of screen width
        WindowManager windowManager = (WindowManager) getSystemService(
                Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = w_2.c(display);
        int originalWidth = point.x;
        // This uses the same sizing as the category grid: the width in pixels divided by the pixel
        // size of 110dp, rounded down.
        int itemWidth = originalWidth / (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110.0F,
                getResources().getDisplayMetrics());

        layoutManager = new GridLayoutManager(this, itemWidth);


    }

    @Override
    public final void showNoInternet() {
        // Shows the no-internet text in statusText and hides the main progress bar;
        // paginationProgress is left as it is.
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

        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        SearchView searchWidget = (SearchView) searchItem.getActionView();

        // Expanding the item right away opens the search field as soon as the menu is built, and
        // requestFocus then places the cursor in it.
        searchItem.expandActionView();

        // Integer.MAX_VALUE lifts the default width cap so the field can span the toolbar.
        searchWidget.setMaxWidth(Integer.MAX_VALUE);
        searchWidget.requestFocus();

        searchItem.setOnActionExpandListener(new SearchCollapseListener(this, 11));

        searchWidget.setQueryHint(getResources().getString(R.string.search1));

        // Both submitted queries and text changes go to InfoFetchCallback bound to this activity.
        searchWidget.setOnQueryTextListener(new InfoFetchCallback(this, 11));

        // Returning true makes the menu display.
        return true;
    }


}
