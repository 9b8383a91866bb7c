/*
 * Shows one category as a paginated grid. The column count comes from the screen width divided by
 * 110dp, and the first page is requested during onCreate. loadItems requests listUrl, then the
 * "detailUrl" extra, then pageIndex, and passes the response to a ResponseCallback. A
 * PaginationScrollListener is attached with this grid's layout manager, and the paging state is
 * held in public fields alongside it.
 */
package com.garvenix.orgss.Server_CM.Activity;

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

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;

import fc.GridSpanHandler;

import androidx.appcompat.app.AppCompatActivity;

import hb.ResponseCallback;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import ic.PaginationScrollListener;

public class List_Activity_CM extends AppCompatActivity {
    public ProgressBar progressBar;
    public LottieAnimationView progressAnimation;
    public RecyclerView recyclerView;
    public GridLayoutManager gridLayoutManager;
    public GridSpanHandler listAdapter;
    /**
     * items and pageItems are raw ArrayLists, so nothing enforces their element type.
     */
    public final ArrayList items = new ArrayList<>();
    public final ArrayList pageItems = new ArrayList<>();
    /**
     * loadItems reads pageIndex, not pageCounter, when it builds the page URL.
     */
    public int pageCounter = 1;
    public String listUrl;
    public TextView titleText;
    public boolean loading = false;
    public final int loadThreshold = 600;
    public TextView retryText;
    public Button retryButton;
    public ImageView retryImage;
    public LinearLayout noInternetLayout;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        titleText = findViewById(R.id.text_name_cat);
        String catTitle = getIntent().getStringExtra("title");
        titleText.setText(catTitle);
        listUrl = getIntent().getStringExtra("mainUrl");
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
        noInternetLayout = findViewById(R.id.linear_check_list);
        noInternetLayout.setVisibility(View.GONE);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int widthPixels = w_2.c(windowManager.getDefaultDisplay()).x;
        // Both steps truncate: on a 1080 px wide screen at density 2.625, 110dp is 288.75 px, cast
        // to 288, and 1080 / 288 gives 3 columns.
        int spanCount = widthPixels / ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics()));
        gridLayoutManager = new GridLayoutManager(this, spanCount);
        // The first page is requested before the scroll listener is attached.
        loadItems();

        recyclerView.addOnScrollListener(new PaginationScrollListener(this,gridLayoutManager,1));

        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean connected = activeNetwork != null && activeNetwork.isConnected();
            if (!connected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public final void loadItems(){
        OkHttpClient.Builder b = new OkHttpClient.Builder();
        OkHttpClient client = b.build();

        // Example: a "detailUrl" extra of "/cat/page/" with pageIndex 1 gives "/cat/page/1", which
        // is then appended to listUrl; a missing extra is concatenated as the text "null".
        String midtext = getIntent().getStringExtra("detailUrl")+pageIndex;
        Request.Builder requestBuilder = new Request.Builder().url(("" + listUrl + midtext));
        Request request = requestBuilder.build();

        // A one-element array gives the callback a count it can change after this method returns.
        int[] count = {0};

        client.newCall(request).enqueue(new ResponseCallback(this,count, client, request,16));
    }

    /**
     * Declared below loadItems, but field initializers run when the object is constructed, so
     * pageIndex is already 1 when onCreate first calls loadItems.
     */
    public int pageIndex = 1;
    public boolean lastPage = false;

    /**
     * back_cat and back_info both just finish the activity, so layouts can bind either name from
     * onClick.
     */
    public void back_cat(View v){
        List_Activity_CM.this.finish();
    }

    public void back_info(View v) {
        List_Activity_CM.this.finish();
    }

}
