/*
 * Builds the screen that gathers server links for one episode, using the episode passed in the
 * launching intent. onCreate reads the intent extras and binds the views. It then either applies
 * the session config the application already holds or starts a remote load for it. applyConfig
 * stores the proxy and user-agent values that fetchViaProxy needs later. Each fetch method hands a
 * URL to one or two fetchers (ConfigLoader, SourceFetcher, RetryFetcher, RequestExecutor or
 * OkHttp), whose results land in SourceCallback or ResultListener objects bound back to this
 * activity.
 */
package com.garvenix.orgss.Server_FH.Activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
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

import f3.RequestConfig;
import f3.RequestExecutor;

import androidx.appcompat.app.AppCompatActivity;

import download.DownloadListenerImpl;

import j1.ViewUtils;

import window.WindowUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;

import extractor.SourceFetcher;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import http.ConfigLoader;

import core.AppConfig;

import ec.ClickAction;
import callbacks.ClientInterceptor;
import callbacks.ProxyCallback;
import hb.CallbackHandler;
import hb.ResultListener;
import callback.SourceCallback;
import ec.UiRunnable;
import ec.WebClientHandler;

import retry.RetryFetcher;

public class Server_Activity_FH extends AppCompatActivity  {

    public static final int DEFAULT_FLAGS = 0;
    public final String markerValue = "dw.uns";
    public LottieAnimationView progressView;
    public Button retryButton, dnsButton;
    public LinearLayout dnsLayout, checkLayout;
    public ImageView backButton;
    public ImageView retryImage;
    public TextView retryText;
    public RecyclerView videoList;
    public String detailUrl, episodeName, episodeNumber, watchLink;

    public WebView webView;
    public boolean loading = false;

    /**
     * Proxy settings copied from AppConfig in applyConfig; the port is kept as text and only
     * parsed in fetchViaProxy.
     */
    public String proxyHost, proxyPortNumber, proxyUsername, proxyPasswordValue;

    public InterstitialAd interstitialAd;
    public String userAgentValue;
    public String checkTokenAlt;
    public String cookieValue;
    /**
     * Per-server fields; in this class only serverUrlB1 and serverUrlC1 are read, as the name and
     * value of an extra request header in requestPage.
     */
    public String serverUrlA0, serverUrlA1, serverUrlB0, serverUrlB1, serverUrlC0, serverUrlC1, serverUrlD0, serverUrlD1,
            serverUrlE0, serverUrlF0, serverUrlF1, serverUrlG0, serverUrlG1, serverUrlH0, serverUrlH1,
            serverUrlI0, serverUrlI1, serverUrlJ0, serverUrlJ1, serverUrlK0, serverUrlK1, serverUrlL0, serverUrlL1,
            serverUrlM0, serverUrlM1, serverUrlN0, serverUrlN1, serverUrlO0, serverUrlO1,
            serverUrlP0, serverUrlQ0, serverUrlR0, serverUrlR1, serverUrlS0, serverUrlS1, serverUrlT0, serverUrlT1,
            serverUrlU0, serverUrlU1, serverUrlV0, serverUrlW0, serverUrlX0, serverUrlZ0;
    public String extraA1, extraD1, extraE1, extraF1, extraG1, extraH1, extraI1, extraJ0, extraJ1,
            extraK0, extraK1, extraL0, extraL1, extraM0, extraM1, extraN0, extraN1, extraO0, extraO1,
            extraP0, extraQ0, extraR0, extraS0, extraT0, extraU0, extraV0, extraV1, extraW0, extraW1,
            extraX0, extraX1, extraY0, extraY1, extraZ0, extraZ1;
    /**
     * Kept in a field so the listener built in loadWebView, which wraps that call's
     * WebClientHandler, outlives the method.
     */
    public DownloadListenerImpl downloadListener;
    /**
     * Emptied by showLoading and showRetry, so each new round of results starts from an empty
     * list.
     */
    public final ArrayList loadedItems = new ArrayList<>();
    public final HashSet seenKeys = new HashSet<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);

        MobileAds.initialize(this);
        // Edge-to-edge window handling and insets are applied only on API level 35 and above.
        if (Build.VERSION.SDK_INT >= 35) {
            Window window = getWindow();
            WindowUtils.applyEdgeToEdge(window);
            View content = findViewById(android.R.id.content);
            ViewUtils.applyInsets(9, content);
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_quality));
        // The built-in title is blanked because the episode number is shown in the toolbar's own
        // text_quality_toolbar view.
        getSupportActionBar().setTitle("");
        // Missing extras leave these fields null; a null episode number shows as empty text in the
        // toolbar.
        episodeNumber = getIntent().getStringExtra("eps");
        episodeName = getIntent().getStringExtra("name");
        detailUrl = getIntent().getStringExtra("detailUrl");
        watchLink = getIntent().getStringExtra("watch_link");
        System.out.println("watch_link : "+watchLink);
        TextView titleText = (TextView) findViewById(R.id.text_quality_toolbar);
        titleText.setText(episodeNumber);
        backButton = (ImageView) findViewById(R.id.back_quality);
        progressView = (LottieAnimationView) findViewById(R.id.progressBar_video);
        TextView noText = (TextView) findViewById(R.id.text_not);
        videoList = (RecyclerView) findViewById(R.id.recyclerView_video);
        dnsButton = (Button) findViewById(R.id.dns_button);
        dnsLayout = (LinearLayout) findViewById(R.id.linear_dns);
        retryImage = (ImageView) findViewById(R.id.retry_image);
        retryButton = (Button) findViewById(R.id.retry_button);
        retryText = (TextView) findViewById(R.id.retry_text);
        checkLayout = (LinearLayout) findViewById(R.id.linear_check);
        // The retry panel starts hidden and is revealed by showRetry.
        checkLayout.setVisibility(View.GONE);

        // Uses the config the application already holds; otherwise it is requested remotely with
        // CallbackHandler as the receiver.
        AppConfig appPrefs = ((MyApplication) getApplication()).sessionHelper;
        if (appPrefs != null) {
            applyConfig(appPrefs);
        } else {
            ConfigLoader sl = new ConfigLoader(null);
            sl.load(new CallbackHandler(this, 2));
        }

        backButton.setOnClickListener(new ClickAction(this, 0));

        // This check runs after the config request has already started; with no active connected
        // network, the whole layout is swapped for the no_internet screen.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            boolean networkAvailable = (activeNetworkInfo != null && activeNetworkInfo.isConnected()) ? true : false;
            if (!networkAvailable) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Shows the progress view and loads the server list.
    public final void showLoading() {
        progressView.setVisibility(View.VISIBLE);
        dnsLayout.setVisibility(View.GONE);
        loadedItems.clear();
        OkHttpClient client = new OkHttpClient();
        // OkHttp runs the enqueued ResultListener on a worker thread, not the UI thread, so view
        // changes made from that result must be posted back.
        client.newCall(new Request.Builder().url(hc.SiteHttp.route("https://ads.panel.example/lite/server_web_fh.json")).build()).enqueue(new ResultListener(this, 4));
    }

    /**
     * Copies the check token, proxy settings and user agent from the config, then posts UiRunnable
     * with runOnUiThread, which runs at once on the onCreate path and is queued when reached from
     * another thread.
     */
    public final void applyConfig(AppConfig config) {
        this.checkTokenAlt = config.checkTokenAlt;
        this.proxyHost = config.proxyHost;
        this.proxyPortNumber = config.proxyPort;
        this.proxyUsername = config.proxyUser;
        this.proxyPasswordValue = config.proxyPass;
        this.userAgentValue = config.userAgent;
        runOnUiThread(new UiRunnable(this, 0));
    }

    /**
     * Reveals the retry panel and rebinds its button to a fresh ClickAction on every call.
     */
    public final void showRetry() {
        this.checkLayout.setVisibility(View.VISIBLE);
        loadedItems.clear();
        this.retryButton.setOnClickListener(new ClickAction(this, 1));
    }

    // Rewrites the link to its https embed form and requests its streams.
    public final void requestPage(String url) {
        String link = url;

        if (!link.startsWith("https")) {
            link = link.replace("http", "https");
        }

        if (link.contains("m.")) {
            link = link.replace("m.", "");
        }

        if (link.contains("/video/")) {
            link = link.replace("/video/", "/videoembed/");
        }

        RequestConfig requestBuilder = new RequestConfig(link);
        // Referer carries the caller's original URL, not the rewritten one.
        requestBuilder.header("Referer", url);
        requestBuilder.header("User-agent", "Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19");
        requestBuilder.header("X-Inertia-Partial-Data", "streams");
        // Extra header whose name and value are read from serverUrlB1 and serverUrlC1.
        requestBuilder.header(this.serverUrlB1, this.serverUrlC1);

        new RequestExecutor(requestBuilder).execute(new SourceCallback(this, url, 2));
    }

    /**
     * Two independent fetches for the same URL report to callbacks of the same kind, so results
     * for one URL can arrive twice and in either order; most methods below follow this pattern.
     */
    public final void fetchEpisodes(String url) {
        new ConfigLoader(null).fetch(url, null, new SourceCallback(this, url, 6));
        new RetryFetcher(14).fetch(url, new SourceCallback(this, url, 6));
    }

    public final void fetchLinks(String url) {
        // Both requests carry cookieValue along with the URL.
        new SourceFetcher(this, 25, new SourceCallback(this, url, 5)).fetchWithCookie(url, this.cookieValue);
        new ConfigLoader(null).fetch(url, this.cookieValue, new SourceCallback(this, url, 5));
    }

    public final void fetchServers(String url) {
        // Fetchers get the full URL, while the callbacks get only the scheme and host; for a URL
        // baseUrl can't reduce, the callbacks receive null.
        String baseUrl = baseUrl(url);
        new ConfigLoader(null).fetch(url, null, new SourceCallback(this, baseUrl, 5));
        new SourceFetcher(this, 21, new SourceCallback(this, baseUrl, 5)).fetch(url, null);
    }

    public final void fetchSources(String url) {
        new SourceFetcher(this, 23, new SourceCallback(this, url, 10)).fetch(url, url);
        new SourceFetcher(this, 2, new SourceCallback(this, url, 10)).fetch(url, url);
    }

    /**
     * The endpoint is used as given, unlike showLoading, which passes its URL through
     * hc.SiteHttp.route first.
     */
    public final void fetchJson(String endpointUrl) {
        OkHttpClient client = new OkHttpClient();
        client.newCall(new Request.Builder().url(endpointUrl).build()).enqueue(new ResultListener(this, 0));
    }

    public final void loadWebView(String url) {
        // The WebView is never added to a layout and is set to GONE (8), so it loads pages without
        // being shown.
        WebView webView = new WebView(this);
        webView.setVisibility(8);
        WebClientHandler webClient = new WebClientHandler(this, webView, 2);
        this.downloadListener = new DownloadListenerImpl(webClient, 2);
        webView.setWebViewClient(webClient);
        webView.setDownloadListener(this.downloadListener);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(getResources().getString(R.string.user_agent));
        // -1 is WebSettings.LOAD_DEFAULT.
        settings.setCacheMode(-1);
        settings.setDatabaseEnabled(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setEnableSmoothTransition(true);
        // Images are neither rendered nor fetched from the network, while other network loads stay
        // allowed.
        settings.setLoadsImagesAutomatically(false);
        settings.setBlockNetworkImage(true);
        settings.setBlockNetworkLoads(false);
        webView.loadUrl(url);
    }

    public final void startFetch(String url) {
        new SourceFetcher(this, 28, new SourceCallback(this, url, 9)).fetch(url, null);
    }

    public final void postUi() {
        runOnUiThread(new UiRunnable(this, 2));
    }

    public final void loadPage(String url) {
        new ConfigLoader(null).fetch(url, null, new SourceCallback(this, url, 8));
    }

    public final void retrySources(String url) {
        new RetryFetcher(17).fetch(url, new SourceCallback(this, url, 7));
    }

    public final void fetchAlternates(String url) {
        new RetryFetcher(15).fetch(url, new SourceCallback(this, url, 1));
        new SourceFetcher(this, 24, new SourceCallback(this, url, 1)).fetch(url, url);
    }

    public final void fetchPlayers(String url) {
        // Unlike its siblings, this method sends the two results to different callback kinds, 0
        // and 1.
        new ConfigLoader(null).fetch(url, null, new SourceCallback(this, url, 0));
        new SourceFetcher(this, 25, new SourceCallback(this, url, 1)).fetch(url, url);
    }

    public final void fetchEmbeds(String url) {
        // The same fetcher kind runs twice, reporting to callback kinds 9 and 10.
        new SourceFetcher(this, 22, new SourceCallback(this, url, 9)).fetch(url, url);
        new SourceFetcher(this, 22, new SourceCallback(this, url, 10)).fetch(url, url);
    }

    public final void fetchDirectLinks(String url) {
        new SourceFetcher(this, 26, new SourceCallback(this, url, 7)).fetch(url, url);
        new ConfigLoader(null).fetch(url, null, new SourceCallback(this, url, 7));
    }

    public final void fetchDetails(String processedUrl) {
        ConfigLoader sl = new ConfigLoader(null);
        sl.fetch(processedUrl, null, new SourceCallback(this, processedUrl, 4));
        new SourceFetcher(this, 29, new SourceCallback(this, processedUrl, 4)).fetch(processedUrl, processedUrl);
    }

    public final void fetchStreams(String source) {
        new ConfigLoader(null).fetch(source, null, new SourceCallback(this, source, 3));
        new SourceFetcher(this, 0, new SourceCallback(this, source, 3)).fetch(source, source);
    }

    public final void fetchVideos(String url) {
        SourceFetcher executor = new SourceFetcher(this, 28, new SourceCallback(this, url, 6));
        executor.fetch(url, url);
        // The second fetch reports to callback kind 7 rather than 6, so the two results are
        // handled differently.
        new RetryFetcher(22).fetch(url, new SourceCallback(this, url, 7));
    }

    // Requests the page through the configured HTTP proxy.
    public final void fetchViaProxy(String url) {
        // applyConfig must have run first: Integer.parseInt throws NumberFormatException when
        // proxyPortNumber is null or not numeric, e.g. "8080" parses but "abc" does not.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPortNumber))));
        // OkHttp asks ProxyCallback for credentials when the proxy answers 407, and the
        // interceptor sees every request this client makes.
        builder.proxyAuthenticator(new ProxyCallback(this, 0));
        ClientInterceptor interceptor = new ClientInterceptor(this, 0);
        builder.addInterceptor(interceptor);
        OkHttpClient client = builder.build();
        client.newCall(new Request.Builder().url(url).build()).enqueue(new SourceCallback(this, url, 1));
    }

    // Returns scheme://host without a leading "www.", or null if the URL can't be parsed.
    public final String baseUrl(String url) {
        try {
            URI uri = new URI(url);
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
     * Takes a View so it can serve as an onClick handler; it only finishes the activity.
     */
    public void back_info(View v) {
        finish();
    }

    @Override
    public final void onBackPressed() {
        // While an interstitial is held, back only shows it and this press doesn't finish the
        // activity; with none held, default back handling runs.
        if (interstitialAd != null) {
            interstitialAd.show(this);
            return;
        }
        super.onBackPressed();
    }

}
