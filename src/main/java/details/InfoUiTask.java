package details;

import android.content.Intent;
import android.view.View;

import com.garvenix.orgss.Server_SM.Activity.Episeod_Activity_SM;
import com.garvenix.orgss.Server_SM.Activity.Info_Activity_SM;

import callbacks.ClientInterceptor;
import callbacks.ProxyCallback;

import hc.SiteHttp;
import hc.SitePages;
import hc.SiteScreens;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Kind 22: Info_Activity_SM has its settings; its title page (detailUrl) is read through the
 * site's proxy. The page is kept as cached_response_sm.txt for the episode screen's seasons, the
 * layout is filled from it, and the episodes button opens the episode screen with the proxy, the
 * ajax path and the number of seasons on the page. A page that can't be read shows the retry row.
 */
public final class InfoUiTask implements Runnable {
    public static final String SEASONS = "div.Seasons--Episodes div.List--Seasons--Episodes a";
    public final Info_Activity_SM activity;
    public final int type;

    public InfoUiTask(Info_Activity_SM activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public void run() {
        Info_Activity_SM a = activity;
        String url = a.detailUrl;
        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient.Builder()
                        .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(a.ip, Integer.parseInt(a.port))))
                        .proxyAuthenticator(new ProxyCallback(a, type)).addInterceptor(new ClientInterceptor(a, type)).build();
                String html;
                try (Response r = client.newCall(SiteHttp.request(url, null)).execute()) {
                    if (!r.isSuccessful()) {
                        throw new java.io.IOException("HTTP " + r.code());
                    }
                    html = r.body().string();
                }
                try (FileOutputStream out = a.openFileOutput("cached_response_sm.txt", 0)) {
                    out.write(html.getBytes(StandardCharsets.UTF_8));
                }
                int seasons = SitePages.parse(html, url).select(SEASONS).size();
                a.runOnUiThread(() -> show(a, html, url, seasons));
            } catch (Exception e) {
                a.runOnUiThread(() -> Info_Activity_SM.showRetry(a));
            }
        }).start();
    }

    private static void show(Info_Activity_SM a, String html, String url, int seasons) {
        String mainUrl = a.getIntent().getStringExtra("mainUrl") != null ? a.getIntent().getStringExtra("mainUrl") : a.mainUrl;
        SiteScreens.showInfo(a, html, url, mainUrl, a.getIntent().getStringExtra("type"));
        a.episodesButton.setOnClickListener((View v) -> {
            Intent intent = new Intent(a, Episeod_Activity_SM.class);
            intent.putExtra("title", a.title);
            intent.putExtra("image", a.imageUrl);
            intent.putExtra("detailUrl", url);
            intent.putExtra("mainUrl", mainUrl);
            intent.putExtra("ip", a.ip);
            intent.putExtra("port", a.port);
            intent.putExtra("username", a.username);
            intent.putExtra("password", a.password);
            intent.putExtra("ajaxpath_sm", a.ajaxPath);
            intent.putExtra("finalSeason_count", String.valueOf(seasons));
            a.startActivity(intent);
        });
    }
}
