/*
 * Loads the page named by the Intent's detailUrl, using settings from the application session, or
 * from ConfigLoader when none are cached. applySettings copies those settings into the fields that
 * loadServers, fetchUrl and loadReferer read, so none of them may run before it. loadServers picks
 * one of six routes from the digit in qualityNeeded: OkHttp calls answered by ResultListener or
 * ResponseCallback, or a WebView page handled by WebClientHandler. Every OkHttp request here sends
 * cookie2, path and query joined as its Cookie header. When the cookies field contains "check", a
 * client without a proxy is used.
 */
package com.garvenix.orgss.Server_MP.Activity;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import callbacks.ClientInterceptor;
import callbacks.ProxyCallback;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import ec.WebClientHandler;

import androidx.appcompat.app.AppCompatActivity;

import hb.ResponseCallback;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.ThreadTask;

import http.ConfigLoader;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import core.AppConfig;

import hb.ResultListener;
import ec.ClickAction;
import hb.CallbackHandler;
import ec.UiRunnable;

public class Server_Activity_MP extends AppCompatActivity {

    public static final int DEFAULT_SIZE = 0;
    public RecyclerView recyclerView;
    public String postUrl, eps, name;
    public String pageUrl = "";
    public Button retryButton, dnsButton;
    public ImageView retryImage, backButton;
    public TextView retryTextView;
    public LottieAnimationView progressBar;
    /**
     * Holds parsed results. loadServers and showRetry clear it, so entries from a failed attempt
     * do not carry over.
     */
    public final ArrayList parsedArrayList = new ArrayList<>();
    public String retry;
    public LinearLayout checkLayout;
    public LinearLayout dnsLayout;
    public String ip,port,user,pass,proxyNeeded,cookies,qualityNeeded,uagentNeeded;
    public String query;
    public String path;
    public String cookie2,cookie4,cookie5,cookie6,cookie7;
    public String regex_mp,regex_mp1,regex_mp2,replace1src_mp,replace2src_mp;
    public String pageno;
    public String referer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);
        Toolbar toolbarQuality = findViewById(R.id.toolbar_quality);
        setSupportActionBar(toolbarQuality);
        getSupportActionBar().setTitle("");
        eps = getIntent().getStringExtra("eps");
        name = getIntent().getStringExtra("name");
        postUrl = getIntent().getStringExtra("detailUrl");

        final TextView titleText = findViewById(R.id.text_quality_toolbar);
        titleText.setText(eps);
        backButton = findViewById(R.id.back_quality);
        progressBar = findViewById(R.id.progressBar_video);

        final TextView noResults = findViewById(R.id.text_not);
        recyclerView = findViewById(R.id.recyclerView_video);
        dnsButton = findViewById(R.id.dns_button);
        dnsLayout = findViewById(R.id.linear_dns);

        retryImage = findViewById(R.id.retry_image);
        retryButton = findViewById(R.id.retry_button);
        retryTextView = findViewById(R.id.retry_text);
        checkLayout = findViewById(R.id.linear_check);
        checkLayout.setVisibility(View.GONE);

        // A cached AppConfig is applied at once. Otherwise ConfigLoader is started with
        // CallbackHandler type 0, and the settings fields stay null until applySettings runs.
        MyApplication myApp = (MyApplication) this.getApplication();
        AppConfig session = myApp.sessionHelper;
        if (session != null) {
            applySettings(session);
        } else {
            ConfigLoader appConfig = new ConfigLoader(null);
            appConfig.load(new CallbackHandler(this, 0));
        }

        backButton.setOnClickListener(new ClickAction(this,0));


        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();
            if (!isConnected) {
                // Replaces the whole screen with the no_internet layout. The view fields found
                // above still refer to the replaced layout.
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void back_info(View view) {
        finish();
    }

    /**
     * Shows the retry panel, drops partial results and binds the retry button to ClickAction type
     * 1. The progress bar is left as it is.
     */
    public static void showRetry(Server_Activity_MP activity) {
        activity.checkLayout.setVisibility(View.VISIBLE);
        activity.parsedArrayList.clear();
        activity.retryButton.setOnClickListener(new ClickAction(activity,1));
    }

    public static void loadServers(Server_Activity_MP activity) {

        // Shows the loader and hides the DNS panel before any request, so a retry starts from the
        // loading state.
        activity.progressBar.setVisibility(View.VISIBLE);
        activity.dnsLayout.setVisibility(View.GONE);
        activity.parsedArrayList.clear();
        // contains tests for a substring and the checks run in order, so a value such as "51"
        // takes the "1" branch. Routes 1 and 5 use ResultListener types 2 and 1 with no retry
        // counter. Routes 2, 3 and 4 use ResponseCallback types 1, 10 and 0, each with a counter
        // starting at 0. A value with none of the digits 1 to 6 sends nothing and leaves the
        // loader showing, and a null value throws.
        OkHttpClient client;
        // the configured server type decides how the page is loaded and parsed
        if (activity.qualityNeeded.contains("1")) {
            client = activity.cookies.contains("check") ? activity.createPlainClient() : activity.createProxyClient();
            final Request.Builder request = new Request.Builder();
            request.url(activity.postUrl);
            // path and query are config strings, not parts of postUrl. Example: cookie2 "a=1; ",
            // path "b=2; " and query "c=3" give the header a=1; b=2; c=3.
            client.newCall(request.addHeader("Cookie", new StringBuilder().append(activity.cookie2).append(activity.path) + activity.query).build())
                    .enqueue(new ResultListener(activity, 2));
        } else if (activity.qualityNeeded.contains("2")) {
            client = activity.cookies.contains("check") ? activity.createPlainClient() : activity.createProxyClient();
            final Request.Builder request = new Request.Builder();
            request.url(activity.postUrl);
            Request builtRequest = request.addHeader("Cookie", new StringBuilder().append(activity.cookie2).append(activity.path) + activity.query).build();
            // A one-element array lets ResponseCallback update the count in place.
            int[] retryCount = {0};
            client.newCall(builtRequest).enqueue(new ResponseCallback(activity,retryCount,client,builtRequest,1));
        } else if (activity.qualityNeeded.contains("3")) {
            client = activity.cookies.contains("check") ? activity.createPlainClient() : activity.createProxyClient();
            final Request.Builder request = new Request.Builder();
            request.url(activity.postUrl);
            Request builtRequest = request.addHeader("Cookie", new StringBuilder().append(activity.cookie2).append(activity.path) + activity.query).build();
            int[] retryCount = {0};
            client.newCall(builtRequest).enqueue(new ResponseCallback(activity,retryCount,client,builtRequest,10));
        } else if (activity.qualityNeeded.contains("4")) {
            client = activity.cookies.contains("check") ? activity.createPlainClient() : activity.createProxyClient();
            final Request.Builder request = new Request.Builder();
            request.url(activity.postUrl);
            Request builtRequest = request.addHeader("Cookie", new StringBuilder().append(activity.cookie2).append(activity.path) + activity.query).build();
            int[] retryCount = {0};
            client.newCall(builtRequest).enqueue(new ResponseCallback(activity,retryCount,client,builtRequest,0));
        } else if (activity.qualityNeeded.contains("5")) {
            client = activity.cookies.contains("check") ? activity.createPlainClient() : activity.createProxyClient();
            final Request.Builder request = new Request.Builder();
            request.url(activity.postUrl);
            client.newCall(request.addHeader("Cookie", new StringBuilder().append(activity.cookie2).append(activity.path) + activity.query).build())
                    .enqueue(new ResultListener(activity,1));
        } else if (activity.qualityNeeded.contains("6")) {


            // The WebView route builds no OkHttp client and sends no Cookie header. Instead, the
            // same joined string is stored in the shared CookieManager for the page address, and
            // flush persists it before loadUrl.
            String url = activity.postUrl;
            String cookie = activity.cookie2+activity.path+activity.query;
            WebView wv = ((MyApplication) activity.getApplication()).getWebView(activity);
            // Set before loadUrl so the field already holds this address when the WebView client's
            // callbacks run.
            activity.pageUrl = url;
            final WebClientHandler webViewClient = new WebClientHandler(activity, wv, 2);
            wv.setWebViewClient(webViewClient);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setCookie(url, cookie);
            CookieManager.getInstance().flush();
            wv.loadUrl(url);
        }
    }

    public static void fetchUrl(final Server_Activity_MP activity,String url) {
        // Uses the same client choice and Cookie header as loadServers. The client and request are
        // then handed to ThreadTask type 6 on a new thread instead of being enqueued with OkHttp.
        final OkHttpClient client = activity.cookies.contains("check") ? activity.createPlainClient() : activity.createProxyClient();
        final Request.Builder request = new Request.Builder().url(url);
        Request builtRequest = request.addHeader("Cookie", new StringBuilder().append(activity.cookie2).append(activity.path) + activity.query).build();
        new Thread(new ThreadTask(6,activity,client,builtRequest)).start();
    }

    public static String extractVideoUrl(String response) {
        try {
            String regex = "(https?://[^\\s}]+)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(response);
            if (matcher.find()) {
                return matcher.group(1);
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new RuntimeException("Error extracting video URL: " + e.getMessage(), e);
        }
    }


    /**
     * Loads the given page with the configured Referer. The response goes to ResultListener type 0.
     */
    public void loadReferer(String reference) {
        final OkHttpClient client = cookies.contains("check") ? createPlainClient() : createProxyClient();
        final Request.Builder request = new Request.Builder().url(reference);
        request.addHeader("Cookie", cookie2+path+query); // Add a "Cookie" header to the request.
        // referer comes from applySettings. OkHttp rejects a null header value, so this must not
        // run before the settings are applied.
        request.addHeader("Referer", referer);
        client.newCall(request.build()).enqueue(new ResultListener(this,0));
    }


    public OkHttpClient createPlainClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        return builder.build();
    }

    public OkHttpClient createProxyClient() {
        // Integer.parseInt throws on a null or non-numeric port, so proxy use needs a numeric port
        // in the settings.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ip, Integer.parseInt(port)));
        OkHttpClient.Builder builder = new OkHttpClient.Builder().proxy(proxy);
        // The authenticator answers proxy authentication challenges, and the interceptor sees
        // every request sent through this client.
        ProxyCallback authenticator = new ProxyCallback(this, 10);
        builder.proxyAuthenticator(authenticator);
        ClientInterceptor interceptor = new ClientInterceptor(this, 10);
        return builder.addInterceptor(interceptor).build();
    }

    public void applySettings(AppConfig session) {
        AppConfig appConfig = session;

        referer = appConfig.referer;
        ip = appConfig.ip;
        port = appConfig.port;
        retry = appConfig.retry;
        pageno = appConfig.pageno;
        user = appConfig.user;
        pass = appConfig.pass;
        proxyNeeded = appConfig.proxyNeeded;
        uagentNeeded = appConfig.uagentNeeded;
        qualityNeeded = appConfig.qualityNeeded;
        cookies = appConfig.cookies;
        cookie2 = appConfig.cookie2;
        cookie4 = appConfig.cookie4;
        cookie5 = appConfig.cookie5;
        cookie6 = appConfig.cookie6;
        cookie7 = appConfig.cookie7;
        regex_mp = appConfig.regex_mp;
        regex_mp1 = appConfig.regex_mp1;
        regex_mp2 = appConfig.regex_mp2;
        replace1src_mp = appConfig.replace1src_mp;
        replace2src_mp = appConfig.replace2src_mp;
        path = appConfig.path;
        query = appConfig.query;
        System.out.println("regex_mp2 : "+regex_mp2);
        System.out.println("replace1src_mp : "+replace1src_mp);
        System.out.println("replace2src_mp : "+replace2src_mp);
        // runOnUiThread runs UiRunnable type 1 at once when already on the main thread and posts
        // it otherwise, so this method works from any thread.
        runOnUiThread(new UiRunnable(this,1));
    }

    public String pathAndQuery(String url){
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                URL url2 = new URL(url);
                String path = url2.getPath();
                String query = url2.getQuery();
                if(path==null)path="";
                if (query != null) {
                    path = path + "?" + query;
                }
                return path; //Path With Query
            }
        } catch (MalformedURLException e) {
            // A malformed address is logged and then returned unchanged below.
            e.printStackTrace();
        }
        return url;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
