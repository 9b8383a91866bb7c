package callbacks;

import androidx.annotation.NonNull;

import com.garvenix.orgss.Server_DS.Activity.Server_Activity_DS;

import f3.RequestExecutor;

import hc.ServerItem;
import hc.SitePages;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Answer of a hoster page that Site DS's server screen read for one of its sources: the playable
 * links on it are added to the screen's list (each once), sent with url as their referer, and the
 * list is shown; a page that could not be read adds none. kind tells which lookup asked.
 */
public class SourceResultCallback implements RequestExecutor.Listener, Callback {
    public final Server_Activity_DS activity;
    public final String url;
    public final int kind;

    public SourceResultCallback(Server_Activity_DS activity, String url, int kind) {
        this.activity = activity;
        this.url = url;
        this.kind = kind;
    }

    @Override
    public void onResult(String body) {
        for (String link : SitePages.sources(body, url)) {
            add(activity, link, url);
        }
        show(activity);
    }

    @Override
    public void onError(Exception e) {
        show(activity);
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        onError(e);
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        try (Response r = response) {
            if (r.isSuccessful()) {
                onResult(r.body().string());
            } else {
                onError(new IOException("HTTP " + r.code()));
            }
        }
    }

    /** Adds a playable link to the screen's list unless it is there already. */
    public static void add(Server_Activity_DS a, String link, String referer) {
        synchronized (a.seenUrls) {
            if (a.seenUrls.add(link)) {
                a.items.add(new ServerItem(link, "سيرفر : " + (a.items.size() + 1), a.episode, a.title, a.detailUrl, referer));
            }
        }
    }

    /** Shows the list found so far (on the main thread). */
    public static void show(Server_Activity_DS a) {
        a.runOnUiThread(new UiTask(a, 2));
    }
}
