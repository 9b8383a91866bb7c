/*
 * Gathers playable video server entries for the episode named in the launching intent, through
 * many asynchronous lookups whose callback objects each hold a reference back to this activity.
 * Configuration strings such as cookie parts, referer value and server prefixes come from the
 * application's shared AppConfig when present, otherwise from a ConfigLoader whose callback gets
 * the activity. applyConfig copies them into public fields, which the request helpers read, so it
 * must run before those helpers. Most fetch helpers start two independent lookups for the same
 * page, so results can arrive in either order and off the main thread.
 */
package com.garvenix.orgss.Server_JO.Activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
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
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import requests.PageFetchCallback;
import requests.ServerRequestFactory;

import androidx.appcompat.app.AppCompatActivity;

import hb.ResponseCallback;

import download.DownloadListenerImpl;

import j1.ViewUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fetchers.EmbedResolver;
import fetchers.PageResolver;
import fetchers.ServerFetcher;
import extractor.SourceFetcher;

import servercallbacks.PageLoadCallback;
import servercallbacks.CookieFetchCallback;
import servercallbacks.UrlResultCallback;
import servercallbacks.RedirectCallback;
import servercallbacks.ClickListenerImpl;
import callback.SourceCallback;
import servercallbacks.EmbedCallback;
import servercallbacks.EmbedUrlCallback;
import servercallbacks.ServerResultCallback;
import servercallbacks.UiRunnable;

import okhttp3.OkHttpClient;
import http.ConfigLoader;

import window.WindowUtils;

import core.AppConfig;

import retry.RetryFetcher;

import referer.RefererFetcher;

import ec.WebClientHandler;

import tasks.TaskRunnable;

public class Server_Activity_JO extends AppCompatActivity {
    public static final int DEFAULT_STATE = 0;
    public LinearLayout checkLayout;
    public ImageView backButton, retryImage;
    public RecyclerView videoList;
    public InterstitialAd interstitialAd;
    public LottieAnimationView progressView;
    public Button dnsButton, retryButton;
    public LinearLayout dnsLayout;
    public TextView retryText;
    public String detailUrl;
    public String episodeNumber;
    public String episodeName;
    public DownloadListenerImpl downloadListener;
    /**
     * Result list shared with callbacks; loadServers and showRetry both clear it, so every fresh
     * load or retry starts from an empty list.
     */
    public final ArrayList loadedItems = new ArrayList<>();
    public final HashSet<String> seenKeys = new HashSet<>();
    public String cookieHeader;
    public String userAgentValue;

    /**
     * Exposed by reference through getPendingUrls, so callers share this exact set rather than a
     * copy.
     */
    public final HashSet<String> pendingUrls = new HashSet<>();
    /**
     * openInWebView sets this to the URL it is about to load; it starts as an empty string before
     * any load.
     */
    public String loadingFlag = "";


    public String checkToken, checkTokenAlt;
    /**
     * applyConfig does not set embedUrlPrefix, embedUrlSeparator, webView or serverUrlV1b, yet
     * convertUrl and convertQiwiUrl read them, so they must hold values before those run. The
     * String field webView is a URL prefix; createWebView and openInWebView shadow it with local
     * WebView variables.
     */
    public String embedUrlPrefix, embedUrlSeparator, cookiePrefix, webView, serverUrlV1b,
            refererHeaderName, siteKey, proxyHost, proxyPort, proxyUser;
    /**
     * Of these URL groups, applyConfig copies only serverUrlA1 to serverUrlE1, serverUrlJ1 to
     * serverUrlO1 and serverUrlY1b from the config.
     */
    public String serverUrlA0, serverUrlB0, serverUrlC0, serverUrlD0, serverUrlE0, serverUrlF0,
            serverUrlG0, serverUrlH0, serverUrlI0, serverUrlJ0, serverUrlK0, serverUrlL0, serverUrlM0,
            serverUrlN0, serverUrlO0, serverUrlP0, serverUrlQ0, serverUrlR0, serverUrlS0, serverUrlT0,
            serverUrlU0, serverUrlV0, serverUrlW0, serverUrlX0, serverUrlZ0;
    public String serverUrlA1, serverUrlB1, serverUrlC1, serverUrlD1, serverUrlE1, serverUrlG1,
            serverUrlJ1, serverUrlK1, serverUrlL1, serverUrlM1, serverUrlN1, serverUrlO1, serverUrlS1;
    public String serverUrlJ0b, serverUrlK0b, serverUrlL0b, serverUrlM0b, serverUrlN0b, serverUrlO0b,
            serverUrlP0b, serverUrlQ0b, serverUrlR0b, serverUrlS0b, serverUrlT0b, serverUrlU0b,
            serverUrlV0b, serverUrlW0b, serverUrlX0b, serverUrlY0b, serverUrlZ0b;
    public String serverUrlA1b, serverUrlD1b, serverUrlE1b, serverUrlF1b, serverUrlG1b, serverUrlH1b,
            serverUrlI1b, serverUrlJ1b, serverUrlK1b, serverUrlL1b, serverUrlM1b, serverUrlN1b,
            serverUrlO1b, serverUrlP1b, serverUrlQ1b, serverUrlW1b, serverUrlX1b, serverUrlY1b;


    /**
     * The layout is inflated before any findViewById, and config is applied or requested after the
     * views exist, because applyConfig posts UI work that touches them. The connectivity check
     * runs last, so the view fields stay bound to the server layout even when the offline layout
     * replaces it.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);
        MobileAds.initialize(this);

        // Only from API level 35 up are the window setup and content insets applied; older
        // versions keep the default window.
        if (Build.VERSION.SDK_INT >= 35) {
            WindowUtils.configureWindow(getWindow());
            ViewUtils.applyInsets(24, findViewById(android.R.id.content));
        }


        Toolbar toolbar = findViewById(R.id.toolbar_quality);

        setSupportActionBar(toolbar);
        // getSupportActionBar cannot be null here because the toolbar was just installed; the
        // title is blanked because the episode number appears in its own TextView.
        getSupportActionBar().setTitle("");


        // Each extra is null when the intent lacks it; detailUrl is only stored here for later
        // use.
        episodeNumber = getIntent().getStringExtra("eps");
        episodeName = getIntent().getStringExtra("name");
        detailUrl = getIntent().getStringExtra("detailUrl");

        TextView epsTitle = findViewById(R.id.text_quality_toolbar);
        epsTitle.setText(episodeNumber);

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
        // Hidden at start; showRetry is what makes this retry area visible.
        checkLayout.setVisibility(View.GONE);

        MyApplication myApp = (MyApplication) getApplication();
        AppConfig cfg = myApp.sessionHelper;

        // A config already held by the application is applied at once; otherwise loading starts
        // and its PageLoadCallback receives this activity, so applyConfig can run later from that
        // path.
        if (cfg != null) {
            applyConfig(cfg);
        } else {
            new ConfigLoader(null).loadConfig(new PageLoadCallback(this, 2));
        }

        backButton.setOnClickListener(new ClickListenerImpl(this, 0));

        try {

            // A null active network counts as offline. Any exception from this check is only
            // printed, and the server layout stays on screen.
            ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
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
     * Copies the config strings into fields, then hands UI work to runOnUiThread. That lets it be
     * called from a network callback thread as well as from onCreate; on the main thread the
     * runnable runs at once.
     */
    public final void applyConfig(AppConfig cfg) {
        checkTokenAlt = cfg.checkTokenAlt;
        serverUrlY1b = cfg.serverUrlY1b;
        cookiePrefix = cfg.cookiePrefix;
        serverUrlA1 = cfg.serverUrlA1;
        serverUrlB1 = cfg.serverUrlB1;
        serverUrlC1 = cfg.serverUrlC1;
        serverUrlD1 = cfg.serverUrlD1;
        serverUrlE1 = cfg.serverUrlE1;
        refererHeaderName = cfg.refererHeaderName;
        serverUrlJ1 = cfg.serverUrlJ1;
        serverUrlK1 = cfg.serverUrlK1;
        serverUrlL1 = cfg.serverUrlL1;
        serverUrlM1 = cfg.serverUrlM1;
        serverUrlN1 = cfg.serverUrlN1;
        serverUrlO1 = cfg.serverUrlO1;
        proxyHost = cfg.proxyHost;
        proxyPort = cfg.proxyPort;
        proxyUser = cfg.proxyUser;
        siteKey = cfg.siteKey;
        checkToken = cfg.checkToken;

        runOnUiThread(new UiRunnable(this, 0));
    }


    /**
     * Touches views, so it must run on the main thread. The one-element array gives the callback a
     * mutable value it shares with the request, and the callback also gets the client and request
     * themselves.
     */
    public static void loadServers(Server_Activity_JO activity) {
        activity.progressView.setVisibility(View.VISIBLE);
        activity.dnsLayout.setVisibility(View.GONE);
        activity.loadedItems.clear();


        OkHttpClient client = new OkHttpClient();
        String url = hc.SiteHttp.route("https://config.example/app/server_web_jo.json");
        Request.Builder req = new Request.Builder().url(url);
        Request request = req.build();
        int[] finished = {0};
        client.newCall(request).enqueue(new ResponseCallback(activity, finished, client, request, 3));
    }

    /**
     * The Cookie value is a plain concatenation of three fields, so a null part turns into the
     * text "null". The Referer value comes from refererHeaderName, which must be non-null because
     * OkHttp rejects null header values.
     */
    public final void fetchPage(String url) {
        OkHttpClient client = new OkHttpClient();

        String combinedCookie = cookiePrefix + siteKey + checkToken;
        Request.Builder req = new Request.Builder().url(url);
        req.addHeader("Cookie", combinedCookie);
        req.addHeader("Referer", refererHeaderName);
        Request request = req.build();


        client.newCall(request).enqueue(new UrlResultCallback(this, url, 0));
    }

    /**
     * Both lookups are keyed by the same playPage and run independently; neither waits for the
     * other.
     */
    public static void fetchEmbedA(Server_Activity_JO activity, String playPage) {

        new SourceFetcher(activity, 26, new ServerResultCallback(activity, playPage, 4)).fetch(playPage, playPage);

        new ConfigLoader(null).extractEmbedA(playPage, new UrlResultCallback(activity, playPage, 5));

    }


    public static void fetchEmbedB(Server_Activity_JO activity, String playPage) {

        new PageResolver(activity, 28, new EmbedCallback(activity, playPage, 4)).resolveEmbedB(playPage, playPage);

        new RetryFetcher(22).retryEmbedB(playPage, new EmbedUrlCallback(activity, playPage, 4));


    }

    public static void fetchEmbedC(Server_Activity_JO activity, String playPage) {

        new ConfigLoader(null).extractEmbedC(playPage, new ServerResultCallback(activity, playPage, 3));

        new RetryFetcher(14).retryEmbedC(playPage, new UrlResultCallback(activity, playPage, 4));

    }

    public static void fetchDualEmbed(Server_Activity_JO activity, String playPage) {

        new ConfigLoader(null).extractDualEmbed(playPage, new EmbedCallback(activity, playPage, 1));

        new ServerRequestFactory(activity, 0, new EmbedUrlCallback(activity, playPage, 1)).requestDualEmbed(playPage, playPage);

    }

    /**
     * Callbacks get the page's scheme-and-host base as referer, not playPage itself. If
     * extractBaseUrl cannot parse the URL, that referer is null.
     */
    public static void fetchUqloadEmbed(Server_Activity_JO activity, String playPage) {

        String referer = activity
                .extractBaseUrl(playPage);

        new ConfigLoader(null).extractUqloadEmbed(playPage,
                new EmbedCallback(activity, referer, 3));

        new PageResolver(activity, 21, new EmbedUrlCallback(activity, referer, 3)).resolveUqloadEmbed(playPage);


    }

    public static void fetchUqloadReferer(Server_Activity_JO activity, String playPage) {
        String referer = activity
                .extractBaseUrl(playPage);
        System.out.println("uqload_referer : " + referer);
        new RefererFetcher(new EmbedCallback(activity, referer, 6), 8).fetch(playPage);
    }

    public static void fetchGovedEmbed(Server_Activity_JO activity, String playPage) {

        // cookieHeader is passed as it stands when this runs, so it needs its value before this
        // method is called.
        new ServerFetcher(activity, 25, new ServerResultCallback(activity, playPage, 2)).requestGovedEmbed(playPage, activity.cookieHeader);
        ConfigLoader loader = new ConfigLoader(null);
        System.out.println("GovedfinalEmbed : ".concat(playPage));
        loader.extractGovedEmbed(playPage, activity.cookieHeader,
                new UrlResultCallback(activity, playPage, 3));

    }

    /**
     * The WebView is never added to a layout and stays hidden. The client goes to both
     * setWebViewClient and the download listener, and the listener is kept on the activity.
     */
    public static void createWebView(Server_Activity_JO activity, String url) {
        WebView webView = new WebView(activity);
        webView.setVisibility(View.GONE);


        WebClientHandler client = new WebClientHandler(activity, webView, 3);

        activity.downloadListener = new DownloadListenerImpl(client, 3);

        webView.setWebViewClient(client);
        webView.setDownloadListener(activity.downloadListener);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(activity.getResources().getString(R.string.user_agent));
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDatabaseEnabled(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setEnableSmoothTransition(true);

        // Sin cargar imágenes
        settings.setLoadsImagesAutomatically(false);
        // Only images are blocked; other network loads stay allowed, so the page's scripts and
        // requests can still run.
        settings.setBlockNetworkImage(true);
        settings.setBlockNetworkLoads(false);

        webView.loadUrl(url);
    }


    /**
     * Safe to call from any thread because the work is posted to the UI thread.
     */
    public static void refreshUi(Server_Activity_JO activity) {
        activity.runOnUiThread(new UiRunnable(activity, 2));
    }

    public static void fetchServers(Server_Activity_JO activity, String url9) {


        new EmbedResolver(activity, 23, new EmbedUrlCallback(activity, url9, 7)).resolveServers(url9, url9);

        new ServerRequestFactory(activity, 2, new ServerResultCallback(activity, url9, 7)).requestServers(url9, url9);

    }

    public static void fetchSource(Server_Activity_JO activity, String url9) {


        new SourceFetcher(activity, 22, new SourceCallback(activity, url9, 7)).loadSource(url9, url9);

        new ServerFetcher(activity, 22, new EmbedCallback(activity, url9, 7)).requestSource(url9, url9);

    }

    public static void convertUrl(Server_Activity_JO activity, String url9, String url4) {
        // 1. Trim the URL to remove leading and trailing whitespace
        url9 = url9.trim();

        // 2. Cut everything after the first space
        int spaceIndex = url9.indexOf(" ");
        if (spaceIndex != -1) {
            url9 = url9.substring(0, spaceIndex);
        }

        // 3. Log the resulting trimmed and cut-off URL
        System.out.println("Fixed URL: " + url9);

        // 4. Split on the configured separator
        String[] urlParts = url9.split(activity.embedUrlSeparator);

        // Exactly two parts are needed. A second separator gives three parts, and a URL ending in
        // the separator gives one part, because split drops trailing empty strings; both go to the
        // else branch.
        if (urlParts.length == 2) {
            // 5. Concatenate the converted part to build the new URL
            String convertedUrl = activity.embedUrlPrefix + urlParts[1];

            // 6. Print the converted URL
            System.out.println("convertedUrl : " + convertedUrl);

            // 7. Run the conversion after a delay
            android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
            // Posted to the main looper, so the TaskRunnable runs on the UI thread about 1.5
            // seconds later with both url4 and the converted URL.
            handler.postDelayed(new TaskRunnable(29, activity, url4, convertedUrl), 1500); // Delay of 1500 milliseconds (1.5 seconds)

        } else {
            // Handle invalid URL format if needed
            System.out.println("Invalid URL format");
        }
    }

    /**
     * Splits with serverUrlV1b as a regex in the same way as convertUrl. The tail after the
     * separator sits between the webView prefix string and userAgentValue, and RedirectCallback
     * gets both the new URL and the original.
     */
    public static void convertQiwiUrl(Server_Activity_JO activity, String oo) {

        // Split the URL into two parts
        String[] parts = oo.split(activity.serverUrlV1b);

        if (parts.length == 2) {
            // Construct the converted URL
            String convertedQiwiUrl = activity.webView + parts[1] + activity.userAgentValue;

            // Print the converted URL
            System.out.println("convertedQiwiUrl : " + convertedQiwiUrl);

            OkHttpClient client = new OkHttpClient();

            Request.Builder req = new Request.Builder().url(convertedQiwiUrl);
            client.newCall(req.build()).enqueue(new RedirectCallback(activity, convertedQiwiUrl, oo, 1));

        } else {
            // Handle invalid URL format if needed
            System.out.println("Invalid URL format");
        }

    }

    public static void openInWebView(Server_Activity_JO activity, String url7) {

        MyApplication app = (MyApplication) activity.getApplication();
        // Uses the WebView supplied by the application, not a new one, so any earlier client on it
        // is replaced below.
        WebView webView = app.getWebView(activity);

        // Set before loading so code holding the activity can tell which URL this load is for.
        activity.loadingFlag = url7;

        webView.setWebViewClient(new WebClientHandler(activity, webView, 1));
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The cookie is set and flushed before loadUrl, so the first page request already carries
        // it.
        cookieManager.setCookie(url7, activity.cookiePrefix + activity.siteKey + activity.checkToken);
        CookieManager.getInstance().flush();
        webView.loadUrl(url7);
    }

    /**
     * fetchWithCookieA to E build the same request and differ only in the callback. Appending the
     * String to the StringBuilder converts it to text, so the Cookie value matches fetchPage's
     * concatenation.
     */
    public static void fetchWithCookieA(Server_Activity_JO activity, String serverUrl) {
        OkHttpClient client = new OkHttpClient();

        Request.Builder req = new Request.Builder().url(serverUrl);
        Request request = req.addHeader("Cookie", new StringBuilder().append(activity.cookiePrefix).append(activity.siteKey) + activity.checkToken).build();

        client.newCall(request).enqueue(new CookieFetchCallback(activity, 0));
    }

    public static void fetchWithCookieB(Server_Activity_JO activity, String serverUrl) {
        OkHttpClient client = new OkHttpClient();

        Request.Builder req = new Request.Builder().url(serverUrl);
        Request request = req.addHeader("Cookie", new StringBuilder().append(activity.cookiePrefix).append(activity.siteKey) + activity.checkToken).build();

        client.newCall(request).enqueue(new CookieFetchCallback(activity, 1));
    }

    public static void fetchWithCookieC(Server_Activity_JO activity, String serverUrl) {
        OkHttpClient client = new OkHttpClient();

        Request.Builder req = new Request.Builder().url(serverUrl);
        Request request = req.addHeader("Cookie", new StringBuilder().append(activity.cookiePrefix).append(activity.siteKey) + activity.checkToken).build();

        client.newCall(request).enqueue(new PageLoadCallback(activity, 1));
    }

    public static void fetchWithCookieD(Server_Activity_JO activity, String serverUrl) {
        OkHttpClient client = new OkHttpClient();

        Request.Builder req = new Request.Builder().url(serverUrl);
        Request request = req.addHeader("Cookie", new StringBuilder().append(activity.cookiePrefix).append(activity.siteKey) + activity.checkToken).build();

        // Unlike the others, this callback also gets the client and URL.
        client.newCall(request).enqueue(new PageFetchCallback(activity, client, serverUrl));
    }

    public static void fetchWithCookieE(Server_Activity_JO activity, String serverUrl) {
        OkHttpClient client = new OkHttpClient();

        Request.Builder req = new Request.Builder().url(serverUrl);
        Request request = req.addHeader("Cookie", new StringBuilder().append(activity.cookiePrefix).append(activity.siteKey) + activity.checkToken).build();

        client.newCall(request).enqueue(new PageLoadCallback(activity, 0));
    }

    /**
     * Rather than enqueueing the call, this hands client and request to a TaskRunnable on a new
     * plain thread.
     */
    public static void fetchInBackground(Server_Activity_JO activity, String serverUrl) {
        OkHttpClient client = new OkHttpClient();

        Request.Builder req = new Request.Builder().url(serverUrl);
        Request request = req.addHeader("Cookie", new StringBuilder().append(activity.cookiePrefix).append(activity.siteKey) + activity.checkToken).build();

        new Thread(new TaskRunnable(28, activity, client, request)).start();
    }

    public static String extractVideoUrl(String preDec) {
        try {
            String regex = "(https?://[^\\s}]+)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(preDec);

            if (matcher.find()) {
                return matcher.group(1);
            }

            return null;
        } catch (Exception e) {
            throw new RuntimeException("Error extracting video URL: " + e.getMessage(), e);
        }
    }


    // Shows the retry layout and wires the retry button
    public static void showRetry(Server_Activity_JO activity) {
        activity.checkLayout.setVisibility(View.VISIBLE);
        // Clears old results so a retry does not mix them with new ones.
        activity.loadedItems.clear();

        activity.retryButton.setOnClickListener(new ClickListenerImpl(activity, 1));
    }

    /**
     * Returns the live set, so changes made by callers change the activity's state.
     */
    public static HashSet<String> getPendingUrls(Server_Activity_JO activity) {
        return activity.pendingUrls;
    }


    /**
     * While interstitialAd is set, back shows the ad and does not finish the screen here; when it
     * is null, back works as usual.
     */
    @Override
    public final void onBackPressed() {
        InterstitialAd ad = interstitialAd;
        if (ad != null) {
            ad.show(this);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Both lookups are keyed by url9 and run independently of each other.
     */
    public static void fetchServerSource(Server_Activity_JO activity, String url9) {

        new ConfigLoader(null).extractServerSource(url9, new EmbedCallback(activity, url9, 2));

        new SourceFetcher(activity, 29, new EmbedUrlCallback(activity, url9, 2)).loadServerSource(url9, url9);
    }


    public final String extractBaseUrl(String url) {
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
     * Its (View) signature is the form android:onClick expects; it finishes straight away,
     * skipping the ad shown by onBackPressed.
     */
    public void back_info(View view) {
        this.finish();
    }
}
