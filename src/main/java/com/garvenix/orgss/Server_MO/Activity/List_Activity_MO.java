/*
 * Reads a title, a server base URL, a path and three header name/value pairs from the launching
 * Intent, then fetches one page of results with OkHttp. onCreate looks up the views, sizes a grid
 * from the screen width and calls loadList before it checks connectivity. loadList joins baseUrl,
 * the detailUrl extra and detailPage into a URL and enqueues the request with a ResponseCallback.
 * The activity is passed to that callback and to a PaginationScrollListener, and its fields are
 * public, so paging state such as detailPage, loading and endReached lives on this instance.
 */
package com.garvenix.orgss.Server_MO.Activity;

import android.content.Context;
import android.graphics.Point;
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

public class List_Activity_MO extends AppCompatActivity {

    public RecyclerView recyclerView;
    /**
     * Filled once in onCreate from Intent extras. loadList sends the three key/value pairs as
     * request headers, so onCreate has to run before any load.
     */
    public String baseUrl, aiKey, aiValue, xbKey, xbValue, xtKey, xtValue;
    public ProgressBar paginationProgress;
    public LottieAnimationView progressBar;
    public TextView titleView, retryText;
    public ImageView retryImage;
    public Button retryButton;
    public LinearLayout checkLayout;
    public GridSpanHandler adapter;

    public final ArrayList itemList = new ArrayList<>();
    public final ArrayList selectedItems = new ArrayList<>();
    public int pageNumber = 1;
    public boolean loading = false;
    public final int itemsPerRow = 600;
    public GridLayoutManager gridManager;

    public boolean endReached = false;
    /**
     * Page index appended to the path extra. It starts at 0, so the first request is for page 0,
     * while pageNumber separately starts at 1.
     */
    public int detailPage = 0;

    /**
     * The single View parameter matches the signature Android requires for click handlers named in
     * a layout's onClick attribute.
     */
    public void back_cat(View view) {
        finish();
    }
    public void back_info(View view) {
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);


        titleView = findViewById(R.id.text_name_cat);

        String title = getIntent().getStringExtra("title");
        titleView.setText(title);

        baseUrl = getIntent().getStringExtra("mainUrl");
        aiKey = getIntent().getStringExtra("ai");
        aiValue = getIntent().getStringExtra("Value_Ai");
        xbKey = getIntent().getStringExtra("x_b");
        xbValue = getIntent().getStringExtra("Value_Xb");
        xtKey = getIntent().getStringExtra("x_t");
        xtValue = getIntent().getStringExtra("Value_Xt");

        Toolbar toolbar_cat = (Toolbar) findViewById(R.id.toolbar_cat);
        setSupportActionBar(toolbar_cat);

        // Clears the default action bar title; the title extra is shown in titleView instead.
        getSupportActionBar().setTitle(null);

        paginationProgress = findViewById(R.id.progressBar);
        progressBar = findViewById(R.id.progressBar2);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        retryImage = findViewById(R.id.retry_image_list);
        retryButton = findViewById(R.id.retry_button_list);
        retryText = findViewById(R.id.retry_text_list);

        checkLayout = findViewById(R.id.linear_check_list);
        // The retry panel starts hidden.
        checkLayout.setVisibility(View.GONE);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = w_2.c(display);
        int width = size.x;

        float itemDp = 110;
        float itemPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemDp,
                getResources().getDisplayMetrics());
        int imageWidth = (int) itemPx;
        // Worked example: 110dp at density 3.0 is 330px, so a 1080px-wide screen gives 1080 / 330
        // = 3 columns, and integer division drops the remaining 90px.
        int columns = width / imageWidth;

        gridManager = new GridLayoutManager(this, columns);

        // The request is enqueued before the connectivity check below, so it starts even when the
        // device is offline.
        loadList();

        recyclerView.addOnScrollListener(new PaginationScrollListener(this, gridManager, 16));


        try {

            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no active network, so null counts as
            // offline.
            boolean isNetworkAvailable = networkInfo != null && networkInfo.isConnected();

            if (!isNetworkAvailable) {
                // Swapping the layout takes the views found above off the screen, but the fields
                // still refer to them.
                setContentView(R.layout.no_internet);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    public final void loadList()
     {

        // Each call builds its own client.
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient httpClient = builder.build();

        String detailUrl = getIntent().getStringExtra("detailUrl");

        // String concatenation appends the number: with detailPage 3, "3" is added to the end of
        // the path extra, and baseUrl is then put in front.
        detailUrl += detailPage;

        String modifiedUrl = this.baseUrl + detailUrl;
        Request.Builder request = new Request.Builder();

        request.addHeader(this.aiKey, this.aiValue);
        request.addHeader(this.xbKey, this.xbValue);
        request.addHeader(this.xtKey, this.xtValue);
        request.url(modifiedUrl);

        Request requestBuilder = request.build();
        // A one-element array lets ResponseCallback change the count it was given. The count
        // starts at 0 for every load, and 5 is passed as the last constructor argument.
        int[] retryCount = {0};
        httpClient.newCall(requestBuilder).enqueue(new ResponseCallback(
            this, retryCount, httpClient, requestBuilder, 5));

    }




}
