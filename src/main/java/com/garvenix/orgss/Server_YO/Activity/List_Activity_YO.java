/*
 * Shows a grid of titles for one category. onCreate reads the title, base URL, cartoon code and
 * referer from intent extras, sizes the grid by screen width, and then starts one of two loaders.
 * The loaders build the same request from mainUrl plus the "detailUrl" extra. They differ only in
 * the numeric argument they pass to ResponseCallback. That callback receives the activity, a page
 * counter, the client and the request.
 */
package com.garvenix.orgss.Server_YO.Activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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


import java.util.ArrayList;

import fc.GridSpanHandler;

import okhttp3.OkHttpClient;
import okhttp3.Request;


public class List_Activity_YO extends AppCompatActivity {
    public RecyclerView recyclerView;
    public GridSpanHandler listAdapter;
    /**
     * The final reference stays fixed for whoever fills it.
     */
    public final ArrayList originalTvData = new ArrayList<>();
    public GridLayoutManager gridLayoutManager;
    public String title, mainUrl, referer, cartoonCode;
    public ProgressBar progressBar;
    public LottieAnimationView progressAnimation;
    public TextView titleText, retryText;
    public Button retryButton;
    public LinearLayout checkLayout;
    public ImageView retryImage;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        titleText = findViewById(R.id.text_name_cat);
        title = getIntent().getStringExtra("title");
        titleText.setText(title);
        mainUrl = getIntent().getStringExtra("mainUrl");
        cartoonCode = getIntent().getStringExtra("code_cartoon");
        referer = getIntent().getStringExtra("referer_weyak");
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_cat));
        getSupportActionBar().setTitle(null);
        progressBar = findViewById(R.id.progressBar);
        progressAnimation = findViewById(R.id.progressBar2);
        recyclerView = findViewById(R.id.recyclerView);
        // The RecyclerView is told its size does not depend on adapter contents, so item changes
        // skip a full relayout.
        recyclerView.setHasFixedSize(true);
        retryImage = findViewById(R.id.retry_image_list);
        retryButton = findViewById(R.id.retry_button_list);
        retryText = findViewById(R.id.retry_text_list);
        checkLayout = findViewById(R.id.linear_check_list);
        checkLayout.setVisibility(View.GONE);
        // One grid column per 110dp of screen width.
        int width = w_2.c(((WindowManager) getSystemService("window")).getDefaultDisplay()).x;
        // Unit 1 is COMPLEX_UNIT_DIP, so the divisor is 110dp in pixels. For example, a
        // 1080px-wide screen at density 3 gives 1080 / 330 = 3 columns after integer division. A
        // width under 110dp gives 0, and GridLayoutManager throws for a span count below 1.
        int columns = width / ((int) TypedValue.applyDimension(1, 110.0f, getResources().getDisplayMetrics()));
        gridLayoutManager = new GridLayoutManager(this, columns);
        // title must be non-null here. A missing "title" extra makes contains throw.
        if (title.contains("الكرتون")) {
            loadCartoonList();
        } else {
            loadList();
        }
        // Falls back to the offline layout when no network is active.
        try {
            // The connectivity check runs after the request has been sent, so it only swaps the
            // layout.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadList() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient client = builder.build();
        String path = getIntent().getStringExtra("detailUrl");
        // Concatenation with "" turns a null mainUrl or path into the text "null" rather than
        // throwing.
        Request.Builder req = new Request.Builder().url(("" + mainUrl + path));
        // OkHttp rejects a null header value, so the "referer_weyak" extra must be present.
        req.addHeader("Referer", referer);
        Request rb = req.addHeader("Origin", referer).build();
        // A one-element array is a mutable holder that starts at 0, so the callback can change the
        // count.
        final int[] page = {0};
        client.newCall(rb).enqueue(
                new ResponseCallback(this, page, client, rb, 27)
        );
    }

    public final void loadCartoonList() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient client = builder.build();
        String path = getIntent().getStringExtra("detailUrl");
        Request.Builder req = new Request.Builder().url(("" + mainUrl + path));
        req.addHeader("Referer", referer);
        Request rb = req.addHeader("Origin", referer).build();
        final int[] page = {0};
        // This call matches loadList except for the integer passed to the callback.
        client.newCall(rb).enqueue(
                new ResponseCallback(this, page, client, rb, 1)
        );
    }

    /**
     * back_cat and back_info both finish the activity. This gives layouts two onClick names that
     * do the same thing.
     */
    public void back_cat(View view) {
        finish();
    }

    public void back_info(View view) {
        finish();
    }
}
