/*
 * Search screen whose layout id comes from getLayoutResId, which overrides BaseActivity. onCreate
 * binds the result views, including recyclerView, progressBar and paginationProgress, which are
 * inherited fields. It also reads the intent extras and sets up a width-based grid with a
 * pagination scroll listener. onCreateOptionsMenu opens the search box at once and registers
 * InfoFetchCallback for query text. loadResults builds the search URL from mainUrl, the
 * "detailUrl" extra, detailSuffix and pageIndex, and sends it asynchronously with OkHttp to
 * ResponseCallback.
 */
package com.garvenix.orgss.Server_FO.Activity;

import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import okhttp3.Request;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import dc.InfoFetchCallback;

import expand.SearchCollapseListener;

import fc.GridSpanHandler;

import ic.PaginationScrollListener;

import j1.ViewUtils;

import java.util.ArrayList;

import hb.ResponseCallback;

import okhttp3.OkHttpClient;

import o7.WindowUtils;

import core.BaseActivity;

public class SearchActivity_FO extends BaseActivity {

    public String mainUrl;
    public String detailSuffix;
    public final ArrayList resultItems = new ArrayList();
    public int page = 1;
    public boolean loading = false;
    public final int maxWidth = 600;
    public GridSpanHandler searchAdapter;
    public GridLayoutManager gridManager;
    public ArrayList searchItems;
    public TextView statusText;

    public String dataUrl;
    public String dataImageUrl;
    public String dataTitle;
    public String sizeImage;
    public static final int defaultValue = 0;

    /**
     * Supplies the layout for this screen; onCreate here makes no setContentView call of its own.
     */
    @Override
    public final int getLayoutResId() {
        return com.garvenix.orgss.R.layout.activity_search;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.enableEdgeToEdge(   getWindow());
            ViewUtils.applyInsets(13, this.findViewById((android.R.id.content)));
        }

        this.recyclerView = (RecyclerView)this.findViewById(com.garvenix.orgss.R.id.recyclerview_search);
        this.statusText = (TextView)this.findViewById(com.garvenix.orgss.R.id.text_oprea);
        this.searchItems = new ArrayList();
        this.progressBar = (LottieAnimationView)this.findViewById(com.garvenix.orgss.R.id.prog_search);
        this.paginationProgress = (ProgressBar)this.findViewById(com.garvenix.orgss.R.id.prog_search_pagin);
        this.getSharedPreferences("star", 0);
        this.mainUrl = this.getIntent().getStringExtra("mainUrl");
        this.dataUrl = this.getIntent().getStringExtra("data_fo");
        this.dataImageUrl = this.getIntent().getStringExtra("dataImg_fo");
        this.dataTitle = this.getIntent().getStringExtra("dataTitle_fo");
        this.sizeImage = this.getIntent().getStringExtra("size_img");

        Toolbar toolbar = (Toolbar)this.findViewById(com.garvenix.orgss.R.id.topAppBar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setTitle("");

        // One grid column per 110dp of screen width
        int spanCount = com.google.android.material.datepicker.w_2.c(((WindowManager)this.getSystemService("window"))
                .getDefaultDisplay()).x / (int)TypedValue.applyDimension(1, 110.0F, this.getResources().getDisplayMetrics());
        // Uses the same sizing as the list screen: a 1080 px display at density 2.625 is divided
        // by 288 px, which gives 3 columns.
        this.gridManager = new GridLayoutManager(this, spanCount);
        this.recyclerView.addOnScrollListener(new PaginationScrollListener(this,this.gridManager,9));
    }

    /**
     * Replaces the loading animation with the internet message string.
     */
    @Override
    public final void showNoInternet()
    {
        this.statusText.setText(this.getResources().getString(com.garvenix.orgss.R.string.internet));
        this.statusText.setVisibility(0);
        this.progressBar.setVisibility(8);
    }

    /**
     * hasMore starts false, and pageIndex starts at 1 and is put into every URL that loadResults
     * builds.
     */
    public boolean hasMore;
    public int pageIndex;

    /**
     * Runs after the field initializers, which have already set page to 1 and loading to false.
     */
    public SearchActivity_FO() {
        this.hasMore = false;
        this.pageIndex = 1;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(com.garvenix.orgss.R.menu.menu_toolbar, menu);
        MenuItem searchItem = menu.findItem(com.garvenix.orgss.R.id.app_bar_search);
        SearchView searchView = (SearchView)searchItem.getActionView();
        // Expanding the item at creation opens the search box without a tap, and the maximum width
        // lets it fill the toolbar.
        searchItem.expandActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.requestFocus();
        // The listener, created with 5, receives expand and collapse events for the search item.
        searchItem.setOnActionExpandListener(new SearchCollapseListener(this,5));
        String hint = this.getResources().getString(com.garvenix.orgss.R.string.search1);
        searchView.setQueryHint(hint);
        // Query text events go to InfoFetchCallback, which is created with code 17.
        searchView.setOnQueryTextListener(new InfoFetchCallback(this,17));
        // Returning true makes the inflated menu show.
        return true;
    }

    /**
     * Static and given the activity explicitly; it hides the status message before the request
     * starts.
     */
    public static void loadResults(SearchActivity_FO activity)
    {
        activity.statusText.setVisibility(8);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient client = builder.build();
        String detailUrl = activity.getIntent().getStringExtra("detailUrl");
        // mainUrl, detailUrl and detailSuffix are joined with no separators, and the page number
        // follows an "&", so with pageIndex 3 the URL ends "&page=3".
        Request.Builder request = new Request.Builder().url(activity.mainUrl + detailUrl + activity.detailSuffix + "&page=" + activity.pageIndex);
        Request call = request.build();
        int[] attempts = new int[]{0};
        // The final 27 is passed through to ResponseCallback, together with the shared attempts
        // counter that starts at 0.
        client.newCall(call).enqueue(new ResponseCallback(activity, attempts, client, call, 27));
    }
}
