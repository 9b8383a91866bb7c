/*
 * Shows the list of playable sources for one episode. The activity reads a JSON list of embed
 * links from its launching intent, rewrites each link's host onto hosts set at runtime, and hands
 * the link to the first loader whose host pattern or substring it matches. Each loader starts one
 * or two asynchronous extractors or OkHttp calls, each with a callback built from this activity,
 * either the link or its base URL, and an integer code, so results arrive off the main thread and
 * in any order. Proxy settings and the client mode come from an AppConfig, held by the application
 * or loaded on demand, and must be applied before any proxied or web-view load runs.
 */
package com.garvenix.orgss.Server_SO.Activity;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import webresolvers.EmbedResolver;
import webresolvers.WebClient;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import requests.ServerRequestFactory;
import requests.InfoFetchCallback;

import scrapers.PageScraper;

import androidx.appcompat.app.AppCompatActivity;

import core.AppConfig;

import hb.ResponseCallback;

import extractors.InfoExtractor;
import extractors.LinkExtractor;

import download.DownloadListenerImpl;

import viewutils.ViewUtils;

import httprequests.GetRequest;
import httprequests.RequestBuilder;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;

import fetchers.ServerFetcher;
import fetchers.StreamFetcher;
import fetchers.PageFetcher;
import fetchers.SourceFetcher;

import okhttp3.OkHttpClient;
import httpclient.ConfigLoader;

import linkapis.RetryFetcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import resolvers.UploadResolver;

import servercallbacks.ClickHandler;
import servercallbacks.DelayedLoader;
import servercallbacks.EmbedCallback;
import servercallbacks.JsBridge;
import servercallbacks.LinkCallback;
import servercallbacks.PageCallback;
import servercallbacks.ProxyAuthenticator;
import servercallbacks.ProxyInterceptor;
import servercallbacks.ResponseHandler;
import servercallbacks.ResultCallback;
import servercallbacks.SourceCallback;
import servercallbacks.StreamCallback;
import servercallbacks.UiTask;

import window.WindowUtils;

public class Server_Activity_SO extends AppCompatActivity {
    public DownloadListenerImpl downloadListener;
    /**
     * HTTP proxy endpoint and credentials, copied from AppConfig in applySettings. A proxied
     * client can only be built once proxyHost is non-null and proxyPort parses as a decimal int;
     * otherwise the InetSocketAddress constructor or Integer.parseInt throws.
     */
    public String proxyHost;
    public String proxyPort;
    public String proxyUser;
    public String proxyPassword;
    /**
     * Filled from intent extras in onCreate; episodeNumber is the "eps" extra and is also the
     * toolbar text.
     */
    public String episodeNumber;
    public String episodeName;
    public String detailUrl;
    /**
     * Holds the "JsonSource" intent extra, the JSON array of source objects that processSources
     * parses.
     */
    public String cookieHeader;

    public ImageView backButton;
    /**
     * Runtime host strings used by processSources in three ways: as targets in the host-rewrite
     * chain, as literal substrings for contains, or spliced into regular expressions for matches,
     * where any regex metacharacter in them takes effect. serverUrlB1 receives the client mode,
     * serverUrlE1 the base URL, and serverUrlD1b is passed to both goved extractors.
     */
    public String serverUrlA0;
    public String serverUrlA1;
    public String serverUrlA1b;
    public String serverUrlB0;
    public String serverUrlB1;
    public String serverUrlC0;
    public String serverUrlC1;

    public WebView webView;
    public String serverUrlD0;
    public String serverUrlD1;
    public String serverUrlD1b;
    public String serverUrlE0;
    public String serverUrlE1;
    public String serverUrlE1b;
    public String serverUrlF0;
    public String serverUrlF1;
    public String serverUrlG0;
    public String serverUrlG1;
    public String serverUrlH0;
    public String serverUrlH1b;
    public String serverUrlI0;
    public String serverUrlI1;
    public String serverUrlJ0;
    public String serverUrlJ1b;
    public String serverUrlK0;
    public String serverUrlK1b;
    public String serverUrlL0;
    public String serverUrlL1b;
    public String serverUrlM0;
    public String serverUrlM1b;
    public String serverUrlN0;
    public String serverUrlN1b;
    public String serverUrlO0;
    public String serverUrlO1b;
    public String serverUrlP0;
    /**
     * Host patterns for the dispatch chain in processSources; those tested with matches act as
     * regex fragments wrapped as .*(pattern).*, and those tested with contains are compared as
     * plain text.
     */
    public String serverPatternJ0;
    public String serverPatternK0;
    public String serverPatternL0;
    public String serverPatternM0;
    public String serverPatternN0;
    public String serverPatternO0;
    public String serverPatternP0;
    public String serverPatternP1;
    public String serverPatternQ0;
    public String serverPatternR0;
    public String serverPatternS0;
    public String serverPatternT0;
    public String serverPatternU0;
    public String serverPatternV0;
    public String serverPatternW0;
    public String serverPatternX0;
    public String serverPatternY0;
    public String serverPatternY1;
    public String serverPatternZ0;
    public String serverPatternZ1;
    /**
     * Used here only as one more regex host pattern in the dispatch chain of processSources.
     */
    public String contentType;
    public String serverUrlQ0;
    public String serverUrlR0;
    public String serverUrlS0;
    public String serverUrlT0;
    public String serverUrlU0;
    public String serverUrlV0;
    public String serverUrlV1b;
    public String serverUrlW0;
    public String serverUrlW1b;
    public String serverUrlX0;
    public String serverUrlZ0;

    /**
     * Shown instead of leaving when the back button is pressed and this is non-null.
     */
    public InterstitialAd interstitialAd;


    /**
     * View references bound in onCreate; they keep pointing at the first layout even if the
     * offline layout replaces it.
     */
    public RecyclerView videoList;
    public LottieAnimationView progressView;
    public LinearLayout checkLayout;
    public Button retryButton;
    public ImageView retryImage;
    public Button dnsButton;
    public LinearLayout dnsLayout;
    public TextView retryText;


    /**
     * Item buffer that showRetry and loadServerList empty, so results from an earlier attempt
     * don't carry over into a retry or reload.
     */
    public final ArrayList loadedItems = new ArrayList<>();
    public final HashSet seenKeys = new HashSet<>();


    public static final int UNUSED_FLAG = 0;


    /**
     * Reveals the retry panel and drops collected items. A view holds one click listener, so
     * installing the handler again on each call replaces the previous one rather than stacking
     * handlers.
     */
    public static void showRetry(Server_Activity_SO activity) {
        activity.checkLayout.setVisibility(View.VISIBLE);
        activity.loadedItems.clear();
        activity.retryButton.setOnClickListener(new ClickHandler(activity, 1));
    }

    /**
     * Starts a fresh load of the server configuration JSON: shows the progress animation, hides
     * the DNS panel, empties the item buffer and enqueues an asynchronous GET. The reply reaches
     * ResponseCallback on an OkHttp worker thread, not the main thread.
     */
    public static void loadServerList(Server_Activity_SO activity) {
        activity.progressView.setVisibility(View.VISIBLE);
        activity.dnsLayout.setVisibility(View.GONE);
        activity.loadedItems.clear();
        OkHttpClient client = new OkHttpClient();
        Request.Builder request = new Request.Builder().url(hc.SiteHttp.route("https://ads.host.example/app/server_web_so.json"));
        Request call = request.build();
        // A one-element array gives the callback, which also receives the client and request, a
        // counter starting at zero that it can update.
        int[] retryCount = {0};
        client.newCall(call).enqueue(new ResponseCallback(activity, retryCount, client, call, 27));
    }

    /**
     * OkHttp and extractor callbacks run off the main thread, so view work is routed through
     * runOnUiThread, which runs the task at once when the caller is already on the main thread and
     * posts it otherwise.
     */
    public static void refreshOnUiThread(Server_Activity_SO activity) {
        activity.runOnUiThread(new UiTask(activity, 3));
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, which would otherwise return null.
        setContentView(R.layout.activity_server);
        MobileAds.initialize(this);

        // On API 35 and above the window is drawn edge to edge, and the root content view gets
        // padding through ViewUtils.applyInsetPadding.
        if (Build.VERSION.SDK_INT >= 35) {
            WindowUtils.applyEdgeToEdge(getWindow());
            View rootView = findViewById(android.R.id.content);
            ViewUtils.applyInsetPadding(20, rootView);
        }

        Toolbar tb = findViewById(R.id.toolbar_quality);
        setSupportActionBar(tb);
        // Blank title so the toolbar shows only the custom text view filled with the episode value
        // below.
        getSupportActionBar().setTitle("");


        episodeNumber = getIntent().getStringExtra("eps");
        episodeName = getIntent().getStringExtra("name");
        detailUrl = getIntent().getStringExtra("detailUrl");
        // getStringExtra returns null for an absent extra, so each of these fields may be null.
        cookieHeader = getIntent().getStringExtra("JsonSource");


        TextView textView = findViewById(R.id.text_quality_toolbar);
        textView.setText(episodeNumber);


        backButton = findViewById(R.id.back_quality);
        progressView = findViewById(R.id.progressBar_video);
        TextView notFoundText = findViewById(R.id.text_not);

        videoList = findViewById(R.id.recyclerView_video);
        dnsButton = findViewById(R.id.dns_button);
        dnsLayout = findViewById(R.id.linear_dns);
        retryImage = findViewById(R.id.retry_image);
        retryButton = findViewById(R.id.retry_button);
        retryText = findViewById(R.id.retry_text);
        checkLayout = findViewById(R.id.linear_check);
        // The retry panel starts hidden; showRetry reveals it later.
        checkLayout.setVisibility(View.GONE);

        // A config already held by the application is applied right away; otherwise ConfigLoader
        // fetches one and ResponseHandler receives it. Until then the proxy and client-mode fields
        // stay null.
        AppConfig appConfigx = ((MyApplication) getApplication()).sessionHelper;
        if (appConfigx != null) {
            applySettings(appConfigx);
        } else {
            ConfigLoader configLoader = new ConfigLoader(null);
            configLoader.loadConfig(new ResponseHandler(this));

        }

        backButton.setOnClickListener(new ClickHandler(this, 0));

        // Network Check Code
        try {
            // With no active network, or one that is not connected, the whole layout is swapped
            // for the offline screen after the views above were bound.
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            // Any failure during the check is only logged, so onCreate still completes.
            e.printStackTrace();
        }
        // Network Check Code end
    }


    public final void loadInWebView(String url) {
        // Each call replaces the webView field with a new invisible instance, and nothing here
        // adds it to a layout.
        webView = new WebView(this);
        webView.setVisibility(View.INVISIBLE);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setUserAgentString(getResources().getString(R.string.user_agent));

        webView.addJavascriptInterface(new JsBridge(this, Server_Activity_SO.this), "Android");

        webView.setWebViewClient(new WebClient(this, 6));

        webView.clearHistory();

        OkHttpClient client;

        // A mode containing "check" gets a plain client with no proxy; any other mode goes through
        // buildProxiedClient, which needs the proxy fields.
        if (serverUrlB1.contains("check")) {
            OkHttpClient.Builder clientBuilderA = new OkHttpClient.Builder();
            client = clientBuilderA.build();
        } else {
            client = buildProxiedClient();
        }
        // The page is fetched by OkHttp, not loaded into the WebView here, and ResponseHandler
        // receives the reply on a worker thread.
        client.newCall(new Request.Builder().url(url).build()).enqueue(new ResponseHandler(this));
    }

    /**
     * Parses cookieHeader as a JSON array of objects with a "url" string, normalises each url's
     * host and sends it to exactly one loader, the first matching branch of the chain; a link that
     * matches no branch is dropped without a message. An element that is not an object or lacks
     * "url" is logged and skipped. A failure to parse the top-level array skips both the loop and
     * the delayed follow-up task.
     */
    public final void processSources() {
        String decodedJsonString;
        try {
            decodedJsonString = cookieHeader;

            JSONArray jsonArray = new JSONArray(decodedJsonString);
            System.out.println("Received Sources JSON: " + jsonArray.toString());

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String urlString = jsonObject.getString("url");
                    // Map known mirror domains onto the configured hosts
                    String embed = urlString.replace("https://dooood.com", serverUrlO0).replace("https://dood.cx", serverUrlO0).replace("https://dood.wf", serverUrlO0).replace("https://dood.sh", serverUrlO0)
                            .replace("https://dood.watch", serverUrlO0).replace("https://dood.pm", serverUrlO0).replace("https://dood.to", serverUrlO0).replace("https://dood.so", serverUrlO0)
                            .replace("https://dood.ws", serverUrlO0).replace("https://dood.yt", serverUrlO0).replace("https://dood.la", serverUrlO0).replace("https://doodstream.com", serverUrlO0)
                            .replace("https://dood.re", serverUrlO0).replace("https://doods.pro", serverUrlO0).replace("https://ds2play.com", serverUrlO0).replace("https://www.doods.pro", serverUrlO0).replace("https://d0o0d.com", serverUrlO0).replace(serverUrlI0, serverUrlO0)
                            .replace("https://www.4shared.com/web/embed/file/", serverUrlV0 + "/video/").replace("https://4shared.com/web/embed/file/", serverUrlV0 + "/video/")
                            .replace("https://ok.ru", serverUrlN0).replace("https://www.ok.ru", serverUrlN0).replace(serverUrlG0, serverUrlN0)
                            .replace("https://uqload.io", serverUrlP0).replace("https://uqload.com", serverUrlP0).replace("https://uqload.co", serverUrlP0).replace("https://uqload.org", serverUrlP0).replace("https://www.uqload.io", serverUrlP0).replace("https://www.uqload.com", serverUrlP0).replace("https://www.uqload.co", serverUrlP0).replace("https://www.uqload.org", serverUrlP0).replace(serverUrlH0, serverUrlP0)
                            .replace("https://www.mp4upload.com", serverUrlW0).replace("https://mp4upload.com", serverUrlW0)
                            .replace("https://stape.fun", serverUrlQ0).replace("https://scloud.online", serverUrlQ0).replace("https://streamtape.com", serverUrlQ0).replace("https://tapeblocker.com", serverUrlQ0).replace("https://streamtape.cc", serverUrlQ0).replace("https://streamtape.to", serverUrlQ0).replace(serverUrlF0, serverUrlQ0)
                            .replace("https://voe.sx", serverUrlX0).replace("https://valeronevijao.com", serverUrlX0).replace("https://www.voe.sx", serverUrlX0)
                            .replace("https://wishfast.top", serverUrlR0).replace("https://streamwish.top", serverUrlR0).replace("https://streamwish.to", serverUrlR0).replace("https://embedwish.com", serverUrlR0).replace("https://animetitans.xyz", serverUrlR0).replace("https://streamwish.site", serverUrlR0).replace("https://hglink.to", serverUrlR0).replace(serverUrlM0, serverUrlR0)
                            .replace("https://zidlions.online", serverUrlS0).replace("https://filelions.online", serverUrlS0).replace("https://filelions.to", serverUrlS0)
                            .replace("https://anime7u.com", serverUrlS0).replace(serverUrlL0, serverUrlS0)
                            .replace(serverUrlJ0, serverUrlT0).replace(serverUrlK0, serverUrlU0).replace("embed-embed-", "embed-").replace("hhttps:", "https:");


                    System.out.println("embed : " + embed);

                    // Hand the link to the loader whose host pattern matches
                    if (embed.matches(".*(" + serverPatternJ0 + ").*")) {
                        // matches must cover the whole link, hence the .* on both sides of each
                        // pattern. A null field concatenates as the text null, so ".*(null).*"
                        // would match only links containing "null". Branches are tried in order
                        // and the first hit wins, so a link that fits several patterns reaches
                        // only the earliest loader.
                        loadViaServer(embed);
                    } else if (embed.matches(".*(" + serverPatternL0 + ").*")) {
                        loadViaFetchers2(embed);
                    }
                    else if (embed.matches(".*(" + serverPatternN0 + ").*")) {
                        loadViaFetchers(embed);
                    }
                    else if (embed.matches(".*(" + serverPatternM0 + ").*")) {
                        loadViaInfo(embed);

                    }
                    else if (embed.contains(serverPatternO0)) {
                        loadViaInfoCallback(embed);
                    }
                    else if (embed.contains(serverPatternP0)) {
                        loadUqload(embed);
                    }
                    else if (embed.contains(serverPatternK0)) {
                        // Scheduled on the main looper one second later instead of running inline,
                        // while the loop goes on to the next source.
                        new Handler(Looper.getMainLooper()).postDelayed(new DelayedLoader(this, embed, 0), 1000L);
                    }
                    else if (embed.contains(serverPatternQ0)) {
                        loadViaMessage(embed);
                    }
                    else if (embed.matches(".*(" + serverPatternR0 + ").*")) {
                        // runOnUiThread runs this at once if processSources is already on the main
                        // thread and posts it otherwise.
                        runOnUiThread(new DelayedLoader(this, embed, 1));
                    }
                    else if (embed.matches(".*(" + serverPatternS0 + ").*")) {
                        loadWithCookie(embed);
                    }
                    else if (embed.matches(".*(" + serverPatternT0 + ").*")) {
                        loadViaAuth(embed);
                    }
                    else if (embed.contains(serverPatternU0)) {
                        // Scheme-relative links such as "//host/embed-x.html" get "https:"
                        // prepended. A link with "http" anywhere in it, even in its path, is left
                        // unchanged.
                        if (!embed.contains("https") && !embed.contains("http")) {
                            embed = "https:" + embed;
                            System.out.println("https: vidmoly: " + embed);
                        } else {
                            System.out.println("Notvidmoly: " + embed);
                        }
                        loadVidmoly(embed);
                    }
                    else if (embed.matches(".*(" + serverPatternV0 + ").*")) {
                        loadViaRetry(embed);
                    }
                    else if (embed.contains(serverPatternW0)) {
                        String sendvid = embed.replace("/embed", "");
                        if (!sendvid.contains("https") && !sendvid.contains("http")) {
                            sendvid = "https:" + sendvid;
                            System.out.println("https: Sendvid: " + sendvid);
                        } else {
                            System.out.println("NotSendvid: " + sendvid);
                        }
                        loadSendvid(sendvid);
                    }

                    else if (embed.contains(serverPatternX0)) {
                        loadViaRetryRef(embed);
                    }
                    else if (embed.matches(".*(" + serverPatternY0 + ").*")) {
                        loadViaRetryHost(embed);
                    }
                    else if (embed.matches(".*(" + serverPatternZ0 + ").*")) {
                        loadViaRetryConfig(embed);
                    }
                    else if (embed.contains(serverUrlA0)) {
                        loadViaRetryWithName(embed);
                    }
                    else if (embed.contains(serverUrlB0)) {
                        loadViaYb(embed);
                    }
                    else if (embed.matches(".*(" + serverUrlC0 + ").*")) {
                        loadViaConfigAndRetry(embed);
                    }
                    else if (embed.matches(".*(" + serverUrlD0 + ").*")) {
                        loadViaConfigRef(embed);
                    }
                    else if (embed.contains(serverUrlE0)) {
                        loadViaSources(embed);
                    }

                    else if (embed.matches(".*(" + this.serverUrlE1b + ").*")) {
                        loadGovedEmbed(embed);
                    }

                    else if (embed.matches(".*(" + serverUrlF1 + ").*")) {
                        loadViaSourceFetcher(embed);
                    }
                    else if (embed.matches(".*(" + serverUrlG1 + ").*")) {
                        loadViaFetcherThree(embed);
                    }
                    else if (embed.matches(".*(" + serverUrlH1b + ").*")) {
                        loadViaConfigY(embed);
                    }
                    else if (embed.matches(".*(" + serverUrlI1 + ").*")) {
                        loadViaConfigZ(embed);
                    }
                    else if (embed.matches(".*(" + serverUrlJ1b + ").*")) {
                        loadViaConfigFetcher(embed);
                    }
                    else if (embed.matches(".*(" + serverUrlK1b + ").*")) {
                        loadViaServerFetch(embed);
                    }
                    else if (embed.matches(".*(" + serverUrlL1b + ").*")) {
                        loadViaConfigAlt(embed);
                    }
                    else if (embed.matches(".*(" + serverUrlM1b + ").*")) {
                        loadViaHttpEmbed(embed);
                    }
                    else if (embed.matches(".*(" + serverUrlO1b + ").*")) {
                        // Links for this pattern go through loadInWebView, whose client choice
                        // depends on the client mode.
                        loadInWebView(embed);
                    }
                    else if (embed.matches(".*(" + serverPatternP1 + ").*")) {
                        loadViaConfig(embed);
                    }
                    else if (embed.matches(".*(" + serverUrlV1b + ").*")) {
                        loadWithProxy(embed);
                    }
                    else if (embed.matches(".*(" + contentType + ").*")) {
                        loadViaFetchersAlt(embed);
                    }
                    else if (embed.matches(".*(" + serverPatternY1 + ").*")) {
                        loadViaConfigX(embed);
                    }
                    else if (embed.matches(".*(" + serverPatternZ1 + ").*")) {
                        loadViaConfigSource(embed);
                    }
                    else if (embed.matches(".*(" + serverUrlA1b + ").*")) {
                        loadViaB0(embed);
                    }
                    else if (embed.matches(".*(" + serverUrlC1 + ").*")) {
                        loadWithReferer(embed);
                    }
                    else if (embed.matches(".*(" + serverUrlD1 + ").*")) {
                        loadViaConfigAgain(embed);
                    }
                    else if (embed.contains(serverUrlN1b)) {
                        loadViaRetryAlt(embed);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Follow-up task once every source has been dispatched
            new Handler(Looper.getMainLooper()).postDelayed(new UiTask(this, 0), 10000L);
        } catch (JSONException e) {
            e.printStackTrace();
            JSONArray jsonArray = new JSONArray();
        }

    }

    /**
     * Every loader below builds new extractor and callback objects for each link, and none waits
     * for a result. The integer passed with each callback is a code that differs between call
     * sites.
     */
    public final void loadViaServer(String embed) {
        ServerRequestFactory request = new ServerRequestFactory(this, 1, new LinkCallback(this, embed, 8));
        request.requestServer(embed);
    }

    public final void loadViaInfo(String embed) {
        InfoExtractor dosfileExtractor = new InfoExtractor(this, new StreamCallback(this, embed, 8));
        dosfileExtractor.extractInfo(embed, embed);
    }

    public final void loadViaB0(String embed) {
        // Static resolver call; LinkCallback code 0 receives the result together with the original
        // link.
        EmbedResolver.resolve(embed, new LinkCallback(this, embed, 0));
    }

    /**
     * Starts two independent extractions of the same link, each reporting to its own callback, so
     * both may deliver results and in either order.
     */
    public final void loadViaConfigSource(String embed) {
        ConfigLoader clientBuilder = new ConfigLoader(null);
        clientBuilder.extractConfigSource(embed, new SourceCallback(this, embed, 1));
        // Fully qualified because the imported fetchers.SourceFetcher, a different class, has the
        // same simple name.
        extractor.SourceFetcher fetcherx = new extractor.SourceFetcher(this, 25, new StreamCallback(this, embed, 1));
        fetcherx.fetch(embed, embed);
    }

    public final void loadViaRetryWithName(String embed) {
        String prev = baseUrlOf(embed);
        RetryFetcher catestApi = new RetryFetcher(16);
        catestApi.fetchWithReferer(embed, prev, new ResultCallback(this, prev, 5));
    }

    /**
     * Two extractors run in parallel on the same link, one through StreamFetcher and one through
     * ServerRequestFactory, each with its own code 9 callback.
     */
    public final void loadViaFetchers(String embed) {
        StreamFetcher multiUplApi = new StreamFetcher(this, 23, new StreamCallback(this, embed, 9));
        multiUplApi.fetchUpload(embed, embed);
        ServerRequestFactory multicloudVideoApi = new ServerRequestFactory(this, 2, new LinkCallback(this, embed, 9));
        multicloudVideoApi.requestMultiCloud(embed, embed);
    }


    /**
     * Builds a new OkHttp client on each call, routed through the HTTP proxy at
     * proxyHost:proxyPort, with a proxy authenticator and an interceptor, both given code 1.
     */
    public final OkHttpClient buildProxiedClient() {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));
        OkHttpClient.Builder client2 = com.google.android.material.datepicker.w_2.p(proxy);

        // OkHttp consults the proxy authenticator when the proxy answers 407 Proxy Authentication
        // Required.
        client2.proxyAuthenticator(new ProxyAuthenticator(this, 1));

        client2.addInterceptor(new ProxyInterceptor(1));

        return client2.build();
    }

    /**
     * Both goved extractors get serverUrlD1b as their second argument and run independently with
     * code 4 callbacks.
     */
    public final void loadGovedEmbed(String embed) {
        ServerFetcher mytvApi = new ServerFetcher(this, 25, new SourceCallback(this, embed, 4));
        mytvApi.fetchGoved(embed, serverUrlD1b);
        ConfigLoader katooApi = new ConfigLoader(null);
        String govedfinalEmbed = embed;
        System.out.println("GovedfinalEmbed : " + govedfinalEmbed);
        katooApi.extractGovedEmbed(govedfinalEmbed, serverUrlD1b, new StreamCallback(this, embed, 4));
    }

    public final void loadViaRetry(String embed) {
        RetryFetcher yourtvApi = new RetryFetcher(10);
        yourtvApi.fetchSource(embed, new SourceCallback(this, embed, 7));
    }

    public final void loadSendvid(String embed) {
        RetryFetcher yoursApi = new RetryFetcher(17);
        yoursApi.fetchSendvid(this, embed, new EmbedCallback(this, embed, 7));
    }

    public final void loadViaConfig(String embed) {
        ConfigLoader banagoApi = new ConfigLoader(null);
        String gv21embedSendvid = embed;
        banagoApi.extractConfig(gv21embedSendvid, new EmbedCallback(this, gv21embedSendvid, 2));
    }

    public final void loadViaHttpEmbed(String embed) {
        PageFetcher mysssApi = new PageFetcher(this, 23, new SourceCallback(this, embed, 2));
        mysssApi.fetchHttpEmbed(embed, embed);
    }

    public final void loadUqload(String embed) {
        // The callback is given the link's base URL, while the extraction itself starts from the
        // full link.
        String uqloadRefererFinal = baseUrlOf(embed);
        System.out.println("uqload_referer : " + uqloadRefererFinal);
        LinkExtractor streamlareApi = new LinkExtractor(new EmbedCallback(this, uqloadRefererFinal, 8), 8);
        String vksUqloadLinkFinal = embed;
        streamlareApi.extractUqload(vksUqloadLinkFinal);
    }

    public final void loadViaConfigAndRetry(String embed) {
        ConfigLoader ruplayApi = new ConfigLoader(null);
        // Config extraction and a mirror fetch run side by side with code 5 callbacks.
        ruplayApi.extractConfigAndRetry(embed, new SourceCallback(this, embed, 5));
        RetryFetcher v112Api = new RetryFetcher(14);
        v112Api.fetchMirror(embed, new StreamCallback(this, embed, 5));
    }

    public final void loadViaRetryRef(String embed) {
        RetryFetcher krakenflixApi = new RetryFetcher(18);
        krakenflixApi.fetchRef(embed, new ResultCallback(this, embed, 6));
    }

    public final void loadViaSources(String embed) {
        SourceFetcher progressiveSource = new SourceFetcher(this, 23, new ResultCallback(this, embed, 7));
        progressiveSource.fetchSources(embed);
    }

    public final void loadViaInfoCallback(String embed) {
        // The callback is built before the fetcher, which is then started on the link.
        InfoFetchCallback denwaApi = new InfoFetchCallback(new SourceCallback(this, embed, 8), 0);
        String jdxVkApiLink = embed;
        denwaApi.fetch(jdxVkApiLink);
    }

    public final void loadViaFetchers2(String embed) {
        // Preview and multi fetches of the same link run in parallel, each with its own code 9
        // callback.
        SourceFetcher multiPrvApi = new SourceFetcher(this, 22, new EmbedCallback(this, embed, 9));
        multiPrvApi.fetchPreview(embed, embed);
        ServerFetcher multiPlyApi = new ServerFetcher(this, 22, new SourceCallback(this, embed, 9));
        multiPlyApi.fetchMulti(embed, embed);
    }

    public final void loadVidmoly(String embed) {
        ConfigLoader mycloudsApi = new ConfigLoader(null);
        String cleanLinkContent = embed;
        mycloudsApi.extractVidmoly(cleanLinkContent, new StreamCallback(this, embed, 7));
    }

    public final void loadViaFetcherThree(String embed) {
        StreamFetcher watchxdApi = new StreamFetcher(this, 27, new LinkCallback(this, embed, 3));
        watchxdApi.fetchWatch(embed, embed);
    }

    public final void loadWithCookie(String embed) {
        // Both extractions get the base URL as their callback string but are started with the full
        // link.
        String JS_RefererFinal = baseUrlOf(embed);
        ConfigLoader ssApi = new ConfigLoader(null);
        ssApi.extractWithCookie(embed, new ResultCallback(this, JS_RefererFinal, 4));
        PageFetcher mywatchApi = new PageFetcher(this, 21, new EmbedCallback(this, JS_RefererFinal, 5));
        mywatchApi.fetchWithCookie(embed);
    }

    public final void loadViaConfigRef(String embed) {
        // Only the base URL reaches the callback; a null from baseUrlOf is passed through as is.
        String Drop_RefererFinal = baseUrlOf(embed);
        ConfigLoader oktvsApi = new ConfigLoader(null);
        oktvsApi.extractConfigRef(embed, new LinkCallback(this, Drop_RefererFinal, 4));
    }

    public final void loadViaSourceFetcher(String embed) {
        ConfigLoader ssApi = new ConfigLoader(null);
        ssApi.extractSourceFetcher(embed, new ResultCallback(this, embed, 3));
        SourceFetcher sourceListApi = new SourceFetcher(this, 29, new EmbedCallback(this, embed, 4));
        sourceListApi.fetchSourceList(embed, embed);
    }

    public final void loadViaFetchersAlt(String embed) {
        SourceFetcher sourcesAltApi = new SourceFetcher(this, 24, new LinkCallback(this, embed, 1));
        sourcesAltApi.fetchSourcesAlt(embed, embed);
    }

    public final void loadViaMessage(String embed) {
        // The link extractor receives its callback and code 6; the callback holds the base URL,
        // not the link.
        String LsiteKateshow_RefererFinal = baseUrlOf(embed);
        LinkExtractor yourtv21Api = new LinkExtractor(new LinkCallback(this, LsiteKateshow_RefererFinal, 7), 6);
        yourtv21Api.extractLink(embed);
    }

    public final void loadViaServerFetch(String embed) {
        ServerFetcher urlzApi = new ServerFetcher(this, 24, new LinkCallback(this, embed, 2));
        urlzApi.fetchServer(embed, embed);
    }

    public final void loadViaRetryConfig(String embed) {
        // Page fetch and retry fetch run in parallel with code 6 callbacks.
        PageFetcher ag232Api = new PageFetcher(this, 28, new EmbedCallback(this, embed, 6));
        ag232Api.fetchRetryConfig(embed, embed);
        RetryFetcher hentaisheepApi = new RetryFetcher(22);
        hentaisheepApi.fetchConfig(embed, new SourceCallback(this, embed, 6));
    }

    public final void loadViaConfigX(String embed) {
        // Config extraction and player fetch run in parallel, reporting to ResultCallback code 0
        // and EmbedCallback code 1.
        ConfigLoader mymoviesApi = new ConfigLoader(null);
        mymoviesApi.extractConfigX(embed, new ResultCallback(this, embed, 0));
        StreamFetcher playerApi = new StreamFetcher(this, 29, new EmbedCallback(this, embed, 1));
        playerApi.fetchPlayer(embed, embed);
    }

    public final void loadViaConfigY(String embed) {
        ConfigLoader testApi = new ConfigLoader(null);
        testApi.extractConfigY(embed, new StreamCallback(this, embed, 3));
    }

    public final void loadViaConfigZ(String embed) {
        ConfigLoader cat2Api = new ConfigLoader(null);
        cat2Api.extractConfigZ(embed, new SourceCallback(this, embed, 3));
    }

    /**
     * Same proxy setup as buildProxiedClient, but with authenticator and interceptor code 0. The
     * raw response goes straight to ResultCallback code 1, and the same preconditions on proxyHost
     * and proxyPort apply.
     */
    public final void loadWithProxy(String embed) {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));

        OkHttpClient.Builder client = com.google.android.material.datepicker.w_2.p(proxy);

        client.proxyAuthenticator(new ProxyAuthenticator(this, 0));

        client.addInterceptor(new ProxyInterceptor(0));

        OkHttpClient proxiedClient = client.build();

        Request.Builder req = new Request.Builder().url(embed);
        proxiedClient.newCall(req.build()).enqueue(new ResultCallback(this, embed, 1));
    }

    public final void loadViaConfigAlt(String embed) {
        ConfigLoader igdbApi = new ConfigLoader(null);
        igdbApi.extractConfigAlt(embed, new StreamCallback(this, embed, 2));
    }

    public final void loadViaConfigFetcher(String embed) {
        ConfigLoader bukkakeApi = new ConfigLoader(null);
        // Config extraction and an upload request run in parallel with separate callbacks.
        bukkakeApi.extractConfigFetcher(embed, new ResultCallback(this, embed, 2));
        ServerRequestFactory rulesApi = new ServerRequestFactory(this, 0, new EmbedCallback(this, embed, 3));
        rulesApi.requestUpload(embed, embed);
    }

    public final void loadViaYb(String embed) {
        // The resolver gets the full link while the callback keeps only its base URL.
        String yb_RefererFinal = baseUrlOf(embed);
        UploadResolver.resolve(embed, new LinkCallback(this, yb_RefererFinal, 5));
    }

    public final void loadViaConfigAgain(String embed) {
        ConfigLoader oneFicApi = new ConfigLoader(null);
        oneFicApi.extractConfigAgain(embed, new EmbedCallback(this, embed, 0));
    }

    public final void loadViaRetryHost(String embed) {
        // Two extractors on the same link, one through the fully qualified
        // extractor.SourceFetcher, run side by side.
        extractor.SourceFetcher nazonyApi = new extractor.SourceFetcher(this, 26, new StreamCallback(this, embed, 6));
        nazonyApi.fetch(embed, embed);
        ConfigLoader userApi = new ConfigLoader(null);
        userApi.extractRetryHost(embed, new LinkCallback(this, embed, 6));
    }

    public final void loadViaAuth(String embed) {
        // PageCallback is the only callback here built from the activity alone, with no link or
        // code.
        PageScraper.scrape(embed, new PageCallback(this));
    }

    public final void loadViaRetryAlt(String embed) {
        RetryFetcher oshieveteeApi = new RetryFetcher(24);
        oshieveteeApi.fetchAlt(embed, new SourceCallback(this, embed, 0));
    }

    /**
     * Sends a GET with Referer set to the link itself and a fixed desktop browser user agent. The
     * reply is passed to a fetchers.SourceFetcher built from odraApi, the link and code 25.
     */
    public final void loadWithReferer(String embed) {
        extractor.SourceFetcher odraApi = new extractor.SourceFetcher(this, 24, new StreamCallback(this, embed, 0));

        RequestBuilder request = ViewUtils.requestWithHeader(embed, "Referer", embed);
        request.userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36";
        new GetRequest(request).send(new SourceFetcher(odraApi, embed, 25));
    }

    /**
     * Copies the base URL, proxy endpoint, credentials and client mode out of the config; these
     * must be set before loadInWebView, buildProxiedClient or loadWithProxy run. The follow-up
     * UiTask then runs on the main thread, at once when the caller is already on it.
     */
    public final void applySettings(AppConfig appConfig) {
        serverUrlE1 = appConfig.baseUrl;

        proxyHost = appConfig.proxyHost;
        proxyPort = appConfig.proxyPort;
        proxyUser = appConfig.proxyUser;
        proxyPassword = appConfig.proxyPass;
        serverUrlB1 = appConfig.clientMode;



        runOnUiThread(new UiTask(this, 1));
    }

    /**
     * Returns "scheme://host" of the link without a leading "www.", or null.
     */
    public final String baseUrlOf(String embed) {

        String baseDomain;
        try {
            URI uri = new URI(embed);

            String scheme = uri.getScheme();   // "http", "https", etc.
            String host = uri.getHost();

            if (scheme == null || host == null) {
                return null; // Not a valid base URL
            }

            // Remove leading "www." if present
            if (host.startsWith("www.")) {
                host = host.substring(4);
            }
            baseDomain = scheme + "://" + host;


        } catch (URISyntaxException e) {
            e.printStackTrace();
            // Malformed syntax also yields null, so callers must accept a null base URL.
            baseDomain = null;
        }

        return baseDomain;
    }

    /**
     * Public with a View parameter, the shape Android needs for a layout onClick handler; it
     * finishes the activity without showing an ad.
     */
    public void back_info(View view) {
        finish();
    }


    @Override
    public final void onBackPressed() {
        // When an interstitial is set it is shown, and this call neither finishes the activity nor
        // passes the press on.
        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            super.onBackPressed();
        }

    }


}
