/*
 * Shows a paged grid of titles for one category. onCreate reads the base URL, path suffix and
 * filter extras, sizes a GridLayoutManager to the display, starts the first load and attaches a
 * PaginationScrollListener. loadList builds each request URL from the Intent's detailUrl and the
 * current offset, then hands the OkHttp call to ResponseCallback along with this activity.
 */
package com.garvenix.orgss.Server_SO.Activity;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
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

import androidx.appcompat.app.AppCompatActivity;

import hb.ResponseCallback;

import fc.GridSpanHandler;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import j1.ViewUtils;

import java.util.ArrayList;

import ic.PaginationScrollListener;

import window.WindowUtils;

public class List_Activity_SO extends AppCompatActivity {

    public TextView categoryNameText, retryText;
    public Button retryButton;
    public ImageView retryImage;
    public String mainUrl ,codePath,genre,nameRemove;
    public LottieAnimationView loadingAnimation;

    /**
     * These are raw lists, so their element types are not checked at compile time.
     */
    public final ArrayList items = new ArrayList<>();
    public final ArrayList filteredItems = new ArrayList<>();
    public RecyclerView recyclerView;
    public GridLayoutManager gridLayoutManager;
    public GridSpanHandler adapter;
    public ProgressBar progressBar;
    /**
     * page starts at 1, offset at 0, and loading and hasMore at false.
     */
    public int page = 1;
    public boolean loading = false;
    public int offset;
    public LinearLayout checkLayout;


    public final int timeoutMillis = 6000;
    public boolean hasMore = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // انسيابي تام + Inset للنظامين
            WindowUtils.configureWindow(getWindow());
            ViewUtils
                    .applyInsets(18, findViewById(android.R.id.content));
        }


        categoryNameText = findViewById(R.id.text_name_cat);
        String name_external = getIntent().getStringExtra("title");

        categoryNameText.setText(name_external);

        mainUrl  = getIntent().getStringExtra("mainUrl");
        codePath = getIntent().getStringExtra("codePath");
        genre = getIntent().getStringExtra("genreSo");
        nameRemove =  getIntent().getStringExtra("name_remove_so");






        Toolbar toolbar = findViewById(R.id.toolbar_cat);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);

        progressBar = findViewById(R.id.progressBar);
        loadingAnimation = findViewById(R.id.progressBar2);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        retryImage = findViewById(R.id.retry_image_list);
        retryButton = findViewById(R.id.retry_button_list);
        retryText = findViewById(R.id.retry_text_list);
        checkLayout = findViewById(R.id.linear_check_list);
        checkLayout.setVisibility(View.GONE);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = w_2.c(display);
        // Column count is the point's x divided by 110dp in pixels, rounded down. Example: x =
        // 1080 at density 2.625 gives 110dp = 288.75, cast to 288, so 1080 / 288 = 3 columns.
        // Below 110dp the result is 0, which GridLayoutManager rejects with
        // IllegalArgumentException.
        int width = (size.x) / (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, this.getResources().getDisplayMetrics());

        gridLayoutManager = new GridLayoutManager(this, width);

        // The first page is requested before the scroll listener is attached.
        loadList();

        recyclerView.addOnScrollListener(new PaginationScrollListener(this,gridLayoutManager, 3));
        // With no active network the screen is replaced by no_internet after the first request has
        // already been queued; any exception here is only printed.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            boolean connected = netInfo != null && netInfo.isConnected();
            if (!connected) {
                setContentView(R.layout.no_internet);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * back_cat and back_info both just finish the activity, so a layout may bind either name.
     */
    public void back_cat(View view) {
        this.finish();
    }

    public void back_info(View view) {
        this.finish();
    }

    public final void loadList() {
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
        OkHttpClient client = okHttpBuilder.build();
        // detailUrl is read from the Intent on every call rather than stored.
        String detailUrl = getIntent().getStringExtra("detailUrl");

        // offset is read at each call: mainUrl "A", detailUrl "B", offset 40 and codePath "C" give
        // "AB40C", and a null string becomes "null".
        String seriesUrl = mainUrl +detailUrl+offset+ codePath;
        Request.Builder req = new Request.Builder().url(seriesUrl);
        Request request = req.build();
        int[] attempts = {0};

        // Each call builds a new OkHttpClient and a fresh counter at 0, then enqueues
        // asynchronously with the number 26.
        client.newCall(request)
                .enqueue(new ResponseCallback(this,attempts,client,request,26));

    }

}
