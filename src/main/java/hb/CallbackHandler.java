/*
 * One handler serves three kinds of answers for whichever screen owns it. onConfig picks the
 * screen by an instanceof chain. onServerList, onFailure and onResponse instead cast owner
 * directly to BO's info or episode screen, so registering them for any other screen throws
 * ClassCastException. OkHttp and the loaders may answer off the main thread, so view changes are
 * posted with runOnUiThread.
 */
package hb;

import com.garvenix.orgss.Server_PM.Activity.Server_Activity_PM;

import com.garvenix.orgss.Server_MP.Activity.Server_Activity_MP;

import android.app.Activity;

import com.garvenix.orgss.Server_BN.Activity.Server_Activity_BN;
import com.garvenix.orgss.Server_FO.Activity.Server_Activity_FO;
import com.garvenix.orgss.Server_MO.MyApplication;

import com.garvenix.orgss.Server_ZO.Activity.Server_Activity_ZO;

import com.garvenix.orgss.Server_HB.Activity.Server_Activity_HB;

import core.AppConfig;

import ec.UiRunnable;

import http.ConfigLoader;

/**
 * Answer of the shared config load for the site server screens: the config is kept on the
 * application and the screen takes its settings from it, then loads its servers.
 */
public final class CallbackHandler implements ConfigLoader.Listener, loader.RetryFetcher.Listener, okhttp3.Callback {
    public final Activity owner;
    public final int type;

    public CallbackHandler(Activity owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    /**
     * The config is stored on the application before any branch, so it is kept even when the owner
     * matches none of the screens below.
     */
    @Override
    public void onConfig(AppConfig config) {
        ((MyApplication) owner.getApplication()).sessionHelper = config;
        // An else-if chain, so at most one of these screens is configured. The first class that
        // matches wins.
        if (owner instanceof Server_Activity_HB) {
            ((Server_Activity_HB) owner).applyConfig(config);
        } else if (owner instanceof Server_Activity_BN) {
            ((Server_Activity_BN) owner).applySettings(config);
        } else if (owner instanceof Server_Activity_FO) {
            // The referer and image are set before the post, so they are in place when the posted
            // UiRunnable runs.
            Server_Activity_FO a = (Server_Activity_FO) owner;
            a.cachedReferer = config.referer;
            a.cachedImage = config.image;
            a.runOnUiThread(new UiRunnable(a, 1));
        } else if (owner instanceof Server_Activity_PM) {
            ((Server_Activity_PM) owner).applyConfig(config);
        } else if (owner instanceof Server_Activity_MP) {
            ((Server_Activity_MP) owner).applySettings(config);
        } else if (owner instanceof com.garvenix.orgss.Server_FH.Activity.Server_Activity_FH) {
            ((com.garvenix.orgss.Server_FH.Activity.Server_Activity_FH) owner).applyConfig(config);
        } else if (owner instanceof com.garvenix.orgss.Server_FS.Activity.Server_Activity_FS) {
            ((com.garvenix.orgss.Server_FS.Activity.Server_Activity_FS) owner).applyConfig(config);
        } else if (owner instanceof com.garvenix.orgss.Server_SV.Activity.Server_Activity_SV) {
            ((com.garvenix.orgss.Server_SV.Activity.Server_Activity_SV) owner).applyConfig(config);
        } else if (owner instanceof com.garvenix.orgss.Server_RO.Activity.Server_Activity_RO) {
            ((com.garvenix.orgss.Server_RO.Activity.Server_Activity_RO) owner).applyAppConfig(config);
        } else if (owner instanceof com.garvenix.orgss.Server_SA.Activity.Server_Activity_SA) {
            // The same order as for FO applies here: baseReferer and quality are assigned first,
            // then the UI task is posted.
            com.garvenix.orgss.Server_SA.Activity.Server_Activity_SA a = (com.garvenix.orgss.Server_SA.Activity.Server_Activity_SA) owner;
            a.baseReferer = config.referer;
            a.quality = config.quality;
            a.runOnUiThread(new UiRunnable(a, 1));
        } else if (owner instanceof com.garvenix.orgss.Server_PO.Activity.Server_Activity_PO) {
            ((com.garvenix.orgss.Server_PO.Activity.Server_Activity_PO) owner).applyConfig(config);
        } else if (owner instanceof Server_Activity_ZO) {
            // apiBaseUrl and cachedHost must be set before reloadOnUiThread, so that the reload
            // starts with the new values.
            Server_Activity_ZO a = (Server_Activity_ZO) owner;
            a.apiBaseUrl = config.apiBaseUrl;
            a.cachedHost = config.host;
            Server_Activity_ZO.reloadOnUiThread(a);
        }
        // This is a separate if outside the chain, so an Info_Activity_BO is tested here whatever
        // the chain above did.
        if (owner instanceof com.garvenix.orgss.Server_BO.Activity.Info_Activity_BO) {
            ((com.garvenix.orgss.Server_BO.Activity.Info_Activity_BO) owner).applySiteConfig(config);
        }
    }

    /** The server list for BO's info screen (kind 14): kept on the application, then the site's address is applied. */
    @Override
    public void onServerList(core.AppData data) {
        ((MyApplication) owner.getApplication()).timeTracker = data;
        // The cast is unchecked. This callback assumes its owner is BO's info screen.
        com.garvenix.orgss.Server_BO.Activity.Info_Activity_BO a = (com.garvenix.orgss.Server_BO.Activity.Info_Activity_BO) owner;
        a.runOnUiThread(new f8.SiteRunnable(a, 26, data.witcher));
    }

    /** BO's episode list (kind 13) could not be read: the retry row shows. */
    @Override
    public void onFailure(okhttp3.Call call, java.io.IOException e) {
        // OkHttp calls onFailure off the main thread, so hiding the progress bar and showing the
        // retry row are posted to the UI thread.
        com.garvenix.orgss.Server_BO.Activity.Episeod_Activity_BO a = (com.garvenix.orgss.Server_BO.Activity.Episeod_Activity_BO) owner;
        a.runOnUiThread(() -> {
            a.progressBar.setVisibility(android.view.View.GONE);
            com.garvenix.orgss.Server_BO.Activity.Episeod_Activity_BO.showRetry(a);
        });
    }

    /**
     * BO's episode list (kind 13): the episode documents replace the list shown; each opens the
     * server screen with its document's address.
     */
    @Override
    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
        String body;
        // The request address is read before the response is closed. FirestoreDocs.link uses it
        // with each document to build that episode's address.
        String url = response.request().url().toString();
        try (okhttp3.Response r = response) {
            // A non-2xx answer takes the failure path, so the user sees the retry row rather than
            // an empty list.
            if (!r.isSuccessful()) {
                onFailure(call, new java.io.IOException("HTTP " + r.code()));
                return;
            }
            body = r.body().string();
        }
        com.garvenix.orgss.Server_BO.Activity.Episeod_Activity_BO a = (com.garvenix.orgss.Server_BO.Activity.Episeod_Activity_BO) owner;
        // The episodes are built on OkHttp's thread into a separate list. Only the swap into
        // episodeItems happens on the UI thread.
        java.util.ArrayList<hc.EpisodeItem> found = new java.util.ArrayList<>();
        for (org.json.JSONObject doc : hc.FirestoreDocs.documents(body)) {
            // Each document's "name" field becomes the episode title. posterUrl is passed as both
            // the fourth and the sixth argument.
            found.add(new hc.EpisodeItem(hc.FirestoreDocs.field(doc, "name"), hc.FirestoreDocs.link(url, doc), a.title, a.posterUrl, a.detailUrl, a.posterUrl));
        }
        a.runOnUiThread(() -> {
            a.episodeItems.clear();
            a.episodeItems.addAll(found);
            // sortReversed is reset together with the new list, so the flag matches the documents'
            // order as returned.
            a.sortReversed = false;
            // showEpisodes builds the adapter for the refilled list, and it is kept in
            // episodeAdapter.
            a.episodeAdapter = hc.SiteScreens.showEpisodes(a, a.episodeList, a.layoutManager, a.episodeItems);
        });
    }
}
