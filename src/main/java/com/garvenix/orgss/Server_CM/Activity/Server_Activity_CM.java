/*
 * Shows the video qualities available for one episode. onCreate reads the episode title, drama
 * name and detail URL from the launching intent. It then fills the server settings through
 * applyConfig, using either the AppConfig the application already holds or the one a ConfigLoader
 * returns. applyConfig and loadQualities each clear qualityList and enqueue a GET for detailUrl,
 * and the ResponseCallback mode they pick depends on serverMode. showRetryState points the retry
 * button back at loadQualities. The static helpers read the activity's public fields, so
 * applyConfig has to run before them; otherwise serverMode, postUrl and qualityRegex are still
 * null.
 */
package com.garvenix.orgss.Server_CM.Activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import okhttp3.Request;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import servercm.UrlResponseCallback;

import f3.RequestConfig;
import f3.RequestExecutor;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hb.ResponseCallback;


import servercm.QualityPageCallback;

import http.ConfigLoader;
import okhttp3.OkHttpClient;
import okhttp3.FormBody;

import core.AppConfig;

public class Server_Activity_CM extends AppCompatActivity {
    /**
     * Starting value of the try counter in requestEpisodeById; the page loads start their counters
     * at a literal 0 instead.
     */
    public static final int DEFAULT_INDEX = 0;
    public LottieAnimationView progressAnimation;
    public ImageView backButton;

    /**
     * The eleven fields from here through qualityRegex are copied from AppConfig in applyConfig
     * and stay null until it has run.
     */
    public String apiUrlOne;
    public String apiUrlTwo;
    public String apiUrlThree;
    public String apiUrlFour;
    public String apiUrlFive;
    public String serverMode;
    public String postUrl;
    public String apiUrlSeven;
    public String apiUrlEight;
    public String apiUrlNine;
    public String qualityRegex;
    public LinearLayout checkLayout;
    public TextView retryText;
    public Button retryButton;
    public ImageView retryImage;
    public Button dnsButton;
    public LinearLayout dnsLayout;

    public String dramaName;
    public String episodeTitle;
    public String detailUrl;
    /**
     * Cleared before every load and when the retry panel is shown, so each attempt starts from an
     * empty list.
     */
    public final ArrayList<Object> qualityList = new ArrayList<>();
    public RecyclerView videoRecycler;

    @Override
    public final void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);

        Toolbar toolbar = findViewById(R.id.toolbar_quality);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        episodeTitle = getIntent().getStringExtra("eps");
        dramaName = getIntent().getStringExtra("name");
        detailUrl = getIntent().getStringExtra("detailUrl");

        TextView toolbarTitle = findViewById(R.id.text_quality_toolbar);
        toolbarTitle.setText(episodeTitle);

        backButton = findViewById(R.id.back_quality);
        progressAnimation = findViewById(R.id.progressBar_video);
        TextView notFoundText = findViewById(R.id.text_not);
        videoRecycler = findViewById(R.id.recyclerView_video);

        dnsButton = findViewById(R.id.dns_button);
        dnsLayout = findViewById(R.id.linear_dns);

        retryImage = findViewById(R.id.retry_image);
        retryButton = findViewById(R.id.retry_button);
        retryText = findViewById(R.id.retry_text);
        checkLayout = findViewById(R.id.linear_check);
        // The retry panel starts hidden; showRetryState is what makes it visible.
        checkLayout.setVisibility(View.GONE);

        MyApplication app = (MyApplication) getApplication();
        // Both branches end in applyConfig, which starts the first load. applyConfig puts its view
        // work inside runOnUiThread, so it works whichever thread the loader calls back on.
        if (app.sessionHelper != null) {
            // Use preloaded config
            AppConfig cachedConfig = app.sessionHelper;
            applyConfig(cachedConfig);
        } else {
            // Otherwise load the config
            new ConfigLoader(null).load(config -> {
                applyConfig(config);
            });
        }

        backButton.setOnClickListener(v -> finish());

        // This check runs after loading has begun, so a request may already be queued when the
        // layout is swapped for no_internet. Any exception here, such as a missing service, is
        // printed and the screen stays as it is.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void applyConfig(AppConfig config) {
        apiUrlOne = config.cmApiUrlOne;
        apiUrlTwo = config.cmApiUrlTwo;
        apiUrlThree = config.cmApiUrlThree;
        apiUrlFour = config.cmApiUrlFour;
        apiUrlFive = config.cmApiUrlFive;
        serverMode = config.cmServerMode;
        postUrl = config.cmPostUrl;
        apiUrlSeven = config.cmApiUrlSeven;
        apiUrlEight = config.cmApiUrlEight;
        apiUrlNine = config.cmApiUrlNine;
        qualityRegex = config.cmQualityRegex;

        // Everything in this block touches views and must run on the main thread.
        runOnUiThread(() -> {
            progressAnimation.setVisibility(View.VISIBLE);
            dnsLayout.setVisibility(View.GONE);

            qualityList.clear();

            // The test uses contains, not equals, and "1" is checked first. A mode such as "12"
            // therefore takes this branch. A mode containing neither digit sends no request and
            // leaves the progress animation running.
            if (serverMode.contains("1")) {
                OkHttpClient client = new OkHttpClient();
                Request.Builder request = new Request.Builder();
                request.url(detailUrl);
                Request requestBuilder = request.build();

                // A one-element array gives the callback a counter it can change and share by
                // reference. It starts at 0 on every load.
                int[] tryCount = {0};

                // 18 is the mode value handed to ResponseCallback. loadQualities passes the same
                // value, so a retry behaves like the first load.
                client.newCall(requestBuilder).enqueue(new ResponseCallback(this, tryCount, client, requestBuilder, 18));

            } else if (serverMode.contains("2")) {
                OkHttpClient client = new OkHttpClient();
                Request.Builder request = new Request.Builder();
                request.url(detailUrl);
                Request requestBuilder = request.build();

                int[] tryCount = {0};

                // Mode 0 is used for server mode "2", against 18 for mode "1".
                client.newCall(requestBuilder).enqueue(new ResponseCallback(this, tryCount, client, requestBuilder, 0));
            }
        });
    }

    /**
     * Repeats the load from applyConfig with the settings stored last time, without reading the
     * config again. It is not wrapped in runOnUiThread, so it must be called on the main thread,
     * as the retry button's click listener is.
     */
    public static void loadQualities(Server_Activity_CM activity) {
        activity.progressAnimation.setVisibility(View.VISIBLE);
        activity.dnsLayout.setVisibility(View.GONE);
        activity.qualityList.clear();

        if (activity.serverMode.contains("1")) {
            OkHttpClient client = new OkHttpClient();
            Request.Builder request = new Request.Builder();

            request.url(activity.detailUrl);

            Request requestBuilder = request.build();
            int[] tryCount = {0};
            client.newCall(requestBuilder).enqueue(new ResponseCallback(activity, tryCount, client, requestBuilder, 18));
        } else if (activity.serverMode.contains("2")) {
            OkHttpClient client = new OkHttpClient();
            Request.Builder request = new Request.Builder();

            request.url(activity.detailUrl);

            Request requestBuilder = request.build();
            int[] tryCount = {0};
            client.newCall(requestBuilder).enqueue(new ResponseCallback(activity, tryCount, client, requestBuilder, 0));
        }
    }

    /**
     * Shows the retry panel and empties the list. setOnClickListener replaces any earlier
     * listener, so repeated failures never stack several handlers on the button.
     */
    public static void showRetryState(Server_Activity_CM activity) {
        activity.checkLayout.setVisibility(View.VISIBLE);
        activity.qualityList.clear();
        activity.retryButton.setOnClickListener(v -> loadQualities(activity));
    }

    /**
     * Posts the episode id as form field "id" to postUrl. The name and the value pass through
     * the form encoding of the body.
     */
    public static void requestEpisodeById(Server_Activity_CM activity, String episodeId) {
        OkHttpClient client = new OkHttpClient();
        FormBody body = new FormBody.Builder().add("id", episodeId).build();
        Request.Builder request = new Request.Builder();

        request.url(activity.postUrl);

        request.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        request.method("POST", body);

        Request requestBuilder = request.build();
        int[] tryCount = {DEFAULT_INDEX};
        // Passes mode 1 to ResponseCallback, unlike the 18 and 0 used for the detail-page loads.
        client.newCall(requestBuilder).enqueue(new ResponseCallback(activity, tryCount, client, requestBuilder, 1));
    }

    /**
     * Compiles qualityRegex on each call and turns each match, in page order, into a pair: group 1
     * as the URL and group 2 as the quality. For example, two matches give a list of two arrays. A
     * null or invalid pattern, or one with fewer than two groups, throws inside the try. The error
     * is logged and the method returns the pairs added so far, which may be none. A group that
     * took no part in a match puts null into the pair.
     */
    public static ArrayList<String[]> parseQualities(Server_Activity_CM activity, String html) {
        ArrayList<String[]> list = new ArrayList<>();

        try {
            Pattern pattern = Pattern.compile(activity.qualityRegex);
            Matcher matcher = pattern.matcher(html);

            while (matcher.find()) {
                String url = matcher.group(1);
                String quality = matcher.group(2);
                list.add(new String[]{url, quality});
                Log.d("parseVidker", "Quality: " + quality + " | URL: " + url);
            }
        } catch (Exception e) {
            Log.e("parseVidkerWithQuality", "Regex error: " + e.getMessage(), e);
        }

        return list;
    }

    /**
     * Skips empty URLs; a null URL would throw at isEmpty. The request carries a fixed
     * desktop-browser user agent, and its result goes to UrlResponseCallback with mode 2 and the
     * same URL.
     */
    public final void probeUrl(String url) {
        if (!url.isEmpty()) {
            RequestConfig builders = new RequestConfig(url);
            builders.userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36";
            new RequestExecutor(builders).execute(new UrlResponseCallback(this, 2, url));
        }
    }

    /**
     * Same request as probeUrl, but its result goes to QualityPageCallback instead.
     */
    public final void probeUrlAlt(String url) {
        if (!url.isEmpty()) {
            RequestConfig builders = new RequestConfig(url);
            builders.userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36";
            new RequestExecutor(builders).execute(new QualityPageCallback(this, url));
        }
    }

    /**
     * Has the public void (View) shape that an android:onClick attribute in a layout requires.
     */
    public void back_info(View view) {
        finish();
    }

}
