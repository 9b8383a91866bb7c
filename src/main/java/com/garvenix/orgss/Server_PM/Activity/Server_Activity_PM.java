/*
 * Shows the list of playback servers for one episode. onCreate reads the episode extras from the
 * Intent and gets an AppConfig, either the one cached on MyApplication or one loaded through
 * ConfigLoader into a CallbackHandler. applyConfig copies the config's URL and proxy values into
 * public fields, then posts UiRunnable mode 1 to the UI thread. The static helpers take the
 * activity as their argument and change its public fields and views. loadServerJson fetches a JSON
 * list with a plain client. postServerRequest sends a form POST through the configured HTTP proxy,
 * so it depends on applyConfig having filled proxyHost, proxyPort, originUrlValue and requestPath.
 */
package com.garvenix.orgss.Server_PM.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import androidx.appcompat.app.AppCompatActivity;

import j1.ViewUtils;

import o7.WindowUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import http.ConfigLoader;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import core.AppConfig;

import ec.ClickAction;
import hb.CallbackHandler;
import listeners.RetryInterceptor;
import hb.ResultListener;
import ec.UiRunnable;

public class Server_Activity_PM extends AppCompatActivity {

    /**
     * applyConfig fills the first seven fields, and onCreate fills episodeTitle, episodeName and
     * detailUrl from the Intent extras.
     */
    public String baseUrl, originUrlValue, requestPath, proxyHost, proxyPort, extraValueOne, extraValueTwo, episodeTitle, episodeName, detailUrl;

    public ImageView backButton, retryImage;
    public LottieAnimationView progressBar;
    public RecyclerView serverList;

    /**
     * Raw list of server entries that the listener callbacks fill; loadServerJson and
     * showRetryButton clear it so that stale entries never mix with a new load.
     */
    public final ArrayList servers = new ArrayList<>();
    public final String extractBaseUrl(String input) {
        try {
            URI uri = new URI(input);
            String scheme = uri.getScheme();
            String host = uri.getHost();

            if (scheme != null && host != null) {
                if (host.startsWith("www.")) {
                    host = host.substring(4);
                }
                return scheme + "://" + host;
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * When this is set, onBackPressed shows the ad instead of leaving the screen.
     */
    public InterstitialAd interstitialAd;
    public String hostValue;
    public String portValue;
    public String tokenValue;
    public String firstServerUrl;
    public String secondServerUrl;
    public String thirdServerUrl;
    public String fourthServerUrl;
    public String fifthServerUrl;
    public String sixthServerUrl;
    public String seventhServerUrl;
    public String eighthServerUrl;
    public String ninthServerUrl;
    public String tenthServerUrl;
    /**
     * Used as the mode argument of the helper listeners; DEFAULT_MODE + 5 passes mode 5 to
     * ViewUtils.applyInsets.
     */
    public static final int DEFAULT_MODE = 0;
    public LinearLayout checkLayout, dnsLayout;
    public TextView retryText;
    public Button retryButton, dnsButton;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);
        MobileAds.initialize(this);

        // Edge-to-edge drawing and inset handling are applied only on API 35 (VANILLA_ICE_CREAM)
        // and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.enableEdgeToEdge(getWindow());
            final View contentView = findViewById(android.R.id.content);

            ViewUtils.applyInsets(DEFAULT_MODE + 5, contentView);
        }

        final Toolbar toolbar_quality = (Toolbar) findViewById(R.id.toolbar_quality);
        setSupportActionBar(toolbar_quality);
        getSupportActionBar().setTitle("");

        episodeTitle = getIntent().getStringExtra("eps");
        episodeName = getIntent().getStringExtra("name");
        detailUrl = getIntent().getStringExtra("detailUrl");

        TextView text_quality_toolbar = (TextView) findViewById(R.id.text_quality_toolbar);
        text_quality_toolbar.setText(episodeTitle);
        backButton = findViewById(R.id.back_quality);
        progressBar = findViewById(R.id.progressBar_video);
        TextView text_not = (TextView) findViewById(R.id.text_not);
        serverList = findViewById(R.id.recyclerView_video);

        dnsButton = findViewById(R.id.dns_button);
        dnsLayout = findViewById(R.id.linear_dns);

        retryImage = findViewById(R.id.retry_image);
        retryButton = findViewById(R.id.retry_button);
        retryText = findViewById(R.id.retry_text);

        checkLayout = findViewById(R.id.linear_check);
        // The retry panel starts hidden; showRetryButton makes it visible after a failed load.
        checkLayout.setVisibility(View.GONE);

        // A config already loaded in this app process is reused, so the remote config is fetched
        // only when none is cached; CallbackHandler mode 0 receives the loaded result.
        AppConfig cached = ((MyApplication) getApplication()).sessionHelper;
        if (cached != null) {
            applyConfig(cached);
        } else {
            ConfigLoader loader = new ConfigLoader(null);
            loader.load(new CallbackHandler(this, 0));
        }

        backButton.setOnClickListener(new ClickAction(this, DEFAULT_MODE));

        // This check runs after loading has started, so a request may already be in flight when
        // the content is swapped to no_internet. getActiveNetworkInfo returns null when no network
        // is active.
        boolean isConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters: every field is assigned before the UI runnable is posted, so the mode 1
     * work sees a complete config. runOnUiThread runs the task at once when called on the UI
     * thread and posts it otherwise.
     */
    public final void applyConfig(AppConfig config) {
        baseUrl = config.baseUrl;
        originUrlValue = config.originUrl;
        requestPath = config.requestPath;
        proxyHost = config.proxyHost;
        proxyPort = config.proxyPort;
        extraValueOne = config.extraValueOne;
        extraValueTwo = config.extraValueTwo;
        runOnUiThread(new UiRunnable(this, 1));
    }

    /**
     * The public void method with a single View parameter has the signature that Android needs for
     * an onClick handler named in layout XML.
     */
    public void back_info(View view) {
        finish();
    }

    public String sessionValue, cookieValue;
    public String tokenHeader;
    public String versionValue,schemeValue,hostValue2,portValue2,pathValue,
            queryValue,fragmentValue,userValue,passwordValue,agentValue,langValue,regionValue;

    @SuppressLint("SuspiciousIndentation")
    public static void loadServerJson(Server_Activity_PM activity) {
        activity.progressBar.setVisibility(View.VISIBLE);
        activity.dnsLayout.setVisibility(View.GONE);
        activity.servers.clear();
        OkHttpClient mHttpClient = new OkHttpClient();
        Request.Builder lHttpReq = new Request.Builder().url(hc.SiteHttp.route("https://ads.example/config/server_web_pm.json"));
        mHttpClient.newCall(lHttpReq.build()).enqueue(new ResultListener(activity, 1));
    }

    @Override
    public final void onBackPressed() {
        // interstitialAd.show is called instead of finishing the activity, so the back action does
        // not leave the screen while an ad is set.
        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds a new client for each call, routed through an HTTP proxy. Integer.parseInt throws
     * NumberFormatException when proxyPort is null or not numeric, for example before applyConfig
     * has run.
     */
    public static void postServerRequest(Server_Activity_PM activity, String optionId, String id) {
        OkHttpClient.Builder proHttpClientBuilder = new OkHttpClient.Builder().proxy(new Proxy(
                Proxy.Type.HTTP,
                new InetSocketAddress(activity.proxyHost, Integer.parseInt(activity.proxyPort)))
        );
        // ProxyCallback mode 1 answers the proxy's authentication challenges.
        proHttpClientBuilder.proxyAuthenticator(new callbacks.ProxyCallback(activity, 1));

        proHttpClientBuilder.addInterceptor(new RetryInterceptor(0));
        OkHttpClient proClient = proHttpClientBuilder.build();
        FormBody.Builder form = new FormBody.Builder();
        form.add("id", id);
        form.add("i", optionId);
        FormBody formBody = form.build();

        Request.Builder proRequest = new Request.Builder().url(activity.originUrlValue + activity.requestPath);
        // Origin, Referer (the episode page) and X-Requested-With make the POST carry the same
        // headers as an in-page XMLHttpRequest from that page.
        proRequest.addHeader("Origin", activity.originUrlValue);
        proRequest.addHeader("Referer", activity.detailUrl);
        proRequest.addHeader("X-Requested-With", "XMLHttpRequest");
        proRequest.method("POST", formBody);
        proClient.newCall(proRequest.build()).enqueue(new ResultListener(activity, 0));
    }

    /**
     * Clears the server list and wires the retry button to ClickAction mode 1.
     */
    public static void showRetryButton(Server_Activity_PM activity) {
        activity.checkLayout.setVisibility(View.VISIBLE);
        activity.servers.clear();
        activity.retryButton.setOnClickListener(new ClickAction(activity, 1));
    }

    /**
     * Can be called from a background callback, because it hands UiRunnable mode 0 to the UI
     * thread.
     */
    public static void reloadOnUiThread(Server_Activity_PM activity) {
        activity.runOnUiThread(new UiRunnable (activity, 0));
    }
}
