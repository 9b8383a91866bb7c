package callbacks;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.garvenix.orgss.Server_DS.Activity.Episeod_Activity_DS;
import com.garvenix.orgss.Server_DS.Activity.Info_Activity_DS;
import com.garvenix.orgss.Server_MO.MyApplication;

import core.AppData;

import hc.SiteDispatch;
import hc.SitePages;
import hc.SiteScreens;

import java.io.IOException;

import loader.RetryFetcher;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import tasks.DomainRunnable;

/**
 * Answers for the older app's site screens. Site DS: kind 11, the shared home data loaded for the
 * info screen is kept on the application and the title is asked for from the site's home entry
 * (dramaslayer); kind 10, the episode screen's answer lists the episodes (a failure shows its
 * retry row).
 */
public final class InfoFetchCallback implements Callback, RetryFetcher.Listener {
    public final Activity owner;
    public final int type;

    public InfoFetchCallback(Activity owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void onServerList(AppData data) {
        ((MyApplication) owner.getApplication()).timeTracker = data;
        if (owner instanceof Info_Activity_DS) {
            owner.runOnUiThread(new DomainRunnable((Info_Activity_DS) owner, data.dramaSlayer, 7));
        }
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        SiteDispatch.onFailure(owner);
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        try (Response r = response) {
            if (!r.isSuccessful()) {
                onFailure(call, new IOException("HTTP " + r.code()));
                return;
            }
            String body = r.body().string();
            String url = call.request().url().toString();
            if (owner instanceof Episeod_Activity_DS) {
                Episeod_Activity_DS a = (Episeod_Activity_DS) owner;
                a.episodeItems.addAll(SitePages.episodes(body, url, a.dramaTitle, a.posterUrl, null));
                a.runOnUiThread(() -> a.episodeAdapter = SiteScreens.showEpisodes(a, a.episodeList, a.layoutManager, a.episodeItems));
            }
        }
    }
}
