/*
 * Shows the list of servers for one episode and sends each candidate link to network fetches,
 * whose results come back through callback objects that hold this activity. onCreate reads the
 * episode extras from the intent and binds the views. It then either applies the proxy and token
 * settings the application already holds, or loads them asynchronously through CallbackHandler.
 * loadServerList starts the list request, and the many static fetch helpers differ only in which
 * loader they use (ConfigLoader, RetryFetcher, SourceFetcher or RequestExecutor) and which numeric
 * kind they hand to SourceCallback, so the kind number selects the handling. applyAppConfig must
 * fill the proxy and token fields before any proxied client is built or checkToken is read.
 */
package com.garvenix.orgss.Server_RO.Activity;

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
import okhttp3.Request;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.garvenix.orgss.Server_MO.MyApplication;


import androidx.appcompat.app.AppCompatActivity;

import hb.ResponseCallback;


import callback.SourceCallback;
import ec.ClickAction;
import hb.CallbackHandler;
import callbacks.ClientInterceptor;
import callbacks.ProxyCallback;
import ec.UiRunnable;
import hb.ResultListener;
import ec.WebClientHandler;

import download.DownloadListenerImpl;

import j1.ViewUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;

import extractor.SourceFetcher;

import okhttp3.OkHttpClient;
import http.ConfigLoader;

import retry.RetryFetcher;

import f3.RequestExecutor;
import hb.ResultListener;


import core.AppConfig;

import f3.RequestConfig;

import window.WindowUtils;

import com.garvenix.orgss.R;

public class Server_Activity_RO extends AppCompatActivity {
    public static final int statusCodeOk = 0;
    public ImageView backButton;
    public LottieAnimationView progressView;
    public RecyclerView videoList;
    public TextView retryText;
    public LinearLayout dnsLayout;
    public LinearLayout checkLayout;
    public Button dnsButton;
    public Button retryButton;
    public ImageView retryImage;
    public WebView webView;
    /**
     * When non-null, onBackPressed shows this ad instead of letting the activity close on that
     * press.
     */
    public InterstitialAd interstitialAd;
    /**
     * Replaced with a new listener, built from that call's WebClientHandler, each time
     * setupWebView runs.
     */
    public DownloadListenerImpl downloadListener;
    public final String siteKeyValue = "dw.uns";
    /**
     * Set only by applyAppConfig; the fetchWithClient helpers call contains on it, so it must be
     * set before they run, and a value containing "check" makes them skip the proxy.
     */
    public String checkToken;
    public String checkTokenAlt;

    /**
     * Copied from AppConfig in applyAppConfig; the port string goes through Integer.parseInt
     * whenever a proxied client is built, so a null or non-numeric value throws
     * NumberFormatException there.
     */
    public String proxyState, proxyHostName, proxyPortNumber, proxyUserName, proxyPasswordValue, userAgentValue;
    public String serverUrlW1b, serverUrlV1b, serverUrlY1b;

    /**
     * Filled in onCreate from the intent extras "detailUrl", "eps", "name" and "type"; each stays
     * null when its extra is absent.
     */
    public String detailUrl, episodeNumber, episodeName, contentType;
    /**
     * Sent as the cookie value with both requests in fetchServerFetcherReferer.
     */
    public String cookieHeader;
    /**
     * This name and refererHeaderValue form one extra header pair that loadVideoHeaders adds after
     * its fixed headers.
     */
    public String refererHeaderName;
    public String refererHeaderValue;

    public String serverValue01, serverValue02, serverValue03, serverValue04, serverValue05, serverValue06;
    public String serverValue07, serverValue08, serverValue09, serverValue10, serverValue11, serverValue12;
    public String serverValue13, serverValue14, serverValue15, serverValue16, serverValue17, serverValue18;
    public String serverValue19, serverValue20, serverValue21, serverValue22, serverValue23, serverValue24;
    public String serverValue25, serverValue26, serverValue27, serverValue28, serverValue29, serverValue30;
    public String serverValue31, serverValue32, serverValue33, serverValue34, serverValue35, serverValue36;
    public String serverValue37, serverValue38, serverValue39, serverValue40, serverValue41, serverValue42;
    public String serverValue43, serverValue44, serverValue45, serverValue46, serverValue47, serverValue48;
    public String serverValue49, serverValue50, serverValue51, serverValue52, serverValue53, serverValue54;
    public String serverValue55, serverValue56, serverValue57, serverValue58, serverValue59, serverValue60;
    public String serverValue61, serverValue62, serverValue63, serverValue64, serverValue65, serverValue66;
    public String serverValue67, serverValue68, serverValue69, serverValue70, serverValue71, serverValue72;
    public String serverValue73, serverValue74, serverValue75, serverValue76, serverValue77, serverValue78;
    public String serverValue79, serverValue80, serverValue81, serverValue82, serverValue83, serverValue84;

    /**
     * Raw list that loadServerList and showRetry both clear, so a reload or retry starts without
     * items from an earlier attempt.
     */
    public final ArrayList loadedItems = new ArrayList<>();
    public final HashSet seenKeys2 = new HashSet<>();
    public boolean loadingFlag = false;

    /**
     * Starts two independent requests for the same url, a config fetch with kind 16 and a retry
     * fetch with kind 17; their replies can arrive in either order.
     */
    public static void fetchWithRetryAndConfig(Server_Activity_RO activity, String url, String serverName) {
        new ConfigLoader(null).fetch(url, null, new SourceCallback(activity, url, serverName, 16));
        new RetryFetcher(14).fetch(url, new SourceCallback(activity, url, serverName, 17));
    }

    /**
     * The callback receives the scheme-and-host form of the url, not the full url, and receives
     * null if extractBaseUrl could not parse it.
     */
    public static void fetchOriginConfig(Server_Activity_RO activity, String url, String serverName) {
        String baseUrl = activity.extractBaseUrl(url);
        new ConfigLoader(null).fetch(url, null, new SourceCallback(activity, baseUrl, serverName, 13));
    }

    /**
     * Config fetch with kind 5 alongside a SourceFetcher in mode 29 with kind 6; passing the url
     * as the second argument as well sends the page url along with the request.
     */
    public static void fetchConfigThenSource(Server_Activity_RO activity, String url, String serverName) {
        new ConfigLoader(null).fetch(url, null, new SourceCallback(activity, url, serverName, 5));
        new SourceFetcher(activity, 29, new SourceCallback(activity, url, serverName, 6)).fetch(url, url);
    }

    /**
     * Single SourceFetcher request, mode 27, with results handled as kind 4.
     */
    public static void fetchServerFetcherSimple(Server_Activity_RO activity, String url, String serverName) {
        new SourceFetcher(activity, 27, new SourceCallback(activity, url, serverName, 4)).fetch(url, url);
    }

    /**
     * Config fetch only, handled as kind 1.
     */
    public static void fetchConfig(Server_Activity_RO activity, String url, String serverName) {
        new ConfigLoader(null).fetch(url, null, new SourceCallback(activity, url, serverName, 1));
    }

    /**
     * SourceFetcher mode 24, results handled as kind 28.
     */
    public static void fetchServerFetcherCallback(Server_Activity_RO activity, String url, String serverName) {
        new SourceFetcher(activity, 24, new SourceCallback(activity, url, serverName, 28)).fetch(url, url);
    }

    /**
     * Config fetch only, handled as kind 24.
     */
    public static void fetchConfigB(Server_Activity_RO activity, String url, String serverName) {
        new ConfigLoader(null).fetch(url, null, new SourceCallback(activity, url, serverName, 24));
    }

    /**
     * Config fetch only, handled as kind 22.
     */
    public static void fetchConfigC(Server_Activity_RO activity, String url, String serverName) {
        new ConfigLoader(null).fetch(url, null, new SourceCallback(activity, url, serverName, 22));
    }

    /**
     * Builds its own request with a desktop Chrome user agent and runs it through RequestExecutor
     * straight into the loader's listener, so the SourceFetcher's own fetch method is never called
     * and only its listener sees the reply.
     */
    public static void fetchInfo(Server_Activity_RO activity, String url, String serverName) {
        SourceFetcher loader = new SourceFetcher(activity, 25, new SourceCallback(activity, url, serverName, 0));
        RequestConfig request = new RequestConfig(url);
        request.userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36";
        new RequestExecutor(request).execute(loader.listener);
    }

    /**
     * Runs UiRunnable kind 2 on the main thread; runOnUiThread runs it at once if already on that
     * thread and posts it otherwise.
     */
    public static void runOnUi(Server_Activity_RO activity) {
        activity.runOnUiThread(new UiRunnable(activity, 2));
    }

    /**
     * Static get with both optional arguments null; the callback keeps the full url, unlike
     * fetchWithProxyHost and fetchProxyHost.
     */
    public static void fetchInfoT(Server_Activity_RO activity, String url, String serverName) {
        SourceFetcher.get(url, null, null, new SourceCallback(activity, url, serverName, 27));
    }

    /**
     * Retry fetch in mode 16 whose callback is given the base url; the request itself still goes
     * to the full url.
     */
    public static void fetchWithOrigin(Server_Activity_RO activity, String url, String serverName) {
        String baseUrl = activity.extractBaseUrl(url);
        new RetryFetcher(16).fetch(url, new SourceCallback(activity, baseUrl, serverName, 19));
    }

    /**
     * Passes null as the second fetch argument, where most helpers repeat the url.
     */
    public static void fetchServerSource(Server_Activity_RO activity, String url, String serverName) {
        new SourceFetcher(activity, 28, new SourceCallback(activity, url, serverName, 0)).fetch(url, null);
    }

    /**
     * Same static get as fetchInfoT, but the callback holds the base url (kind 26); no proxy is
     * set up here.
     */
    public static void fetchWithProxyHost(Server_Activity_RO activity, String url, String serverName) {
        String baseUrl = activity.extractBaseUrl(url);
        SourceFetcher.get(url, null, null, new SourceCallback(activity, baseUrl, serverName, 26));
    }

    /**
     * Both requests hand their callbacks the base url, kind 14 for the config fetch and kind 15
     * for the SourceFetcher in mode 21.
     */
    public static void fetchCookieMethod(Server_Activity_RO activity, String url, String serverName) {
        String baseUrl = activity.extractBaseUrl(url);
        new ConfigLoader(null).fetch(url, null, new SourceCallback(activity, baseUrl, serverName, 14));
        new SourceFetcher(activity, 21, new SourceCallback(activity, baseUrl, serverName, 15)).fetch(url, null);
    }

    /**
     * Config fetch only, handled as kind 23.
     */
    public static void fetchMethodX(Server_Activity_RO activity, String url, String serverName) {
        new ConfigLoader(null).fetch(url, null, new SourceCallback(activity, url, serverName, 23));
    }

    /**
     * Same callback kind as fetchServerFetcherCallback, but the SourceFetcher runs in mode 0
     * instead of 24.
     */
    public static void fetchInfoCallback(Server_Activity_RO activity, String url, String serverName) {
        new SourceFetcher(activity, 0, new SourceCallback(activity, url, serverName, 28)).fetch(url, url);
    }

    /**
     * Retry fetch in mode 10, handled as kind 22.
     */
    public static void fetchRetryY(Server_Activity_RO activity, String url, String serverName) {
        new RetryFetcher(10).fetch(url, new SourceCallback(activity, url, serverName, 22));
    }

    /**
     * Retry fetch in mode 17, handled as kind 21.
     */
    public static void fetchRetryZ(Server_Activity_RO activity, String url, String serverName) {
        new RetryFetcher(17).fetch(url, new SourceCallback(activity, url, serverName, 21));
    }

    /**
     * Page fetch (mode 26, kind 11) and config fetch (kind 12) run at the same time for the same
     * url.
     */
    public static void fetchPageAndConfig(Server_Activity_RO activity, String url, String serverName) {
        new SourceFetcher(activity, 26, new SourceCallback(activity, url, serverName, 11)).fetch(url, url);
        new ConfigLoader(null).fetch(url, null, new SourceCallback(activity, url, serverName, 12));
    }

    /**
     * SourceFetcher mode 28 with kind 9 and a retry fetch in mode 22 with kind 10, both started
     * without waiting for each other.
     */
    public static void fetchLoaderAndRetry(Server_Activity_RO activity, String url, String serverName) {
        new SourceFetcher(activity, 28, new SourceCallback(activity, url, serverName, 9)).fetch(url, url);
        new RetryFetcher(22).fetch(url, new SourceCallback(activity, url, serverName, 10));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);
        // Starts the ads SDK before any interstitial can be loaded for onBackPressed.
        MobileAds.initialize(Server_Activity_RO.this);

        // From SDK 35 the window is drawn edge to edge, so insets are applied to the content root
        // to keep views clear of the system bars.
        if (Build.VERSION.SDK_INT >= 35) {
            WindowUtils.enableEdgeToEdge(Server_Activity_RO.this.getWindow());
            ViewUtils.applyInsets(10, findViewById(android.R.id.content));
        }

        Toolbar toolbar = findViewById(R.id.toolbar_quality);
        setSupportActionBar(toolbar);
        // Clears the default title; the episode number is shown in its own toolbar text view
        // below.
        getSupportActionBar().setTitle("");

        episodeNumber = getIntent().getStringExtra("eps");
        episodeName = getIntent().getStringExtra("name");
        detailUrl = getIntent().getStringExtra("detailUrl");
        contentType = getIntent().getStringExtra("type");

        TextView episodeNumberText = findViewById(R.id.text_quality_toolbar);
        episodeNumberText.setText(episodeNumber);
        backButton = findViewById(R.id.back_quality);
        progressView = findViewById(R.id.progressBar_video);
        TextView noServerText = findViewById(R.id.text_not);
        videoList = findViewById(R.id.recyclerView_video);
        dnsButton = findViewById(R.id.dns_button);
        dnsLayout = findViewById(R.id.linear_dns);
        retryImage = findViewById(R.id.retry_image);
        retryButton = findViewById(R.id.retry_button);
        retryText = findViewById(R.id.retry_text);
        checkLayout = findViewById(R.id.linear_check);
        // Hidden until showRetry makes it visible after a failure.
        checkLayout.setVisibility(View.GONE);

        // Config already held by the application is applied at once. Otherwise it is fetched, and
        // CallbackHandler is expected to apply it later, so proxy fields and checkToken are unset
        // until then.
        MyApplication application = (MyApplication) getApplication();
        // Non-null only once the application holds a loaded config.
        AppConfig sessionHelper = application.sessionHelper;
        if (sessionHelper != null) {
            applyAppConfig(sessionHelper);
        } else {
            ConfigLoader configLoader = new ConfigLoader(null);
            configLoader.load(new CallbackHandler(this, 0));
        }

        // ClickAction kind 0 handles the toolbar back image.
        backButton.setOnClickListener(new ClickAction(this, 0));

        // Runs after the config path has already started, so a config fetch may still be in flight
        // when the offline layout is shown.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            if (!isConnected) {
                // Replaces the whole content view, so the fields bound above point at views that
                // are no longer on screen.
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            // Any failure here, such as a missing connectivity service, is only printed, and the
            // server layout stays up.
            e.printStackTrace();
        }
    }

    /**
     * Shows the spinner, hides the DNS panel and empties the item list before the request goes
     * out, so the screen reflects a fresh load.
     */
    public static void loadServerList(Server_Activity_RO activity) {
        activity.progressView.setVisibility(View.VISIBLE);
        activity.dnsLayout.setVisibility(View.GONE);
        activity.loadedItems.clear();

        OkHttpClient client = new OkHttpClient();
        Request.Builder request = new Request.Builder().url(hc.SiteHttp.route("https://ads.example/app/server_web_ro.json"));
        Request requestBuilder = request.build();

        // A one-element array lets the callback change the count while the reference it holds
        // stays the same.
        int[] counter = {0};
        // The callback also receives the client and the built request, along with the counter.
        client.newCall(requestBuilder).enqueue(new ResponseCallback(activity, counter, client, requestBuilder, 17));
    }

    /**
     * Has the single View parameter that an android:onClick attribute requires; it finishes
     * directly and bypasses the ad check in onBackPressed.
     */
    public void back_info(View view) {
        finish();
    }

    @Override
    public final void onBackPressed() {
        // Showing the ad does not call super, so this press leaves the activity open.
        if (interstitialAd != null) {
            interstitialAd.show(Server_Activity_RO.this);
        } else {
            Server_Activity_RO.super.onBackPressed();
        }
    }

    public final void loadVideoEmbed(String url, String serverName) {
        // Rewrites the link to its https embed form; the callback still gets the original link
        String embedUrl = url;

        if (!embedUrl.startsWith("https")){
            embedUrl = embedUrl.replace("http","https");
        }

        if (embedUrl.contains("m.")){
            embedUrl = embedUrl.replace("m.","");
        }

        if (embedUrl.contains("/video/")){
            embedUrl = embedUrl.replace("/video/","/videoembed/");
        }

        RequestConfig request = new RequestConfig(embedUrl);
        RequestExecutor executor = new RequestExecutor(request);
        // Only the request uses the rewritten url; callback kind 7 still receives the url as
        // given.
        executor.execute(new SourceCallback(this, url, serverName, 7));
    }

    /**
     * Applies the same three rewrites as loadVideoEmbed, then sends the original url as Referer
     * with a mobile user agent and fixed headers, and hands the reply to callback kind 0.
     */
    public final void loadVideoHeaders(String url, String serverName) {
        String embedUrl = url;

        if (!embedUrl.startsWith("https")){
            embedUrl = embedUrl.replace("http","https");
        }

        if (embedUrl.contains("m.")){
            embedUrl = embedUrl.replace("m.","");
        }

        if (embedUrl.contains("/video/")){
            embedUrl = embedUrl.replace("/video/","/videoembed/");
        }

        RequestConfig request = new RequestConfig(embedUrl);

        request.header("Referer", url);
        request.header("User-agent", "Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19");
        request.header("X-Inertia-Partial-Data", "streams");
        // Added last, with its name and value read from the activity fields at call time.
        request.header(refererHeaderName, refererHeaderValue);

        RequestExecutor executor = new RequestExecutor(request);
        executor.execute(new SourceCallback(this, url, serverName, 0));
    }

    /**
     * Builds an HTTP-proxy client from the config fields. ProxyCallback kind 1 answers proxy
     * authentication challenges and ClientInterceptor kind 1 sees every request. The
     * InetSocketAddress constructor tries to resolve the host name and throws
     * IllegalArgumentException for a port outside 0 to 65535.
     */
    public final OkHttpClient createHttpClient() {
        Proxy proxy = new Proxy(
                Proxy.Type.HTTP,
                new InetSocketAddress(proxyHostName,
                        Integer.parseInt(proxyPortNumber)));

        OkHttpClient.Builder clientBuilder =
                new OkHttpClient.Builder().proxy(proxy);

        clientBuilder.proxyAuthenticator(
                new ProxyCallback(this, 1));

        clientBuilder.addInterceptor(
                new ClientInterceptor(this, 1));

        return clientBuilder.build();
    }

    /**
     * Copies every connection setting from the config, then runs UiRunnable kind 0 on the main
     * thread; the copy happens first so that runnable sees the new values.
     */
    public final void applyAppConfig(AppConfig appConfig) {
        this.proxyState = appConfig.proxyState;
        this.proxyHostName = appConfig.proxyHost;
        this.proxyPortNumber = appConfig.proxyPort;
        this.proxyUserName = appConfig.proxyUser;
        this.proxyPasswordValue = appConfig.proxyPass;
        this.userAgentValue = appConfig.userAgent;
        this.serverUrlW1b = appConfig.serverUrlW1b;
        this.serverUrlV1b = appConfig.serverUrlV1b;
        this.serverUrlY1b = appConfig.serverUrlY1b;
        this.checkToken = appConfig.checkToken;
        this.checkTokenAlt = appConfig.checkTokenAlt;
        runOnUiThread(new UiRunnable(this, 0));
    }

    /**
     * Same proxy setup as createHttpClient but with kind 0 authenticator and interceptor. Each
     * call builds a new OkHttpClient with its own connection pool, and the reply goes to
     * SourceCallback kind 20.
     */
    public final void fetchWithProxy(String url, String serverName) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().proxy(new Proxy(
                Proxy.Type.HTTP,
                new InetSocketAddress(proxyHostName, Integer.parseInt(proxyPortNumber))));
        clientBuilder.proxyAuthenticator(new ProxyCallback(this, 0));
        clientBuilder.addInterceptor(new ClientInterceptor(this, 0));
        OkHttpClient client = clientBuilder.build();

        client.newCall(new Request.Builder().url(url).build()).enqueue(new SourceCallback(this, url, serverName, 20));
    }

    public final String extractBaseUrl(String urlString) {
        try {
            URI uri = new URI(urlString);
            String scheme = uri.getScheme();
            if (scheme == null || uri.getHost() == null) {
                return null;
            }
            String host = uri.getHost();
            if (host.startsWith("www.")) {
                host = host.substring(4);
            }
            return scheme + "://" + host;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Config fetch with kind 29 alongside a SourceFetcher in mode 0 with kind 0.
     */
    public static void fetchRequestFactory(Server_Activity_RO activity, String url, String serverName) {
        new ConfigLoader(null).fetch(url, null, new SourceCallback(activity, url, serverName, 29));
        new SourceFetcher(activity, 0, new SourceCallback(activity, url, serverName, 0)).fetch(url, url);
    }

    /**
     * SourceFetcher mode 1 with no second argument, handled as kind 29.
     */
    public static void fetchRequestFactoryB(Server_Activity_RO activity, String url, String serverName) {
        new SourceFetcher(activity, 1, new SourceCallback(activity, url, serverName, 29)).fetch(url, null);
    }

    /**
     * SourceFetcher mode 23 with a null second argument, handled as kind 25.
     */
    public static void fetchSourceWithReferer(Server_Activity_RO activity, String url, String serverName) {
        new SourceFetcher(activity, 23, new SourceCallback(activity, url, serverName, 25)).fetch(url, null);
    }

    /**
     * Both the cookie-aware SourceFetcher request (kind 7) and the config fetch (kind 8) carry the
     * activity's current cookieHeader.
     */
    public static void fetchServerFetcherReferer(Server_Activity_RO activity, String url, String serverName) {
        new SourceFetcher(activity, 25, new SourceCallback(activity, url, serverName, 7)).fetchWithCookie(url, activity.cookieHeader);
        new ConfigLoader(null).fetch(url, activity.cookieHeader, new SourceCallback(activity, url, serverName, 8));
    }

    public static void fetchWithClient(Server_Activity_RO activity, String url) {
        // Plain client while the check flag is set, proxied client otherwise
        OkHttpClient client;
        // applyAppConfig must have run first, because contains is called on checkToken.
        if (activity.checkToken.contains("check")){
             client = new OkHttpClient.Builder().build();
        }else client = activity.createHttpClient();

        // Results go to ResultListener kind 1, the same as fetchWithClientV.
        client.newCall(new Request.Builder().url(url).build()).enqueue(new ResultListener(activity, 1));
    }

    /**
     * Same client choice as fetchWithClient, with results going to ResultListener (kind 1).
     */
    public static void fetchWithClientV(Server_Activity_RO activity, String url) {
        OkHttpClient client;
        if (activity.checkToken.contains("check")){
            client = new OkHttpClient.Builder().build();
        }else client = activity.createHttpClient();

        client.newCall(new Request.Builder().url(url).build()).enqueue(new ResultListener(activity, 1));
    }

    /**
     * Same client choice as fetchWithClient, but handled by ResultListener kind 2.
     */
    public static void fetchWithClientRetry(Server_Activity_RO activity, String url) {
        OkHttpClient client;
        if (activity.checkToken.contains("check")){
            client = new OkHttpClient.Builder().build();
        }else client = activity.createHttpClient();

        // Kind 2 is the only difference from the two helpers above.
        client.newCall(new Request.Builder().url(url).build()).enqueue(new ResultListener(activity, 2));
    }

    /**
     * Retry fetch in mode 24, handled as kind 25.
     */
    public static void fetchWithRetry(Server_Activity_RO activity, String url, String serverName) {
        new RetryFetcher(24).fetch(url, new SourceCallback(activity, url, serverName, 25));
    }

    /**
     * Config fetch only, handled as kind 27.
     */
    public static void fetchConfigCallback(Server_Activity_RO activity, String url, String serverName) {
        new ConfigLoader(null).fetch(url, null, new SourceCallback(activity, url, serverName, 27));
    }

    /**
     * Config fetch (kind 15) and SourceFetcher mode 25 (kind 16) started together.
     */
    public static void fetchConfigAndSource(Server_Activity_RO activity, String url, String serverName) {
        new ConfigLoader(null).fetch(url, null, new SourceCallback(activity, url, serverName, 15));
        new SourceFetcher(activity, 25, new SourceCallback(activity, url, serverName, 16)).fetch(url, url);
    }

    /**
     * Retry fetch in mode 18, handled as kind 20.
     */
    public static void fetchCallbackMethod(Server_Activity_RO activity, String url, String serverName) {
        new RetryFetcher(18).fetch(url, new SourceCallback(activity, url, serverName, 20));
    }

    /**
     * Retry fetch in mode 20, handled as kind 23.
     */
    public static void fetchRetryCallback(Server_Activity_RO activity, String url, String serverName) {
        new RetryFetcher(20).fetch(url, new SourceCallback(activity, url, serverName, 23));
    }

    /**
     * Retry fetch (mode 15, kind 17) and SourceFetcher (mode 24, kind 18) started together.
     */
    public static void fetchRetryAndSource(Server_Activity_RO activity, String url, String serverName) {
        new RetryFetcher(15).fetch(url, new SourceCallback(activity, url, serverName, 17));
        new SourceFetcher(activity, 24, new SourceCallback(activity, url, serverName, 18)).fetch(url, url);
    }

    /**
     * The Referer and desktop user agent apply only to the request fed to the loader's listener
     * (kind 2); the config fetch that follows (kind 3) is sent without them.
     */
    public static void fetchWithHeadersAndReferer(Server_Activity_RO activity, String url, String serverName) {
        SourceFetcher contentFetcher = new SourceFetcher(activity, 19, new SourceCallback(activity, url, serverName, 2));
        RequestConfig request = new RequestConfig(url).header("Referer", url);
        request.userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36";
        RequestExecutor connection = new RequestExecutor(request);
        connection.execute(contentFetcher.listener);
        new ConfigLoader(null).fetch(url, null, new SourceCallback(activity, url, serverName, 3));
    }

    public static void fetchSourceCallback(Server_Activity_RO activity, String url, String serverName) {
        new SourceFetcher(activity, 23, new SourceCallback(activity, url, serverName, 26)).fetch(url, url);
    }

    /**
     * Sends the same mode-22 request twice, so kinds 1 and 2 each get their own reply.
     */
    public static void fetchSourceAndServer(Server_Activity_RO activity, String url, String serverName) {
        new SourceFetcher(activity, 22, new SourceCallback(activity, url, serverName, 1)).fetch(url, url);
        new SourceFetcher(activity, 22, new SourceCallback(activity, url, serverName, 2)).fetch(url, url);
    }

    /**
     * Two SourceFetcher requests in different modes, 23 and 2, handled as kinds 3 and 4.
     */
    public static void fetchSourceAndRequest(Server_Activity_RO activity, String url, String serverName) {
        new SourceFetcher(activity, 23, new SourceCallback(activity, url, serverName, 3)).fetch(url, url);
        new SourceFetcher(activity, 2, new SourceCallback(activity, url, serverName, 4)).fetch(url, url);
    }

    /**
     * Shows the retry panel and empties the list; setting the click listener replaces any earlier
     * one, so repeat calls do not stack handlers.
     */
    public static void showRetry(Server_Activity_RO activity) {
        activity.checkLayout.setVisibility(View.VISIBLE);
        activity.loadedItems.clear();
        activity.retryButton.setOnClickListener(new ClickAction(activity, 1));
    }

    /**
     * SourceFetcher mode 24, handled as kind 0.
     */
    public static void fetchDeep(Server_Activity_RO activity, String url, String serverName) {
        new SourceFetcher(activity, 24, new SourceCallback(activity, url, serverName, 0)).fetch(url, url);
    }

    /**
     * Same as fetchWithProxyHost except for kind 24; the callback holds the base url.
     */
    public static void fetchProxyHost(Server_Activity_RO activity, String url, String serverName) {
        String baseUrl = activity.extractBaseUrl(url);
        SourceFetcher.get(url, null, null, new SourceCallback(activity, baseUrl, serverName, 24));
    }

    /**
     * Builds a hidden WebView that loads the url with JavaScript and DOM storage on, and with
     * images neither loaded nor fetched, while other network loads stay allowed. Downloads go
     * through DownloadListenerImpl built around the same client. The view is held in a local
     * variable, not in the webView field.
     */
    public static void setupWebView(Server_Activity_RO activity, String url) {
        WebView mWebView = new WebView(activity);
        mWebView.setVisibility(View.GONE);

        WebClientHandler webViewClient = new WebClientHandler(activity, mWebView, 4);
        activity.downloadListener = new DownloadListenerImpl(webViewClient, 4);
        mWebView.setWebViewClient(webViewClient);
        mWebView.setDownloadListener(activity.downloadListener);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // The user agent comes from a string resource rather than the hard-coded strings used by
        // the fetch helpers.
        String userAgent = activity.getResources().getString(R.string.user_agent);

        webSettings.setUserAgentString(userAgent);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setEnableSmoothTransition(true);
        webSettings.setLoadsImagesAutomatically(false);
        webSettings.setBlockNetworkImage(true);
        webSettings.setBlockNetworkLoads(false);
        mWebView.loadUrl(url);
    }

    /**
     * The kind-5 callback receives the referer request's reply straight from RequestExecutor;
     * after that, SourceFetcher mode 25 with kind 6 is started separately.
     */
    public static void fetchRefererConfig(Server_Activity_RO activity, String url, String serverName) {
        ConfigLoader loader = new ConfigLoader(null);
        SourceCallback callback = new SourceCallback(activity, url, serverName, 5);
        RequestConfig request = new RequestConfig(url).header("Referer", url);
        request.userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36";
        new RequestExecutor(request).execute(callback);
        new SourceFetcher(activity, 25, new SourceCallback(activity, url, serverName, 6)).fetch(url, url);
    }

    /**
     * Sends two identical requests, each carrying the url as Referer and a desktop user agent: one
     * to the mode-21 loader's listener (kind 9), the other straight to callback kind 10.
     */
    public static void fetchReferer(Server_Activity_RO activity, String url, String serverName) {
        SourceFetcher fetcher = new SourceFetcher(
                activity, 21, new SourceCallback(activity, url, serverName, 9)
        );
        RequestConfig request = new RequestConfig(url).header("Referer", url);
        request.userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36";
        new RequestExecutor(request).execute(fetcher.listener);
        RetryFetcher retryFetcher = new RetryFetcher(12);
        SourceCallback callback = new SourceCallback(activity, url, serverName, 10);
        RequestConfig secondRequest = new RequestConfig(url).header("Referer", url);
        secondRequest.userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36";
        new RequestExecutor(secondRequest).execute(callback);
    }

    /**
     * The first request carries a desktop user agent and goes to the mode-20 loader's listener
     * (kind 3); the second goes to kind 4 with the default RequestConfig settings.
     */
    public static void fetchSimpleSource(Server_Activity_RO activity, String url, String serverName) {
        SourceFetcher loader = new SourceFetcher(activity, 20, new SourceCallback(activity, url, serverName, 3));
        RequestConfig request = new RequestConfig(url);
        request.userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36";
        new RequestExecutor(request).execute(loader.listener);
        RetryFetcher retryFetcher = new RetryFetcher(9);
        SourceCallback callback = new SourceCallback(activity, url, serverName, 4);
        new RequestExecutor(new RequestConfig(url)).execute(callback);
    }

    /**
     * One referer request with a desktop user agent, read by the mode-26 loader's listener and
     * handled as kind 0.
     */
    public static void fetchRefererServer(Server_Activity_RO activity, String url, String serverName) {
        SourceFetcher loader = new SourceFetcher(
                activity, 26, new SourceCallback(activity, url, serverName, 0)
        );
        RequestConfig request = new RequestConfig(url).header("Referer", url);
        request.userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36";
        new RequestExecutor(request).execute(loader.listener);
    }

    /**
     * Both requests send the url as Referer, but only the first, read by the mode-19 listener
     * (kind 1), sets the desktop user agent; the second goes to kind 2.
     */
    public static void fetchRefererSource(Server_Activity_RO activity, String url, String serverName) {
        SourceFetcher pageFetcher = new SourceFetcher(
                activity, 19, new SourceCallback(activity, url, serverName, 1)
        );
        RequestConfig request = new RequestConfig(url).header("Referer", url);
        request.userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36";
        new RequestExecutor(request).execute(pageFetcher.listener);
        RetryFetcher retryFetcher = new RetryFetcher(8);
        SourceCallback callback = new SourceCallback(activity, url, serverName, 2);
        new RequestExecutor(
                new RequestConfig(url).header("Referer", url)).execute(callback);
    }

    @Override
    public final void onDestroy() {
        // Loading is stopped and the client and download listener are detached before destroy, so
        // no page callbacks reach this activity after it is gone; the field is then cleared so a
        // second call skips this block.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setDownloadListener(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
