/*
 * Shows a grid of titles for one category. onCreate sets the toolbar text from the intent,
 * computes how many 110dp columns fit the screen, starts loadCategory and attaches a
 * PaginationScrollListener to the recycler view. loadCategory builds the page URL from the intent
 * and sends it asynchronously with OkHttp, handing the response to a ResponseCallback together
 * with the client, the request and a one-element counter. With no connected network, the
 * no-internet layout replaces the screen.
 */
package com.garvenix.orgss.Server_ZO.Activity;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hb.ResponseCallback;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;

import androidx.appcompat.app.AppCompatActivity;

import j1.ViewUtils;

import java.util.ArrayList;

import fc.GridSpanHandler;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import o7.WindowUtils;

import ic.PaginationScrollListener;

public class List_Activity_ZO extends AppCompatActivity {

    public boolean isLoading = false;
    public String mainUrl;
    public ImageView retryImage;
    public Button retryButton;
    public TextView  retryText,categoryName;
    public ProgressBar progressBar;
    public RecyclerView recyclerView;
    public LinearLayout checkLayout;
    public final int maxWidth = 600;
    public LottieAnimationView progressAnimation;
    public GridLayoutManager gridLayoutManager;

    public final ArrayList itemList = new ArrayList<>();
    public final ArrayList loadedItems = new ArrayList<>();
    public GridSpanHandler adapter;

    public void back_info(View view) {
        finish();
    }
    public void back_cat(View view) {
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        if (Build.VERSION.SDK_INT >= 35) {
            WindowUtils.enableEdgeToEdge(getWindow());
            ViewUtils.applyInsets(28, findViewById(android.R.id.content));
        }
        categoryName = findViewById(R.id.text_name_cat);

        String title = getIntent().getStringExtra("title");
        categoryName.setText(title);
        this.mainUrl = getIntent().getStringExtra("mainUrl");
        Toolbar toolbar = findViewById(R.id.toolbar_cat);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        progressBar = findViewById(R.id.progressBar);
        progressAnimation = findViewById(R.id.progressBar2);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        retryImage = findViewById(R.id.retry_image_list);
        retryButton = findViewById(R.id.retry_button_list);
        retryText = findViewById(R.id.retry_text_list);
        checkLayout = findViewById(R.id.linear_check_list);
        checkLayout.setVisibility(View.GONE);
        // Unit 1 is dp, so i is 110dp in pixels and the column count is screen width divided by it
        // with integer division: at 1080px wide and density 2.625, i is 288 and 1080/288 gives 3
        // columns. GridLayoutManager needs at least 1 column, so the screen must be at least 110dp
        // wide.
        int i = (int) TypedValue.applyDimension(1, 110.0f, getResources().getDisplayMetrics());
        int width = w_2.c(((WindowManager)
                getSystemService(WINDOW_SERVICE)).getDefaultDisplay()).x;
        gridLayoutManager = new GridLayoutManager(this, width / i);
        // loadCategory only enqueues the request and returns, so onCreate carries on without
        // waiting for the network.
        loadCategory();

        recyclerView.addOnScrollListener(new PaginationScrollListener(this, gridLayoutManager, 7));
        try {
                NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo();
                boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
                if (!isConnected) {
                    setContentView(R.layout.no_internet);
                }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * startPage is the page number loadCategory appends to the URL, starting at 1; currentPage,
     * hasMorePages and isLoading hold paging state next to it.
     */
    public int currentPage = 1;
    public int startPage = 1;
    public boolean hasMorePages = false;

    public final void loadCategory() {

        // A new OkHttpClient is built on every call, and that same instance is handed to the
        // callback.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient client = builder.build();
        String detailUrl = getIntent().getStringExtra("detailUrl");
            // The URL is mainUrl, then the detailUrl extra, then the page number as text, so with
            // startPage 1 it ends in the extra followed by 1; a null extra would be joined as the
            // text null.
            String categoryUrl = detailUrl + startPage;
        // Every category request carries a desktop browser User-Agent header.
        Request.Builder request = new Request.Builder().url(this.mainUrl + categoryUrl).addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/135.0.0.0 Safari/537.36");

        Request requestBuilder = request.build();
        // A one-element array gives the callback an int it can change, starting at 0, which a
        // plain local int could not offer.
        int[] pageVisited = {0};
        // enqueue delivers the response on an OkHttp worker thread, not the main thread, so any
        // view work in the callback has to be moved back onto the UI thread.
        client.newCall(requestBuilder).enqueue(new ResponseCallback(this, pageVisited, client, requestBuilder, 3));



    }

}
