/*
 * Shows one category as a paged grid. onCreate reads the title, base URL and proxy settings from
 * the intent, sizes the grid columns to the screen width, and requests the first page with
 * loadPage. It then attaches a PaginationScrollListener. loadPage builds an OkHttp client that
 * goes through the HTTP proxy at ip and port, with ProxyCallback as proxy authenticator and
 * ClientInterceptor added. It enqueues a GET to mainUrl plus the detailUrl extra plus page, and
 * hands the reply to ResponseCallback. removeImageSize strips a size suffix from image URLs.
 */
package com.garvenix.orgss.Server_PM.Activity;

import fc.GridSpanHandler;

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

import androidx.appcompat.app.AppCompatActivity;

import hb.ResponseCallback;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;

import ic.PaginationScrollListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;

import callbacks.ClientInterceptor;
import callbacks.ProxyCallback;

import j1.ViewUtils;

import o7.WindowUtils;

public class List_Activity_PM extends AppCompatActivity {

    public final ArrayList items = new ArrayList<>();
    public final ArrayList loadedItems = new ArrayList<>();
    public RecyclerView recyclerView;
    public String mainUrl;
    /**
     * currentPage and page both start at 1; loadPage builds its URL from page.
     */
    public int currentPage = 1;
    public boolean isLoading = false;
    public ProgressBar pagingProgress;
    public LottieAnimationView loadingAnimation;
    public GridLayoutManager layoutManager;
    public TextView titleText;
    public GridSpanHandler gridAdapter;
    public final int pageSizeLimit = 600;
    public String ip, port, username, password;
    public Button retryButton;
    public TextView retryText;
    public ImageView retryImage;
    public LinearLayout retryLayout;
    public boolean hasNextPage = false;
    public int page = 1;

    public static final int SORT_NONE = 0;

    public static String removeImageSize(String imageUrl) {
        String cleanedUrl = null;
        try {
            // Drops the -<width>x<height> size part, keeping the dot before the extension
            String regex = "-(\\d+)x(\\d+)(?:-\\d+)?\\."; // Capture 1: Width, Capture 2: Height
            // For example, poster-300x450.jpg becomes poster.jpg, and poster-300x450-2.jpg also
            // becomes poster.jpg; every match in the string is replaced. A null imageUrl throws
            // inside the try, so null is returned.
            cleanedUrl = imageUrl.replaceAll(regex, ".");
            // Print the modified URL
            System.out.println("Modified URL: " + cleanedUrl);
        } catch (Exception e) {
            System.err.println("An error occurred: " + e.getMessage());
        }

        return cleanedUrl; // Return null if any error occurs
    }


    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_list);

        // Edge-to-edge drawing and insets apply only on API 35 and above.
        if (android.os.Build.VERSION.SDK_INT >= 35) {

            WindowUtils.enableEdgeToEdge(getWindow());
            ViewUtils.applyInsets(3, findViewById(android.R.id.content));
        }



        titleText = findViewById(R.id.text_name_cat);
        String title = getIntent().getStringExtra("title");
        titleText.setText(title);
        mainUrl = getIntent().getStringExtra("mainUrl");

        ip = getIntent().getStringExtra("ip");

        port = getIntent().getStringExtra("port");

        username = getIntent().getStringExtra("username");

        password = getIntent().getStringExtra("password");


        Toolbar toolbar = findViewById(R.id.toolbar_cat);
        this.setSupportActionBar(toolbar);
        // The action bar title stays empty; the category name is shown in text_name_cat instead.
        this.getSupportActionBar().setTitle(null);

        pagingProgress = findViewById(R.id.progressBar);
        loadingAnimation = findViewById(R.id.progressBar2);

        recyclerView = findViewById(R.id.recyclerView);
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // relayout of itself on updates.
        recyclerView.setHasFixedSize(true);


        retryText = findViewById(R.id.retry_text_list);
        retryButton = findViewById(R.id.retry_button_list);
        retryImage = findViewById(R.id.retry_image_list);
        retryLayout = findViewById(R.id.linear_check_list);

        retryLayout.setVisibility(View.GONE);


        // one grid column per 110dp of screen width
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = w_2.c(display);
        int originalWidth = point.x;
        // point.x is taken as the width, and integer division rounds down. On a 1080 px wide
        // screen at density 2.625, 110dp is 288.75 px, which is cast to 288, giving 1080 / 288 = 3
        // columns.
        int itemWidth = originalWidth / (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110.0F,
                getResources().getDisplayMetrics());
        layoutManager = new GridLayoutManager(this, itemWidth);

        // The first page is requested before the scroll listener is attached.
        loadPage();
        recyclerView.addOnScrollListener(new PaginationScrollListener(this, layoutManager, 22));
        
        // With no active network the layout is replaced by no_internet, even though the first
        // request has already been enqueued.
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = networkInfo != null && networkInfo.isConnected();

            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    public final void loadPage() {



        // port must parse as an int, or Integer.parseInt throws NumberFormatException before any
        // request is made. A new client and proxy are built on every call.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ip, Integer.parseInt(port))));
        clientBuilder.proxyAuthenticator(new ProxyCallback(this, 15));
        OkHttpClient client = clientBuilder.addInterceptor(new ClientInterceptor(this, 15)).build();


        String detailUrl = getIntent().getStringExtra("detailUrl");
        // This is plain concatenation: mainUrl "A", detailUrl "/page/" and page 2 give "A/page/2".
        // A missing extra appears as the text null.
        String mainUrl2 = mainUrl + detailUrl + page;
        // Every page request carries a desktop Chrome User-Agent header.
        Request.Builder request = new Request.Builder().url(mainUrl2).addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/135.0.0.0 Safari/537.36");
        Request requestBuilder = request.build();
        // The one-element array gives ResponseCallback a counter it can change through the shared
        // reference; it starts at 0 for each page request.
        final int[] retryCount = {0};

        // enqueue returns at once, and ResponseCallback is invoked on an OkHttp worker thread
        // rather than the main thread.
        client.newCall(requestBuilder).enqueue(new ResponseCallback(this, retryCount, client, requestBuilder, 11));

    }


    /**
     * Both back handlers simply end the activity.
     */
    public void back_cat(View view) {
        finish();
    }

    public void back_info(View view) {
        finish();
    }
}
