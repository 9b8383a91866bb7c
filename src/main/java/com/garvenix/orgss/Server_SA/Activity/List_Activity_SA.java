/*
 * Shows one category as a grid of cards fetched from an API that returns JSON and expects client
 * credentials in request headers. onCreate reads the base URL, two path pieces, and the client id
 * and secret from the intent, sizes the grid from the display width, requests the first page and
 * attaches a scroll listener for later pages. loadPage turns the page field into an offset in
 * steps of 21, builds the request, and passes it with a fresh OkHttpClient and a retry counter to
 * ResponseCallback. Paging state and item lists are public fields, reachable from the listener and
 * callback objects that receive this activity.
 */
package com.garvenix.orgss.Server_SA.Activity;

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

import fc.GridSpanHandler;

import androidx.appcompat.app.AppCompatActivity;

import hb.ResponseCallback;

import j1.ViewUtils;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import window.WindowUtils;

import ic.PaginationScrollListener;

public class List_Activity_SA extends AppCompatActivity {

    public String mainUrl;
    public String pathPart1;
    public String pathPart2;
    public String clientSecret;
    public String clientId;
    public GridSpanHandler adapter;
    public final ArrayList allItems = new ArrayList<>();
    public final ArrayList loadedItems = new ArrayList<>();
    public LottieAnimationView loader;
    public GridLayoutManager layoutManager;
    public TextView titleX;
    public int columnCount = 1;
    public boolean hasMore = false;
    public final int timeoutMs = 6000;
    /**
     * Starts at 1, which gives offset 0 on the first request.
     */
    public int page = 1;
    public boolean isLoading = false;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    public LinearLayout checklist;
    public Button retry;
    public ImageView imageView;
    public TextView textView;
    public static final int constantZero = 0x000000;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // Edge-to-edge and insets apply only on API 35 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.setupEdgeToEdge(this.getWindow());
            ViewUtils.applyInsets(13, this.findViewById(android.R.id.content));
        }
        // ▪️initialize
        titleX = findViewById(R.id.text_name_cat);
        String name = getIntent().getStringExtra("title");

        titleX.setText(name);

        mainUrl = getIntent().getStringExtra("mainUrl");
        pathPart1 = getIntent().getStringExtra("pathanime1_sa");
        pathPart2 = getIntent().getStringExtra("pathanime2_sa");
        // The secret and id are used unchanged as header values by loadPage.
        clientSecret = getIntent().getStringExtra("clientsecret");
        clientId = getIntent().getStringExtra("clientid");



        Toolbar toolbar = findViewById(R.id.toolbar_cat);
        setSupportActionBar(toolbar);
        // A null title clears the toolbar's own title; the category name is shown in titleX
        // instead.
        getSupportActionBar().setTitle(null);

        progressBar = findViewById(R.id.progressBar);
        loader = findViewById(R.id.progressBar2);

        recyclerView = findViewById(R.id.recyclerView);
        // setHasFixedSize(true) tells RecyclerView that adapter changes do not change its own
        // size, so it can skip a full relayout for them.
        recyclerView.setHasFixedSize(true);

        // no internet go home
        imageView = findViewById(R.id.retry_image_list);
        retry = findViewById(R.id.retry_button_list);
        textView = findViewById(R.id.retry_text_list);
        checklist = findViewById(R.id.linear_check_list);
        checklist.setVisibility(View.GONE);


        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = w_2.c(display);
        int width = size.x;

        float cardDp = 110f;
        int cardPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cardDp,
                getResources().getDisplayMetrics());

        // Integer division, as in the search screen: width 1080 with cardPx 288 gives 3 columns.
        int columns = width / cardPx;
        // Calculate required number of columns based on card size
         layoutManager = new GridLayoutManager(this, columns);



        // The first page is requested before the scroll listener is attached and before the
        // connectivity check below runs.
        loadPage();
        // Scroll listener for infinite scrolling
        recyclerView.addOnScrollListener(new PaginationScrollListener(this,layoutManager, 29));

        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();
            if (!isConnected){
                // With no connected network the no_internet layout replaces this one; any
                // exception from the check is only printed.
                setContentView(R.layout.no_internet);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Builds a new client on every call and reads page, mainUrl, the path pieces and the
     * credentials at call time.
     */
    public final void loadPage() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        OkHttpClient client = builder.build();

        // The offset counts items, not pages: page 1 gives 0, page 2 gives 21, page 4 gives 63.
        int offset = (page - 1) * 21;
        // For example, pathPart1 "P1", pathPart2 "P2" and page 2 give mainUrl + "P121P2".
        String url = mainUrl + pathPart1 + offset + pathPart2;
        System.out.println("page_url : " + url);

        // 创建请求并添加 headers
        Request.Builder request = new Request.Builder();
        request.url(url);
        request.addHeader("Accept", "application/json");
        // addHeader appends rather than replaces, so the request carries both Accept values.
        request.addHeader("Accept", "application/*+json");
        request.addHeader("Client-Secret", clientSecret);

        Request call = request.addHeader("Client-Id", clientId).build();

        // One-element array so the callback can change a retry count that it shares by reference.
        int[] retryCount = {0};

        // 发送异步请求
        client.newCall(call).enqueue(new ResponseCallback(this, retryCount, client, call, 19));

    }

    /**
     * back_cat and back_info both just finish the activity, using the public View-parameter
     * signature XML onClick attributes need.
     */
    public void back_cat(View view) {
        finish();
    }

    public void back_info(View view) {
        finish();
    }

}
