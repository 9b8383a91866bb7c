/*
 * Lists playable sources for one episode. onCreate reads the episode label, name, detailUrl and up
 * to six video URL extras. It then takes the server settings from the application's AppConfig, or
 * loads them through a ConfigLoader when none is cached. applyConfig copies the server fields and
 * posts a UiRunnable to the UI thread. fetchVideo requests a source with a desktop browser
 * User-Agent through a RequestExecutor and hands the result to a SourceCallback. The two static
 * extract methods pull URLs out of response text with regular expressions.
 */
package com.garvenix.orgss.Server_PO.Activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import listeners.BackListener;
import ec.UiRunnable;

import f3.RequestConfig;
import f3.RequestExecutor;

import androidx.appcompat.app.AppCompatActivity;

import callback.SourceCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hb.CallbackHandler;

import http.ConfigLoader;

import core.AppConfig;

public class Server_Activity_PO extends AppCompatActivity {
    public final ArrayList items = new ArrayList<>();
    /**
     * Created in the constructor and empty at the start.
     */
    public final HashSet seenUrls;
    public LinearLayout dnsLayout;
    public String name;
    public String eps;
    public String video, video1, video2, video3, video4, video5;
    public RecyclerView recyclerView;
    public Button retryButton, dnsButton;
    public LottieAnimationView progressAnim;
    public LinearLayout checkLayout;
    public ImageView retryImage, backButton;
    public String detailUrl;
    public TextView retryText;
    public String domain, authToken, apiKey, apiPath, streamUrl;
    public String searchUrl, mainUrl, cookie, referer, appVersion;
    /**
     * Set once in the constructor and copied into each RequestConfig that fetchVideo builds.
     */
    public final String userAgent;
    public static final int DEFAULT_FLAG = 0;

    public Server_Activity_PO() {
        userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";
        seenUrls = new HashSet<>();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);
        Toolbar toolbarCat = findViewById(R.id.toolbar_quality);
        setSupportActionBar(toolbarCat);
        getSupportActionBar().setTitle("");
        eps = getIntent().getStringExtra("eps");
        name = getIntent().getStringExtra("name");
        detailUrl = getIntent().getStringExtra("detailUrl");
        TextView qualityToolbar = findViewById(R.id.text_quality_toolbar);
        qualityToolbar.setText(eps);
        backButton = findViewById(R.id.back_quality);
        progressAnim = findViewById(R.id.progressBar_video);
        TextView notText = findViewById(R.id.text_not);
        recyclerView = findViewById(R.id.recyclerView_video);
        dnsButton = findViewById(R.id.dns_button);
        dnsLayout = findViewById(R.id.linear_dns);
        retryImage = findViewById(R.id.retry_image);
        retryButton = findViewById(R.id.retry_button);
        retryText = findViewById(R.id.retry_text);
        checkLayout = findViewById(R.id.linear_check);
        checkLayout.setVisibility(View.GONE);
        // Any of the six video extras may be null; fetchVideo ignores a null URL.
        video = getIntent().getStringExtra("video");
        video1 = getIntent().getStringExtra("video1");
        video2 = getIntent().getStringExtra("video2");
        video3 = getIntent().getStringExtra("video3");
        video4 = getIntent().getStringExtra("video4");
        video5 = getIntent().getStringExtra("video5");
        MyApplication app = (MyApplication) getApplication();
        AppConfig config = app.sessionHelper;
        // A cached config is applied at once; otherwise loading is handed to a ConfigLoader with a
        // CallbackHandler bound to this activity.
        if (config != null) {
            applyConfig(config);
        } else {
            new ConfigLoader(null)
                    .load(new CallbackHandler(this, 13));
        }
        backButton.setOnClickListener(new BackListener(this, 1));
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();

            // Only the layout is swapped; the config work started above keeps running.
            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public final void fetchVideo(String videoUrl, String videoHost, String publicationTime) {
        // A null URL sends no request and reports nothing to any callback.
        if (videoUrl != null) {
            RequestConfig requestData = new RequestConfig(videoUrl);
            requestData.userAgent = userAgent;
            RequestExecutor videoRequest = new RequestExecutor(requestData);
            videoRequest.execute(new SourceCallback(
                    this, videoUrl, videoHost, publicationTime, 15));
        }
    }

    public final void applyConfig(AppConfig config) {
        domain = config.serverDomain;
        authToken = config.serverAuthToken;
        apiKey = config.serverApiKey;
        apiPath = config.serverApiPath;
        mainUrl = config.serverMainUrl;
        searchUrl = config.serverSearchUrl;
        appVersion = config.serverAppVersion;
        referer = config.serverReferer;
        streamUrl = config.serverStreamUrl;
        cookie = config.serverCookie;
        // The fields are set before the UiRunnable is posted, so it reads the new values.
        runOnUiThread(new UiRunnable(this, 3));
    }



    public void back_info(View view) {
        finish();
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows the progress animation, hides the DNS layout and empties items before posting the UI
     * update.
     */
    public static void showLoading(Server_Activity_PO activity) {
        activity.progressAnim.setVisibility(View.VISIBLE);
        activity.dnsLayout.setVisibility(View.GONE);
        activity.items.clear();
        activity.runOnUiThread(new UiRunnable(activity, 5));
    }

    public static void onRetry(Server_Activity_PO activity) {
        activity.runOnUiThread(new UiRunnable(activity, 2));
    }

    public static String extractVideoUrl(String responseBody) {
        try {
            Pattern urlPattern = Pattern.compile("(https?://[^\\s}]+)");
            Matcher matcher = urlPattern.matcher(responseBody);

            if (matcher.find()) {
                return matcher.group(1);
            }
            // Text with no URL returns null rather than throwing.
            return null;
        } catch (Exception e) {
            // Any failure, such as a null body making matcher throw, is rethrown unchecked with
            // the original exception as its cause.
            throw new RuntimeException("Error extracting video URL: " + e.getMessage(), e);
        }
    }

    public static String extractDownloadUrl(String htmlContent) {
        String regexPattern = "https:\\/\\/video-downloads(.*?)\"";
        Pattern pattern = Pattern.compile(regexPattern, Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(htmlContent);

        if (matcher.find()) {
            return matcher.group(0).replace("\"", "");
        }
        return null;
    }
}
