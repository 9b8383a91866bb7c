/*
 * Application subclass that stores itself in a static field, starts two background loads when the
 * process starts, and lazily builds one shared WebView. getAppContext depends on onCreate having
 * set instance. timeTracker is read by the info screen but is not assigned in this class.
 */
package com.garvenix.orgss.Server_MO;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import handlers.ProxyCallback;

import tasks.SearchQueryListener;

import http.ConfigLoader;

import core.AppConfig;
import core.AppData;

import unnamed.TheInvisibleMaan;

import loader.RetryFetcher;

public class MyApplication extends TheInvisibleMaan {
    public WebView webView;
    public static MyApplication instance;

    /**
     * Calling this before onCreate has run throws NullPointerException, because instance is still
     * null.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public AppData timeTracker;

    public AppConfig sessionHelper;

    /**
     * Built once and reused after that, and built on the application context so it holds no
     * activity. WebView has to be created and used on the main thread.
     */
    public final WebView getWebView(Context applicationContext) {
        if (webView == null) {
            webView = new WebView(applicationContext.getApplicationContext());
            WebSettings webSettings = webView.getSettings();

            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);

            // إعدادات الذاكرة المؤقتة
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

            // إعدادات الأداء المتقدمة
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webSettings.setEnableSmoothTransition(true);

            // إعدادات الشبكة
            webSettings.setLoadsImagesAutomatically(false);
            webSettings.setBlockNetworkImage(true);
            webSettings.setBlockNetworkLoads(false);

            // A plain WebViewClient keeps page navigation inside this WebView instead of handing
            // links to another app.
            webView.setWebViewClient(new WebViewClient());
        }
        return webView;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // instance is set before the loads below start, so their callbacks can reach
        // getAppContext.
        instance = this;

        new RetryFetcher(26)
                .fetch(new SearchQueryListener(this, 5));

        new ConfigLoader(null)
                .load(new ProxyCallback(this, 12));
    }

    public MyApplication() {
        super(0);
    }
}
