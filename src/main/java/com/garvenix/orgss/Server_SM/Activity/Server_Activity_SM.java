/*
 * Server picker screen for one episode: it shows the episode label, loads proxy and referer
 * settings, and then resolves video links through many small static helpers. Each helper takes the
 * activity and a URL and hands it to a fetcher or extractor, together with a callback built from
 * the activity, the URL or its domain, and an integer tag. The proxy fields and serverUrlA1 are
 * shared state written only by applyConfig. The proxied loaders parse proxyPort, so applyConfig
 * has to run before them. serverList is emptied before each new server listing and on retry.
 */
package com.garvenix.orgss.Server_SM.Activity;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import b8.ResponseHelper;
import b8.ServerWebViewClient;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.internal.measurement.n3_2;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import dc.ServerRequestFactory;
import dc.InfoFetchCallback;
import dc.StringResponseHandler;

import ei.ScriptLoader;

import f3.HeaderRequest;
import f3.HeaderRequestBuilder;

import androidx.appcompat.app.AppCompatActivity;

import gd.ResponseCallback;

import hb.RetryHelper;
import hb.TaskFetcher;

import download.DownloadListenerImpl;

import j1.ViewUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import k2.ServerFetcher;
import k2.EmbedFetcher;
import k2.JsonFetcher;
import k2.SourceFetcher;

import okhttp3.OkHttpClient;
import hc.SiteHttp;
import okhttp3.Request;
import nh.ConfigLoader;

import pe.UiTask;
import pe.ProxyInterceptor;
import pe.SourceCallback;
import pe.ServerCallback;
import pe.EmbedCallback;
import pe.ConfigCallback;
import pe.DnsCallback;
import pe.ClickListener;
import pe.FetchCallback;
import pe.PageCallback;
import pe.ScriptCallback;
import pe.WebAppInterface;

import core.AppConfig;

import yb.UrlLoader;

import za.RetryFetcher;

public class Server_Activity_SM extends AppCompatActivity {


    public static final int initialMode = 0;
    public ImageView backButton;
    public RecyclerView videoList;

    public LottieAnimationView progressView;
    public DownloadListenerImpl downloadListener;
    public LinearLayout dnsLayout;
    public LinearLayout checkLayout;

    public ImageView retryImage;
    public Button retryButton;
    public TextView retryText;
    public Button dnsButton;
    /**
     * Proxy settings copied from AppConfig by applyConfig. loadInWebView, loadProxyRequest and
     * loadProxyScript build an authenticated HTTP proxy from them, and proxyPort must hold a
     * decimal port number for Integer.parseInt.
     */
    public String proxyHost;
    public String proxyPort;
    public String proxyUser;
    public String proxyPassword;
    public String detailUrl;
    public String episodeNumber;
    public String episodeName;
    public WebView webView;
    /**
     * Referer value from AppConfig. loadWithReferer and fetchWithReferer send it as the Referer
     * header, and loadGovedEmbed passes it to extractWithReferer.
     */
    public String serverUrlA1;
    public String serverUrlB1;
    public String extraA0;
    public String extraB0;
    public String extraC0;
    public String extraD0;
    public String extraE0;
    public String extraF0;
    public String extraG0;
    public String extraH0;
    public String extraI0;
    public String extraJ0;
    public String extraK0;
    public String extraL0;
    public String extraM0;
    public String extraN0;
    public String extraO0;
    public String extraP0;
    public String extraQ0;
    public String extraR0;
    public String extraS0;
    public String extraT0;
    public String extraU0;
    public String extraV0;
    public String extraW0;
    public String extraX0;
    public String extraZ0;
    public String serverUrlJ0;
    public String serverUrlK0;
    public String serverUrlL0;
    public String serverUrlM0;
    public String serverUrlN0;
    public String serverUrlO0;
    public String serverUrlP0;
    public String serverUrlQ0;
    public String serverUrlR0;
    public String serverUrlS0;
    public String serverUrlT0;
    public String serverUrlU0;
    public String serverUrlV0;
    public String serverUrlW0;
    public String serverUrlX0;
    public String serverUrlY0;
    public String serverUrlZ0;
    public String serverUrlA1b;
    public String serverUrlC1b;
    public String serverUrlD1b;
    public String serverUrlE1b;
    public String serverUrlF1b;
    public String serverUrlG1b;
    public String serverUrlH1b;
    public String serverUrlI1b;
    public String serverUrlJ1b;
    public String serverUrlK1b;
    public String serverUrlL1b;
    public String serverUrlM1b;
    public String serverUrlN1b;
    public String serverUrlT1b;
    public String serverUrlU1b;
    public String serverUrlV1b;
    public String serverUrlW1b;
    public String serverUrlX1b;
    public String serverUrlY1b;
    public String serverUrlZ1b;
    /**
     * Raw list of servers for the current episode; loadServerList and showRetry empty it so that
     * entries from an earlier listing are not kept.
     */
    public final ArrayList serverList = new ArrayList<>();
    public final HashSet<String> loadedUrls = new HashSet<>();

    public static void fetchRetryEmbed(Server_Activity_SM server_activity_sm, String str) {
        new RetryFetcher(24).fetchPage(str, new EmbedCallback(server_activity_sm, str,2));
    }

    /**
     * Blocking HEAD probe with 5 s connect and read timeouts that follows redirects and returns
     * true only when the final status is 403. Any IOException, including a malformed URL, an
     * unknown host or a timeout, yields false, so an unreachable server looks the same as an
     * allowed one. Because it blocks, Android forbids calling it on the main thread.
     */
    public static boolean isForbidden(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(true); // Follow redirects

            int responseCode = connection.getResponseCode();
            System.out.println("responseCode : "+responseCode);
            return responseCode == 403; // True on HTTP 403 Forbidden
        } catch (IOException e) {
            // Network errors
            return false;
        }
    }

    /**
     * Logs the embed URL and asks extractWithReferer for it with serverUrlA1 as referer, so it
     * depends on applyConfig having stored that value.
     */
    public static void loadGovedEmbed(Server_Activity_SM server_activity_sm, String str) {
        ConfigLoader configLoader = new ConfigLoader((String) null);
        System.out.println("GovedfinalEmbed : ".concat(str));
        configLoader.extractWithReferer(str, server_activity_sm.serverUrlA1, new EmbedCallback(server_activity_sm, str,0));
    }

    /**
     * Starts two lookups on the same URL, one through EmbedFetcher and one through
     * ServerRequestFactory. Their results go to a ConfigCallback and a DnsCallback sharing tag 8;
     * fetchFilePair pairs the same two callback types with tag 1.
     */
    public static void fetchEmbedAndRequest(Server_Activity_SM server_activity_sm, String str) {
        new EmbedFetcher(server_activity_sm, 23, new ConfigCallback(server_activity_sm, str,8)).loadSource(str, str);
        new ServerRequestFactory(server_activity_sm, 2, new DnsCallback(server_activity_sm, str,8)).requestPage(str, str);
    }

    /**
     * The two lookups report to a ServerCallback and an EmbedCallback sharing tag 3.
     * fetchEmbedPair, fetchSourceAndServer, fetchSourcePair and fetchDualSources follow the same
     * pairing with tags 1, 8, 4 and 5.
     */
    public static void fetchServerPair(Server_Activity_SM server_activity_sm, String str) {
        new ConfigLoader((String) null).extractPlayer(str, new ServerCallback(server_activity_sm, str,3));
        new ServerRequestFactory(server_activity_sm,0, new EmbedCallback(server_activity_sm, str,3)).request(str, str);
    }

    public static void fetchPlainLink(Server_Activity_SM server_activity_sm, String str) {
        new ConfigLoader((String) null).extractMedia(str, new DnsCallback(server_activity_sm, str,2));
    }

    public static void fetchJsonSource(Server_Activity_SM server_activity_sm, String str) {
        new JsonFetcher(server_activity_sm,23, new ConfigCallback(server_activity_sm, str,2)).load(str, str);
    }

    public static void fetchEmbedPage(Server_Activity_SM server_activity_sm, String str) {
        new EmbedFetcher(server_activity_sm, 27, new SourceCallback(server_activity_sm, str,4)).load(str, str);
    }

    /**
     * Builds a request with the Referer header set to serverUrlA1 and executes it. The response
     * goes to a StringResponseHandler that also holds a new ConfigLoader, the URL and a
     * ConfigCallback with tag 0.
     */
    public static void loadWithReferer(Server_Activity_SM server_activity_sm, String str) {
        ConfigLoader configLoader = new ConfigLoader((String) null);
        String referer = server_activity_sm.serverUrlA1;
        ConfigCallback callback = new ConfigCallback(server_activity_sm, str, 0);
        HeaderRequestBuilder requestBuilder = ViewUtils.withHeader(str, "Referer", referer);
        new HeaderRequest(requestBuilder).execute(new StringResponseHandler(12, configLoader, str, callback));
    }

    /**
     * Same header request as loadWithReferer, but the handler holds a RetryFetcher and a
     * DnsCallback instead.
     */
    public static void fetchWithReferer(Server_Activity_SM server_activity_sm, String str) {
        RetryFetcher retryFetcher = new RetryFetcher(19);
        String referer = server_activity_sm.serverUrlA1;
        DnsCallback callback = new DnsCallback(server_activity_sm, str, 0);
        HeaderRequestBuilder requestBuilder = ViewUtils.withHeader(str, "Referer", referer);
        new HeaderRequest(requestBuilder).execute(new StringResponseHandler(5, retryFetcher, str, callback));
    }

    public static void fetchEmbedPair(Server_Activity_SM server_activity_sm, String str) {
        new ConfigLoader((String) null).extractDirect(str, new ServerCallback(server_activity_sm, str,1));
        new EmbedFetcher(server_activity_sm, 29, new EmbedCallback(server_activity_sm, str,1)).loadPage(str, str);
    }

    public static void fetchResponseLink(Server_Activity_SM server_activity_sm, String str) {
        ResponseHelper.resolve(str, new SourceCallback(server_activity_sm, str,1));
    }

    public static void fetchFilePair(Server_Activity_SM server_activity_sm, String str) {
        new ConfigLoader((String) null).extractPlaylist(str, new ConfigCallback(server_activity_sm, str,1));
        new n3_2(server_activity_sm,25, new DnsCallback(server_activity_sm, str,1)).g(str, str);
    }

    public static void fetchSourceAndServer(Server_Activity_SM server_activity_sm, String str) {
        new SourceFetcher(server_activity_sm, 22, new ServerCallback(server_activity_sm, str,8)).loadEmbed(str, str);
        new ServerFetcher(server_activity_sm, 22, new EmbedCallback(server_activity_sm, str,8)).loadPage(str, str);
    }

    // Loads the page in a hidden WebView and fetches it through the configured proxy
    public static void loadInWebView(Server_Activity_SM server_activity_sm, String str) {
        (server_activity_sm.webView = new WebView(server_activity_sm)).setVisibility(View.INVISIBLE);
        // The new WebView is INVISIBLE. It has JavaScript and DOM storage on, a user agent from
        // resources, and a WebAppInterface exposed to page scripts under the name "Android". A
        // WebView must be created and used on the UI thread, so this helper has to be called
        // there.
        WebSettings settings = server_activity_sm.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(server_activity_sm.getResources().getString(R.string.user_agent));
        server_activity_sm.webView.addJavascriptInterface(new WebAppInterface(server_activity_sm, server_activity_sm), "Android");
        server_activity_sm.webView.setWebViewClient(new ServerWebViewClient(server_activity_sm, 5));
        server_activity_sm.webView.clearHistory();
        // The page is fetched separately with OkHttp through the configured proxy, and
        // FetchCallback receives the response; the WebView is not given this URL here.
        // Integer.parseInt(proxyPort) throws NumberFormatException when applyConfig has not stored
        // a numeric port.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server_activity_sm.proxyHost, Integer.parseInt(server_activity_sm.proxyPort)));
        OkHttpClient.Builder clientBuilder = w_2.p(proxy);
        clientBuilder.proxyAuthenticator(new PageCallback(server_activity_sm,2));
        clientBuilder.addInterceptor(new ProxyInterceptor(2));
        OkHttpClient httpClient = clientBuilder.build();
        httpClient.newCall(new Request.Builder().url(str).build())
                .enqueue(new FetchCallback(server_activity_sm));
    }

    public static void fetchRetryLink(Server_Activity_SM server_activity_sm, String str) {
        new RetryFetcher(10).fetchLink(str, new EmbedCallback(server_activity_sm, str,6));
    }

    public static void loadDomainUrl(Server_Activity_SM server_activity_sm, String str) {
        String domain = server_activity_sm.extractDomain(str);
        UrlLoader.load(str, new ConfigCallback(server_activity_sm, domain,5));
    }

    public static void fetchDomainSource(Server_Activity_SM server_activity_sm, String str) {
        String domain = server_activity_sm.extractDomain(str);
        new ConfigLoader((String) null).extractVideo(str, new ConfigCallback(server_activity_sm, domain,4));
    }

    public static void refreshOnUiThread(Server_Activity_SM server_activity_sm) {
        // runOnUiThread runs UiTask 2 at once when already on the UI thread and otherwise queues
        // it there.
        server_activity_sm.runOnUiThread(new UiTask(server_activity_sm, 2));
    }

    public static void fetchRetryPage(Server_Activity_SM server_activity_sm, String str) {
        new RetryFetcher(17).fetchInActivity(server_activity_sm, str, new ServerCallback(server_activity_sm, str,6));
    }

    public static void fetchSourcePair(Server_Activity_SM server_activity_sm, String str) {
        new ConfigLoader((String) null).extractEmbed(str, new ServerCallback(server_activity_sm, str,4));
        new SourceFetcher(server_activity_sm, 29, new EmbedCallback(server_activity_sm, str,4)).loadPage(str, str);
    }

    public static void fetchServerLink(Server_Activity_SM server_activity_sm, String str) {
        new ConfigLoader((String) null).extractLink(str, new ServerCallback(server_activity_sm, str,2));
    }

    public static void fetchDnsLink(Server_Activity_SM server_activity_sm, String str) {
        new ConfigLoader((String) null).extractSource(str, new DnsCallback(server_activity_sm, str,3));
    }

    public static void fetchConfigLink(Server_Activity_SM server_activity_sm, String str) {
        new ConfigLoader((String) null).extractFile(str, new ConfigCallback(server_activity_sm, str,3));
    }

    public static void fetchSourcePage(Server_Activity_SM server_activity_sm, String str) {
        new SourceFetcher(server_activity_sm, 24, new SourceCallback(server_activity_sm, str,2)).loadSource(str, str);
    }

    public static void fetchDirectLink(Server_Activity_SM server_activity_sm, String str) {
        new RetryFetcher(18).fetch(str, new SourceCallback(server_activity_sm, str,6));
    }

    /**
     * The same domain serves both as the referer given to fetchWithReferer and as the DnsCallback
     * key.
     */
    public static void fetchWithDomainReferer(Server_Activity_SM server_activity_sm, String str) {
        String domain = server_activity_sm.extractDomain(str);
        new RetryFetcher(16).fetchWithReferer(str, domain, new DnsCallback(server_activity_sm, domain,5));
    }

    public static void fetchDualSources(Server_Activity_SM server_activity_sm, String str) {
        new ConfigLoader((String) null).extractStream(str, new ServerCallback(server_activity_sm, str,5));
        new RetryFetcher(14).fetchEmbed(str, new EmbedCallback(server_activity_sm, str,5));
    }

    public static void fetchSingleSource(Server_Activity_SM server_activity_sm, String str) {
        new SourceFetcher(server_activity_sm, 23, new SourceCallback(server_activity_sm, str,7)).load(str);
    }

    public static void fetchServerPage(Server_Activity_SM server_activity_sm, String str) {
        new ServerFetcher(server_activity_sm, 24, new SourceCallback(server_activity_sm, str,3)).load(str, str);
    }

    /**
     * Stores the four proxy settings and the referer before posting UiTask 0, so the task already
     * sees the new values. onCreate calls this when MyApplication holds a cached config; on the
     * loadConfig path the result goes to FetchCallback instead.
     */
    public final void applyConfig(AppConfig appConfig) {
        proxyHost = appConfig.proxyIp;
        proxyPort = appConfig.proxyPort;
        proxyUser = appConfig.proxyUsername;
        proxyPassword = appConfig.proxyPassword;
        serverUrlA1 = appConfig.referer;
        runOnUiThread(new UiTask(this, 0));
    }

    public static void fetchRequestLink(Server_Activity_SM server_activity_sm, String str) {
        new ServerRequestFactory(server_activity_sm,1, new DnsCallback(server_activity_sm, str,7)).requestSingle(str);
    }

    /**
     * Shows the retry panel, empties serverList and wires the retry button to ClickListener 1. It
     * touches views, so it must run on the UI thread.
     */
    public static void showRetry(Server_Activity_SM server_activity_sm) {
        server_activity_sm.checkLayout.setVisibility(View.VISIBLE);
        server_activity_sm.serverList.clear();
        server_activity_sm.retryButton.setOnClickListener(new ClickListener(server_activity_sm, 1));
    }

    public static void fetchInfoLink(Server_Activity_SM server_activity_sm, String str) {
        // The EmbedCallback with tag 7 is wrapped in an InfoFetchCallback, which is then asked to
        // fetch the URL itself.
        InfoFetchCallback callback = new InfoFetchCallback(new EmbedCallback(server_activity_sm, str,7), 0);
        callback.fetch(str);
    }

    public static void fetchTaskLink(Server_Activity_SM server_activity_sm, String str) {
        new TaskFetcher(server_activity_sm, new ConfigCallback(server_activity_sm, str,7)).fetch(str, str);
    }

    public static void fetchRetryDomain(Server_Activity_SM server_activity_sm, String str) {
        String domain = server_activity_sm.extractDomain(str);
        new RetryHelper(new DnsCallback(server_activity_sm, domain, 6), 6).fetch(str);
    }

    public static void loadUqload(Server_Activity_SM server_activity_sm, String str) {
        String uqloadReferer = server_activity_sm.extractDomain(str);
        // The domain is printed and then used as the ServerCallback key for RetryHelper.resolve.
        System.out.println("uqload_referer : "+uqloadReferer);
        new RetryHelper(new ServerCallback(server_activity_sm,uqloadReferer,7), 8).resolve(str);
    }

    public static void fetchJsonDomain(Server_Activity_SM server_activity_sm, String str) {
        // Two lookups on one URL, both keyed by its domain: extractManifest reports to a
        // DnsCallback, and JsonFetcher.loadSingle reports to a SourceCallback.
        String domain = server_activity_sm.extractDomain(str);
        new ConfigLoader((String) null).extractManifest(str, new DnsCallback(server_activity_sm, domain,4));
        new JsonFetcher(server_activity_sm, 21, new SourceCallback(server_activity_sm, domain,5)).loadSingle(str);
    }

    public static void loadScript(Server_Activity_SM server_activity_sm, String str) {
        ScriptLoader.load(str, new ScriptCallback(server_activity_sm));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_server);

        Toolbar toolbar = findViewById(R.id.toolbar_quality);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        episodeNumber = getIntent().getStringExtra("eps");
        episodeName = getIntent().getStringExtra("name");
        detailUrl = getIntent().getStringExtra("detailUrl");

        ((TextView) findViewById(R.id.text_quality_toolbar)).setText(episodeNumber);


        backButton = findViewById(R.id.back_quality);
        progressView = findViewById(R.id.progressBar_video);
        TextView textView1 = findViewById(R.id.text_not);
        videoList = findViewById(R.id.recyclerView_video);

        dnsButton = findViewById(R.id.dns_button);
        dnsLayout = findViewById(R.id.linear_dns);

        retryImage = findViewById(R.id.retry_image);
        retryButton = findViewById(R.id.retry_button);
        retryText = findViewById(R.id.retry_text);
        checkLayout = findViewById(R.id.linear_check);
        // The retry panel starts hidden; showRetry reveals it.
        checkLayout.setVisibility(View.GONE);

        MyApplication appxw_mo = (MyApplication) getApplication();

        // A config already held by MyApplication is applied at once. Otherwise
        // ConfigLoader.loadConfig is started with a FetchCallback, and the proxy fields stay null
        // until applyConfig runs.
        if (appxw_mo.sessionHelper != null) {

            applyConfig(appxw_mo.sessionHelper);

        }
        else{
            new ConfigLoader((String) null).loadConfig(new FetchCallback(this));

        }

        // ClickListener 0 handles the toolbar back button.
        backButton.setOnClickListener(new ClickListener(this,0));

        boolean isConnected = false;

        try {

            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(getApplicationContext().CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // The device counts as offline when there is no active network or that network is not
            // connected.
            isConnected = networkInfo != null && networkInfo.isConnected();

            if (!isConnected) {
                // Swapping the whole content view leaves the views bound above detached from the
                // screen, while the config request started above still runs.
                setContentView(R.layout.no_internet);

            }


        } catch (Exception e) {
            // Any exception, such as a SecurityException from a missing network-state permission,
            // is printed, and the screen stays as built.
            e.printStackTrace();
        }


    }

    /**
     * A public void method with a single View parameter is the form that android:onClick in a
     * layout requires; it just closes the activity.
     */
    public void back_info(View v) {
        finish();
    }

    @Override
    public final void onBackPressed() {

        super.onBackPressed();


    }


    /**
     * Passing null key and trust managers makes SSLContext.init use the platform default ones,
     * with a fresh SecureRandom. Any failure is rethrown as an unchecked RuntimeException.
     */
    public final SSLSocketFactory createTrustAllFactory() {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, new SecureRandom());
            return ctx.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Fetches the server list JSON
    public static void loadServerList(Server_Activity_SM server_activity_sm) {
        // Shows the progress view, hides the DNS panel and empties serverList before the request,
        // so an old listing is not shown beside the new one.
        server_activity_sm.progressView.setVisibility(View.VISIBLE);
        server_activity_sm.dnsLayout.setVisibility(View.GONE);
        server_activity_sm.serverList.clear();

        OkHttpClient httpClient = new OkHttpClient();

        Request.Builder httpRequest = new Request.Builder().url(SiteHttp.route("https://servers.example/uploads/server_web_sm.json"));

        Request requestBuilder = httpRequest.build();
        // The one-element array is a counter the callback can change in place. It starts at 0, and
        // the callback receives it together with the client and the built request.
        int[] retryCount = new int[]{0};

        httpClient.newCall(requestBuilder)
                .enqueue(new ResponseCallback(server_activity_sm, retryCount, httpClient, requestBuilder,21));
    }

    /**
     * A new proxied client is built on every call, with PageCallback 0 as proxy authenticator and
     * ProxyInterceptor 0, and the response goes to SourceCallback 0 keyed by the URL. It needs
     * applyConfig first, because Integer.parseInt on a null proxyPort throws
     * NumberFormatException.
     */
    public final void loadProxyRequest(String url) {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));

        OkHttpClient.Builder clientBuilder = w_2.p(proxy);
        clientBuilder.proxyAuthenticator(new PageCallback(this,0));
        clientBuilder.addInterceptor(new ProxyInterceptor(0));
        OkHttpClient httpClient = clientBuilder.build();

        Request.Builder request = new Request.Builder().url(url);

        httpClient.newCall(request.build())
                .enqueue(new SourceCallback(this, url,0));
    }

    /**
     * Same as loadProxyRequest except for tag 1 on the authenticator and interceptor, and a
     * ServerCallback for the result.
     */
    public final void loadProxyScript(String url) {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));

        OkHttpClient.Builder clientBuilder = w_2.p(proxy);
        clientBuilder.proxyAuthenticator(new PageCallback(this,1));
        clientBuilder.addInterceptor(new ProxyInterceptor(1));
        OkHttpClient httpClient = clientBuilder.build();

        Request.Builder request = new Request.Builder().url(url);

        httpClient.newCall(request.build())
                .enqueue(new ServerCallback(this, url,0));
    }

    public final String extractDomain(String videoUrl) {
        try {
            URI uri = new URI(videoUrl);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme != null && host != null) {
                // Remove 'www.' if present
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

}
