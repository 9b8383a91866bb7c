/*
 * Shows a grid for one category. It sets the heading from the "title" extra and sizes a
 * GridLayoutManager so one column fits each 110dp of screen width. It then requests murl joined to
 * the "detailUrl" extra with OkHttp and hands the response to ResultListener with code 11. Neither
 * items nor adapter is filled by the code in this class. The connectivity check runs after the
 * request is queued, so going offline swaps the layout while the call stays pending.
 */
package com.garvenix.orgss.Server_BN.Activity;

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

import hb.ResultListener;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class List_Activity_BN extends AppCompatActivity {
    /**
     * A raw ArrayList that nothing in this class adds to.
     */
    public final ArrayList items = new ArrayList<>();

    public String murl;
    public RecyclerView recyclerView;
    public TextView txt;
    public ProgressBar progressBar;
    public GridLayoutManager manager;
    public GridSpanHandler adapter;
    public LottieAnimationView progressAnimationView;

    public LinearLayout ch_home;

    public Button retryButton;
    public TextView retryText;
    public ImageView retryImage;
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        txt = findViewById(R.id.text_name_cat);
        String title = getIntent().getStringExtra("title");
        txt.setText(title);
        murl = getIntent().getStringExtra("mainUrl");

        Toolbar tool = findViewById(R.id.toolbar_cat);
        setSupportActionBar(tool);
        getSupportActionBar().setTitle(null);

        progressBar = findViewById(R.id.progressBar);
        progressAnimationView = findViewById(R.id.progressBar2);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        retryImage = findViewById(R.id.retry_image_list);
        retryButton = findViewById(R.id.retry_button_list);
        retryText = findViewById(R.id.retry_text_list);

        ch_home = findViewById(R.id.linear_check_list);
        ch_home.setVisibility(View.GONE);

        // One grid column per 110dp of screen width
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point outSize = w_2.c(display);
        // Converts 110dp to pixels with the display density, truncated to int.
        int cardWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());
        // Integer division drops the remainder. For example, 1080px wide at density 3 gives
        // cardWidth 330 and spanCount 3, with 90px left over.
        int spanCount = outSize.x / cardWidth;
        manager = new GridLayoutManager(this, spanCount);

        loadItems();
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (!isConnected){
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void back_cat(View view) {
        finish();
    }

    public void back_info(View view) {
        finish();
    }

    public final void loadItems() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient client = builder.build();
        String detailUrl = getIntent().getStringExtra("detailUrl");
        // The URL is plain concatenation with no separator, so "base/" plus "page" gives
        // "base/page". A null part turns into the text "null". OkHttp's url() throws
        // IllegalArgumentException on an unparseable URL, and enqueue delivers the callback on
        // OkHttp's worker threads, not the main thread.
        client.newCall(new Request.Builder().url(murl + detailUrl).build()).enqueue(new ResultListener(this, 11));
    }
}
