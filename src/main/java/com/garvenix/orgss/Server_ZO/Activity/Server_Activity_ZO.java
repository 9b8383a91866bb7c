/*
 * Screen that lists playable servers for one episode, chosen from intent extras and filled by a
 * background HTTP request. onCreate binds the views first, because loadServers immediately toggles
 * the loader and the DNS panel. Each load empties the shared items list, then enqueues an OkHttp
 * call whose response is handled later by ResultListener, not by this class. showRetry and the
 * retry button route back through reloadOnUiThread, so every reload resets hasLoaded and the list
 * before fetching again.
 */
package com.garvenix.orgss.Server_ZO.Activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import hb.CallbackHandler;
import hb.ResultListener;

import core.AppConfig;

import androidx.appcompat.app.AppCompatActivity;

import fc.ServerAdapter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import http.ConfigLoader;

import o7.WindowUtils;

public class Server_Activity_ZO extends AppCompatActivity {

    /**
     * Result list shared with the callbacks; reloadServers, loadServers and showRetry each clear
     * it, so stale entries never survive a reload.
     */
    public final ArrayList items = new ArrayList<>();
    public final HashSet seenUrls = new HashSet<>();

    public LottieAnimationView loadingAnimation;
    public RecyclerView videoList;
    public ImageView backImage;
    public String apiBaseUrl;
    public Button dnsButton;
    public LinearLayout dnsLayout, checkLayout;
    public TextView retryText;
    public ImageView retryImage;
    public Button retryButton;
    public String cachedHost, cachedReferer, cachedTitle, cachedSubtitle, cachedDescription, cachedImage, cachedCookie, cachedAgent, cachedEmbed, cachedSource, cachedName, cachedUrl, cachedToken, cachedKey, cachedLabel, cachedQuality, cachedStatus;
    public String qualityLabel, nameLabel, urlLabel, bridgeUrl,bridgeToken, bridgeStatus, bridgeKey, bridgeLabel, bridgeSource, bridgeCookie, bridgeAgent, bridgeEmbed, bridgeQuality, bridgeName, showName, referer, titleText;
    public boolean hasLoaded = false;
    public ServerAdapter serverAdapter;
    public InterstitialAd interstitialAd;
    public WebView webView;
    public static final int INITIAL_STATE = 0;


    /**
     * Lets code running off the main thread start a reload, since loadServers changes view
     * visibility, which Android allows only on the UI thread.
     */
    public static void reloadOnUiThread(Server_Activity_ZO activity) {
        activity.runOnUiThread(activity::reloadServers);
    }

    /**
     * Clears state before loading; loadServers clears items again, so this order is harmless but
     * the flag reset happens only here.
     */
    private void reloadServers() {
        hasLoaded = false;
        items.clear();
        loadServers(this);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);

        MobileAds.initialize(this);

        // Edge-to-edge is enabled only on API 35 and later; the listener returns the insets
        // unchanged, which replaces the content view's default inset handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.enableEdgeToEdge(getWindow());
            findViewById(android.R.id.content).setOnApplyWindowInsetsListener((v, insets) -> insets);
        }

        Toolbar toolbar = findViewById(R.id.toolbar_quality);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar is non-null here;
        // the empty title leaves room for the custom quality text.
        getSupportActionBar().setTitle("");

        // Any extra the caller did not supply stays null, and the toolbar text then shows empty.
        qualityLabel = getIntent().getStringExtra("eps");
        nameLabel = getIntent().getStringExtra("name");
        urlLabel = getIntent().getStringExtra("detailUrl");

        TextView txtQuality = findViewById(R.id.text_quality_toolbar);
        txtQuality.setText(qualityLabel);

        backImage = findViewById(R.id.back_quality);
        loadingAnimation = findViewById(R.id.progressBar_video);
        TextView txtNotFound = findViewById(R.id.text_not);
        videoList = findViewById(R.id.recyclerView_video);
        dnsButton = findViewById(R.id.dns_button);
        dnsLayout = findViewById(R.id.linear_dns);
        retryImage = findViewById(R.id.retry_image);
        retryButton = findViewById(R.id.retry_button);
        retryText = findViewById(R.id.retry_text);
        checkLayout = findViewById(R.id.linear_check);
        checkLayout.setVisibility(View.GONE);

        // With the config already loaded, servers are fetched right away. Otherwise CallbackHandler
        // is responsible for continuing once the config arrives.
        AppConfig AppConfig = ((MyApplication) getApplication()).sessionHelper;
        // Both branches run after all views are bound; runOnUiThread on the main thread executes
        // reloadServers at once rather than queueing it.
        if (AppConfig != null) {
            apiBaseUrl = AppConfig.apiBaseUrl;
            cachedHost = AppConfig.host;
            runOnUiThread(this::reloadServers);
        } else {
            // Config not loaded yet: fetch it first
            new ConfigLoader(null).load(new CallbackHandler(this, 0));
        }

        backImage.setOnClickListener(v -> finish());

        try {
            boolean isConnected = false;
            // getActiveNetworkInfo returns null when no network exists, which counts as offline.
            // This check runs after a server load may already have been started above, and any
            // exception leaves the normal layout in place.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                isConnected = true;
            }
            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void loadData() {
        loadServers(this);
    }




    /**
     * Shows the loader and hides the DNS panel before the request starts. The list is emptied up
     * front, and the result arrives later through ResultListener, after this method has returned.
     */
    public static void loadServers(Server_Activity_ZO activity) {
        activity.loadingAnimation.setVisibility(View.VISIBLE);
        activity.dnsLayout.setVisibility(View.GONE);
        activity.items.clear();

        String baseUrl = hc.SiteHttp.route("https://config.example/app/server_web_zo.json");

        // enqueue runs the call on OkHttp's own thread pool and returns immediately; the activity
        // and the integer 2 are handed to ResultListener, which receives success or failure.
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.newCall(new Request.Builder().url(baseUrl).build())
                .enqueue(new ResultListener(activity, 2));
    }

    /**
     * Shows the retry panel and arms its button; pressing it goes through reloadOnUiThread, so the
     * reload always runs on the main thread even if showRetry was reached from a callback.
     */
    public static void showRetry(Server_Activity_ZO activity) {
        activity.checkLayout.setVisibility(View.VISIBLE);
        activity.items.clear();
        activity.retryButton.setOnClickListener(v -> reloadOnUiThread(activity));
    }

    public void back_info(View view) {
        finish();
    }

    @Override
    public final void onBackPressed() {
        // When an interstitial is loaded, back shows the ad instead of finishing, and
        // super.onBackPressed is not called in that branch.
        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onDestroy() {
        // Detaching the client and download listener before destroy stops further callbacks into
        // this activity; nulling the field keeps a second pass from touching a destroyed WebView.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setDownloadListener(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    public final String extractOrigin(String u) {
        try {
            URI uri = new URI(u);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null) return null;
            if (host.startsWith("www.")) {
                host = host.substring(4);
            }
            return scheme + "://" + host;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }
}
