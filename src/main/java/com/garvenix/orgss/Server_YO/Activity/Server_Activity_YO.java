/*
 * Shows the video sources for one episode. onCreate takes the base URL, referer and extra URL from
 * the application's AppConfig, and the episode title from intent extras. If ConnectionHelper says
 * network monitoring is possible, it registers a NetworkReadyCallback for internet-capable
 * networks; otherwise it runs a UiRunnable at once. loadServers resets the screen and sends an
 * OkHttp request for mainUrl plus the "detailUrl" extra, and its result goes to ResultListener.
 * onDestroy unregisters the network callback while that callback's done flag is false.
 */
package com.garvenix.orgss.Server_YO.Activity;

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
import androidx.recyclerview.widget.RecyclerView;

import connection.ConnectionHelper;

import ec.ClickAction;
import ec.UiRunnable;

import com.airbnb.lottie.LottieAnimationView;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import hb.ResultListener;

import okhttp3.OkHttpClient;

import network.NetworkReadyCallback;

import core.AppConfig;


public class Server_Activity_YO extends AppCompatActivity {
    public static final int INITIAL_STATE = 0;
    public Button retryButton, dnsButton;
    public RecyclerView recyclerView;
    /**
     * The list is cleared at the start of each load, so a retry starts from an empty list.
     */
    public final ArrayList items = new ArrayList<>();
    public LottieAnimationView progressAnimation;
    public ImageView backButton, retryImage;
    public LinearLayout dnsLayout, checkLayout;
    public String episodeTitle, name, detailUrl, referer, mainUrl, extraUrl;
    public TextView notText, retryText;
    private NetworkReadyCallback networkCallback;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);
        // If AppConfig is null, referer and mainUrl stay null. loadServers then takes its failure
        // path.
        AppConfig appConfig = ((MyApplication) getApplication()).sessionHelper;
        if (appConfig != null) {
            referer = appConfig.referer;
            mainUrl = appConfig.mainUrl;
            extraUrl = appConfig.extraUrl;
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_quality));
        getSupportActionBar().setTitle("");
        episodeTitle = getIntent().getStringExtra("eps");
        name = getIntent().getStringExtra("name");
        detailUrl = getIntent().getStringExtra("detailUrl");
        ((TextView) findViewById(R.id.text_quality_toolbar)).setText(episodeTitle);
        backButton = (ImageView) findViewById(R.id.back_quality);
        progressAnimation = (LottieAnimationView) findViewById(R.id.progressBar_video);
        notText = (TextView) findViewById(R.id.text_not);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView_video);
        dnsButton = (Button) findViewById(R.id.dns_button);
        dnsLayout = (LinearLayout) findViewById(R.id.linear_dns);
        retryImage = (ImageView) findViewById(R.id.retry_image);
        retryButton = (Button) findViewById(R.id.retry_button);
        retryText = (TextView) findViewById(R.id.retry_text);
        checkLayout = (LinearLayout) findViewById(R.id.linear_check);
        checkLayout.setVisibility(View.GONE);
        backButton.setOnClickListener(new ClickAction(this, 0));
        // ConnectionHelper.initialize is called before canMonitorNetwork is queried below.
        ConnectionHelper.initialize(this);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && ConnectionHelper.canMonitorNetwork(this)) {
            networkCallback = new NetworkReadyCallback(this, 19);
            // The request matches any network with NET_CAPABILITY_INTERNET. The callback is kept
            // in a field so onDestroy can unregister it.
            cm.registerNetworkCallback(new android.net.NetworkRequest.Builder().addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkCallback);
        } else {
            // Runs immediately, because onCreate is already on the main thread.
            runOnUiThread(new UiRunnable(this, 0));
        }
        // Falls back to the offline layout when no network is active.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // This runs after the callback or runnable has been set up, so going offline does not
            // cancel either one.
            if (!(activeNetworkInfo != null && activeNetworkInfo.isConnected())) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and given the activity explicitly. It reads and writes only that activity's fields.
     */
    public static void loadServers(Server_Activity_YO activity) {
        // Without a base URL no request is built. Failure is handed to SiteDispatch and the
        // progress state is left unchanged.
        if (activity.mainUrl == null) {
            hc.SiteDispatch.onFailure(activity);
            return;
        }
        activity.progressAnimation.setVisibility(View.VISIBLE);
        activity.dnsLayout.setVisibility(View.GONE);
        activity.items.clear();
        OkHttpClient client = new OkHttpClient();
        String path = activity.getIntent().getStringExtra("detailUrl");
        Request.Builder req = new Request.Builder().url(("" + activity.mainUrl + path));
        // Unlike the other screens, the headers are skipped when referer is null, since OkHttp
        // rejects null header values.
        if (activity.referer != null) {
            req.addHeader("Referer", activity.referer);
            req.addHeader("Origin", activity.referer);
        }
        Request rb = req.build();
        client.newCall(rb).enqueue(
                new ResultListener(activity, 29)
        );
    }

    public void back_info(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Unregistering a callback that is not registered makes ConnectivityManager throw
        // IllegalArgumentException. The done flag gates the call.
        if (networkCallback != null && !networkCallback.done) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                cm.unregisterNetworkCallback(networkCallback);
            }
            // Clearing the field prevents a second unregister of the same callback.
            networkCallback = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        // Back handling is left to the default behaviour.
        super.onBackPressed();
    }
}
