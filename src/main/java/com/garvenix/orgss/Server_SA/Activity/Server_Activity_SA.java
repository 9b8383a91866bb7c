package com.garvenix.orgss.Server_SA.Activity;

import tasks.BackgroundTask;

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

import extract.LinkExtractor;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.internal.measurement.n3_2;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import fetch.ServerRequestFactory;
import fetch.InfoFetchCallback;
import fetch.ResponseHandler;

import resolve.StreamResolver;

import appcompat.AppCompatBaseActivity;

import hoster.HosterFetcher;
import hoster.PageFetcher;

import download.DownloadListenerImpl;

import insets.ViewUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;

import delay.DelayedLinkTask;

import sources.WebSourceFetcher;
import sources.SourceFetcher;
import sources.ServerFetcher;
import sources.QualityFetcher;

import server.LinkResultCallback;
import server.SourceResultCallback;
import server.StreamResultCallback;
import server.HosterResultCallback;
import server.VideoResultCallback;
import server.ServerClickListener;
import server.ServerListCallback;
import server.ConfigCallback;
import server.ServerUiTask;

import http.ConfigLoader;
import okhttp3.OkHttpClient;

import window.WindowUtils;

import core.AppConfig;

import grab.StreamGrabber;

import retry.RetryFetcher;

import tgio.rncryptor.RNCryptorNative;

/**
 * Server list for one episode. Each fetchHoster method sends a stream URL to one resolver, and
 * results come back through callbacks bound to this activity.
 */
public class Server_Activity_SA extends AppCompatBaseActivity {

    public final ArrayList linkList = new ArrayList();
    public final HashSet seenLinks = new HashSet();
    public final RNCryptorNative cryptor = new RNCryptorNative();
    public String baseReferer, quality;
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


    public static void fetchHosterA(
            Server_Activity_SA activity, String streamUrl) {
        // Two resolvers run at once for the same URL, so their callbacks can arrive in either
        // order. The stream URL is also passed as its own referer here.
        new n3_2(activity, 26, new LinkResultCallback(activity, streamUrl, 2)).h(streamUrl, streamUrl);
        new ConfigLoader(null).fetchStream(streamUrl, new SourceResultCallback(activity, streamUrl, 2));
    }


    public static void fetchHosterB(Server_Activity_SA activity, String streamUrl) {
       new WebSourceFetcher(activity, 28, new HosterResultCallback(activity, streamUrl)).fetchWithReferer(streamUrl,streamUrl);
       new RetryFetcher(22).fetchVideo(streamUrl, new VideoResultCallback(activity, streamUrl, 1));
    }

    public static void fetchHosterC(Server_Activity_SA activity, String streamUrl){
        // The referer is only scheme and host, and it is null when the URL cannot be parsed. That
        // null is passed on to the callback unchanged.
        String referer = activity.baseUrlOf(streamUrl);

        new RetryFetcher(16).fetchWithReferer(streamUrl, referer, new StreamResultCallback(activity, referer, 1));

    }
    public static void fetchHosterD(Server_Activity_SA activity, String streamUrl) {

        String referer = activity.baseUrlOf(streamUrl);


        StreamGrabber.grab(streamUrl, new SourceResultCallback(activity, referer, 1));
    }

    public static void fetchHosterE(Server_Activity_SA activity, String streamUrl) {
        String referer = activity.baseUrlOf(streamUrl);

        new RetryFetcher(13).fetchLink(streamUrl, new LinkResultCallback(activity, referer, 1));


    }

    public String qiwiSplitToken, qiwiPrefix, qiwiSuffix;
    public static void convertQiwiLink(Server_Activity_SA activity, String originalStreamUrl) {
        // String.split takes a regular expression, so any regex metacharacters in qiwiSplitToken
        // act as pattern syntax. For example, "a/TOKEN/xyz" split on "TOKEN" gives ["a/", "/xyz"].
        String[] qiwiParts = originalStreamUrl.split(activity.qiwiSplitToken);

        // Exactly two parts are required, so the token must occur once. If it comes at the very
        // end, the trailing empty part is dropped and the URL is rejected.
        if (qiwiParts.length == 2) {
            // Only the text after the token is kept, wrapped between the prefix and the suffix.
            String convertedQiwiUrl = activity.qiwiPrefix + qiwiParts[1] + activity.qiwiSuffix;
            System.out.println("convertedQiwiUrl : " + convertedQiwiUrl);

            OkHttpClient client = new OkHttpClient();
            client.newCall(new Request.Builder().url(convertedQiwiUrl).build()).enqueue(new ResponseHandler(21, activity, convertedQiwiUrl, originalStreamUrl));

        } else {
            System.out.println("Invalid URL format");
        }
    }





    public String pixeSplitToken,pixePrefix;
    public static void convertPixeLink(final Server_Activity_SA activity, String originalStreamUrl) {

        String[] pixeParts = originalStreamUrl.split(activity.pixeSplitToken);

        // Same single-occurrence rule as the qiwi conversion. Here there is no suffix, and the
        // remainder is appended straight to the prefix.
        if (pixeParts.length == 2) {
            final String convertedPixeUrl = activity.pixePrefix + pixeParts[1];
            System.out.println("convertedUrlPixe : " + convertedPixeUrl);
            // The converted link is handed on 3 seconds later on the main looper. Its task
            // therefore runs on the UI thread even when this is called from a network callback.
            new Handler(Looper.getMainLooper()).postDelayed(new DelayedLinkTask(activity, convertedPixeUrl, 13), 3000L);

        } else {
            System.out.println("Invalid URL format");
        }

    }

    public static void fetchHosterH(Server_Activity_SA activity, String streamUrl) {
        new SourceFetcher(activity, 23, new VideoResultCallback(activity, streamUrl, 0)).fetch(streamUrl);
    }



    public static void fetchHosterI(Server_Activity_SA activity, String streamUrl) {
        activity.baseUrlOf(streamUrl);

        new ConfigLoader(null).fetchPage(streamUrl, new HosterResultCallback(activity, streamUrl));
    }


    public static void loadServerList(Server_Activity_SA activity) {
        // The spinner is shown and the list is cleared before the fetch, so entries from an
        // earlier load are not mixed with the new server list.
        activity.progressView.setVisibility(View.VISIBLE);
        activity.dnsLayout.setVisibility(View.GONE);
        activity.linkList.clear();
        OkHttpClient client = new OkHttpClient();
        client.newCall(new Request.Builder().url("https://config.example/app/server_web_sa.json").build()).enqueue(new ServerListCallback(activity, 1));
    }

    public static final int DEFAULT_FLAG = 0;

    public static void fetchHosterK(Server_Activity_SA activity, String streamUrl) {

        new ConfigLoader(null).fetchSource(streamUrl, new SourceResultCallback(activity, streamUrl, 0));
        new RetryFetcher(14).fetchSource(streamUrl, new StreamResultCallback(activity, streamUrl, 0));
    }

    public static void fetchHosterL(Server_Activity_SA activity, String streamUrl) {
        LinkExtractor.extract(streamUrl,new LinkResultCallback(activity,streamUrl,0));
    }

    public static void fetchHosterM(Server_Activity_SA activity, String streamUrl) {
        // This resolver runs on its own thread. Any view changes must go back through the main
        // thread.
        new Thread(new BackgroundTask(activity, 19, streamUrl)).start();
    }

    public static void fetchHosterN(Server_Activity_SA activity, String streamUrl) {

        new ServerRequestFactory(activity,1,new SourceResultCallback(activity,streamUrl,4)).request(streamUrl);

    }

    public static void fetchHosterO(Server_Activity_SA activity, String streamUrl) {
        new SourceFetcher(activity, 22, new HosterResultCallback(activity, streamUrl)).fetchWithQuality(streamUrl, activity.quality);
        new ServerFetcher(activity, 22, new VideoResultCallback(activity, streamUrl, 4)).fetchWithQuality(streamUrl, activity.quality);
    }

    public static void fetchHosterP(Server_Activity_SA activity, String streamUrl) {
        new QualityFetcher(activity, 23, new LinkResultCallback(activity, streamUrl, 5)).fetchWithQuality(streamUrl, activity.quality);
        new ServerRequestFactory(activity,2,new SourceResultCallback(activity,streamUrl,5)).requestWithQuality(streamUrl,activity.quality);
    }

    public static void fetchHosterQ(Server_Activity_SA activity, String streamUrl) {
        new PageFetcher(activity,new LinkResultCallback(activity,streamUrl,4)).fetch(streamUrl,streamUrl);
    }


    public final void refreshOnUiThread() {
        // Callbacks may run on network threads. Posting through runOnUiThread keeps view updates
        // on the main thread.
        runOnUiThread(new ServerUiTask(this, 0));
    }

    public static void showRetryView(Server_Activity_SA activity) {
        activity.checkLayout.setVisibility(View.VISIBLE);
        // The list is cleared when the retry panel appears, so a retry starts from an empty list.
        activity.linkList.clear();

        activity.retryButton.setOnClickListener(new ServerClickListener(activity, 1));
    }

    public static void fetchHosterR(Server_Activity_SA activity, String streamUrl) {

        new InfoFetchCallback(new VideoResultCallback(activity, streamUrl, 3),0).fetch(streamUrl);
    }

    public static void fetchUqloadLink(Server_Activity_SA activity, String streamUrl) {

        String referer = activity.baseUrlOf(streamUrl);
        System.out.println("uqload_referer : " + referer);


        new HosterFetcher(new HosterResultCallback(activity, referer),8).fetchLink(streamUrl);
    }

    public static void fetchHosterT(Server_Activity_SA activity, String streamUrl) {

        String referer = activity.baseUrlOf(streamUrl);
        new HosterFetcher(new StreamResultCallback(activity, referer,3),6).fetchSource(streamUrl);
    }
    public static void fetchHosterU(Server_Activity_SA activity,String streamUrl ){

        String referer = activity.baseUrlOf(streamUrl);


        new WebSourceFetcher(activity, 21, new SourceResultCallback(activity, referer,3)).fetch(streamUrl);
    }

    public static void fetchHosterV(Server_Activity_SA activity, String streamUrl) {

        StreamResolver.resolve(streamUrl,new ServerListCallback(activity,0));
    }

    public static void fetchHosterW(Server_Activity_SA activity, String streamUrl) {
        new ConfigLoader(null).fetchLink(streamUrl, new LinkResultCallback(activity, streamUrl, 3));
    }

    public static void fetchHosterX(Server_Activity_SA activity, String streamUrl) {

        new RetryFetcher(10).fetch(streamUrl, new VideoResultCallback(activity, streamUrl, 2));
    }

    public static void fetchHosterY(Server_Activity_SA activity, String streamUrl) {

        new RetryFetcher(17).fetchWithContext(activity, streamUrl, new HosterResultCallback(activity, streamUrl));
    }

    public static void fetchHosterZ(Server_Activity_SA activity, String streamUrl) {

        new RetryFetcher(18).fetchStream(streamUrl,new StreamResultCallback(activity, streamUrl, 2));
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



    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_server);
        // The ads SDK is initialised before any interstitial can be loaded or shown.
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
        checkLayout.setVisibility(View.GONE);

        // A config already cached on the application is reused, and the UI task starts at once.
        // Otherwise the config is loaded first, and ConfigCallback takes over.
        AppConfig appConfig = ((MyApplication) getApplication()).sessionHelper;
        if (appConfig != null) {
            baseReferer = appConfig.referer;
            quality = appConfig.quality;
            runOnUiThread(new ServerUiTask(this, 1));
        } else {
            new ConfigLoader(null).loadConfig(new ConfigCallback(this));
        }
        backQualityButton.setOnClickListener(new ServerClickListener(this, 0));
        try {
            // This check runs after every view is bound. When offline, the whole layout is
            // replaced, so the fields above refer to views that are no longer displayed.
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



    public void back_info(View view) {
        finish();
    }

    @Override
    public final void onBackPressed() {
        // While an interstitial is loaded, back shows the ad and the screen stays open. Default
        // back handling runs only when there is no ad.
        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            super.onBackPressed();
        }
    }
}
