/*
 * Shows a paginated grid of entries fetched from mainUrl, followed by the detailUrl extra and a
 * page query. onCreate binds views, sizes the grid so that 110dp cards fit across the screen
 * width, requests the first page through loadPage, and then attaches a PaginationScrollListener
 * that shares the same layout manager. The response callback and the scroll listener both receive
 * the activity itself, whose public fields hold the paging state such as pageNumber, loading and
 * reachedEnd.
 */
package com.garvenix.orgss.Server_PO.Activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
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

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;

import fc.GridSpanHandler;

import androidx.appcompat.app.AppCompatActivity;

import hb.ResponseCallback;

import ic.PaginationScrollListener;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class List_Activity_PO extends AppCompatActivity {
    public ProgressBar progressBar;
    public LottieAnimationView progressAnim;
    public LinearLayout checkLayout;
    public ImageView retryImage;
    public Button retryButton;
    public TextView retryText;
    public final ArrayList items = new ArrayList<>();
    public final ArrayList seenItems = new ArrayList<>();
    public RecyclerView recyclerView;
    /**
     * loadPage builds its URL from pageNumber, not from this field.
     */
    public int page = 1;
    public boolean loading = false;
    public GridSpanHandler adapter;
    public GridLayoutManager layoutManager;
    public TextView titleTxt;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        titleTxt = findViewById(R.id.text_name_cat);
        String title = getIntent().getStringExtra("title");
        titleTxt.setText(title);
        // mainUrl is the prefix that loadPage places before the detailUrl extra.
        mainUrl = getIntent().getStringExtra("mainUrl");
        Toolbar toolbarCat = findViewById(R.id.toolbar_cat);
        setSupportActionBar(toolbarCat);
        getSupportActionBar().setTitle(null);
        progressBar = findViewById(R.id.progressBar);
        progressAnim = findViewById(R.id.progressBar2);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        retryImage = findViewById(R.id.retry_image_list);
        retryButton = findViewById(R.id.retry_button_list);
        retryText = findViewById(R.id.retry_text_list);
        checkLayout = findViewById(R.id.linear_check_list);
        checkLayout.setVisibility(View.GONE);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = w_2.c(display).x;
        float cardWidthDp = 110;
        float cardWidthPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                cardWidthDp,
                getResources().getDisplayMetrics());
        // The span count is the screen width in pixels divided by a 110dp card, rounded down. At
        // 1080 px wide and density 2.625, 110dp is 288.75 px, which is cast to 288, and 1080 / 288
        // gives 3 columns.
        int spanCount = width / (int) cardWidthPx;
        layoutManager = new GridLayoutManager(this, spanCount);
        // The first page is requested before the scroll listener is attached and before the
        // connectivity check below.
        loadPage();
        recyclerView.addOnScrollListener(new PaginationScrollListener(this, layoutManager, 23));
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();

            if (!isConnected) {
                // Only the layout is replaced; the request already started by loadPage is not
                // cancelled.
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public void back_cat(View view) {
        finish();
    }

    public void back_info(View view) {
        finish();
    }

    public final int timeout = 60000;

    /**
     * Builds a fresh OkHttpClient for each call and requests mainUrl + detailUrl + "?page=" +
     * pageNumber. With detailUrl "/list" and pageNumber 2, the path ends in "/list?page=2".
     * Because "?page=" is appended, a detailUrl that already has a query string would end up with
     * two question marks.
     */
    public final void loadPage() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient client = builder.build();
        String detailUrl = getIntent().getStringExtra("detailUrl");
        String url = detailUrl + "?page=" + pageNumber;
        Request.Builder request = new Request.Builder().url(mainUrl + url);
        Request requestBuilder = request.build();
        // A single-element array lets the callback update the attempt count in place; it starts at
        // 0.
        final int[] attemptCount = {0};
        client.newCall(requestBuilder)
                .enqueue(new ResponseCallback(this, attemptCount, client, requestBuilder, 14));
    }

    /**
     * Paging state starts at page 1, with the end not yet reached.
     */
    public boolean reachedEnd = false;
    public int pageNumber = 1;
    public String mainUrl;
}
