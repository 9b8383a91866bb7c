/*
 * Shows the server list for one episode: onCreate reads the episode title, name and detail URL
 * from the intent, binds the views, then takes the referer and image either from the application's
 * cached AppConfig or from a fresh ConfigLoader run. loadServers shows the progress view, clears
 * items and enqueues an OkHttp GET of detailUrl whose response goes to ResponseCallback, while
 * showRetry reveals the retry panel. A connectivity check at the end of onCreate can replace the
 * whole layout. Back presses show the interstitial ad when one has been set.
 */
package com.garvenix.orgss.Server_FO.Activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import okhttp3.Request;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import androidx.appcompat.app.AppCompatActivity;

import hb.CallbackHandler;
import hb.ResponseCallback;

import j1.ViewUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import http.ConfigLoader;
import okhttp3.OkHttpClient;

import o7.WindowUtils;

import core.AppConfig;

import ec.ClickAction;
import ec.UiRunnable;

public class Server_Activity_FO extends AppCompatActivity {



    public String name,detailUrl,episodeTitle;
    public final ArrayList items = new ArrayList<>();
    public RecyclerView recyclerView;
    public ImageView backButton,retryImage;
    public LottieAnimationView progressBar;
    public TextView retryText;

    /**
     * Stays null unless assigned outside onCreate; while null, back presses behave normally.
     */
    public InterstitialAd interstitialAd;


    public Button dnsButton, retryButton;

    public LinearLayout dnsLayout,checkLayout;


    /**
     * Both cached fields are filled in onCreate only when the application already holds an
     * AppConfig.
     */
    public String cachedReferer;    // نحفظ الرابط الثابت هنا
    public String cachedImage;    // نحفظ الرابط الثابت هنا


    /**
     * Static and given the activity explicitly; empties items so a later load does not add to
     * stale entries, then hands the retry button to ClickAction code 1.
     */
    public static void showRetry(Server_Activity_FO activity) {
        activity.checkLayout.setVisibility(View.VISIBLE);
        activity.items.clear();
        activity.retryButton.setOnClickListener(new ClickAction(activity, 1));
    }

    /**
     * detailUrl must hold a parseable URL, because Request.Builder.url throws on one it cannot
     * parse.
     */
    public static void loadServers(Server_Activity_FO activity) {
        activity.progressBar.setVisibility(View.VISIBLE);
        activity.dnsLayout.setVisibility(View.GONE);
        activity.items.clear();

        OkHttpClient client = new OkHttpClient();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(activity.detailUrl);
        Request request = requestBuilder.build();

        // shared counter handed to the callback
        int[] retryCount = {0};
        // enqueue returns at once; the response is delivered on an OkHttp worker thread, not the
        // UI thread, with the client and request passed along for the callback to use.
        client.newCall(request).enqueue(new ResponseCallback(activity, retryCount, client, request, 25));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);


        MobileAds.initialize(this);


        // Edge-to-edge handling and insets are applied only on API 35 and above; older devices
        // keep the default window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

            Window window = getWindow();
            WindowUtils.enableEdgeToEdge(window);

            View rootView = findViewById(android.R.id.content);

            ViewUtils.applyInsets(14, rootView);

        }


        setSupportActionBar(findViewById(R.id.toolbar_quality));
        // getSupportActionBar is non-null here because the toolbar was installed on the line
        // before; the title stays blank and the episode title goes in the toolbar TextView.
        getSupportActionBar().setTitle("");



        episodeTitle = getIntent().getStringExtra("eps");
        name= getIntent().getStringExtra("name");

        detailUrl= getIntent().getStringExtra("detailUrl");

        TextView toolbarText = findViewById(R.id.text_quality_toolbar);
        toolbarText.setText(episodeTitle);

        ////////////////////// ID

        backButton = findViewById(R.id.back_quality);

        progressBar = findViewById(R.id.progressBar_video);

        TextView text_not = findViewById(R.id.text_not);

        recyclerView = findViewById(R.id.recyclerView_video);



        dnsButton = findViewById(R.id.dns_button);
        dnsLayout = findViewById(R.id.linear_dns);


        retryImage = findViewById(R.id.retry_image);
        retryButton = findViewById(R.id.retry_button);
        retryText = findViewById(R.id.retry_text);

        checkLayout = findViewById(R.id.linear_check);
        checkLayout.setVisibility(View.GONE);


        MyApplication app = (MyApplication) getApplication(); // احصل على التطبيق
        AppConfig sessionHelper = app.sessionHelper;

        // With a cached config the fields are copied straight away; otherwise the config is loaded
        // asynchronously and the result goes to CallbackHandler code 29.
        if(sessionHelper != null){
            cachedReferer = sessionHelper.referer;
            cachedImage = sessionHelper.image;


            // onCreate already runs on the UI thread, so this runnable executes immediately.
            runOnUiThread(new UiRunnable(Server_Activity_FO.this,1));

        }else{

            ConfigLoader configLoader = new ConfigLoader(null);
            configLoader.load(new CallbackHandler(this, 29));
        }



        backButton.setOnClickListener(new ClickAction(this,0));

        // Runs last, so when offline the no-internet layout replaces everything bound above;
        // getActiveNetworkInfo returns null when there is no network.
        try{

            boolean isConnected = false;
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            isConnected = networkInfo != null && networkInfo.isConnected();
            if(!isConnected){
                setContentView(R.layout.no_internet);
            }
        }
        catch (Exception exception){
            exception.printStackTrace();
        }



    }   // Method On Create

    public String extractBaseUrl(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme(); // http أو https
            String host = uri.getHost();     // example.com أو www.example.com

            if (scheme == null || host == null) return null;

            if (host.startsWith("www.")) {
                host = host.substring(4); // إزالة www
            }

            return scheme + "://" + host;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Closes the activity directly, skipping the ad check in onBackPressed.
     */
    public void back_info(View view){
        finish();
    }


    /**
     * When an ad exists it is shown instead of going back, so the activity stays open.
     */
    @Override
    public void onBackPressed() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            super.onBackPressed();
        }
    }


} // End_Class
