/*
 * Fetches entries for one episode from a server URL and lists them in a vertical RecyclerView
 * backed by qualityList through ServerAdapter. onCreate reads the episode label, the stream and
 * download URLs, the check_mo mode string and the request headers from the Intent. It then
 * registers a NetworkReadyCallback or, when that is not possible, posts UiRunnable mode 1.
 * loadQualities clears the list and uses the mode string to request strUrl or downUrl through
 * ResponseCallback; a URL that is not http or https posts UiRunnable mode 0 instead. showRetry
 * reveals the retry panel, and onDestroy unregisters the network callback unless it reports done.
 */
package com.garvenix.orgss.Server_MO.Activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import okhttp3.Request;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import connection.ConnectionHelper;

import com.airbnb.lottie.LottieAnimationView;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import androidx.appcompat.app.AppCompatActivity;

import network.NetworkReadyCallback;

import java.util.ArrayList;

import okhttp3.OkHttpClient;

import ec.ClickAction;
import hb.ResponseCallback;
import ec.UiRunnable;

import fc.ServerAdapter;

import core.AppConfig;

public class Server_Activity_MO extends AppCompatActivity {

    public RecyclerView recyclerView;
    public ImageView backButton, retryImage;
    public ServerAdapter qualityAdapter;
    public final ArrayList qualityList = new ArrayList<>();
    /**
     * strUrl, downUrl and checkMo come from the Intent and decide which request loadQualities
     * sends.
     */
    public String strUrl, downUrl,detailUrl,checkMo;

    public LottieAnimationView progressBar;

    /**
     * Kept so onDestroy can unregister it. It stays null when registration was skipped.
     */
    private NetworkReadyCallback networkCallback;

    /**
     * The three key/value pairs become request headers in every branch of loadQualities.
     */
    public String aiKey, aiValue, xbKey, xbValue, xtKey, xtValue,checkArabic, episodeName;
    public String adsCheck, englishCheck, episode;

    public static final int defaultIndex = 0;

    public Button retryButton, dnsButton;
    public LinearLayout checkLayout, dnsLayout;
    public TextView retryText;

    public void back_info(View view) {
        finish();
    }
    @Override
    public final void onBackPressed() {
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Unregisters only when a callback exists and its done flag is false, then drops the
        // reference. A null or finished callback is left alone.
        if (networkCallback != null && !networkCallback.done) {
            ConnectivityManager connectivityService = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityService != null) {
                connectivityService.unregisterNetworkCallback(networkCallback);
            }
            networkCallback = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_server);

        final MyApplication myApplication = (MyApplication) getApplication();

        // When sessionHelper is null, englishCheck and adsCheck stay null.
        AppConfig proxyHelper = myApplication.sessionHelper;
        if (proxyHelper != null) {
            this.englishCheck = proxyHelper.checkEnglish;

            this.adsCheck = proxyHelper.checkAds;

            System.out.println("check_english : " + englishCheck);
            System.out.println("check_ads : " + adsCheck);

        }


        Toolbar toolbar_quality = (Toolbar) findViewById(R.id.toolbar_quality);
        setSupportActionBar(toolbar_quality);
        getSupportActionBar().setTitle("");

        episode = getIntent().getStringExtra("eps");
        episodeName = getIntent().getStringExtra("name");

        detailUrl = getIntent().getStringExtra("detailUrl");

        strUrl = getIntent().getStringExtra("str");

        downUrl = getIntent().getStringExtra("down");

        TextView textView = (TextView) findViewById(R.id.text_quality_toolbar);
        // The toolbar shows the eps extra, not the name extra.
        textView.setText(episode);

        this.aiKey = getIntent().getStringExtra("ai");
        this.aiValue = getIntent().getStringExtra("Value_Ai");
        this.xbKey = getIntent().getStringExtra("x_b");
        this.xbValue = getIntent().getStringExtra("Value_Xb");
        this.xtKey = getIntent().getStringExtra("x_t");
        this.xtValue = getIntent().getStringExtra("Value_Xt");
        this.checkArabic = getIntent().getStringExtra("check_arabic");
        backButton = (ImageView) findViewById(R.id.back_quality);
        progressBar = (LottieAnimationView) findViewById(R.id.progressBar_video);

        TextView textViewNot = (TextView) findViewById(R.id.text_not);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView_video);

        dnsButton = findViewById(R.id.dns_button);

        dnsLayout = findViewById(R.id.linear_dns);

        retryImage = findViewById(R.id.retry_image);
        retryButton = findViewById(R.id.retry_button);
        retryText = findViewById(R.id.retry_text);

        checkLayout = findViewById(R.id.linear_check);

        // The retry panel starts hidden; showRetry makes it visible.
        checkLayout.setVisibility(View.GONE);


        recyclerView.setHasFixedSize(true);

        // 1 is RecyclerView's vertical orientation, and false means items are not laid out in
        // reverse.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, 1, false);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter holds qualityList itself, so changes to the list reach the screen only after
        // a notify call.
        qualityAdapter = new ServerAdapter(this, qualityList);
        recyclerView.setAdapter(qualityAdapter);
        checkMo = getIntent().getStringExtra("check_mo");


        // ClickAction mode 0 handles the back arrow.
        backButton.setOnClickListener(new ClickAction(this, 0));

        // The network callback is registered only when the service exists and ConnectionHelper reports
        // it can watch the network. Otherwise UiRunnable mode 1 is posted to the UI thread instead.
        ConnectionHelper.initialize(this);
        ConnectivityManager connectivityService = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityService != null && ConnectionHelper.canMonitorNetwork(this)) {
            networkCallback = new NetworkReadyCallback(this, 10);
            connectivityService.registerNetworkCallback(new android.net.NetworkRequest.Builder().addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                    networkCallback
            );

        } else {
            runOnUiThread(new UiRunnable(this, 1));

        }

        // This check runs after the network callback is registered, so an offline start shows
        // no_internet while the callback stays registered.
        try {

            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isNetworkAvailable = networkInfo != null && networkInfo.isConnected();

            if (!isNetworkAvailable) {
                // Swapping the layout takes the views found above off the screen; the fields still
                // point to them.
                setContentView(R.layout.no_internet);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }


    }

    /**
     * Static and given the activity. It shows the hidden retry panel and attaches ClickAction mode
     * 1 to its button.
     */
    public static void showRetry(Server_Activity_MO serverActivityMo) {
      serverActivityMo.checkLayout.setVisibility(View.VISIBLE);

       serverActivityMo.retryButton.setOnClickListener(new ClickAction(
               serverActivityMo, 1));
    }
    public static void loadQualities(Server_Activity_MO serverActivityMo) {

       // Emptying the list and notifying first removes stale entries from the screen before the
       // new response arrives.
       serverActivityMo.qualityList.clear();
       serverActivityMo.qualityAdapter.notifyDataSetChanged();

        // Substrings are tested in the order label, auto, old, down, so a value such as
        // "auto_down" takes the auto branch. A value matching none sends no request and leaves the
        // list empty.
        if (serverActivityMo.checkMo.contains("label")) {
            if (serverActivityMo.strUrl!= null && (serverActivityMo.strUrl.startsWith("http://") || serverActivityMo.strUrl.startsWith("https://"))) {
                // Each branch builds a new default OkHttpClient for its single request.
                final OkHttpClient httpClient = new OkHttpClient();

                Request.Builder request;

                request = new Request.Builder();

                request.addHeader(serverActivityMo.aiKey, serverActivityMo.aiValue);
                request.addHeader(serverActivityMo.xbKey, serverActivityMo.xbValue);
                request.addHeader(serverActivityMo.xtKey, serverActivityMo.xtValue);
                request.url(serverActivityMo.strUrl);

                Request requestBuilder = request.build();
                // The counter starts at 0 on every call and is shared by reference with the
                // callback.
                int[] retryCount = {0};
                // The label and old branches pass mode 1, and the auto and down branches pass mode
                // 0.
                httpClient.newCall(requestBuilder).enqueue(new ResponseCallback(
                        serverActivityMo, retryCount, httpClient, requestBuilder, 1));


            } else {
              serverActivityMo.runOnUiThread( new UiRunnable(serverActivityMo, 0));


            }

        } else if (serverActivityMo.checkMo.contains("auto")) {

            // The auto branch requests the same strUrl as label but passes mode 0 to the callback.
            if (serverActivityMo.strUrl!= null && (serverActivityMo.strUrl.startsWith("http://") || serverActivityMo.strUrl.startsWith("https://"))) {
                final OkHttpClient httpClient = new OkHttpClient();

                Request.Builder request;

                request = new Request.Builder();

                request.addHeader(serverActivityMo.aiKey, serverActivityMo.aiValue);
                request.addHeader(serverActivityMo.xbKey, serverActivityMo.xbValue);
                request.addHeader(serverActivityMo.xtKey, serverActivityMo.xtValue);
                request.url(serverActivityMo.strUrl);

                Request requestBuilder = request.build();
                int[] retryCount = {0};
                httpClient.newCall(requestBuilder).enqueue(new ResponseCallback(
                        serverActivityMo, retryCount, httpClient, requestBuilder, 0));


            } else {
              serverActivityMo.runOnUiThread( new UiRunnable(serverActivityMo, 0));
            }

        } else if (serverActivityMo.checkMo.contains("old")) {

            // The old branch sends exactly the same request and mode as label.
            if (serverActivityMo.strUrl!= null && (serverActivityMo.strUrl.startsWith("http://") || serverActivityMo.strUrl.startsWith("https://"))) {
                final OkHttpClient httpClient = new OkHttpClient();

                Request.Builder request;

                request = new Request.Builder();

                request.addHeader(serverActivityMo.aiKey, serverActivityMo.aiValue);
                request.addHeader(serverActivityMo.xbKey, serverActivityMo.xbValue);
                request.addHeader(serverActivityMo.xtKey, serverActivityMo.xtValue);
                request.url(serverActivityMo.strUrl);

                Request requestBuilder = request.build();
                int[] retryCount = {0};
                httpClient.newCall(requestBuilder).enqueue(new ResponseCallback(
                        serverActivityMo, retryCount, httpClient, requestBuilder, 1));


            } else {
               serverActivityMo.runOnUiThread( new UiRunnable(serverActivityMo, 0));
            }

        } else if (serverActivityMo.checkMo.contains("down")) {

            // Only the down branch uses downUrl instead of strUrl, and it passes mode 0.
            if (serverActivityMo.downUrl!= null && (serverActivityMo.downUrl.startsWith("http://") || serverActivityMo.downUrl.startsWith("https://"))) {
                final OkHttpClient httpClient = new OkHttpClient();

                Request.Builder request;

                request = new Request.Builder();

                request.addHeader(serverActivityMo.aiKey, serverActivityMo.aiValue);
                request.addHeader(serverActivityMo.xbKey, serverActivityMo.xbValue);
                request.addHeader(serverActivityMo.xtKey, serverActivityMo.xtValue);
                request.url(serverActivityMo.downUrl);

                Request requestBuilder = request.build();
                int[] retryCount = {0};
                httpClient.newCall(requestBuilder).enqueue(new ResponseCallback(
                        serverActivityMo, retryCount, httpClient, requestBuilder, 0));


            } else {
               serverActivityMo.runOnUiThread( new UiRunnable(serverActivityMo, 0));
            }

        }

    }


}
