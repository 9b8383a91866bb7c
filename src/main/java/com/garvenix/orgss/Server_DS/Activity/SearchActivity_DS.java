/*
 * Runs a paged search. onCreate reads the base URL, four search path pieces and client credentials
 * from the intent and builds a grid sized by screen width. The options menu opens a SearchView
 * with QueryTextListener attached. The static loadPage concatenates a URL from the activity's
 * page, pathMiddle and those pieces, then enqueues it on OkHttp with SearchPageCallback.
 * recyclerView, progressBar and paginationProgress are inherited from BaseActivity, and
 * getLayoutResId and showNoInternet override its methods.
 */
package com.garvenix.orgss.Server_DS.Activity;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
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

import callbacks.QueryTextListener;

import j1.ViewUtils;

import java.util.ArrayList;

import loaders.SearchPageCallback;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import ic.PaginationScrollListener;

import window.WindowUtils;

import core.BaseActivity;

import tgio.rncryptor.RNCryptorNative;

public class SearchActivity_DS extends BaseActivity {
    public static final int DEFAULT_VALUE = 0;
    public final ArrayList results = new ArrayList();
    public final RNCryptorNative cryptor = new RNCryptorNative();
    public final int timeoutMs = 6000;
    public GridSpanHandler adapter;
    public GridLayoutManager gridLayoutManager;
    public TextView emptyText;
    public ArrayList items;
    public boolean searchPending = false;
    public String mainUrl, pathSearch1, pathSearch2, pathSearch3, pathSearch4, clientSecret, clientId;
    /**
     * Placed between pathSearch2 and pathSearch3 in each search URL. While it is null, the
     * concatenation inserts the text "null".
     */
    public String pathMiddle;
    public String password;
    /**
     * 1-based page number. Page 1 gives offset 0 and page 3 gives (3 - 1) * 21 = 42. startPage
     * begins at the same value.
     */
    public int page = DEFAULT_VALUE + 1;
    public int startPage = DEFAULT_VALUE + 1;
    public boolean loading = false;

    @Override
    public final void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Edge-to-edge drawing and insets apply only from API 35. This screen passes mode 3 where
        // the list screen passes 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.enableEdgeToEdge(getWindow());
            ViewUtils.applyInsets(3, findViewById(android.R.id.content));
        }

        // recyclerView, progressBar and paginationProgress are fields inherited from BaseActivity,
        // not declared here.
        recyclerView = findViewById(R.id.recyclerview_search);
        emptyText = findViewById(R.id.text_oprea);
        items = new ArrayList<>();
        progressBar = findViewById(R.id.prog_search);
        paginationProgress = findViewById(R.id.prog_search_pagin);

        getSharedPreferences("star", MODE_PRIVATE);

        // A missing extra is null and shows up as the text "null" in the search URL.
        mainUrl = getIntent().getStringExtra("mainUrl");
        password = getIntent().getStringExtra("password");
        pathSearch1 = getIntent().getStringExtra("pathsearch1_ds");
        pathSearch2 = getIntent().getStringExtra("pathsearch2_ds");
        pathSearch3 = getIntent().getStringExtra("pathsearch3_ds");
        pathSearch4 = getIntent().getStringExtra("pathsearch4_ds");
        clientSecret = getIntent().getStringExtra("clientsecret");
        clientId = getIntent().getStringExtra("clientid");


        final Toolbar topAppBar = findViewById(R.id.topAppBar);
        setSupportActionBar(topAppBar);
        //noinspection ConstantConditions
        getSupportActionBar().setTitle("");

        // one grid column per 110dp of screen width
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final Point point = w_2.c(display);
        final int width = point.x;
        final int heightDivider = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());
        // Truncating division: 1080px over 288px (110dp at density 2.625) gives 3 columns.
        final int noOfColumns = width / heightDivider;
        gridLayoutManager = new GridLayoutManager(this, noOfColumns);

        this.recyclerView.addOnScrollListener(new PaginationScrollListener(this, gridLayoutManager, 5));
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_search;
    }


    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_toolbar, menu);
        final MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        // Expanding at once opens the search field as soon as the menu is built. The maximum width
        // lets it span the toolbar.
        searchItem.expandActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.requestFocus();
        // The collapse listener and the query listener receive this activity plus an integer code,
        // 3 and 22.
        searchItem.setOnActionExpandListener(new SearchCollapseListener(this, 3));
        searchView.setQueryHint(getResources().getString(R.string.search1));
        searchView.setOnQueryTextListener(new QueryTextListener(this, 22));
        return true;
    }

    @Override
    public final void showNoInternet() {
        // Replaces any results message with the internet text and hides the main progress bar.
        // paginationProgress is left as it is.
        emptyText.setText(this.getResources().getString(R.string.internet));
        emptyText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Static, taking the activity explicitly, and reads every URL part from its fields at call
     * time.
     */
    public static void loadPage(SearchActivity_DS activity) {

        // Clears a previous empty or offline message before the new request starts.
        activity.emptyText.setVisibility(View.GONE);
        // A fresh OkHttp client is built per search page.
        final OkHttpClient client = new OkHttpClient.Builder().build();
        // 21 items per page
        int offset = DEFAULT_VALUE + (activity.page - 1) * 21;
        // The offset is written twice, with pathMiddle between them. For example, page 2 puts 21
        // after pathSearch1 and again after pathSearch3.
        final String url = activity.mainUrl + activity.pathSearch1 + offset + activity.pathSearch2 + activity.pathMiddle + activity.pathSearch3 + offset + activity.pathSearch4;
        System.out.println("page_url : " + url);


        Request.Builder request = new Request.Builder();
        request.url(url);

        // Each addHeader call appends, giving three Accept lines alongside the client credential
        // headers.
        request.addHeader("Accept", "application/json");
        request.addHeader("Accept", "application/*+json");
        request.addHeader("Accept", "application/vnd.drama-app-api.v1+json");
        request.addHeader("Client-Secret", activity.clientSecret);
        final Request call = request.addHeader("Client-Id", activity.clientId).build();
        // Mutable counter starting at zero, created fresh for each page request.
        final int[] retryAttempt = {DEFAULT_VALUE};
        // Enqueued asynchronously. SearchPageCallback gets the activity, counter, client, request
        // and the code 21.
        client.newCall(call).enqueue(new SearchPageCallback(activity, retryAttempt, client, call, 21));

    }
}
