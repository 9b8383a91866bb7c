/*
 * Collects playable stream links for one episode and lists them, with retry and no-connection
 * views. onCreate reads the episode details from the intent and binds the views. It takes the
 * referer and quality from the application's AppConfig, or loads the config when none is held.
 * Each static fetch method starts one or two asynchronous lookups through SourceFetcher,
 * RetryFetcher, ConfigLoader or SiteHttp. Each lookup gets a new SourceCallback built from the
 * activity, a URL or referer, and a mode number. linkList and seenLinks are the state these
 * callbacks share. loadServerList and showRetryView both reset linkList.
 */
package com.garvenix.orgss.Server_SA.Activity;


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
import androidx.recyclerview.widget.RecyclerView;


import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;



import androidx.appcompat.app.AppCompatActivity;


import download.DownloadListenerImpl;

import j1.ViewUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;


import extractor.SourceFetcher;

import callback.SourceCallback;
import ec.ClickAction;
import hb.ResultListener;
import hb.CallbackHandler;
import ec.UiRunnable;

import http.ConfigLoader;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import window.WindowUtils;

import core.AppConfig;


import retry.RetryFetcher;

import tgio.rncryptor.RNCryptorNative;

public class Server_Activity_SA extends AppCompatActivity {

    /**
     * Shared across the asynchronous callbacks; loadServerList and showRetryView clear linkList,
     * but no shown method clears seenLinks.
     */
    public final ArrayList linkList = new ArrayList();
    public final HashSet seenLinks = new HashSet();
    public final RNCryptorNative cryptor = new RNCryptorNative();
    /**
     * Copied from AppConfig in onCreate when the application already holds one.
     */
    public String baseReferer, quality;
    /**
     * Checked on back press; while it stays null, back behaves normally.
     */
    public InterstitialAd interstitialAd;
    public String episodeName, showName, detailUrl, url1, url2;
    public ImageView backQualityButton;
    public LottieAnimationView progressView;
    public RecyclerView videoRecycler;
    public Button dnsButton, retryButton;
    public TextView retryText;
    public LinearLayout dnsLayout, checkLayout;
    public ImageView retryImage;
    public DownloadListenerImpl downloadListener;
    public String serverConfig01, serverConfig02, serverConfig03, serverConfig04, serverConfig05, serverConfig06, serverConfig07, serverConfig08, serverConfig09, serverConfig10;
    public String serverConfig11, serverConfig12, serverConfig13, serverConfig14, serverConfig15, serverConfig16, serverConfig17, serverConfig18, serverConfig19, serverConfig20;
    public String serverConfig21, serverConfig22, serverConfig23, serverConfig24, serverConfig25, serverConfig26, serverConfig27, serverConfig28, serverConfig29, serverConfig30;
    public String serverConfig31, serverConfig32, serverConfig33, serverConfig34, serverConfig35, serverConfig36, serverConfig37, serverConfig38, serverConfig39, serverConfig40;
    public String serverConfig41, serverConfig42, serverConfig43, serverConfig44, serverConfig45, serverConfig46, serverConfig47, serverConfig48, serverConfig49, serverConfig50;
    public String serverConfig51, serverConfig52, serverConfig53, serverConfig54, serverConfig55, serverConfig56, serverConfig57, serverConfig58, serverConfig59;


    /**
     * Starts two independent lookups of the same URL. Each has its own mode-2 callback that uses
     * the stream URL itself, so results may arrive twice and in any order.
     */
    public static void fetchHosterA(
            Server_Activity_SA activity, String streamUrl) {
        new SourceFetcher(activity, 26, new SourceCallback(activity, streamUrl, 2)).fetch(streamUrl, streamUrl);
        new ConfigLoader(null).fetch(streamUrl, null, new SourceCallback(activity, streamUrl, 2));
    }


    /**
     * Runs the same URL through two different fetchers, with callback mode 0 for SourceFetcher and
     * mode 1 for RetryFetcher.
     */
    public static void fetchHosterB(Server_Activity_SA activity, String streamUrl) {
       new SourceFetcher(activity, 28, new SourceCallback(activity, streamUrl, 0)).fetch(streamUrl, streamUrl);
       new RetryFetcher(22).fetch(streamUrl, new SourceCallback(activity, streamUrl, 1));
    }

    /**
     * Passes the callback the scheme and host of the stream URL instead of the full URL; if
     * baseUrlOf cannot parse it, the callback receives null.
     */
    public static void fetchHosterC(Server_Activity_SA activity, String streamUrl){
        String referer = activity.baseUrlOf(streamUrl);

        new RetryFetcher(16).fetch(streamUrl, new SourceCallback(activity, referer, 1));

    }
    public static void fetchHosterD(Server_Activity_SA activity, String streamUrl) {

        String referer = activity.baseUrlOf(streamUrl);


        SourceFetcher.get(streamUrl, null, null, new SourceCallback(activity, referer, 1));
    }

    public static void fetchHosterE(Server_Activity_SA activity, String streamUrl) {
        String referer = activity.baseUrlOf(streamUrl);

        new RetryFetcher(13).fetch(streamUrl, new SourceCallback(activity, referer, 1));


    }

    /**
     * String.split treats qiwiSplitToken as a regular expression, so regex metacharacters in it
     * act as patterns.
     */
    public String qiwiSplitToken, qiwiPrefix, qiwiSuffix;
    /**
     * Needs exactly two parts. For example, "a/TOKEN/id" split on "TOKEN/" gives ["a/", "id"], and
     * the result is qiwiPrefix + "id" + qiwiSuffix. If the token is absent, appears twice, or ends
     * the URL (trailing empty parts are dropped), only a message is printed and nothing is
     * fetched.
     */
    public static void convertQiwiLink(Server_Activity_SA activity, String originalStreamUrl) {
        String[] qiwiParts = originalStreamUrl.split(activity.qiwiSplitToken);

        if (qiwiParts.length == 2) {
            String convertedQiwiUrl = activity.qiwiPrefix + qiwiParts[1] + activity.qiwiSuffix;
            System.out.println("convertedQiwiUrl : " + convertedQiwiUrl);

            OkHttpClient client = new OkHttpClient();
            // A fresh client, with mode 21, and the rebuilt URL also serves as the callback's URL.
            client.newCall(new Request.Builder().url(convertedQiwiUrl).build()).enqueue(new SourceCallback(activity, convertedQiwiUrl, 21));

        } else {
            System.out.println("Invalid URL format");
        }
    }





    public String pixeSplitToken,pixePrefix;
    /**
     * Same split rule as convertQiwiLink, but the rebuilt URL is just pixePrefix plus the second
     * part, with no suffix.
     */
    public static void convertPixeLink(final Server_Activity_SA activity, String originalStreamUrl) {

        String[] pixeParts = originalStreamUrl.split(activity.pixeSplitToken);

        if (pixeParts.length == 2) {
            final String convertedPixeUrl = activity.pixePrefix + pixeParts[1];
            System.out.println("convertedUrlPixe : " + convertedPixeUrl);
            // Waits 3000 ms before fetching; the delayed task runs on the main thread's Looper.
            new Handler(Looper.getMainLooper()).postDelayed(() -> SourceFetcher.get(convertedPixeUrl, null, null, new SourceCallback(activity, convertedPixeUrl, 13)), 3000L);

        } else {
            System.out.println("Invalid URL format");
        }

    }

    public static void fetchHosterH(Server_Activity_SA activity, String streamUrl) {
        new SourceFetcher(activity, 23, new SourceCallback(activity, streamUrl, 0)).fetch(streamUrl, null);
    }



    public static void fetchHosterI(Server_Activity_SA activity, String streamUrl) {
        activity.baseUrlOf(streamUrl);

        new ConfigLoader(null).fetch(streamUrl, null, new SourceCallback(activity, streamUrl, 0));
    }


    /**
     * Shows the spinner, hides the DNS panel and empties linkList before requesting the server
     * list JSON, so the new reply does not mix with earlier links. The address goes through
     * SiteHttp.route, and the reply goes to ResultListener mode 1.
     */
    public static void loadServerList(Server_Activity_SA activity) {
        activity.progressView.setVisibility(View.VISIBLE);
        activity.dnsLayout.setVisibility(View.GONE);
        activity.linkList.clear();
        OkHttpClient client = new OkHttpClient();
        client.newCall(new Request.Builder().url(hc.SiteHttp.route("https://config.example/app/server_web_sa.json")).build()).enqueue(new ResultListener(activity, 1));
    }

    public static final int DEFAULT_FLAG = 0;

    /**
     * ConfigLoader and RetryFetcher each fetch the URL, both with callback mode 0.
     */
    public static void fetchHosterK(Server_Activity_SA activity, String streamUrl) {

        new ConfigLoader(null).fetch(streamUrl, null, new SourceCallback(activity, streamUrl, 0));
        new RetryFetcher(14).fetch(streamUrl, new SourceCallback(activity, streamUrl, 0));
    }

    public static void fetchHosterL(Server_Activity_SA activity, String streamUrl) {
        SourceFetcher.get(streamUrl, null, null, new SourceCallback(activity,streamUrl,0));
    }

    public static void fetchHosterM(Server_Activity_SA activity, String streamUrl) {
        // The fetch is started on a new background thread instead of the caller's thread, with
        // callback mode 19.
        new Thread(() -> SourceFetcher.get(streamUrl, null, null, new SourceCallback(activity, streamUrl, 19))).start();
    }

    public static void fetchHosterN(Server_Activity_SA activity, String streamUrl) {

        new SourceFetcher(activity, 1, new SourceCallback(activity,streamUrl,4)).fetch(streamUrl, null);

    }

    /**
     * The same fetcher kind, 22, runs twice on one URL with different callback modes, 0 and 4.
     */
    public static void fetchHosterO(Server_Activity_SA activity, String streamUrl) {
        new SourceFetcher(activity, 22, new SourceCallback(activity, streamUrl, 0)).fetch(streamUrl, null);
        new SourceFetcher(activity, 22, new SourceCallback(activity, streamUrl, 4)).fetch(streamUrl, null);
    }

    /**
     * Two fetcher kinds, 23 and 2, feed callbacks with the same mode 5.
     */
    public static void fetchHosterP(Server_Activity_SA activity, String streamUrl) {
        new SourceFetcher(activity, 23, new SourceCallback(activity, streamUrl, 5)).fetch(streamUrl, null);
        new SourceFetcher(activity, 2, new SourceCallback(activity,streamUrl,5)).fetch(streamUrl, null);
    }

    public static void fetchHosterQ(Server_Activity_SA activity, String streamUrl) {
        new SourceFetcher(activity, 0, new SourceCallback(activity,streamUrl,4)).fetch(streamUrl, streamUrl);
    }


    /**
     * Lets code on network threads trigger the mode-0 UiRunnable, which then runs on the UI
     * thread.
     */
    public final void refreshOnUiThread() {
        runOnUiThread(new UiRunnable(this, 0));
    }

    /**
     * Shows the retry panel, drops collected links, and wires the retry button to ClickAction mode
     * 1.
     */
    public static void showRetryView(Server_Activity_SA activity) {
        activity.checkLayout.setVisibility(View.VISIBLE);
        activity.linkList.clear();

        activity.retryButton.setOnClickListener(new ClickAction(activity, 1));
    }

    public static void fetchHosterR(Server_Activity_SA activity, String streamUrl) {

        SourceFetcher.get(streamUrl, null, null, new SourceCallback(activity, streamUrl, 3));
    }

    /**
     * Uses the scheme and host as the callback's referer and prints it before the fetch.
     */
    public static void fetchUqloadLink(Server_Activity_SA activity, String streamUrl) {

        String referer = activity.baseUrlOf(streamUrl);
        System.out.println("uqload_referer : " + referer);


        SourceFetcher.get(streamUrl, null, null, new SourceCallback(activity, referer, 0));
    }

    public static void fetchHosterT(Server_Activity_SA activity, String streamUrl) {

        String referer = activity.baseUrlOf(streamUrl);
        SourceFetcher.get(streamUrl, null, null, new SourceCallback(activity, referer,3));
    }
    public static void fetchHosterU(Server_Activity_SA activity,String streamUrl ){

        String referer = activity.baseUrlOf(streamUrl);


        new SourceFetcher(activity, 21, new SourceCallback(activity, referer,3)).fetch(streamUrl, null);
    }

    /**
     * Uses ResultListener mode 0, whereas loadServerList uses mode 1 of the same class.
     */
    public static void fetchHosterV(Server_Activity_SA activity, String streamUrl) {

        hc.SiteHttp.enqueue(streamUrl, null, new ResultListener(activity, 0));
    }

    public static void fetchHosterW(Server_Activity_SA activity, String streamUrl) {
        new ConfigLoader(null).fetch(streamUrl, null, new SourceCallback(activity, streamUrl, 3));
    }

    public static void fetchHosterX(Server_Activity_SA activity, String streamUrl) {

        new RetryFetcher(10).fetch(streamUrl, new SourceCallback(activity, streamUrl, 2));
    }

    public static void fetchHosterY(Server_Activity_SA activity, String streamUrl) {

        new RetryFetcher(17).fetch(streamUrl, new SourceCallback(activity, streamUrl, 0));
    }

    public static void fetchHosterZ(Server_Activity_SA activity, String streamUrl) {

        new RetryFetcher(18).fetch(streamUrl, new SourceCallback(activity, streamUrl, 2));
    }

    public final String baseUrlOf(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme != null && host != null) {
                // Scheme and host, without a leading "www."
                return scheme + "://" + (host.startsWith("www.") ? host.substring(4) : host);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }



    /**
     * Binds the layout and views first, then starts or reuses the config, and checks connectivity
     * last. With no connected network, the content is swapped for the no-internet layout after the
     * other steps have already started.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_server);
        MobileAds.initialize(this);
        if (Build.VERSION.SDK_INT >= 35) { // Android 15+

            WindowUtils.setupWindow(getWindow());
            View content_view = findViewById(android.R.id.content);
            ViewUtils.applyInsets(15, content_view);
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_quality));
        getSupportActionBar().setTitle("");



        episodeName = getIntent().getStringExtra("eps");
        showName = getIntent().getStringExtra("name");
        detailUrl = getIntent().getStringExtra("detailUrl");
        url1 = getIntent().getStringExtra("url1");
        url2 = getIntent().getStringExtra("url2");
        System.out.println("url1 : " + url1);
        System.out.println("url2 : " + url2);
        ((TextView) findViewById(R.id.text_quality_toolbar)).setText(episodeName);

        backQualityButton = (ImageView) findViewById(R.id.back_quality);

        progressView = (LottieAnimationView) findViewById(R.id.progressBar_video);
        TextView textNot = (TextView) findViewById(R.id.text_not);
        videoRecycler = (RecyclerView) findViewById(R.id.recyclerView_video);
        dnsButton = (Button) findViewById(R.id.dns_button);
        dnsLayout = (LinearLayout) findViewById(R.id.linear_dns);

        retryImage = (ImageView) findViewById(R.id.retry_image);
        retryButton = (Button) findViewById(R.id.retry_button);
        retryText = (TextView) findViewById(R.id.retry_text);
        checkLayout = (LinearLayout) findViewById(R.id.linear_check);
        // Kept hidden until showRetryView reveals it.
        checkLayout.setVisibility(View.GONE);

        AppConfig appConfig = ((MyApplication) getApplication()).sessionHelper;
        // An existing AppConfig is used directly, and UiRunnable mode 1 is posted; otherwise
        // ConfigLoader loads it asynchronously into CallbackHandler mode 0.
        if (appConfig != null) {
            baseReferer = appConfig.referer;
            quality = appConfig.quality;
            runOnUiThread(new UiRunnable(this, 1));
        } else {
            new ConfigLoader(null).load(new CallbackHandler(this, 0));
        }
        backQualityButton.setOnClickListener(new ClickAction(this, 0));
        try {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService("connectivity")).getActiveNetworkInfo();
            if (activeNetworkInfo != null &&
                    activeNetworkInfo.isConnected()) {

            } else {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }



    /**
     * Its public void (View) signature fits a click handler named in XML; it closes the screen.
     */
    public void back_info(View view) {
        finish();
    }

    @Override
    public final void onBackPressed() {
        // When an ad is held, only the ad is shown and the activity is not closed by this press.
        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            super.onBackPressed();
        }
    }
}
