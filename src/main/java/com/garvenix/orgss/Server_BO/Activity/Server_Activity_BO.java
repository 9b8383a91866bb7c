/*
 * Drives a screen that lists playable servers for one episode. It reads the episode and name from
 * the launching intent and takes proxy settings from the application object or from a network
 * config load. It then fans out to many link-resolving helpers. Each static helper takes the
 * activity plus a url, builds a fetcher or ConfigLoader, and hands it a callback bound to the
 * activity, so results flow back into this object's public fields rather than as return values.
 * The proxy host and port must be set before initWebViewAndLoad or openProxyConnection run,
 * because both parse proxyPort as an integer.
 */
package com.garvenix.orgss.Server_BO.Activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import web.LinkResolver;
import web.WebClient;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.internal.measurement.n3_2;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import requests.ServerRequestFactory;
import requests.InfoFetchCallback;

import links.HostLinkResolver;

import androidx.appcompat.app.AppCompatActivity;

import base.ActivityClickListener;
import helpers.DelayedTask;
import download.DownloadListenerImpl;
import helpers.HeaderInterceptor;
import helpers.HostLinkCallback;
import helpers.MediaLinkCallback;
import helpers.ProxyAuthHandler;
import helpers.RefererCallback;
import helpers.ResolvedLinkCallback;
import helpers.ServerPageCallback;
import helpers.SourceLinkCallback;
import helpers.StreamLinkCallback;
import helpers.UiTask;
import helpers.VideoLinkCallback;
import helpers.WebAppInterface;

import hosts.FileFetcher;
import hosts.HostFetcher;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import sources.EmbedFetcher;
import sources.PlayerFetcher;
import sources.ServerFetcher;
import sources.ServerListCallback;
import sources.SourceFetcher;

import okhttp3.OkHttpClient;
import http.ConfigLoader;

import extract.RefererExtractor;

import retry.RetryFetcher;

import core.AppConfig;

import tasks.DelayedLinkTask;

/**
 * Fields are public so the callback, listener and task classes, which all receive this activity,
 * can read and write them directly.
 */
public class Server_Activity_BO extends AppCompatActivity {
    public LottieAnimationView loadingAnimation;
    public RecyclerView serverRecycler;
    public DownloadListenerImpl serverAdapter;
    public Button dnsButton;
    public LinearLayout dnsLayout;
    public ImageView retryImage;
    public Button retryButton;
    public TextView retryText;
    public LinearLayout checkLayout;

    public String qiwiBaseUrl;
    public String qiwiSplitter;
    public String pixelSplitter;
    public String pixelBaseUrl;
    public String qiwiSuffix;
    public WebView hiddenWebView;
    public String proxyHost;
    public String proxyPort;
    public String backupHost;
    public String backupPort;
    public String sourceToken;
    /**
     * Passed where the other classes take an integer mode: to the proxy authenticator, header
     * interceptor and callback in openProxyConnection, and to ServerRequestFactory in sendCheck.
     */
    public static final int DEFAULT_INT_FLAG = 0;

    /**
     * Final, so every callback holding the activity sees one list instance; loadServerList and
     * showRetryView empty it in place with clear() instead of replacing it.
     */
    public final ArrayList serverEntries = new ArrayList<>();
    public final HashSet<String> seenUrls = new HashSet<>();

    public String hostUrlA, hostUrlB, hostUrlC, hostUrlD, hostUrlE,hostUrlF,hostUrlG,hostUrlH, hostUrlI,hostUrlJ,hostUrlK,hostUrlL,hostUrlM
            ,hostUrlN,hostUrlO,hostUrlP,hostUrlQ;
    public String refererUrlA;
    public String hostNameA;
    public String tokenA, tokenB, tokenC;
    public String videoUrlA, videoUrlB, videoUrlC;
    public String embedUrlA, embedUrlB, embedUrlC;
    public String streamUrlA, streamUrlB, streamUrlC;
    public String mirrorUrlA, mirrorUrlB, mirrorUrlC;
    public String refererUrlB;
    public String refererUrlC;
    public String hostNameB;
    public String hostNameC;
    public String dnsHostA, dnsHostB, dnsHostC;

    public String statusTextA;
    public String statusTextB;
    public String statusTextC;
    public String statusTextD;
    public String statusTextE;
    public String statusTextF;
    public String statusTextG;
    public String statusTextH;
    public String statusTextI;
    public String statusTextJ;
    public String statusTextK;
    public String statusTextL;
    public String statusTextM;
    public String statusTextN;
    public String statusTextO;
    public String statusTextP;
    public String statusTextQ;
    public String statusTextR;

    public String detailUrl, detailUrl2,animeTitle, animeName, animeName2, episodeNumber, proxyTarget;
    public ImageView backButtonImage;


    /**
     * Each helper below follows one shape: build a fetcher, wrap the activity and url in a
     * callback, and start the request. Nothing is returned, so any result must be read later from
     * the activity's state.
     */
    public static void requestServerData(Server_Activity_BO activity, String responseUrl) {
        new RetryFetcher(18).fetchServerData(responseUrl, new StreamLinkCallback(activity, responseUrl, 5));
    }

    public static void loadServerList(Server_Activity_BO activity) {
        // The loading animation is shown and the DNS panel hidden before the request starts, so
        // the user sees progress instead of a stale error panel while the list loads.
        activity.loadingAnimation.setVisibility(View.VISIBLE);
        activity.dnsLayout.setVisibility(View.GONE);
        // Cleared before the request so entries from an earlier load cannot mix with the new list.
        activity.serverEntries.clear();
        OkHttpClient client = new OkHttpClient();
        Request.Builder request = new Request.Builder().url(hc.SiteHttp.route("https://config.example/uploads/server_web_bo.json"));

        Request call = request.build();
        // A one-element array serves as a mutable counter that the callback can update across
        // invocations; it is passed together with the client and the built request.
        int[] retryCount = {0};
        client.newCall(call).enqueue(new ServerListCallback(activity, retryCount, client, call, 14));
    }

    /**
     * Sends two independent requests for the same url, one through PlayerFetcher and one through
     * ConfigLoader, each reporting to a different callback class. This method neither orders nor
     * combines their results, and several helpers below share this pattern.
     */
    public static void probeHost(Server_Activity_BO activity, String responseUrl) {
        new PlayerFetcher(activity,26, new MediaLinkCallback(activity, responseUrl, 4)).checkHost(responseUrl,responseUrl);
        new ConfigLoader(null).resolveProbe(responseUrl, new ResolvedLinkCallback(activity, responseUrl, 5));
    }

    public static void checkHostStatus(Server_Activity_BO activity, String responseUrl) {
        new PlayerFetcher(activity,28, new SourceLinkCallback(activity, responseUrl, 4)).checkHost(responseUrl,responseUrl);
        new RetryFetcher(22).fetchHostStatus(responseUrl, new VideoLinkCallback(activity, responseUrl, 4));
    }

    public static void fetchOriginLink(Server_Activity_BO activity, String responseUrl) {
        String origin = activity.extractOrigin(responseUrl);
        new RetryFetcher(16).fetchWithOrigin(responseUrl, origin, new StreamLinkCallback(activity, origin, 4));
    }

    public static void resolveWithReferer(Server_Activity_BO activity, String episodeUrl, String refererUrl) {
        String origin = activity.extractOrigin(episodeUrl);
        RefererExtractor.extract(episodeUrl, new RefererCallback(activity, refererUrl, origin, 1));
    }

    public static void probeServerAvailability(Server_Activity_BO activity, String responseUrl) {
        new ConfigLoader(null).resolveAvailability(responseUrl, new MediaLinkCallback(activity, responseUrl, 3));
        new RetryFetcher(14).fetchAvailability(responseUrl, new ResolvedLinkCallback(activity, responseUrl, 4));
    }

    public static void fetchRefererPage(Server_Activity_BO activity, String responseUrl) {
        String bibi2 = activity.extractOrigin(responseUrl);
        new ConfigLoader(null).resolveRefererPage(responseUrl, new StreamLinkCallback(activity, bibi2, 3));
    }

    public static void pingServer(Server_Activity_BO activity, String responseUrl) {
        new SourceFetcher(activity,23, new StreamLinkCallback(activity, responseUrl, 6)).ping(responseUrl);
    }

    public static void fetchEmbedUrl(Server_Activity_BO activity, String responseUrl) {
        // refererUrlA is read when this runs, so it must already hold the referer; both requests
        // here send that same value.
        new ServerFetcher(activity,25, new MediaLinkCallback(activity, responseUrl, 2)).fetchEmbed(responseUrl, activity.refererUrlA);
        ConfigLoader configLoader = new ConfigLoader(null);
        System.out.println("GovedfinalEmbed : "+ responseUrl);
        configLoader.resolveGovedEmbed(responseUrl, activity.refererUrlA, new ResolvedLinkCallback(activity, responseUrl, 3));
    }

    public static void fetchDoubleSource(Server_Activity_BO activity, String url) {
        new ConfigLoader(null).resolveDoubleSource(url, new SourceLinkCallback(activity, url, 2));
        new SourceFetcher(activity,29, new VideoLinkCallback(activity, url, 2)).fetchDoubleSource(url,url);
    }

    public static void resolveRedirect(Server_Activity_BO activity,String responseUrl) {
        new EmbedFetcher(activity,27, new StreamLinkCallback(activity, responseUrl, 2)).resolveRedirect(responseUrl,responseUrl);
    }

    public static void resolveDirectLink(Server_Activity_BO activity, String url) {
        new ConfigLoader(null).resolveDirect(url, new ResolvedLinkCallback(activity, url, 2));
    }

    public static void resolveDomain(Server_Activity_BO activity,String responseUrl) {
        new ConfigLoader(null).resolveDomain(responseUrl, new MediaLinkCallback(activity, responseUrl, 1));
    }

    public static void sendCheck(Server_Activity_BO activity, String responseUrl) {
        new ConfigLoader(null).resolveCheck(responseUrl, new SourceLinkCallback(activity, responseUrl, 1));
        new ServerRequestFactory(activity, DEFAULT_INT_FLAG, new VideoLinkCallback(activity, responseUrl, 1)).requestCheck(responseUrl, responseUrl);
    }

    public static void fetchVideoStream(Server_Activity_BO activity, String responseUrl) {
        new ServerFetcher(activity,24, new StreamLinkCallback(activity, responseUrl, 1)).fetchVideo(responseUrl,responseUrl);
    }

    public static void lookupServer(Server_Activity_BO activity, String responseUrl) {
        new ConfigLoader(null).resolveLookup(responseUrl, new ResolvedLinkCallback(activity, responseUrl, 1));
    }

    public static void fetchPlayerLink(Server_Activity_BO activity, String responseUrl) {
        new PlayerFetcher(activity,23, new MediaLinkCallback(activity, responseUrl, 0)).fetchPlayer(responseUrl,responseUrl);
    }

    public static void fetchDownloadLink(Server_Activity_BO activity, String episodeId) {
        // Unlike the other helpers, the argument is an episode id, and the callback is keyed on
        // that id instead of a url.
        new RetryFetcher(24).fetchDownload(episodeId, new VideoLinkCallback(activity, episodeId, 0));
    }

    public static void initWebViewAndLoad(Server_Activity_BO activity, String proxyUrl) {
        // Destroying the previous instance before replacing it releases its resources; without
        // this, repeated calls would leave orphaned WebViews alive.
        if (activity.hiddenWebView != null) {
            activity.hiddenWebView.destroy();
        }
        activity.hiddenWebView = new WebView(activity);
        // The WebView is created invisible and is not attached to any layout in this method. It
        // exists to run page scripts, exposed through the "Android" JavaScript interface, with
        // JavaScript and DOM storage enabled and the app's user agent.
        activity.hiddenWebView.setVisibility(View.INVISIBLE);
        WebSettings settings = activity.hiddenWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(activity.getResources().getString(R.string.user_agent));
        activity.hiddenWebView.addJavascriptInterface(new WebAppInterface(activity, activity), "Android");
        activity.hiddenWebView.setWebViewClient(new WebClient(activity, 1));
        activity.hiddenWebView.clearHistory();
        // Integer.parseInt throws NumberFormatException if proxyPort is null or not numeric, so
        // the config must have been applied first.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().proxy(new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(activity.proxyHost, Integer.parseInt(activity.proxyPort))));
        builder.proxyAuthenticator(new ProxyAuthHandler(activity, 1));
        HeaderInterceptor interceptor = new HeaderInterceptor(1);
        builder.addInterceptor(interceptor);
        OkHttpClient client = builder.build();
        // This method loads nothing into the WebView itself. The page is fetched through the
        // authenticated proxy, and its response goes to ServerPageCallback, which holds the
        // activity and can therefore reach hiddenWebView.
        client.newCall(new Request.Builder().url(proxyUrl).build())
                .enqueue(new ServerPageCallback(activity));
    }

    public static void checkProvider(Server_Activity_BO activity, String responseUrl) {
        new ConfigLoader(null).resolveProvider(responseUrl, new SourceLinkCallback(activity, responseUrl, 0));
    }

    public static void resolveTokenLink(Server_Activity_BO activity, String token, String url) {
        LinkResolver.resolve(token, new RefererCallback(activity, url, token, 3));
    }

    public static void checkMirror(Server_Activity_BO activity, String responseUrl) {
        new ServerRequestFactory(activity, 1, new MediaLinkCallback(activity, responseUrl, 6)).requestMirror(responseUrl);
    }

    public static void delayedRetry(Server_Activity_BO activity, String nextTarget) {
        // Posting to the main looper lets DelayedTask touch views when it fires; the 2500 ms wait
        // spaces the retry out from the previous attempt.
        new Handler(Looper.getMainLooper())
                .postDelayed(new DelayedTask(activity, nextTarget, 3),2500);
    }

    public static void updateServerListUi(Server_Activity_BO activity) {
        // OkHttp's enqueue delivers results on background threads, and Android views may only be
        // changed on the main thread, so list updates are routed through runOnUiThread.
        activity.runOnUiThread(new UiTask(activity, 2));
    }

    public static void fetchOriginStream(Server_Activity_BO activity, String responseUrl) {
        String origin = activity.extractOrigin(responseUrl);
        new RetryFetcher(13).fetchOriginStream(responseUrl, new ResolvedLinkCallback(activity, origin, 0));
    }

    public static void extractQiwiUrl(Server_Activity_BO activity, String url) {
        // String.split treats qiwiSplitter as a regular expression, and it must be assigned before
        // this runs. For a url "A<s>B" the parts are ["A","B"], and the result is qiwiBaseUrl +
        // "B" + qiwiSuffix.
        String[] parts = url.split(activity.qiwiSplitter);
        // Exactly two parts are required. Zero or several occurrences of the splitter fail this
        // test, and so does a url that ends with it, because split drops trailing empty strings
        // and yields one part.
        if (parts.length == 2) {
            String convertedUrl = activity.qiwiBaseUrl + parts[1] + activity.qiwiSuffix;
            System.out.println("convertedQiwiUrl : " + convertedUrl);
            OkHttpClient client = new OkHttpClient();
            // The callback receives both the converted url and the original one.
            client.newCall(new Request.Builder().url(convertedUrl).build()).enqueue(new RefererCallback(activity, convertedUrl, url, 0));
        } else {
            System.out.println("Invalid URL format");
        }
    }

    public static void extractPixeUrl(Server_Activity_BO activity, String url, String refererUrl) {
        // Same splitting rule as extractQiwiUrl, but no suffix is appended, and the follow-up runs
        // as DelayedLinkTask on the main thread after 1500 ms instead of being fetched at once.
        String[] parts = url.split(activity.pixelSplitter);
        if (parts.length == 2) {
            String convertedUrl = activity.pixelBaseUrl + parts[1];
            System.out.println("convertedUrlPixe : " + convertedUrl);
            new Handler(Looper.getMainLooper()).postDelayed(new DelayedLinkTask(23, activity, refererUrl, convertedUrl), 1500L);
        } else {
            System.out.println("Invalid URL format");
        }
    }

    public static void fetchMirrorAlt(Server_Activity_BO activity, String responseUrl) {
        new SourceFetcher(activity,22, new StreamLinkCallback(activity, responseUrl, 7)).fetchMirror(responseUrl,responseUrl);
        new ServerFetcher(activity,22, new SourceLinkCallback(activity, responseUrl, 7)).fetchMirror(responseUrl,responseUrl);
    }

    public static void resolveEmbed(Server_Activity_BO activity, String responseUrl) {
        new EmbedFetcher(activity,23, new VideoLinkCallback(activity, responseUrl, 7)).resolveEmbed(responseUrl,responseUrl);
        new ServerRequestFactory(activity, 2, new MediaLinkCallback(activity, responseUrl, 7)).requestEmbed(responseUrl,responseUrl);
    }

    public static void showRetryView(Server_Activity_BO activity) {
        // Reveals the retry panel and empties the server list so no partial results remain beside
        // it. The retry button gets listener mode 1, while the back button in onCreate uses mode
        // 0.
        activity.checkLayout.setVisibility(View.VISIBLE);
        activity.serverEntries.clear();
        activity.retryButton.setOnClickListener(new ActivityClickListener(activity, 1));
    }

    public static void fetchFileLink(Server_Activity_BO activity, String responseUrl) {
        new FileFetcher(activity, new VideoLinkCallback(activity, responseUrl, 6)).fetchFile(responseUrl, responseUrl);
    }

    public static void resolveInfoLink(Server_Activity_BO activity, String responseUrl, String refererUrl) {
        new InfoFetchCallback(new RefererCallback(activity, refererUrl, responseUrl, 2), 0).fetchInfo(responseUrl);
    }

    public static void extractUqload(Server_Activity_BO activity, String callbackUrl) {
        // The origin is used as the referer for the uqload fetch; the full callback url is what
        // gets fetched.
        String bibibi = activity.extractOrigin(callbackUrl);
        System.out.println("uqload_referer : "+ bibibi);
        new HostFetcher(new SourceLinkCallback(activity, bibibi, 6), 8).fetchUqload(callbackUrl);
    }

    public static void fetchOriginVideo(Server_Activity_BO activity, String callbackUrl) {
        String bibibi = activity.extractOrigin(callbackUrl);
        new HostFetcher(new ResolvedLinkCallback(activity, bibibi, 6), 6).fetchVideo(callbackUrl);
    }

    public static void fetchOriginSources(Server_Activity_BO activity, String episodeUrl) {
        String origin = activity.extractOrigin(episodeUrl);
        new ConfigLoader(null).resolveOriginSource(episodeUrl, new SourceLinkCallback(activity, origin, 3));
        new PlayerFetcher(activity, 21, new VideoLinkCallback(activity, origin, 3)).fetchOrigin(episodeUrl);
    }

    public static void resolveHostLink(Server_Activity_BO activity, String callbackUrl) {
        // Unlike the other helpers, HostLinkCallback receives only the activity, not the url.
        HostLinkResolver.resolve(callbackUrl, new HostLinkCallback(activity));
    }

    public static void checkStream(Server_Activity_BO activity, String responseUrl) {
        new ConfigLoader(null).resolveStreamCheck(responseUrl, new MediaLinkCallback(activity, responseUrl, 5));
    }

    public static void fetchStreamLink(Server_Activity_BO activity, String input) {
        new RetryFetcher(10).fetchStream(input, new VideoLinkCallback(activity, input, 5));
    }

    public static void fetchLink(Server_Activity_BO activity, String input) {
        new RetryFetcher(17).fetchLink(activity, input, new SourceLinkCallback(activity, input, 5));
    }

    // Copies the proxy settings from the loaded configuration.
    public final void applyCachedConfig(AppConfig config) {
        // All five values are copied, including sourceToken and the backup host and port, not just
        // the proxy pair.
        proxyHost    = config.proxyHost;
        proxyPort    = config.proxyPort;
        backupHost   = config.backupHost;
        backupPort   = config.backupPort;
        sourceToken  = config.sourceToken;
        // When this is called from onCreate on the main thread, runOnUiThread runs UiTask at once.
        // When it is called from a background callback, the task is posted to the main thread.
        runOnUiThread(new UiTask(this, 0));
    }

    // Returns scheme://host of the url, without a leading "www.".
    public final String extractOrigin(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            String host   = uri.getHost();
            if (scheme != null && host != null) {
                if (host.startsWith("www.")) host = host.substring(4);
                return scheme + "://" + host;
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // Null is returned for unparseable urls and for relative ones that lack a scheme or host,
        // so callers must tolerate a null origin.
        return null;
    }

    /**
     * Passing null key and trust managers to SSLContext.init makes it use the platform's default
     * managers. Any failure, such as TLS being unavailable, is rethrown unchecked.
     */
    public final SSLSocketFactory createTrustAllSocketFactory() {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, new SecureRandom());
            return ctx.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the same proxied client as initWebViewAndLoad, but with mode 0 for the authenticator
     * and interceptor. The stream response goes to StreamLinkCallback keyed on the requested url.
     */
    public final void openProxyConnection(String streamUrl) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().proxy(new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort))));
        builder.proxyAuthenticator(new ProxyAuthHandler(this, DEFAULT_INT_FLAG));
        HeaderInterceptor interceptor = new HeaderInterceptor(DEFAULT_INT_FLAG);
        builder.addInterceptor(interceptor);
        OkHttpClient client = builder.build();

        client
                .newCall(new Request.Builder().url(streamUrl).build())
                .enqueue(new StreamLinkCallback(this, streamUrl, DEFAULT_INT_FLAG));
    }

    /**
     * Sets up the toolbar and views, reads the intent extras, obtains the proxy config, and then
     * checks connectivity. The view lookups must come before applyCachedConfig, because the UiTask
     * it runs may touch views immediately on the main thread.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_server);
        Toolbar toolbar = findViewById(R.id.toolbar_quality);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");


        // Any of these extras may be null if the launching intent omitted it; the "eps" value is
        // shown as the toolbar title.
        animeTitle = getIntent().getStringExtra("eps");
        animeName2 = getIntent().getStringExtra("name");
        detailUrl = getIntent().getStringExtra("detailUrl");
        TextView tyt_quality_toolbar = (TextView) findViewById(R.id.text_quality_toolbar);
        tyt_quality_toolbar.setText(animeTitle);

        backButtonImage = (ImageView) findViewById(R.id.back_quality);

        loadingAnimation = (LottieAnimationView) findViewById(R.id.progressBar_video);
        TextView googleButton = (TextView) findViewById(R.id.text_not);
        serverRecycler = (RecyclerView) findViewById(R.id.recyclerView_video);

        dnsButton = (Button) findViewById(R.id.dns_button);
        dnsLayout = (LinearLayout) findViewById(R.id.linear_dns);
        retryImage = (ImageView) findViewById(R.id.retry_image);
        retryButton = (Button) findViewById(R.id.retry_button);
        retryText = (TextView) findViewById(R.id.retry_text);
        checkLayout = (LinearLayout) findViewById(R.id.linear_check);
        checkLayout.setVisibility(View.GONE);


        AppConfig appConfig = ((MyApplication) getApplication()).sessionHelper;

        // A config already cached on the application is reused. Otherwise it is loaded over the
        // network, and ServerPageCallback receives the activity so the result can be applied once
        // it arrives.
        if (appConfig != null) {
            applyCachedConfig(appConfig);
        } else {
            new ConfigLoader(null).loadConfig(new ServerPageCallback(this));
        }

        backButtonImage.setOnClickListener(new ActivityClickListener(this, DEFAULT_INT_FLAG));


        // The flag starts true, so if the connectivity query itself throws, the normal layout
        // stays in place.
        boolean connected = true;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            connected = activeNetwork != null && activeNetwork.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no active connected network, the whole content view is replaced with the offline
        // layout.
        if (!connected) {
            setContentView(R.layout.no_internet);
        }

    }

    /**
     * The public (View) signature matches the form Android requires for android:onClick handlers
     * declared in layout XML.
     */
    public void back_info(View view) {
        Server_Activity_BO.this.finish();
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The hidden WebView is destroyed before super.onDestroy so its resources are freed when
        // the screen closes.
        if (hiddenWebView != null) {
            hiddenWebView.destroy();
        }
        super.onDestroy();
    }

}
