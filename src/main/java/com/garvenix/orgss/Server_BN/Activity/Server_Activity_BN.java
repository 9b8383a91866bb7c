/*
 * Shows the server choices for one episode. onCreate reads the episode title, series name and
 * detail URL from the launching Intent and binds the views. It then takes the server settings from
 * the application's cached AppConfig, or starts a ConfigLoader with a CallbackHandler when none is
 * cached. applySettings copies the URLs, check mode and check password into fields before posting
 * a UiRunnable. startLoading fetches the detail page either over plain HTTP or in an off-screen
 * WebView, depending on checkMode. onLinkCaptured accepts a link only if it contains the check
 * password, and then appends entries to serverItems.
 */
package com.garvenix.orgss.Server_BN.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import dc.InfoFetchCallback;

import ec.ClickAction;
import ec.UiRunnable;
import ec.WebClientHandler;

import f3.RequestConfig;
import f3.RequestExecutor;

import androidx.appcompat.app.AppCompatActivity;

import hb.CallbackHandler;

import hc.ServerItem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import http.ConfigLoader;

import core.AppConfig;

public class Server_Activity_BN extends AppCompatActivity {

    public static final int DEFAULT_MODE = Context.MODE_PRIVATE;

    /**
     * Raw list of ServerItem entries. showChecking and startLoading empty it, and onLinkCaptured
     * adds two entries for each accepted link.
     */
    public final ArrayList serverItems = new ArrayList();

    public String seriesName;
    public String episodeTitle;
    public RecyclerView videoList;


    /**
     * Substring that a link must contain for onLinkCaptured to accept it; it stays null until
     * applySettings runs.
     */
    public String checkPassword;
    /**
     * startLoading tests this with contains() and checks "1" first, so a value such as "12"
     * selects the HTTP fetch and never the WebView.
     */
    public String checkMode;
    public Button dnsButton;

    public LinearLayout dnsLayout;
    public Button retryButton;
    public TextView retryText;



    public String detailUrl;
    public ImageView backButton;

    public LottieAnimationView progressBar;
    public TextView notText;
    public ImageView retryImage;

    public LinearLayout checkLayout;

    public String mainUrl1;
    public String mainUrl2;
    public String mainUrl3;
    public String mainUrl4;




    @SuppressLint({"MissingInflatedId", "Range", "SuspiciousIndentation"})
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);
         Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_quality);
        setSupportActionBar(toolbar);
        // Clearing the action-bar title leaves the episode title visible only through
        // text_quality_toolbar.
        getSupportActionBar().setTitle("");
        // getStringExtra returns null for a missing extra, so each of these fields may be null.
        // startLoading checks only detailUrl, and only in its HTTP branch.
        episodeTitle = getIntent().getStringExtra("eps");
        seriesName = getIntent().getStringExtra("name");
        detailUrl = getIntent().getStringExtra("detailUrl");

        TextView textView = (TextView) findViewById(R.id.text_quality_toolbar);
        textView.setText(episodeTitle);



        backButton = (ImageView) findViewById(R.id.back_quality);
        progressBar = (LottieAnimationView) findViewById(R.id.progressBar_video);
        notText = (TextView)findViewById(R.id.text_not);
        videoList = (RecyclerView)findViewById(R.id.recyclerView_video);
        dnsButton = findViewById(R.id.dns_button);
        dnsLayout = findViewById(R.id.linear_dns);

        retryImage = (ImageView) findViewById(R.id.retry_image);
        retryButton = findViewById(R.id.retry_button);
        retryText = findViewById(R.id.retry_text);

        checkLayout = findViewById(R.id.linear_check);
        // The checking panel starts hidden; only showChecking makes it visible again.
        checkLayout.setVisibility(View.GONE);

        MyApplication myApplication = (MyApplication) getApplication();
        AppConfig configs = myApplication.sessionHelper;

        // When the application already holds a loaded AppConfig, the settings apply at once;
        // otherwise a ConfigLoader load starts with a CallbackHandler bound to this activity and
        // code 12.
        if (configs != null) {
            applySettings(configs);
        } else {
          new ConfigLoader(null).load(new CallbackHandler(this,12));
        }

        backButton.setOnClickListener(new ClickAction(this,0));

        try {
            // Runs after the config request has been started. With no connected network, the whole
            // layout is replaced by no_internet without cancelling that request, and any exception
            // from the lookup is only printed.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();
            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @SuppressLint("SetTextI18n")
    public final void applySettings(AppConfig appConfig) {
        // السيرفرات الإضافية
        mainUrl1 = appConfig.serverBnUrl1;
        mainUrl2 = appConfig.serverBnUrl2;
        mainUrl3 = appConfig.serverBnUrl3;
        mainUrl4 = appConfig.serverBnUrl4;
        checkMode = appConfig.serverBnCheckMode;
        checkPassword = appConfig.serverBnCheckPassword;
        runOnUiThread(new UiRunnable(this,0));
    }

    /**
     * Compiles the pattern on every call and returns capture group 1 of the first match, or null
     * when nothing matches. For example, input "id=42" with pattern "id=(\\d+)" gives "42".
     */
    public static String extractGroup(String input, String regexPattern) {
        Pattern pattern = Pattern.compile(regexPattern);
        Matcher matcher = pattern.matcher(input);
        return matcher.find() ? matcher.group(1) : null;
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }

    public void back_info(View view) {
        finish();
    }


    /**
     * Makes the checking panel visible, empties the server list and binds the retry button to
     * ClickAction with code 1.
     */
    public static void showChecking (Server_Activity_BN activity){
        activity.checkLayout.setVisibility(View.VISIBLE);
        activity.serverItems.clear();
        activity.retryButton.setOnClickListener(new ClickAction(activity, 1));
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void startLoading(Server_Activity_BN activity){
        // دالة بدء التحميل بعد جلب البيانات
        activity.progressBar.setVisibility(View.VISIBLE);
        activity.dnsLayout.setVisibility(View.GONE);
        activity.serverItems.clear();

        if (activity.checkMode.contains("1")){
            // With a null detail URL, no request is made and the progress animation stays visible.
            if (activity.detailUrl != null) {
                RequestConfig requestConfig = new RequestConfig(activity.detailUrl);
                // The request goes out with a fixed desktop-browser user agent, and the result is
                // handed to InfoFetchCallback with code 3.
                requestConfig.userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/135.0.0.0 Safari/537.36";

                RequestExecutor requestExecutor = new RequestExecutor(requestConfig);
                requestExecutor.execute(new InfoFetchCallback(activity,3));
             }
            } else if (activity.checkMode.contains("2")) {
                // The WebView is never added to a layout. It loads the page with JavaScript and
                // DOM storage enabled, and WebClientHandler receives both this activity and the
                // WebView itself.
                WebView webView = new WebView(activity);
                WebSettings settings = webView.getSettings();

                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);

                webView.setWebViewClient(new WebClientHandler(activity, webView, 0));
                webView.loadUrl(activity.detailUrl);
            }

    }

    /**
     * A link that lacks checkPassword is dropped silently. A matching link becomes two ServerItems
     * with the same link, labelled BN and BM, with detailUrl passed in both of the last two
     * positions.
     */
    public static void onLinkCaptured(Server_Activity_BN activity, String link) {
        if (!link.contains(activity.checkPassword)){
            return;
        }
        Log.d("WebViewDebug", "تم التقاط الرابط: " + link);

        activity.serverItems.add(new ServerItem(link,"سيرفر : BN",activity.episodeTitle,activity.seriesName,activity.detailUrl,activity.detailUrl));
        activity.serverItems.add(new ServerItem(link,"سيرفر : BM",activity.episodeTitle,activity.seriesName,activity.detailUrl,activity.detailUrl));

        // Posts UiRunnable with code 2 only after both entries have been added.
        activity.runOnUiThread(new UiRunnable(activity,2));
    }

    /**
     * Returns null for null input. Valid input is decoded as UTF-8 and logged with the label, so
     * "aGk=" gives "hi". If decoding throws, the input is returned unchanged.
     */
    public static String decodeBase64(String base64Encoded, String label) {
        try {

            if (base64Encoded == null) {
                return null;
            }

            // تحويل Base64 إلى بايتات باستخدام Android's Base64 class
            byte[] decodedBytes = Base64.decode(base64Encoded, Base64.DEFAULT);

            // تحويل البايتات إلى نص بترميز UTF-8
            String decodedString = new String(decodedBytes, StandardCharsets.UTF_8);

            // طباعة النتيجة
            Log.d("Decoded", label + ": " + decodedString);

            return decodedString;
        } catch (Exception e) {
            Log.e("DecodeError", "فشل في فك تشفير " + label + ": " + e.getMessage());
            return base64Encoded; // نعيد النص الأصلي إذا فشل التشفير
        }
    }

}
