/*
 * Lists the playable servers for one episode and resolves each server page into stream sources.
 * onCreate reads the episode data from the intent and binds the views. It then takes the mirror
 * and proxy settings from the application's stored AppConfig, or loads them through ConfigLoader,
 * and applyConfig copies them into fields. Most static fetch helpers send one URL through two
 * fetchers (SourceFetcher, ConfigLoader or RetryFetcher), each reporting to its own SourceCallback
 * with a mode number. The OkHttp helpers build a client behind an authenticated HTTP proxy from
 * proxyIp and proxyPort and pass replies to ResponseCallback with a per-call mode. Pressing back
 * shows an interstitial ad instead of leaving when one is held.
 */
package com.garvenix.orgss.Server_SV.Activity;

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
import okhttp3.Request;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import core.AppConfig;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import download.DownloadListenerImpl;


import extractor.SourceFetcher;

import http.ConfigLoader;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import retry.RetryFetcher;

import callbacks.ClientInterceptor;
import ec.ClickAction;
import hb.ResponseCallback;
import hb.CallbackHandler;
import callbacks.ProxyCallback;
import ec.UiRunnable;
import callback.SourceCallback;

import f3.RequestConfig;
import f3.RequestExecutor;

import uitasks.UiMessageTask;

import j1.ViewUtils;

import window.WindowUtils;

public class Server_Activity_SV extends AppCompatActivity {

    public static final int INITIAL_STATE = 0;
    public RecyclerView recyclerView;
    public LottieAnimationView progressBar;
    public Button dnsButton;
    public LinearLayout dnsLayout;
    public DownloadListenerImpl adapter;
    /**
     * Server entries for the current load; loadServerList and showRetryLayout both empty it so a
     * new attempt does not add to an old list.
     */
    public final ArrayList servers = new ArrayList();
    public String episodes;
    public String title;
    public Button retryButton;
    public TextView retryText;
    public LinearLayout checkLayout;
    public ImageView backButton, retryImage;
    public String mainUrl;
    public String baseUrl;
    public String urlSuffix;
    /**
     * Extra header name and value that fetchVideoStreams attaches to its request; they are
     * assigned outside this class's shown methods.
     */
    public String headerName;
    public String headerValue;
    public String serverUrlA0, serverUrlA1, serverUrlB0, serverUrlC0, serverUrlD0, serverUrlD1, serverUrlE0,
            serverUrlF0, serverUrlF1, serverUrlG0, serverUrlG1, serverUrlH0, serverUrlH1, serverUrlI0, serverUrlI1,
            serverUrlJ0, serverUrlK0, serverUrlL0, serverUrlM0, serverUrlN0, serverUrlO0, serverUrlP0, serverUrlQ0,
            serverUrlR0, serverUrlS0, serverUrlT0, serverUrlU0, serverUrlV0, serverUrlW0, serverUrlX0, serverUrlZ0;
    public String serverUrlA1b, serverUrlD1b, serverUrlE1b, serverUrlF1b, serverUrlG1b, serverUrlH1b, serverUrlI1b,
            serverUrlJ0b, serverUrlJ1b, serverUrlK0b, serverUrlK1b, serverUrlL0b, serverUrlL1b, serverUrlM0b,
            serverUrlM1b, serverUrlN0b, serverUrlN1b, serverUrlO0b, serverUrlO1b, serverUrlP0b, serverUrlQ0b,
            serverUrlR0b, serverUrlS0b, serverUrlT0b, serverUrlU0b, serverUrlV0b, serverUrlV1b, serverUrlW0b,
            serverUrlW1b, serverUrlX0b, serverUrlX1b, serverUrlY0b, serverUrlY1b, serverUrlZ0b, serverUrlZ1b;
    /**
     * Stays null unless an ad is assigned elsewhere; onBackPressed checks it before leaving.
     */
    public InterstitialAd interstitialAd;
    public String proxyIp;
    public String proxyPort;
    public String proxyUsername;
    public String proxyPassword;
    public String detailUrl;
    /**
     * Cookie value that fetchEmbedLinks forwards with both of its requests.
     */
    public String cookieHeader;
    public WebView webView;
    public final HashSet seenUrls = new HashSet();
    public boolean isLoaded = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);
        // The Mobile Ads SDK is initialized here, before the screen can show an ad.
        MobileAds.initialize(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.setupWindow(this.getWindow());
            ViewUtils.applyInsets(25, this.findViewById(android.R.id.content));
        }

        Toolbar toolbar = findViewById(R.id.toolbar_quality);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        episodes = getIntent().getStringExtra("eps");
        title = getIntent().getStringExtra("name");
        detailUrl = getIntent().getStringExtra("detailUrl");
        getIntent().getStringExtra("type");
        TextView epsTitle = findViewById(R.id.text_quality_toolbar);
        epsTitle.setText(episodes);
        backButton = findViewById(R.id.back_quality);
        progressBar = findViewById(R.id.progressBar_video);
        TextView text = findViewById(R.id.text_not);
        recyclerView = findViewById(R.id.recyclerView_video);
        dnsButton = findViewById(R.id.dns_button);
        dnsLayout = findViewById(R.id.linear_dns);
        retryImage = findViewById(R.id.retry_image);
        retryButton = findViewById(R.id.retry_button);
        retryText = findViewById(R.id.retry_text);
        checkLayout = findViewById(R.id.linear_check);
        // The retry panel starts hidden and only showRetryLayout makes it visible.
        checkLayout.setVisibility(View.GONE);

        MyApplication application = (MyApplication) getApplication();
        AppConfig sessionHelper = application.sessionHelper;

        // A config already cached on the application is applied at once; otherwise one is loaded
        // asynchronously, and its result goes to a CallbackHandler holding this activity.
        if (sessionHelper != null) {
            applyConfig(sessionHelper);
        } else {
            ConfigLoader config = new ConfigLoader(null);
            config.load(new CallbackHandler(this, 0));
        }

        backButton.setOnClickListener(new ClickAction(this, 0));

        // The connectivity check runs after the views are bound; with no active connection the
        // whole content view is replaced, so the fields bound above still point to views that are
        // no longer shown.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnect = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            if (!isConnect) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Closes the screen directly, without the interstitial check that onBackPressed makes.
     */
    public void back_info(View view) {
        finish();
    }

    @Override
    public final void onBackPressed() {
        // When an ad is held, back shows it and does not call super, so the activity is not
        // finished here.
        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else super.onBackPressed();
    }

    public static void fetchEmbedLinks(Server_Activity_SV activity, String embedLink) {
        // Both requests send the same cookie, and each gets its own SourceCallback in mode 4, so
        // the two fetchers report separately for the same link.
        new SourceFetcher(activity, 25, new SourceCallback(activity, embedLink, 4)).fetchWithCookie(embedLink, activity.cookieHeader);

        new ConfigLoader(null).fetch(embedLink, activity.cookieHeader, new SourceCallback(activity, embedLink, 4));
    }

    public static void fetchStreamLinks(Server_Activity_SV activity, String streamLink) {
        // The stream link is also given as the SourceFetcher's second argument, and ConfigLoader
        // gets no cookie.
        new ConfigLoader(null).fetch(streamLink, null, new SourceCallback(activity, streamLink, 4));

        new SourceFetcher(activity, 29, new SourceCallback(activity, streamLink, 4)).fetch(streamLink, streamLink);
    }

    public static void fetchDirectLinks(Server_Activity_SV activity, String directLink) {
        // Same pairing as fetchStreamLinks but with callback mode 3 and SourceFetcher mode 0.
        new ConfigLoader(null).fetch(directLink, null, new SourceCallback(activity, directLink, 3));

        new SourceFetcher(activity, 0, new SourceCallback(activity, directLink, 3)).fetch(directLink, directLink);
    }

    // Forces https, drops the mobile "m." prefix and switches to the embed path before requesting the streams
    public final void fetchVideoStreams(String videoUrl) {
        String modifiedUrl = videoUrl;
        // The startsWith check stops an https URL from becoming "httpss"; replace changes every
        // "http" in the string, not only the scheme.
        if (!modifiedUrl.startsWith("https")) {
            modifiedUrl = modifiedUrl.replace("http", "https");
        }
        if (modifiedUrl.contains("m.")) {
            modifiedUrl = modifiedUrl.replace("m.", "");
        }
        if (modifiedUrl.contains("/video/")) {
            modifiedUrl = modifiedUrl.replace("/video/", "/videoembed/");
        }

        RequestConfig req = new RequestConfig(modifiedUrl);
        // The Referer is the URL as received, before the rewrites above.
        req.header("Referer", videoUrl);
        req.header("User-agent",
                "Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19");
        req.header("X-Inertia-Partial-Data", "streams");
        // A null headerName or headerValue is passed straight to RequestConfig.
        req.header(headerName, headerValue);
        RequestExecutor client = new RequestExecutor(req);

        // The callback receives the original videoUrl in mode 2, not the rewritten request URL.
        client.execute(new SourceCallback(this, videoUrl, 2));
    }

    public static void fetchServerSources(Server_Activity_SV activity, String embedUrl) {
        // Two SourceFetcher requests with the same mode 22, each with its own mode 9 callback.
        new SourceFetcher(activity, 22, new SourceCallback(activity, embedUrl, 9)).fetch(embedUrl, embedUrl);
        new SourceFetcher(activity, 22, new SourceCallback(activity, embedUrl, 9)).fetch(embedUrl, embedUrl);
    }

    public static void fetchEmbedSources(Server_Activity_SV activity, String embedUrl) {
        new SourceFetcher(activity, 23, new SourceCallback(activity, embedUrl, 9)).fetch(embedUrl, embedUrl);
        new SourceFetcher(activity, 2, new SourceCallback(activity, embedUrl, 9)).fetch(embedUrl, embedUrl);
    }

    public static void fetchOriginSources(Server_Activity_SV activity, String embedUrl) {
        String sanitizedReferer = activity.extractOrigin(embedUrl);

        new ConfigLoader(null).fetch(embedUrl, null, new SourceCallback(activity, sanitizedReferer, 5));

        // SourceFetcher gets null as its second argument here, while the callbacks carry the
        // origin rather than embedUrl.
        new SourceFetcher(activity, 21, new SourceCallback(activity, sanitizedReferer, 5)).fetch(embedUrl, null);
    }

    public static void fetchSingleSource(Server_Activity_SV activity, String embedUrl) {
        // Only ConfigLoader is used, with no cookie, reporting through mode 7.
        new ConfigLoader(null).fetch(embedUrl, null, new SourceCallback(activity, embedUrl, 7));
    }

    public static void fetchContextSource(Server_Activity_SV activity, String embedUrl) {
        // Single RetryFetcher request in mode 17, sharing callback mode 7 with fetchSingleSource.
        new RetryFetcher(17).fetch(embedUrl, new SourceCallback(activity, embedUrl, 7));
    }

    public static void fetchAlternateSources(Server_Activity_SV activity, String embedUrl) {
        new SourceFetcher(activity, 26, new SourceCallback(activity, embedUrl, 6)).fetch(embedUrl, embedUrl);
        new ConfigLoader(null).fetch(embedUrl, null, new SourceCallback(activity, embedUrl, 6));
    }

    public static void fetchPageSources(Server_Activity_SV activity, String embedUrl) {
        new SourceFetcher(activity, 28, new SourceCallback(activity, embedUrl, 6)).fetch(embedUrl, embedUrl);
        // The RetryFetcher request in mode 22 runs alongside the SourceFetcher one, each with its
        // own mode 6 callback.
        new RetryFetcher(22).fetch(embedUrl, new SourceCallback(activity, embedUrl, 6));
    }

    public static void fetchHostedSources(Server_Activity_SV activity, String embedUrl) {
        new ConfigLoader(null).fetch(embedUrl, null, new SourceCallback(activity, embedUrl, 5));
        new RetryFetcher(14).fetch(embedUrl, new SourceCallback(activity, embedUrl, 5));
    }

    public static void fetchVideoSources(Server_Activity_SV activity, String embedUrl) {
        new RetryFetcher(15).fetch(embedUrl, new SourceCallback(activity, embedUrl, 0));
        // SourceFetcher gets the configured baseUrl as its second argument instead of the embed
        // URL, so applyConfig must have run first.
        new SourceFetcher(activity, 24, new SourceCallback(activity, embedUrl, 0)).fetch(embedUrl, activity.baseUrl);
    }

    public static void fetchMirrorSources(Server_Activity_SV activity, String embedUrl) {
        new ConfigLoader(null).fetch(embedUrl, null, new SourceCallback(activity, embedUrl, 0));
        new SourceFetcher(activity, 25, new SourceCallback(activity, embedUrl, 0)).fetch(embedUrl, activity.baseUrl);
    }

    public final void applyConfig(AppConfig sessionHelper) {
        // The cached AppConfig fields are copied onto the activity so the static helpers can read
        // them from the activity.
        mainUrl = sessionHelper.mainUrl;
        proxyIp = sessionHelper.proxyHost;
        proxyPort = sessionHelper.proxyPort;
        proxyUsername = sessionHelper.proxyUser;
        proxyPassword = sessionHelper.proxyPass;
        baseUrl = sessionHelper.baseUrl;
        // The follow-up UI work is posted with runOnUiThread, so this method can be called from a
        // loader callback on any thread.
        runOnUiThread(new UiRunnable(this, 0));
    }

    public static void loadServerList(Server_Activity_SV activity) {
        // Shows progress, hides the DNS panel and clears old entries before the new list arrives.
        activity.progressBar.setVisibility(View.VISIBLE);
        activity.dnsLayout.setVisibility(View.GONE);
        activity.servers.clear();
        // Unlike the other requests, the server list is fetched with a plain client that has no
        // proxy or interceptor.
        OkHttpClient client = new OkHttpClient();
        // The JSON address goes through hc.SiteHttp.route before it is used.
        Request.Builder request = new Request.Builder().url(hc.SiteHttp.route("https://panel.example/app/server_web_sv.json"));
        Request requestSpec = request.build();
        final int[] currentStrategyIndex = { 0 };
        // Callback mode 1 with a fresh index of 0 for this request.
        ResponseCallback callback = new ResponseCallback(activity, currentStrategyIndex, client, requestSpec, 1);
        client.newCall(requestSpec).enqueue(callback);
    }

    public static void showRetryLayout(Server_Activity_SV activity) {
        activity.checkLayout.setVisibility(View.VISIBLE);
        activity.servers.clear();
        // The retry button gets a ClickAction with mode 1, set each time the panel is shown.
        activity.retryButton.setOnClickListener(new ClickAction(activity, 1));
    }

    public static void hideLoadingOnUiThread(Server_Activity_SV activity) {
        activity.runOnUiThread(new UiRunnable(activity, 2));
    }

    public static void extractAndPostForm(Server_Activity_SV activity, String html, String postUrl) {
        // Regex patterns to capture action URL and param value
        String urlPattern = "var\\s+myUrl\\s*=\\s*\"([^\"]+)\";";
        String inputPattern = "myInput\\.value\\s*=\\s*\"([^\"]+)\";";

        // Extract the action URL
        Pattern urlRegex = Pattern.compile(urlPattern);
        Matcher urlMatcher = urlRegex.matcher(html);
        String myUrl = null;
        // find() is called once, so only the first assignment in the page is used.
        if (urlMatcher.find()) {
            myUrl = urlMatcher.group(1);
            System.out.println("Extracted myUrl: " + myUrl);
        } else {
            System.err.println("Failed to extract myUrl");
        }

        // Extract the value for param "news"
        Pattern inputRegex = Pattern.compile(inputPattern);
        Matcher inputMatcher = inputRegex.matcher(html);
        String news = null;
        if (inputMatcher.find()) {
            news = inputMatcher.group(1);
            System.out.println("Extracted myInput.value: " + news);
        } else {
            System.err.println("Failed to extract myInput.value");
        }

        // If both values are extracted, send a POST request
        if (myUrl != null && news != null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder().proxy(
                    new Proxy(Proxy.Type.HTTP, new InetSocketAddress(activity.proxyIp, Integer.parseInt(activity.proxyPort)))
            );
            builder.proxyAuthenticator(new ProxyCallback(activity, 2));
            ClientInterceptor handler = new ClientInterceptor(activity, 2);
            builder.addInterceptor(handler);
            OkHttpClient client = builder.build();

            FormBody.Builder builder1 = new FormBody.Builder();
            // Add the "news" parameter
            builder1.add("news", news);
            // The u field is always sent empty.
            builder1.add("u", "");
            builder1.add("submit", "submit");

            FormBody formBody = builder1.build();

            Request.Builder request = new Request.Builder();
            request.url(myUrl);
            request.addHeader("Referer", postUrl);
            request.method("POST", formBody);

            Request requestSpec = request.build();

            final int[] currentStrategyIndex = {0};
            // Replies are handled by ResponseCallback in mode 0, with this client and request so
            // the callback has both.
            ResponseCallback callback = new ResponseCallback(activity, currentStrategyIndex, client, requestSpec, 0);

            client.newCall(requestSpec).enqueue(callback);

        } else {
            System.err.println("Failed to extract both values.");
        }
    }

    public static void fetchEmbedPage(Server_Activity_SV activity, String embedPath, String embedId) {

        OkHttpClient.Builder clientWithProxy = new OkHttpClient.Builder().proxy(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress(activity.proxyIp, Integer.parseInt(activity.proxyPort)))
        );

        clientWithProxy.proxyAuthenticator(new ProxyCallback(activity, 3));
        ClientInterceptor requestInterceptor = new ClientInterceptor(activity, 3);
        clientWithProxy.addInterceptor(requestInterceptor);
        OkHttpClient client = clientWithProxy.build();

        Request.Builder request = new Request.Builder().url(activity.baseUrl + "/embed/" + embedPath + "/" + embedId + activity.urlSuffix);
        // The Referer is the bare baseUrl, not the embed URL.
        Request requestSpec = request.addHeader("Referer", activity.baseUrl).build();

        final int[] currentStrategyIndex = {0};
        ResponseCallback callback = new ResponseCallback(activity, currentStrategyIndex, client, requestSpec, 1);

        client.newCall(requestSpec).enqueue(callback);
    }

    // Returns scheme://host without a leading "www.", or null if the URL can't be parsed
    public final String extractOrigin(String reffer_url) {
        try {
            // A URL without a scheme, such as "host.example/x", parses with a null scheme and
            // host, so the method returns null without an exception.
            URI uri = new URI(reffer_url);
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

    public static void fetchWithReferer(Server_Activity_SV activity, String url) {
        // A RetryFetcher in mode 23 reports to callback mode 1, keyed by the same URL.
        RetryFetcher fetcher = new RetryFetcher(23);
        fetcher.fetch(url, new SourceCallback(activity, url, 1));
    }

    public final void fetchPageWithHeaders(String rawUrl, String refererHeader) {

        OkHttpClient.Builder clientWithProxy = new OkHttpClient.Builder().proxy(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyIp, Integer.parseInt(proxyPort)))
        );

        clientWithProxy.proxyAuthenticator(new ProxyCallback(this, 1));
        ClientInterceptor requestInterceptor = new ClientInterceptor(this, 1);
        clientWithProxy.addInterceptor(requestInterceptor);
        OkHttpClient client = clientWithProxy.build();

        Request.Builder request = new Request.Builder();
        request.url(rawUrl);
        // header() replaces any earlier value, so each request carries exactly this desktop
        // User-Agent and the given Referer.
        request.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/103.0.0.0 Safari/537.36");
        request.header("Referer", refererHeader);
        // Unlike the helpers above, the raw SourceCallback is used directly as the OkHttp
        // callback, in mode 0.
        client.newCall(request.build()).enqueue(new SourceCallback(this, rawUrl, 0));
    }

    public final void fetchPageWithProxy(String pageUrl) {

        OkHttpClient.Builder clientWithProxy = new OkHttpClient.Builder().proxy(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyIp, Integer.parseInt(proxyPort)))
        );

        clientWithProxy.proxyAuthenticator(new ProxyCallback(this, 4));
        ClientInterceptor requestInterceptor = new ClientInterceptor(this, 4);
        clientWithProxy.addInterceptor(requestInterceptor);
        OkHttpClient client = clientWithProxy.build();

        Request.Builder request = new Request.Builder().url(pageUrl);
        // Same proxy setup as fetchPageWithHeaders, but with no extra headers and callback mode 1.
        client.newCall(request.build()).enqueue(new SourceCallback(this, pageUrl, 1));
    }

    public static void fetchWithProxyReferer(Server_Activity_SV activity, String sourceUrl) {

        // sourceUrl needs a scheme and host; otherwise extractOrigin returns null, which becomes
        // the Referer value below.
        String extractedRef = activity.extractOrigin(sourceUrl);

        System.out.println("ref : " + extractedRef);

        // Build the OkHttpClient with proxy
        OkHttpClient.Builder clientWithProxy = new OkHttpClient.Builder().proxy(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress(activity.proxyIp, Integer.parseInt(activity.proxyPort)))
        );
        clientWithProxy.proxyAuthenticator(new ProxyCallback(activity, 0));
        ClientInterceptor requestInterceptor = new ClientInterceptor(activity, 0);

        // Register the interceptor
        clientWithProxy.addInterceptor(requestInterceptor);

        OkHttpClient client = clientWithProxy.build();

        // Build the request with a Referer header
        Request.Builder request = new Request.Builder().url(sourceUrl).addHeader("Referer", extractedRef);

        Request requestSpec = request.build();

        final int[] currentStrategyIndex = {0};
        // ResponseCallback mode 15 handles this reply, with its own index starting at 0.
        ResponseCallback callback = new ResponseCallback(activity, currentStrategyIndex, client, requestSpec, 15);

        client.newCall(requestSpec).enqueue(callback);
    }

    public static void showOnUiThread(Server_Activity_SV activity, String title) {
        // The message task is posted to the UI thread, so this helper is usable from network
        // callbacks.
        activity.runOnUiThread(new UiMessageTask(activity, title, 11));
    }


}
