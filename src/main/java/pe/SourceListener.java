package pe;

import com.garvenix.orgss.Server_SM.Activity.Server_Activity_SM;

import f3.RequestExecutor;

import hc.ServerItem;
import hc.SitePages;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * A page that one of Server_Activity_SM's lookups read (url: the page, or the address it is sent
 * on with): each source on it is listed once, sent with url as the referer, and the list shown.
 * A page that can't be read adds none.
 */
public abstract class SourceListener implements RequestExecutor.Listener, Callback {
    public final Server_Activity_SM activity;
    public final String url;
    public final int type;

    protected SourceListener(Server_Activity_SM activity, String url, int type) {
        this.activity = activity;
        this.url = url;
        this.type = type;
    }

    /** Lists a source of the screen's episode once. */
    @SuppressWarnings("unchecked")
    public static void found(Server_Activity_SM a, String link, String referer) {
        synchronized (a.loadedUrls) {
            if (a.loadedUrls.add(link)) {
                a.serverList.add(new ServerItem(link, "سيرفر : " + (a.serverList.size() + 1), a.episodeNumber, a.episodeName, a.detailUrl, referer));
            }
        }
    }

    @Override
    public void onResult(String body) {
        for (String link : SitePages.sources(body, url)) {
            found(activity, link, url);
        }
        Server_Activity_SM.refreshOnUiThread(activity);
    }

    @Override
    public void onError(Exception e) {
        Server_Activity_SM.refreshOnUiThread(activity);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        onError(e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try (Response r = response) {
            if (r.isSuccessful()) {
                onResult(r.body().string());
            } else {
                onError(new IOException("HTTP " + r.code()));
            }
        }
    }
}
