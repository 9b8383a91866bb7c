/*
 * Loads the list of video sources for one episode. onCreate reads the episode, name, detail URL
 * and data_watch extras and binds the views. It then needs an AppConfig: it uses the one held by
 * MyApplication, or it starts a ConfigLoader whose result goes to CallbackHandler. applyConfig
 * copies the host, URLs, header values and type flags into fields and posts UiRunnable code 1 to
 * the main thread. loadServers then chooses a fetch from the serverType and qualityType digits.
 * Each fetch sends one OkHttp request with a Cookie header, and its callback receives this
 * activity.
 */
package com.garvenix.orgss.Server_HB.Activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import okhttp3.Request;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import hb.ResultListener;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import hb.CallbackHandler;

import androidx.appcompat.app.AppCompatActivity;

import ec.ClickAction;
import hb.ResponseCallback;
import ec.UiRunnable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import http.ConfigLoader;
import okhttp3.OkHttpClient;

import core.AppConfig;

public class Server_Activity_HB extends AppCompatActivity {

    public Button dnsButton;
    public ImageView backQuality,retryImage;
    public Button retryButton;
    public TextView retryText;
    public LinearLayout dnsLayout,checkLayout;
    public static final int zero = 0;
    public String episode;
    public String title;
    public String detailUrl;
    public String dataWatch;
    public LottieAnimationView progressVideo;
    public RecyclerView videoList;

    public String baseUrl;
    public String referer;
    public String cookieName;
    public String path;
    public String userAgent;
    /**
     * Cleared before each server load and on retry.
     */
    public final ArrayList videoItems = new ArrayList<>();
    public String serverType;
    public String origin;
    public String host;
    public String qualityType;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);

        Toolbar toolbar = findViewById(R.id.toolbar_quality);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle( "");

        Intent intent = getIntent();
         episode = intent.getStringExtra("eps");
         title = intent.getStringExtra("name");
         detailUrl = intent.getStringExtra("detailUrl");
        dataWatch = intent.getStringExtra("data_watch");

        TextView textTitle=findViewById(R.id.text_quality_toolbar);
        textTitle.setText(episode);

         backQuality = findViewById(R.id.back_quality);

        progressVideo = findViewById(R.id.progressBar_video);
        TextView textNot = findViewById(R.id.text_not);

        videoList = findViewById(R.id.recyclerView_video);

        dnsButton = findViewById(R.id.dns_button);
        dnsLayout = findViewById(R.id.linear_dns);
        retryImage = findViewById(R.id.retry_image);
        retryButton = findViewById(R.id.retry_button);
        retryText = findViewById(R.id.retry_text);
        checkLayout = findViewById(R.id.linear_check);
        checkLayout.setVisibility(View.GONE);


        // A config already held by the application is used directly; otherwise it is loaded and
        // delivered to CallbackHandler together with this activity.
        MyApplication app = (MyApplication) getApplication();
        AppConfig config = app.sessionHelper;

        if (config != null) {

            applyConfig(config);
        } else {

            new ConfigLoader(null).load(new CallbackHandler(this, 25));
        }

        // ClickAction code 0 is for the back icon; the retry button uses code 1.
        backQuality.setOnClickListener(new ClickAction(this,0));
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies every config field before posting the UiRunnable, so the runnable sees them.
     * runOnUiThread runs it at once on the main thread and posts it otherwise, so this method can
     * be called from a loader callback thread.
     */
    public final void applyConfig(AppConfig config) {

        host = config.host;
        baseUrl = config.baseUrl;
        referer = config.referer;
        origin = config.origin;
        cookieName = config.cookieName;
        serverType = config.serverType;
        qualityType = config.qualityType;
        path = config.path;
        userAgent = config.userAgent;

        runOnUiThread(new UiRunnable(this,1));
    }

    /**
     * The checks use contains and run in order, so a serverType of "13" takes the first branch.
     * For type 3, a detailUrl containing "movie" lets qualityType choose between the two fetches.
     * A null or other detailUrl fetches dataWatch directly. If qualityType has neither digit, no
     * request starts and the progress animation stays visible.
     */
    public static void loadServers(Server_Activity_HB hb) {
        hb.progressVideo.setVisibility(View.VISIBLE);
        hb.dnsLayout.setVisibility(View.GONE);
        // Clear list
        hb.videoItems.clear();

        if (hb.serverType.contains("1")) {
            hb.fetchServerOne();
        } else if (hb.serverType.contains("2")) {
            hb.fetchServerTwo();
        } else if (hb.serverType.contains("3")) {

            String detailUrl = hb.detailUrl;
            if (detailUrl != null && (detailUrl.contains("movies") || detailUrl.contains("movie"))) {
                if (hb.qualityType.contains("1")) {
                    hb.fetchServerOne();
                } else if (hb.qualityType.contains("2")) {
                    hb.fetchServerTwo();
                }
            } else {
                hb.fetchDirect(hb.dataWatch);
            }
        }
    }

    public final void fetchServerTwo() {
        OkHttpClient httpClient = new OkHttpClient();

        Request.Builder cookieRequest = new Request.Builder();
        cookieRequest.url(detailUrl);

        StringBuilder url = new StringBuilder().append(baseUrl).append(path);

        Request requestBuilder = cookieRequest.addHeader("Cookie", url + userAgent).build();

        // A one-element array holds a count the callback can change in place, starting at zero.
        int[] retryCount = {0};

        ResponseCallback callback = new ResponseCallback(this, retryCount, httpClient, requestBuilder, 2);

        httpClient.newCall(requestBuilder).enqueue(callback);
    }

    /**
     * Same request shape as fetchServerTwo but handled by ResponseCallback in mode 1.
     */
    public final void fetchServerOne() {
        OkHttpClient httpClient = new OkHttpClient();

        Request.Builder request = new Request.Builder();
        request.url(detailUrl);

        Request requestBuilder = request.addHeader("Cookie", new StringBuilder().append(baseUrl).append(path) + userAgent).build();

        int[] retryCount = {0};

        ResponseCallback callback = new ResponseCallback(this, retryCount, httpClient, requestBuilder, 1);

        httpClient.newCall(requestBuilder).enqueue(callback);
    }

    public final void fetchDirect(String urld) {
        OkHttpClient httpClient = new OkHttpClient();

        // Unlike the other two fetches, the URL comes from the argument, which loadServers sets to
        // dataWatch, and ResultListener receives it as well.
        Request.Builder request = new Request.Builder().url(urld);

        Request request2 = request.addHeader("Cookie", new StringBuilder().append(baseUrl).append(path) + userAgent).build();

        ResultListener callback = new ResultListener(this,urld,29);

        httpClient.newCall(request2).enqueue(callback);
    }

    public final String extractBaseUrl(String fullUrl) {
        try {
            URI uri = new URI(fullUrl);
            String scheme = uri.getScheme();    // http or https
            String host = uri.getHost();        // example.com
            if (scheme == null || host == null) return null;
            if (host.startsWith("www.")) host = host.substring(4); // remove www.
            return scheme + "://" + host;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Shows the retry panel and empties the list; each call sets a new retry listener that
     * replaces any earlier one.
     */
    public static void showRetry(Server_Activity_HB hb) {
        hb.checkLayout.setVisibility(View.VISIBLE);
        hb.videoItems.clear();
        hb.retryButton.setOnClickListener(new ClickAction(hb,1));
    }

    public void back_info(View view) {
        finish();
    }


    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }




}
