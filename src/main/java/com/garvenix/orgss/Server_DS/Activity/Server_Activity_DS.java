/*
 * Shows the list of streaming servers for one episode, whose name, number and detail url come from
 * the launch intent, and switches between progress, retry and no-connection views. On creation it
 * copies settings from the application's cached AppConfig through applyConfig, or loads them
 * asynchronously with ConfigLoader when none is cached. Each static helper takes the activity and
 * a url and hands the url to one fetcher or extractor along with result callbacks that wrap the
 * same activity. Results therefore come back through this instance's public fields and its shared
 * items list rather than as return values. getBaseUrl supplies the origin that several helpers
 * pass on as a referer.
 */
package com.garvenix.orgss.Server_DS.Activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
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

import servers.ServerRequestFactory;
import servers.InfoFetchCallback;
import servers.ResponseHandler;

import links.LinkResolver;

import f3.RequestExecutor;
import f3.RequestConfig;

import androidx.appcompat.app.AppCompatActivity;

import hosts.HostExtractor;
import hosts.MultiExtractor;
import hosts.RetryingCallback;

import download.DownloadListenerImpl;

import j1.ViewUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;

import interstitialAd.EmbedFetcher;
import interstitialAd.PlayerFetcher;
import interstitialAd.SourceFetcher;
import interstitialAd.StreamFetcher;

import okhttp3.FormBody;

import okhttp3.OkHttpClient;
import http.ConfigLoader;

import window.WindowUtils;

import callbacks.SourceResultCallback;
import callbacks.StreamResultCallback;
import callbacks.LinkResultCallback;
import callbacks.PageResultCallback;
import callbacks.VideoResultCallback;
import callbacks.DelayedTask;
import callbacks.ClickHandler;
import callbacks.ExternalLinkCallback;
import callbacks.ResponseCallback;
import callbacks.UiTask;

import core.AppConfig;

import tasks.BackgroundTask;

import common.Resolvers;

import retry.RetryFetcher;

import tgio.rncryptor.RNCryptorNative;

/**
 * Fields are public because the callback, handler and task classes receive the activity and read
 * or write it directly; every string field stays null until applyConfig or some other code assigns
 * it.
 */
public class Server_Activity_DS extends AppCompatActivity {
    public ImageView backButton;
    public Button retryButton;
    public LottieAnimationView progressAnimation;
    public RecyclerView recyclerView;
    /**
     * Raw list shared with the adapter and callbacks; loadServers and showRetry both clear it, so
     * entries from an earlier attempt never mix with a new one.
     */
    public final ArrayList items = new ArrayList<>();
    public DownloadListenerImpl listAdapter;
    public Button dnsButton;
    public LinearLayout dnsLayout;
    public ImageView retryImage;
    public TextView retryText;
    public String title , episode, qualityLabel, detailUrl, hostHeader;
    public String sourceUrl, serverBaseUrl, referer, refererCache, hostUrl, pathUrl, queryUrl, textUrl, fileUrl, formFieldName, postPath, postBaseUrl, cachedBaseUrl, cachedReferer, cachedSession, cachedToken, extraLabel, extraKey, sourceCache, mirrorLabel, cachedQuery;
    public String streamLabel, streamPath, streamHost, streamQuery, streamToken, streamCache, cookieCache, headerCache;
    public String uriLabel, pageLabel, idLabel, hostLabel, keyLabel, valueLabel, sizeLabel, linkLabel, tokenCache, typeLabel, titleLabel, codeLabel, dataLabel, nameLabel, cachedPath, cachedValue, cachedHost, cachedKey;

    public final RNCryptorNative cryptor = new RNCryptorNative();

    public static final int INITIAL_STATE = 0;
    public LinearLayout checkLayout;
    public InterstitialAd interstitialAd;
    /**
     * A HashSet ignores a repeated add, so each url is held at most once.
     */
    public final HashSet<String> seenUrls = new HashSet<>();
    public String qiwiPrefix;
    public String splitLabel;
    /**
     * Has the public void method taking a View that a layout onClick attribute needs, and ends the
     * screen with finish().
     */
    public void back_info(View view) {
        finish();
    }
    public String qiwiDelimiter;
    public String qiwiBase, qiwiParam, qiwiSuffix;
    public String pixelPrefix;
    public String pixelLabel;
    public String pixelBaseUrl, pixelParam;
    public String pixelDelimiter;
    public String pixelHost, pixelToken, pixelPath, pixelQuery, pixelReferer, pixelCookie;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_server);
        // Ads are initialized here, but interstitialAd is left null, so onBackPressed uses the
        // default handling until some other code assigns an ad.
        MobileAds.initialize(this);

        // Applied only on API 35 and above, where apps targeting that level are drawn edge to edge
        // and the content view needs inset padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.enableEdgeToEdge(getWindow());
            final View rootLayout = findViewById(android.R.id.content);
            ViewUtils.applyInsets(4, rootLayout);
        }

        Toolbar toolbar = findViewById(R.id.toolbar_quality);
        setSupportActionBar(toolbar);
        // The action bar title is blanked because the custom toolbar TextView shows the episode; a
        // missing "eps" extra gives null, which TextView shows as empty text.
        getSupportActionBar().setTitle("");
        episode = getIntent().getStringExtra("eps");
        title = getIntent().getStringExtra("name");
        detailUrl = getIntent().getStringExtra("detailUrl");

        TextView titleText = findViewById(R.id.text_quality_toolbar);
        titleText.setText(episode);

        backButton = findViewById(R.id.back_quality);
        progressAnimation = findViewById(R.id.progressBar_video);
        TextView textNot = findViewById(R.id.text_not);
        recyclerView = findViewById(R.id.recyclerView_video);

        dnsButton = findViewById(R.id.dns_button);
        dnsLayout = findViewById(R.id.linear_dns);
        retryImage = findViewById(R.id.retry_image);
        retryButton = findViewById(R.id.retry_button);
        retryText = findViewById(R.id.retry_text);
        checkLayout = findViewById(R.id.linear_check);
        // Hidden at start; showRetry is what makes the retry panel visible.
        checkLayout.setVisibility(View.GONE);

        // The cast only succeeds when the manifest's application class is MyApplication; otherwise
        // it throws ClassCastException.
        MyApplication app = (MyApplication) getApplication();
        AppConfig appConfig = app.sessionHelper;

        // With a cached config the fields are set immediately; otherwise they stay null until
        // ConfigLoader finishes and reports to the ResponseCallback holding this activity.
        if (appConfig != null) {
            applyConfig(appConfig);
        } else {
            new ConfigLoader(null).load(new ResponseCallback(this));
        }

        // The same ClickHandler class serves both buttons, told apart by its integer: 0 here for
        // back, 1 in showRetry for retry.
        backButton.setOnClickListener(new ClickHandler(this, 0));
        try {
            // The check runs after all views are wired. When offline, setContentView swaps in the
            // no_internet layout, so the fields above still point at views that are no longer
            // shown, and a config load already started still runs.
            final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            final boolean connected = networkInfo != null && networkInfo.isConnected();
            if (!connected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void resolveLinks(Server_Activity_DS activity, String url) {
        new RetryFetcher(18).fetchLinks(url, new LinkResultCallback(activity, url, 2));
    }

    public static void resolveMirrors(Server_Activity_DS activity, String url) {
        // Both requests start at once for the same url, each with its own callback, and nothing
        // orders which reports first.
        new SourceFetcher(activity, 26, new SourceResultCallback(activity, url, 2)).fetchWithReferer(url, url);
        new ConfigLoader(null).fetchMirror(url, new StreamResultCallback(activity, url, 2));
    }

    public static void resolvePlayerAndVideo(Server_Activity_DS activity, String url) {
        new PlayerFetcher(activity, 28, new PageResultCallback(activity, url)).fetchWithReferer(url, url);
        new RetryFetcher(22).fetchVideo(url, new VideoResultCallback(activity, url, 1));
    }

    public static void resolveWithReferer(Server_Activity_DS activity, String url) {
        // getBaseUrl can return null, and that null is passed on as the referer unchanged.
        String baseUrl = activity.getBaseUrl(url);
        new RetryFetcher(16).fetchWithReferer(url, baseUrl, new LinkResultCallback(activity, baseUrl, 1));
    }

    public static void resolveHostWithReferer(Server_Activity_DS activity, String url) {
        String baseUrl = activity.getBaseUrl(url);
        Resolvers.resolveHost(url, new StreamResultCallback(activity, baseUrl, 1));
    }

    public static void resolvePageWithReferer(Server_Activity_DS activity, String url) {
        String baseUrl = activity.getBaseUrl(url);
        new RetryFetcher(13).fetchPage(url, new SourceResultCallback(activity, baseUrl, 1));
    }

    public static void convertQiwiUrl(Server_Activity_DS activity, String url) {
        // split treats the delimiter as a regular expression and drops trailing empty strings, so
        // "a" + delimiter + "b" gives ["a","b"] and builds qiwiBase + "b" + qiwiSuffix, while "a"
        // + delimiter alone gives one part and is rejected.
        String[] parts = url.split(activity.qiwiDelimiter);
        if (parts.length == 2) {
            String convertedUrl = activity.qiwiBase + parts[1] + activity.qiwiSuffix;
            System.out.println("convertedQiwiUrl : " + convertedUrl);
            OkHttpClient httpClient = new OkHttpClient();
            // A new OkHttpClient is made for each call; enqueue runs the request on OkHttp's
            // threads, and ResponseHandler receives both the converted and the original url.
            httpClient.newCall(new Request.Builder().url(convertedUrl).build()).enqueue(new ResponseHandler(17, activity, convertedUrl, url));
        } else {
            System.out.println("Invalid URL format");
        }
    }

    public static void convertPixelUrl(Server_Activity_DS activity, String url) {
        // Same split rule as convertQiwiUrl; only a two-part result is used, and nothing is
        // appended after the second part.
        String[] parts = url.split(activity.pixelDelimiter);
        if (parts.length == 2) {
            String convertedUrl = activity.pixelBaseUrl + parts[1];
            System.out.println("convertedUrlPixe : " + convertedUrl);
            // DelayedTask runs on the main thread 3000 ms later with the converted url; nothing
            // cancels it if the activity closes first.
            new Handler(Looper.getMainLooper()).postDelayed(new DelayedTask(activity, convertedUrl, 0), 3000L);
        } else {
            System.out.println("Invalid URL format");
        }
    }

    public static void resolveSource(Server_Activity_DS activity, String url) {
        new SourceFetcher(activity, 23, new VideoResultCallback(activity, url, 0)).fetch(url);
    }

    public static void loadServers(Server_Activity_DS activity) {
        // Visible state is reset before the request, so the spinner stays up and the list stays
        // empty until RetryingCallback handles a reply.
        activity.progressAnimation.setVisibility(View.VISIBLE);
        activity.dnsLayout.setVisibility(View.GONE);
        activity.items.clear();

        OkHttpClient httpClient = new OkHttpClient();
        Request.Builder request = new Request.Builder().url(hc.SiteHttp.route("https://config.example/app/server_web_ds.json"));
        Request requestWrapper = request.build();

        // attempt counter shared with the callback across retries
        final int[] attempt = {0};
        // The callback receives the client and the already built request so it can enqueue the
        // same request again on a retry.
        httpClient.newCall(requestWrapper).enqueue(new RetryingCallback(activity, attempt, httpClient, requestWrapper, 19));
    }

    public static void resolveEmbed(Server_Activity_DS activity, String url) {
        activity.getBaseUrl(url);
        new ConfigLoader(null).fetchEmbed(url, new PageResultCallback(activity, url));
    }

    public static void resolvePlayerAndStream(Server_Activity_DS activity, String url) {
        // Two lookups start in parallel for the same url and report to different callback types.
        new ConfigLoader(null).fetchPlayer(url, new StreamResultCallback(activity, url, 0));
        new RetryFetcher(14).fetchStream(url, new LinkResultCallback(activity, url, 0));
    }

    public static void resolveInBackground(Server_Activity_DS activity, String url) {
        // Runs on a plain new Thread that is not tied to the activity lifecycle, so any view
        // update from BackgroundTask has to go through the main thread.
        new Thread(new BackgroundTask(activity, 27, url)).start();
    }

    public static void resolveWithBrowserHeaders(Server_Activity_DS activity, String url) {
        RetryFetcher fetcher = new RetryFetcher(21);
        SourceResultCallback callback = new SourceResultCallback(activity, url, 0);
        // The page url is sent as its own Referer, and the desktop browser user agent set below
        // replaces the default one for this request only.
        RequestConfig requestOptions = ViewUtils.buildRequest(url, "Referer", url);
        requestOptions.userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36";
        // RequestExecutor delivers the reply to ResponseHandler, which is given the fetcher and
        // callback to pass the result on.
        new RequestExecutor(requestOptions).execute(new ResponseHandler(9, fetcher, url, callback));
    }

    public static void postForm(Server_Activity_DS activity, String url) {
        OkHttpClient httpClient = new OkHttpClient();
        // Plain concatenation adds no separator, so serverBaseUrl and postPath must join into a
        // valid url as they are.
        String postUrl = activity.serverBaseUrl + activity.postPath;
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        String fieldName = activity.formFieldName;
        // form-encode the field name and value
        // The value uses the same reserved-character set as the name, so both halves of the pair
        // are encoded the same way.
        FormBody body = new FormBody.Builder().add(fieldName, url).build();
        Request.Builder request = new Request.Builder();
        request.url(postUrl);
        // method("POST", body) sends the same request that Request.Builder.post(body) would.
        request.method("POST", body);
        httpClient.newCall(request.build()).enqueue(new ResponseCallback(activity));
    }

    public static void requestServer(Server_Activity_DS activity, String url) {
        // The integer passed to ServerRequestFactory picks its request mode; requestServer uses 1
        // and resolveEmbedWithBaseUrl uses 2.
        new ServerRequestFactory(activity, 1, new StreamResultCallback(activity, url, 4)).request(url);
    }

    public static void resolveWithBaseUrl(Server_Activity_DS activity, String url) {
        // Both fetchers resolve the url against serverBaseUrl, so this helper depends on
        // applyConfig having run.
        new SourceFetcher(activity, 22, new PageResultCallback(activity, url)).fetchWithBase(url, activity.serverBaseUrl);
        new StreamFetcher(activity, 22, new VideoResultCallback(activity, url, 4)).fetchWithBase(url, activity.serverBaseUrl);
    }

    public static void resolveEmbedWithBaseUrl(Server_Activity_DS activity, String url) {
        new EmbedFetcher(activity, 23, new SourceResultCallback(activity, url, 5)).fetchWithBase(url, activity.serverBaseUrl);
        new ServerRequestFactory(activity, 2, new StreamResultCallback(activity, url, 5)).requestWithBase(url, activity.serverBaseUrl);
    }

    public static void showRetry(Server_Activity_DS activity) {
        // Shows the retry panel and empties the list; retry clicks then go to ClickHandler mode 1.
        activity.checkLayout.setVisibility(View.VISIBLE);
        activity.items.clear();
        activity.retryButton.setOnClickListener(new ClickHandler(activity, 1));
    }

    public static void extractHost(Server_Activity_DS activity, String url) {
        // The url is passed twice, as the page and as its own referer.
        new HostExtractor(activity, new SourceResultCallback(activity, url, 4)).extract(url, url);
    }

    public static void fetchInfo(Server_Activity_DS activity, String url) {
        new InfoFetchCallback(new VideoResultCallback(activity, url, 3), 0).fetch(url);
    }

    public static void resolveUqload(Server_Activity_DS activity, String url) {
        String baseUrl = activity.getBaseUrl(url);
        System.out.println("uqload_referer : " + baseUrl);
        // The printed value is the origin from getBaseUrl, and the page callback is built with it
        // instead of the full url.
        new MultiExtractor(new PageResultCallback(activity, baseUrl), 8).extractStream(url);
    }

    public static void resolveStreamWithReferer(Server_Activity_DS activity, String url) {
        String baseUrl = activity.getBaseUrl(url);
        // The link callback gets the origin, not the full url, as its base.
        new MultiExtractor(new LinkResultCallback(activity, baseUrl, 3), 6).extractSource(url);
    }

    public static void resolvePlayerWithReferer(Server_Activity_DS activity, String url) {
        String baseUrl = activity.getBaseUrl(url);
        new PlayerFetcher(activity, 21, new StreamResultCallback(activity, baseUrl, 3)).fetch(url);
    }

    public static void resolveExternalLink(Server_Activity_DS activity, String url) {
        LinkResolver.resolve(url, new ExternalLinkCallback(activity));
    }

    public static void resolveDirect(Server_Activity_DS activity, String url) {
        new ConfigLoader(null).fetchDirect(url, new SourceResultCallback(activity, url, 3));
    }

    public static void resolveVideo(Server_Activity_DS activity, String url) {
        new RetryFetcher(10).fetchSource(url, new VideoResultCallback(activity, url, 2));
    }

    public static void resolveWithContext(Server_Activity_DS activity, String url) {
        new RetryFetcher(17).fetchWithContext(activity, url, new PageResultCallback(activity, url));
    }

    @Override
    public final void onBackPressed() {
        // When an ad is held, back shows it and skips the default handling, so the activity stays
        // open until something else finishes it.
        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            super.onBackPressed();
        }
    }

    // Returns "scheme://host" of the url with a leading "www." removed, or null if it cannot be parsed.
    public final String getBaseUrl(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();

            // A url with no scheme, such as "example.com/path", or one whose host contains an
            // underscore makes URI report a null host, so the method returns null.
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

    public final void onConfigFailed() {
        // runOnUiThread posts the task when called from a background thread, such as a failed
        // network callback, and runs it at once on the main thread.
        runOnUiThread(new UiTask(this, 0));
    }

    public final void applyConfig(AppConfig config) {
        // Values are copied as they are, so a field missing from the config stays null and the
        // helpers that concatenate it get the string "null".
        sourceUrl = config.sourceUrl;
        serverBaseUrl = config.serverBaseUrl;
        referer = config.referer;
        hostUrl = config.hostUrl;
        pathUrl = config.pathUrl;
        textUrl = config.textUrl;
        fileUrl = config.fileUrl;
        queryUrl = config.queryUrl;
        formFieldName = config.formFieldName;
        postPath = config.postPath;

        // Called from onCreate on the main thread, the UI task runs at once; called from a loader
        // callback thread, it is posted to the main thread.
        runOnUiThread(new UiTask(this, 1));
    }
}
