/*
 * Lists the playable servers for one episode. It reads the episode name, show name and detail URL
 * from the launching intent, then gets the remote configuration from the application's cached copy
 * or by loading it, and applyConfig copies it into fields. loadServers picks a request by
 * playerType and serverTypeFlag, sends it through a direct or proxied OkHttp client and hands the
 * response to a ResultListener. The second player mode also prepares a hidden WebView with a
 * JavaScript bridge. applyConfig must run before loadServers, which calls contains on the config
 * strings.
 */
package com.garvenix.orgss.Server_FS.Activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import core.AppConfig;

import androidx.appcompat.app.AppCompatActivity;

import ec.WebClientHandler;

import ec.ClickAction;
import hb.CallbackHandler;
import handlers.JsBridge;
import callbacks.ClientInterceptor;
import callbacks.ProxyCallback;
import ec.UiRunnable;
import hb.ResultListener;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import j1.ViewUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;

import http.ConfigLoader;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import window.WindowUtils;

public class Server_Activity_FS extends AppCompatActivity {

    /**
     * Config values, all copied in applyConfig from AppConfig and null until it runs. The mode
     * fields are tested with contains, so a value such as "12" matches both a "1" check and a "2"
     * check.
     */
    public String mirrorPrefix;
    public String proxyCheckMode2;
    public String proxyCheckMode1;
    public String urlPrefix;

    public String serverTypeFlag;
    public String playerType;
    public String episodeName;
    public String showName;
    public String detailUrl;
    public String proxyUser;
    public String proxyPass;
    public String proxyHost;
    public String proxyPort;
    public String apiKey;

    public TextView episodeNumber;
    public RecyclerView videoList;
    public Button dnsButton;
    public TextView retryText;
    public LinearLayout dnsLayout;
    public ImageView retryImage;
    public LinearLayout checkLayout;
    public Button retryButton;
    public LottieAnimationView progressView;

    public static final int DEFAULT_INDEX = 0;

    /**
     * Results of the current load. loadServers and showRetryLayout clear it, so a retry starts
     * from an empty list.
     */
    public final ArrayList loadedItems = new ArrayList();

    public ImageView backButton;
    public WebView webView;
    /**
     * When non-null, the back key shows this ad instead of closing the screen.
     */
    public InterstitialAd interstitialAd;

    /**
     * Shows the progress animation (0 is VISIBLE), hides the DNS panel (8 is GONE) and empties
     * loadedItems before any request is enqueued.
     */
    public static void loadServers(Server_Activity_FS server_Activity_FS) {
        server_Activity_FS.progressView.setVisibility(0);
        server_Activity_FS.dnsLayout.setVisibility(8);
        server_Activity_FS.loadedItems.clear();
        // The URL suffix is read from the intent on each call rather than from the detailUrl
        // field, though both come from the same extra.
        String stringExtra = server_Activity_FS.getIntent().getStringExtra("detailUrl");
        // "check" uses the direct client, anything else goes through the proxy
        if (server_Activity_FS.playerType.contains("1")) {
            // serverTypeFlag is tested in the order 1, 2, 3, and only the first match sends a
            // request. A flag with none of these digits sends nothing and leaves the progress
            // animation showing.
            if (server_Activity_FS.serverTypeFlag.contains("1")) {
                // String concatenation turns a null prefix or extra into the text "null". For
                // example, prefix "a/" and extra "b" give "a/b".
                String url = ("" + server_Activity_FS.urlPrefix + stringExtra);
                OkHttpClient client = server_Activity_FS.proxyCheckMode1.contains("check")
                        ? server_Activity_FS.createDefaultClient() : server_Activity_FS.createProxyClient();
                // enqueue runs the call on OkHttp's dispatcher and calls ResultListener off the
                // main thread. The mode argument is 0 here and 1 in both branches below.
                client.newCall(new Request.Builder().url(url).build()).enqueue(new ResultListener(server_Activity_FS, 0));
            } else if (server_Activity_FS.serverTypeFlag.contains("2")) {
                String url = ("" + server_Activity_FS.urlPrefix + stringExtra);
                OkHttpClient client = server_Activity_FS.proxyCheckMode1.contains("check")
                        ? server_Activity_FS.createDefaultClient() : server_Activity_FS.createProxyClient();
                client.newCall(new Request.Builder().url(url).build()).enqueue(new ResultListener(server_Activity_FS, 1));
            } else if (server_Activity_FS.serverTypeFlag.contains("3")) {
                String url = ("" + server_Activity_FS.urlPrefix + stringExtra);
                OkHttpClient client = server_Activity_FS.proxyCheckMode1.contains("check")
                        ? server_Activity_FS.createDefaultClient() : server_Activity_FS.createProxyClient();
                client.newCall(new Request.Builder().url(url).build()).enqueue(new ResultListener(server_Activity_FS, 1));
            }
        } else if (server_Activity_FS.playerType.contains("2")) {
            // Second mode also prepares a hidden WebView before fetching the page
            String detailExtra = server_Activity_FS.getIntent().getStringExtra("detailUrl");
            // Each call builds a fresh WebView and assigns it to webView; visibility 4 is
            // INVISIBLE.
            server_Activity_FS.webView = new WebView(server_Activity_FS);
            server_Activity_FS.webView.setVisibility(4);
            WebSettings settings = server_Activity_FS.webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setUserAgentString(server_Activity_FS.getResources().getString(R.string.user_agent));
            // Scripts in pages loaded here reach JsBridge through the global object named Android,
            // which needs the JavaScript setting enabled above.
            server_Activity_FS.webView.addJavascriptInterface(new JsBridge(server_Activity_FS, server_Activity_FS), "Android");
            server_Activity_FS.webView.setWebViewClient(new WebClientHandler(server_Activity_FS, server_Activity_FS.webView, 3));
            server_Activity_FS.webView.clearHistory();
            // This mode fetches the bare detail URL without urlPrefix, and it chooses its client
            // by proxyCheckMode2 instead of proxyCheckMode1.
            OkHttpClient client = server_Activity_FS.proxyCheckMode2.contains("check")
                    ? server_Activity_FS.createDefaultClient() : server_Activity_FS.createProxyClient();
            client.newCall(new Request.Builder().url(detailExtra).build()).enqueue(new ResultListener(server_Activity_FS, 2));
        }
    }

    /**
     * Shows the retry panel, drops partial results and binds the retry button to ClickAction mode
     * 1. It does not hide the progress animation itself.
     */
    public static void showRetryLayout(Server_Activity_FS server_Activity_FS) {
        server_Activity_FS.checkLayout.setVisibility(0);
        server_Activity_FS.loadedItems.clear();
        server_Activity_FS.retryButton.setOnClickListener(new ClickAction(server_Activity_FS, 1));
    }

    /**
     * runOnUiThread runs UiRunnable mode 0 at once when already on the UI thread, and otherwise
     * queues it there.
     */
    public static void postUiUpdate(Server_Activity_FS server_Activity_FS) {
        server_Activity_FS.runOnUiThread(new UiRunnable(server_Activity_FS, 0));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);

        MobileAds.initialize(this);
        if (Build.VERSION.SDK_INT >= 35) {
            WindowUtils.applyEdgeToEdge(getWindow());
            ViewUtils.applyInsets(19, findViewById(android.R.id.content));
        }

        Toolbar toolbar_quality = findViewById(R.id.toolbar_quality);
        setSupportActionBar(toolbar_quality);
        getSupportActionBar().setTitle("");

        episodeName = getIntent().getStringExtra("eps");
        showName = getIntent().getStringExtra("name");
        detailUrl = getIntent().getStringExtra("detailUrl");

        TextView textToolbar = findViewById(R.id.text_quality_toolbar);
        textToolbar.setText(episodeName);

        backButton = findViewById(R.id.back_quality);
        progressView = findViewById(R.id.progressBar_video);
        episodeNumber = findViewById(R.id.text_not);
        videoList = findViewById(R.id.recyclerView_video);

        dnsButton = findViewById(R.id.dns_button);
        dnsLayout = findViewById(R.id.linear_dns);
        retryImage = findViewById(R.id.retry_image);
        retryButton = findViewById(R.id.retry_button);
        retryText = findViewById(R.id.retry_text);

        checkLayout = findViewById(R.id.linear_check);
        checkLayout.setVisibility(View.GONE);

        // Uses the application's cached AppConfig when present. Otherwise ConfigLoader fetches it
        // and CallbackHandler mode 2 receives the result, so the config fields stay null until
        // that callback runs.
        AppConfig config = ((MyApplication) getApplication()).sessionHelper;
        if (config != null) {
            applyConfig(config);
        } else {
            new ConfigLoader(null).load(new CallbackHandler(this, 2));
        }

        backButton.setOnClickListener(new ClickAction(this, 0));

        try {
            // A null NetworkInfo counts as offline and swaps in the no_internet layout. Any
            // exception here, such as a null system service, is only logged.
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call builds a new client with OkHttp defaults and no proxy; nothing is reused between
     * calls.
     */
    public final OkHttpClient createDefaultClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        return builder.build();
    }

    /**
     * Routes requests through an HTTP proxy at proxyHost and proxyPort. Integer.parseInt throws
     * NumberFormatException when proxyPort is null or not decimal: "8080" parses, "80a" does not.
     * ProxyCallback answers proxy authentication challenges and ClientInterceptor sees every
     * request, both with mode 4.
     */
    public final OkHttpClient createProxyClient() {
        java.net.Proxy proxy = new java.net.Proxy(
                java.net.Proxy.Type.HTTP,
                new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort))
        );
        OkHttpClient.Builder builder = new OkHttpClient.Builder().proxy(proxy);
        builder.proxyAuthenticator(new ProxyCallback(this, 4));
        ClientInterceptor handler = new ClientInterceptor(this, 4);
        return builder.addInterceptor(handler).build();
    }

    /**
     * Copies every config value first, then hands UiRunnable mode 1 to the main thread, so that
     * step sees the new values even when this is called from a background callback.
     */
    public final void applyConfig(AppConfig config) {
        apiKey         = config.apiKey;
        proxyHost      = config.proxyHost;
        proxyPort      = config.proxyPort;
        proxyUser      = config.proxyUser;
        proxyPass      = config.proxyPass;
        mirrorPrefix   = config.mirrorPrefix;
        proxyCheckMode2 = config.proxyCheckMode2;
        proxyCheckMode1 = config.proxyCheckMode1;
        serverTypeFlag  = config.serverTypeFlag;
        playerType      = config.playerType;
        urlPrefix       = config.urlPrefix;
        runOnUiThread(new UiRunnable(this, 1));
    }

    public void back_info(View view) {
        finish();
    }

    /**
     * With an interstitial present, back only shows the ad and leaves the activity open. Without
     * one, default handling finishes it.
     */
    @Override
    public final void onBackPressed() {
        if (interstitialAd != null) {
            interstitialAd.show(Server_Activity_FS.this);
        } else {
            super.onBackPressed();
        }
    }
}
