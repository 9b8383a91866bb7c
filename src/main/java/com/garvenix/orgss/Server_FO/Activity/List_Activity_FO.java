/*
 * Paged grid of items for one category. onCreate reads the intent extras and sizes a
 * GridLayoutManager to the screen width. It then requests the first page and attaches
 * PaginationScrollListener with that manager. loadPage builds the page URL from mainUrl, the
 * "detailUrl" extra and pageIndex, and sends it asynchronously with OkHttp to ResponseCallback.
 * pageIndex and hasMore are set by the constructor, and pageIndex is read each time a URL is
 * built.
 */
package com.garvenix.orgss.Server_FO.Activity;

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

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;

import fc.GridSpanHandler;

import androidx.appcompat.app.AppCompatActivity;

import hb.ResponseCallback;

import ic.PaginationScrollListener;

import j1.ViewUtils;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import o7.WindowUtils;

public class List_Activity_FO extends AppCompatActivity {
    public String title;
    public static final int defaultValue = 0;
    public TextView categoryTitle;
    public RecyclerView recyclerList;
    public ProgressBar progressBar;
    public LottieAnimationView loadingAnimation;
    public ImageView retryImage;
    public Button retryButton;
    public TextView retryText;
    public LinearLayout homeLayout;

    /**
     * items and itemsCopy are raw-type ArrayLists, so the compiler does not check their element
     * type.
     */
    public final ArrayList items = new ArrayList<>();
    public final ArrayList itemsCopy = new ArrayList<>();
    public GridSpanHandler listAdapter;
    public GridLayoutManager gridManager;
    /**
     * page is separate from pageIndex; the URL built in loadPage uses pageIndex.
     */
    public int page = 1;
    public boolean loading = false;
    public final int maxWidth = 600;
    public String mainUrl;
    public String dataUrl;
    public String dataImageUrl;
    public String dataTitle;
    public String sizeImage;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.garvenix.orgss.R.layout.activity_list);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.enableEdgeToEdge(   getWindow());
            ViewUtils.applyInsets(12, this.findViewById((android.R.id.content)));
        }

        categoryTitle = (TextView)this.findViewById(com.garvenix.orgss.R.id.text_name_cat);
        title = this.getIntent().getStringExtra("title");
        categoryTitle.setText(title);
        mainUrl = this.getIntent().getStringExtra("mainUrl");
        dataUrl = this.getIntent().getStringExtra("data_fo");
        dataImageUrl = this.getIntent().getStringExtra("dataImg_fo");
        dataTitle = this.getIntent().getStringExtra("dataTitle_fo");
        sizeImage = this.getIntent().getStringExtra("size_img");

        Toolbar toolbar = (Toolbar)this.findViewById(com.garvenix.orgss.R.id.toolbar_cat);
        this.setSupportActionBar(toolbar);
        // A null title leaves the toolbar empty, and the category name is shown in categoryTitle
        // instead.
        this.getSupportActionBar().setTitle((CharSequence)null);
        progressBar = (ProgressBar)this.findViewById(com.garvenix.orgss.R.id.progressBar);
        this.loadingAnimation = (LottieAnimationView)this.findViewById(com.garvenix.orgss.R.id.progressBar2);
        this.recyclerList = (RecyclerView)this.findViewById(com.garvenix.orgss.R.id.recyclerView);
        // Tells the RecyclerView that its own size does not depend on adapter contents, which
        // spares it a full re-layout when items change.
        this.recyclerList.setHasFixedSize(true);
        this.retryImage = (ImageView)this.findViewById(com.garvenix.orgss.R.id.retry_image_list);
        this.retryButton = (Button)this.findViewById(com.garvenix.orgss.R.id.retry_button_list);
        this.retryText = (TextView)this.findViewById(com.garvenix.orgss.R.id.retry_text_list);
        this.homeLayout = (LinearLayout)this.findViewById(com.garvenix.orgss.R.id.linear_check_list);
        // The retry layout starts hidden (8 is View.GONE).
        this.homeLayout.setVisibility(8);
        // One grid column per 110dp of screen width
        int spanCount = w_2.c(((WindowManager)this.getSystemService("window")).getDefaultDisplay()).x
                / (int)TypedValue.applyDimension(1, 110.0F, this.getResources().getDisplayMetrics());
        // Worked example: on a 1080 px wide display at density 2.625, 110dp is 288.75 px, which is
        // truncated to 288, and 1080 / 288 gives 3 columns in integer division.
        this.gridManager = new GridLayoutManager(this, spanCount);
        // The first page is requested before the scroll listener is attached.
        this.loadPage();
        this.recyclerList.addOnScrollListener(new PaginationScrollListener(this,gridManager,8));

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)this.getSystemService("connectivity");
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Starts true and is cleared when there is no active network or the network is not
            // connected.
            boolean connected = true;
            if (networkInfo == null || !networkInfo.isConnected()) {
                connected = false;
            }

            if (!connected) {
                this.setContentView(com.garvenix.orgss.R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void loadPage()
    {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient client = builder.build();
        // Read from the intent on every call, so each page request uses the same category path.
        String detailUrl = this.getIntent().getStringExtra("detailUrl");
        String url;
        // Animation category URLs already carry a query string
        if (this.title.contains("الأنيميشن")) {
            // With pageIndex 2 the URL ends "&page=2", added after the query that the category
            // path already has.
            url = this.mainUrl + detailUrl + "&page=" + this.pageIndex;
        } else {
            // With pageIndex 2 this URL ends "?page=2", which starts the query string.
            url = this.mainUrl + detailUrl + "?page=" + this.pageIndex;
        }
        Request.Builder request = new Request.Builder().url(url);
        Request call = request.build();
        // One-element counter starting at 0 that is shared with the callback; the final 24 is
        // passed through to ResponseCallback.
        int[] attempts = new int[]{0};
        client.newCall(call).enqueue(new ResponseCallback(this, attempts, client, call, 24));
    }
    /**
     * back_info and back_cat both close the activity, and each takes a View so either can be bound
     * as a click handler.
     */
    public void back_info(View view) {
        this.finish();
    }
    public void back_cat(View view) {
        this.finish();
    }


    public boolean hasMore;
    public int pageIndex;

    /**
     * Field initializers run before this body, so page is already 1 and loading already false; the
     * body then sets hasMore to false and pageIndex to 1.
     */
    public List_Activity_FO() {
        this.hasMore = false;
        this.pageIndex = 1;
    }
}
