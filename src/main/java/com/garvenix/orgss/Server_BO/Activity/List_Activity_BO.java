/*
 * Shows a grid of catalogue entries fetched from a Firestore runQuery endpoint, page by page, and
 * picks the query by which keyword the intent's title contains. onCreate wires the views and sizes
 * the grid. When the application already holds a config, it builds the first-page series and movie
 * queries through applyConfig; otherwise it asks ConfigLoader for one. It then calls loadPage.
 * loadPage turns pageNumber and the lastValue/lastReference cursor into a structuredQuery JSON
 * body, posts it asynchronously and hands the outcome to ResponseCallback. The series and movie
 * lists get an EndlessScrollListener on the grid, while the cartoon list is requested with one
 * fixed query.
 */
package com.garvenix.orgss.Server_BO.Activity;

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
import com.garvenix.orgss.Server_MO.MyApplication;

import callbacks.InfoFetchCallback;

import fc.GridSpanHandler;

import compat.ActionClickListener;
import androidx.appcompat.app.AppCompatActivity;

import hb.ResponseCallback;

import okhttp3.RequestBody;

import http.ConfigLoader;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import okhttp3.MediaType;


import scroll.EndlessScrollListener;

import core.AppConfig;

public class List_Activity_BO extends AppCompatActivity {
    public RecyclerView videoList;
    /**
     * Page counter that starts at one. loadPage treats any value of 1 or less as the first page
     * and sends the query built from the config instead of a cursor query.
     */
    public int pageNumber = 1;
    public boolean loading = false;
    public String firestoreWitcher;
    public String firestoreRun;
    public String title;

    public static final int NO_FLAG = 0;

    public ProgressBar progressView;
    public LottieAnimationView loadingAnimation;
    public TextView titleText;
    public GridLayoutManager gridLayoutManager;
    public GridSpanHandler loadedItems;
    public Button retryButton;
    public TextView retryText;
    public ImageView retryImage;
    public LinearLayout checkLayout;


    public String queryJson;

    public String seriesQuery;
    public String movieQuery;
    /**
     * Fixed query: Movies documents whose genres array contains the given value, most favourited
     * first by statictes.fav_count. It has no limit and no startAt, so one request asks for every
     * match.
     */
    public final String cartoonQuery = "{\n" +
            "  \"structuredQuery\": {\n" +
            "    \"from\": [\n" +
            "      {\n" +
            "        \"collectionId\": \"Movies\"\n" +
            "      }\n" +
            "    ],\n" +
            "    \"where\": {\n" +
            "      \"fieldFilter\": {\n" +
            "        \"field\": {\n" +
            "          \"fieldPath\": \"genres\"\n" +
            "        },\n" +
            "        \"op\": \"ARRAY_CONTAINS\",\n" +
            "        \"value\": {\n" +
            "          \"stringValue\": \"رسوم متحركة\"\n" +
            "        }\n" +
            "      }\n" +
            "    },\n" +
            "    \"orderBy\": [\n" +
            "      {\n" +
            "        \"field\": {\n" +
            "          \"fieldPath\": \"statictes.fav_count\"\n" +
            "        },\n" +
            "        \"direction\": \"DESCENDING\"\n" +
            "      }\n" +
            "    ]\n" +
            "  }\n" +
            "}";

    // متغيرات التحكم بالبيانات
    public boolean refreshing = false;
    /**
     * Cursor for the next series or movie page, made of a name value and a document reference.
     * loadPage builds a startAt from it only when both are non-null and pageNumber is above 1.
     */
    public String lastReference = null;
    public String lastValue = null;

    /**
     * Start name value and document reference for the first movie page, copied from the config in
     * applyConfig.
     */
    public String movieCursorValue;
    public String movieCursorRef;

    // إظهار واجهة إعادة المحاولة
    public static void showRetryLayout(List_Activity_BO activity) {
        activity.checkLayout.setVisibility(View.VISIBLE);
        activity.retryButton.setOnClickListener(new ActionClickListener(activity, 12));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);




        // The shared config lives on the application object. If it is already there, the
        // first-page queries can be built straight away.
        MyApplication application = (MyApplication) getApplication();
        AppConfig sessionHelper = application.sessionHelper;

        if (sessionHelper != null) {
            applyConfig(sessionHelper);
        } else {
            // With no config yet, seriesQuery and movieQuery stay null, so onCreate only requests
            // a first page for the cartoon list, whose query needs no config.
            new ConfigLoader(null).loadAppConfig(new InfoFetchCallback(this, 6));
        }

        titleText = findViewById(R.id.text_name_cat);
        title = getIntent().getStringExtra("title");
        titleText.setText(title);

        // الحصول على البيانات من الـ Intent
        firestoreWitcher = getIntent().getStringExtra("firestorewitcher");
        firestoreRun = getIntent().getStringExtra("firestorerun");
        String apiKey = getIntent().getStringExtra("appkey_bo");
        String PROJECT_ID = getIntent().getStringExtra("appid_bo");

// إعداد الـ Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar_cat);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);

// إعداد ProgressBar
        progressView = findViewById(R.id.progressBar);
        loadingAnimation = findViewById(R.id.progressBar2);

// إعداد RecyclerView
        videoList = findViewById(R.id.recyclerView);
        videoList.setHasFixedSize(true);

// إعداد عناصر الواجهة
        retryImage = findViewById(R.id.retry_image_list);
        retryButton = findViewById(R.id.retry_button_list);
        retryText = findViewById(R.id.retry_text_list);
        checkLayout = findViewById(R.id.linear_check_list);
        // Stays hidden until showRetryLayout is called.
        checkLayout.setVisibility(View.GONE);

// إعداد GridLayoutManager مع حساب عدد الأعمدة
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = w_2.c(display);

// تحويل عرض العنصر إلى بكسلات (110dp)
        float itemWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                110,
                getResources().getDisplayMetrics()
        );

// حساب عدد الأعمدة بناءً على عرض الشاشة
        int spanCount = size.x / (int) itemWidth;

// تطبيق الـ Layout Manager
        gridLayoutManager = new GridLayoutManager(this, spanCount);

// تحميل الصفحة الأولى
        if (sessionHelper != null || title.contains("الكرتون")) loadPage();

// التعامل مع التمرير اللانهائي
        if (!title.contains("الكرتون")) {
            videoList.addOnScrollListener(new EndlessScrollListener(this, gridLayoutManager, 0));
        }

// التحقق من الاتصال بالإنترنت
        try {
            // A null active network counts as disconnected. If the lookup throws, the exception is
            // only printed and the list layout stays in place.
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            if (!isConnected) {
                // This may run after loadPage has started the request and replaces the whole list
                // layout.
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies the start cursors from the config and formats them into the first-page series and
     * movie queries. It must run before loadPage serves those lists, because loadPage sends the
     * stored strings as they are.
     */
    public final void applyConfig(AppConfig config) {
        String seriesValue = config.seriesStartValue;
        String seriesRef = config.seriesStartReference;
        movieCursorRef = config.movieStartReference;
        movieCursorValue = config.movieStartValue;

        // بناء الـ Query الديناميكي
        seriesQuery = String.format("{\n" +
                "  \"structuredQuery\": {\n" +
                "    \"from\": [\n" +
                "      { \"collectionId\": \"Movies\" }\n" +
                "    ],\n" +
                "    \"where\": {\n" +
                "      \"fieldFilter\": {\n" +
                "        \"field\": { \"fieldPath\": \"type\" },\n" +
                "        \"op\": \"EQUAL\",\n" +
                "        \"value\": { \"stringValue\": \"مسلسل\" }\n" +
                "      }\n" +
                "    },\n" +
                "    \"orderBy\": [\n" +
                "      {\n" +
                "        \"field\": { \"fieldPath\": \"name\" },\n" +
                "        \"direction\": \"ASCENDING\"\n" +
                "      },\n" +
                "      {\n" +
                "        \"field\": { \"fieldPath\": \"__name__\" },\n" +
                "        \"direction\": \"ASCENDING\"\n" +
                "      }\n" +
                "    ],\n" +
                "    \"limit\": 24,\n" +
                "    \"startAt\": {\n" +
                "      \"values\": [\n" +
                "        { \"stringValue\": \"%s\" },\n" +
                "        { \"referenceValue\": \"%s\" }\n" +
                "      ]\n" +
                "    }\n" +
                "  }\n" +
                "}", seriesValue, seriesRef);

        // Same shape as seriesQuery, with the other type value and the movie cursor from the
        // config.
        movieQuery = String.format("{\n" +
                "  \"structuredQuery\": {\n" +
                "    \"from\": [\n" +
                "      { \"collectionId\": \"Movies\" }\n" +
                "    ],\n" +
                "    \"where\": {\n" +
                "      \"fieldFilter\": {\n" +
                "        \"field\": { \"fieldPath\": \"type\" },\n" +
                "        \"op\": \"EQUAL\",\n" +
                "        \"value\": { \"stringValue\": \"فيلم\" }\n" +
                "      }\n" +
                "    },\n" +
                "    \"orderBy\": [\n" +
                "      {\n" +
                "        \"field\": { \"fieldPath\": \"name\" },\n" +
                "        \"direction\": \"ASCENDING\"\n" +
                "      },\n" +
                "      {\n" +
                "        \"field\": { \"fieldPath\": \"__name__\" },\n" +
                "        \"direction\": \"ASCENDING\"\n" +
                "      }\n" +
                "    ],\n" +
                "    \"limit\": 24,\n" +
                "    \"startAt\": {\n" +
                "      \"values\": [\n" +
                "        { \"stringValue\": \"%s\" },\n" +
                "        { \"referenceValue\": \"%s\" }\n" +
                "      ]\n" +
                "    }\n" +
                "  }\n" +
                "}", movieCursorValue, movieCursorRef);
    }



    /**
     * Builds the body for the current list and page and posts it. The request runs off the calling
     * thread, and ResponseCallback handles the outcome.
     */
    public final void loadPage() {
        // بناء الرابط
        String url = firestoreWitcher + firestoreRun;
        String contentType = "application/json; charset=utf-8";

        // Title keywords are checked in the order series, movies, cartoon, so a title that holds
        // several takes the first match. If none matches, queryJson keeps whatever it held before,
        // which is null on the first call.
        if (title.contains("المسلسلات")) {
            // Page 1, or a missing cursor, reuses the query built by applyConfig. Later pages
            // rebuild the same query with startAt set from lastValue (escaped) and lastReference,
            // so page 2 starts at the stored cursor document.
            queryJson = (pageNumber <= 1 || lastValue == null || lastReference == null)
                    ? seriesQuery
                    : "{\"structuredQuery\": {\"from\": [{ \"collectionId\": \"Movies\" }],"
                    + "\"where\": {\"fieldFilter\": {\"field\": { \"fieldPath\": \"type\" },\"op\": \"EQUAL\",\"value\": { \"stringValue\": \"مسلسل\" }}},"
                    + "\"orderBy\": [{\"field\": { \"fieldPath\": \"name\" },\"direction\": \"ASCENDING\"},"
                    + "{\"field\": { \"fieldPath\": \"__name__\" },\"direction\": \"ASCENDING\"}],\"limit\": 24"
                    + ((pageNumber > 1 && lastValue != null && lastReference != null)
                    ? ", \"startAt\": { \"values\": [{ \"stringValue\": \"" + escapeJson(lastValue) + "\" },"
                    + "{ \"referenceValue\": \"" + lastReference + "\" }]}"
                    : "")
                    + "}}";
        }else if (title.contains("الأفلام")) {
            // Counterpart of the series branch. It differs only in the type value and in using
            // movieQuery for the first page.
            queryJson = (pageNumber <= 1 || lastValue == null || lastReference == null)
                    ? movieQuery
                    : "{\"structuredQuery\": {\"from\": [{ \"collectionId\": \"Movies\" }],"
                    + "\"where\": {\"fieldFilter\": {\"field\": { \"fieldPath\": \"type\" },\"op\": \"EQUAL\",\"value\": { \"stringValue\": \"فيلم\" }}},"
                    + "\"orderBy\": [{\"field\": { \"fieldPath\": \"name\" },\"direction\": \"ASCENDING\"},"
                    + "{\"field\": { \"fieldPath\": \"__name__\" },\"direction\": \"ASCENDING\"}],\"limit\": 24"
                    + ((pageNumber > 1 && lastValue != null && lastReference != null)
                    ? ", \"startAt\": { \"values\": [{ \"stringValue\": \"" + escapeJson(lastValue) + "\" },"
                    + "{ \"referenceValue\": \"" + lastReference + "\" }]}"
                    : "")
                    + "}}";
        }
        else if (title.contains("الكرتون")) {
            queryJson =   cartoonQuery;
        }

        System.out.println("json : " + queryJson);
        MediaType JSON = MediaType.parse(contentType);
        RequestBody
                body = RequestBody.create(queryJson, JSON);

        // A one-element array, so the callback that receives it along with the client and request
        // can change the count in place. It starts at zero on each loadPage call.
        final int[] retryCount = {0};

        Request.Builder request = new Request.Builder();
        request.url(url);
        request.method("POST", body);

        // Each loadPage call builds a new default OkHttpClient.
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        final OkHttpClient client = builder.build();

        final Request finalRequest = request.build();

        // enqueue returns at once, so nothing after this line in loadPage sees the response.
        client.newCall(finalRequest).enqueue(new ResponseCallback(this,retryCount,client,finalRequest,13));
    }


    /**
     * Escapes backslashes before quotes, and the order matters. For example, say "hi" becomes say
     * \"hi\". Handling quotes first would then double the added backslashes into say \\"hi\\".
     * Only these two characters are changed.
     */
    private static String escapeJson(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Takes a View so it can act as a click handler, and just finishes the activity.
     */
    public void back_cat(View view) {
        finish();
    }





    /**
     * Does the same as back_cat under another handler name.
     */
    public void back_info(View view) {
        finish();
    }


}
